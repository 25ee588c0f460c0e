/*
 * Holds one mutable record of bssid, nombre, latitud, longitud and precision, filled through one
 * of three constructors or the setters; nothing checks ranges or nulls, so any value passed in is
 * stored as given.
 */
package com.alvitec;

public class Red {

	
	private String bssid;
	private String nombre;
	private double latitud;
	private double longitud;
	private double precision;
	
	/**
	 * Starts from empty strings and zero coordinates, so an unset record reads as 0, 0 rather than
	 * null.
	 */
	public Red()
	{
		this.bssid="";
		this.nombre="";
		this.latitud=0;
		this.longitud=0;
		this.precision=0;
	}
	
	/**
	 * Precision is set to 0 when the caller gives none.
	 */
	public Red(String bssid, String nombre, double latitud, double longitud)
	{
		this.bssid=bssid;
		this.nombre=nombre;
		this.latitud=latitud;
		this.longitud=longitud;
		this.precision=0;
	}
	
	public Red(String bssid, String nombre, double latitud, double longitud, double precision)
	{
		this.bssid=bssid;
		this.nombre=nombre;
		this.latitud=latitud;
		this.longitud=longitud;
		this.precision=precision;
	}
	

	public String getBSSID()
	{
		return this.bssid;
	}
	public String getNombre()
	{
		return this.nombre;
	}	
	public double getLatitud()
	{
		return this.latitud;
	}	
	public double getLongitud()
	{
		return this.longitud;
	}
	public double getPrecision()
	{
		return this.precision;
	}
		
	public void setBSSID(String bssid)
	{
		this.bssid = bssid;
	}
	
	public void setNombre(String nombre)
	{
		this.nombre = nombre;
	}
	
	public void setLatitud(double latitud)
	{
		this.latitud = latitud;
	}
	public void setLongitud(double longitud)
	{
		this.longitud = longitud;
	}
	public void setPrecision(double precision)
	{
		this.precision = precision;
	}
	
	
}
