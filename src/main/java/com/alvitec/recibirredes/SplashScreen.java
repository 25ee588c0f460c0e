package com.alvitec.recibirredes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.alvitec.R;

public class SplashScreen extends Activity {
	  // Display time of the splash screen, in milliseconds.
	  protected boolean _active = true;
	  /**
	   * Waited in 100 ms steps, so five sleeps.
	   */
	  protected int _splashTime = 500; // time to display the splash screen in ms

	  // Called when the activity is first created.
	  @Override
	  public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    // Remove the title bar
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.splash_screen);

	    // TIMER thread
	    Thread splashTread = new Thread() {
	      @Override
	      public void run() {
	        try {
	          int waited = 0;
	          while (_active && (waited < _splashTime)) {
	            sleep(100);
	            // Time only counts while _active; once _active is cleared, the loop ends.
	            if (_active) {
	              waited += 100;
	            }
	          }
	        } catch (InterruptedException e) {
	          // do nothing
	        } finally
	        {
	        	// In finally, so the map opens even if the thread is interrupted, unless the user
	        	// has left the splash screen.
	        	if (!isFinishing()) startActivity(new Intent(SplashScreen.this,
						MapaWifi.class));
	          // Finishing removes the splash from the back stack.
	          finish();
	        }
	      }
	    };
	    splashTread.start();
	  }
}
