package com.alvitec.enviarredes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.alvitec.R;
import com.alvitec.recibirredes.MapaWifi;

import java.util.List;

/**
 * Runs on every Wi-Fi scan-results broadcast and notifies when an open network is among the
 * results.
 */
public class WifiScanReceiver extends BroadcastReceiver {
	
	private Context context;

	//Se cumple al recibir el broadcast con los resultados del escaneo WIFI
	@Override
	public void onReceive(Context c, Intent intent) {	
		// Kept in a field so the helper methods can reach it; replaced on every broadcast.
		context = c;
		
		//Obtener datos de las configuraciones:
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// An unset preference means "Siempre". Any value other than "Siempre" or "noConectado"
		// never notifies.
		String notificarCuando = sharedPreferences.getString("notificarCuando", "Siempre");
			
		
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		Location loc 	= getCoordenadas(); 
		List<ScanResult> results = wifiManager.getScanResults();
		
		//Sin ubicacion o sin resultados no hay nada que hacer:
		if(loc == null || results == null){
			return;
		}
			
		// Each open network may call crearNotificacion, but every call uses notification id 1, so
		// the user sees only one notification however many open networks are found.
		for(int i=0; i < results.size(); i++){
			String encriptacion = getEncriptacion(results.get(i).capabilities);		
			
			if(encriptacion.equals("OPEN")){
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				SupplicantState supState = wifiInfo.getSupplicantState(); //'completed','scanning','dissociated' 
				
				if(notificarCuando.equalsIgnoreCase("Siempre")){
					//NOTIFICAR
					crearNotificacion();
				}
				else if(notificarCuando.equalsIgnoreCase("noConectado")){
					//Solo si no estamos conectados a una red:
					if(!supState.equals(SupplicantState.COMPLETED)){
						crearNotificacion();
					}
				}	
			}
		}
		
	}
	
	/**
	 * WPA is checked before WEP, so a capability string with both is classed as WPA. A string with
	 * neither, including an empty one, is OPEN.
	 */
	private String getEncriptacion(String encriptacion){
		//Identificar tipo de encriptacion...:
		if(encriptacion.contains("WPA"))
			encriptacion = "WPA";
		else if( encriptacion.contains("WEP"))
			encriptacion = "WEP";
		else
			encriptacion = "OPEN";
		
		return encriptacion;
	}
	
	//Obtiene la ultima ubicacion conocida del usuario segun la red
	private Location getCoordenadas(){
        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Network provider only, from its cache; null when nothing is cached, and then onReceive
        // does nothing.
        return locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}
	
	//Notifica que se encontro una red abierta:
		private void crearNotificacion(){
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			//Aqui se crea la notificacion:
			int icon 			= R.drawable.notificacion;
			CharSequence tickerText = context.getResources().getString(R.string.redAbiertaEncontrada);
			long when 			= System.currentTimeMillis();
			
			//ESto va ser lo que sale en la notificacion cuando se elija:
			CharSequence contentTitle = "Free WiFi";
			CharSequence contentText = context.getResources().getString(R.string.redAbiertaEncontrada);
				
			//Aqui se crea los paramentros de lo que va ocurrir cuando:
			Intent notificationIntent = new Intent(context, MapaWifi.class);		//Solo abro el activity, sin enviarle nada.
			// Same request code and no flags, so repeated notifications reuse one PendingIntent
			// that opens MapaWifi.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);		
			// Set the info for the views that show in the notification panel.
			Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
					.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
			
			// Send the notification.
			mNotificationManager.notify(1, notification);	
		}
	
	//Pero para debugear se necesita un toast
		private void showToast(String msg){
			Toast error = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			error.show();
		}

}
