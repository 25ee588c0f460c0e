package com.alvitec;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.alvitec.bbddoffline.BaseDatosOffline;
import com.alvitec.bbddoffline.DBAdapter;

public class MenuOpciones extends PreferenceActivity	{
	
	
	//MENU DE MULTIPLES OPCIONES. ES EL QUE INVOCA, POR EJEMPLO, AL ACTIVITY PARA CARGAR LA BASE DE DATOS. 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before findPreference, which only finds keys loaded from this XML and returns
		// null otherwise.
		addPreferencesFromResource(R.xml.preferences_xml);
		
		//Al pulsar en "Crear BBDD" carga el activity para crear la base de datos offline
		Preference myPref = findPreference("crearBBDD");
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		        Intent intent=new Intent();
		        intent.setClass(MenuOpciones.this, BaseDatosOffline.class);
		        startActivity(intent);
		     
		        // Returning true marks the click as handled.
		        return true;
		    }
		});
		
		//Al pulsar en "Calificar aplicación" abre la ficha de la aplicación en el market.
		Preference myPref2 = findPreference("rate");
		myPref2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		        // getPackageName keeps the link on whatever package is installed; startActivity
		        // throws ActivityNotFoundException when no app handles market links.
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		        startActivity(intent);
		        
		        return true;
		    }
		});
		
		//Al pulsar en "Obtener versión completa" abre la ficha de la versión sin anuncios en el market.
		Preference myPref3 = findPreference("getFull");
		myPref3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		        // Fixed package id, unlike the rate link, so every build opens the same listing.
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alvitec.noads"));
		        startActivity(intent);
		        
		        return true;
		    }
		});
		
		//Al pulsar en "Borrar Redes Guardadas" borra las redes guardadas
		Preference myPref4 = findPreference("borrarBBDD");
		myPref4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		    	DBAdapter dbHelper=new DBAdapter(MenuOpciones.this);
				// The adapter is opened before borrarTodo and closed right after; the returned row
				// count, possibly 0, goes into the toast.
				dbHelper.open();
				int redesBorradas=dbHelper.borrarTodo();
				dbHelper.close();
				
				showToast(redesBorradas + " " + getResources().getString(R.string.entradasBorradas));
				
				//Al borrar todas las redes guardadas, reseteo la zona que tenia guardadas las redes a -1.
				SharedPreferences preferencias=PreferenceManager.getDefaultSharedPreferences(MenuOpciones.this);
				SharedPreferences.Editor editor = preferencias.edit();
				editor.putFloat("latitudCentralOffline", -1);
				editor.putFloat("longitudCentralOffline", -1);
				editor.putFloat("rangoLat", -1);
				editor.putFloat("rangoLon", -1);
				editor.putBoolean("mostrarCuadro", false);
				editor.putBoolean("borrarMapa", true);
				// commit writes synchronously, so the cleared zone is stored before this click
				// handler returns.
				editor.commit();
				
		        return true;
		    }
		});
	}
	
	public void onClick(View view)	{
		System.out.println("adsfasd");
	}
	
	//Cuadro emergente que saldra al borrar las redes en relacion a cuantas redes se han borrado
	private void showToast(String message) {
		Toast error = Toast.makeText(this, message, Toast.LENGTH_LONG);
	    error.show();
	}
}
