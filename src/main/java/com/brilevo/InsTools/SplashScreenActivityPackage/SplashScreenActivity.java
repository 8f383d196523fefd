/*
 * Shows the splash layout and records this activity as the current UI context and name in the
 * application singleton. After a one-second delay it starts the main activity and finishes itself.
 * A separate helper shows a received byte message as hex in a short toast.
 */
package com.brilevo.InsTools.SplashScreenActivityPackage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.MainActivityPackage.MainActivity_;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.FrameManager;

import org.androidannotations.annotations.EActivity;

@EActivity
public class SplashScreenActivity extends Activity {
	
	// Handler wait 1sec and go to the next Activity
	private final int SPLASH_DISPLAY_LENGTH = 1000;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen_layout);
		BluetoothApplication.getInstance().setCurrentUIContext(this);
		BluetoothApplication.getInstance().setCurrentActivityName("SplashScreenActivity_");
		
		// The no-argument Handler posts to the main thread's looper, because onCreate runs there;
		// finish() after startActivity drops the splash from the back stack.
		new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                /* Create an Intent that will start the Main-Activity. */
                Intent mainIntent = new Intent(SplashScreenActivity.this,MainActivity_.class);
                startActivity(mainIntent);
                SplashScreenActivity.this.finish();
            }
		}, SPLASH_DISPLAY_LENGTH);
		
	}
	
	/**
	 * Each byte is shown as two lowercase hex digits, e.g. {0x01, 0xAB} appears as "my message is
	 * = {01ab}.".
	 */
	public void handelingMessage(byte[] message) {
		Toast.makeText(this, "my message is = {" + FrameManager.getInstance().byteArrayToHexString(message) + "}.",
				Toast.LENGTH_SHORT).show();
	}

}
