/*
 * Runs a torch screen: a button turns the camera flash on or off, and three ASSwitch views set
 * whether the torch turns on at every resume, turns off at every pause, and keeps an ongoing
 * notification. Switch states persist in the default shared preferences, written in
 * switchChangedValue and read back in onCreate. flashOn and flashOff own the Camera; camera is
 * non-null exactly while the torch is on, and flashState mirrors it. The torch state survives
 * recreation through the saved bundle.
 */
package com.lanrivo.a.flashlighter;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ImageButton;

import com.lanrivo.ASSwitch.ASSwitch;
import com.lanrivo.ASSwitch.ASSwitchListener;

public class HomeActivity extends Activity implements ASSwitchListener {
	
	/**
	 * Bundle key for flashState across activity recreation.
	 */
	private static final String flashOnKey = "FlashOnKey";
	
	/**
	 * Opened only in flashOn and released in flashOff or onDestroy.
	 */
	private Camera camera;

	/**
	 * Shared by showNotification and cancelNotification, so a cancel removes the notification that
	 * was posted.
	 */
	final int FLASH_NOTIFICATION_ID = 1;
	
	private ImageButton flashButton;
	private boolean flashState = false;
	
	private ASSwitch openFlashWhenOpenAppSwitch      = null;
	private ASSwitch closeFlashWhenCloseAppSwitch    = null;
	private ASSwitch keepFlashLighterInNotificationsSwitch = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
		
		flashButton = (ImageButton) findViewById(R.id.flash_button);
		
		openFlashWhenOpenAppSwitch      = (ASSwitch) findViewById ( R.id.startSwitch  );
		closeFlashWhenCloseAppSwitch     = (ASSwitch) findViewById ( R.id.closeSwitch );
		keepFlashLighterInNotificationsSwitch = (ASSwitch) findViewById ( R.id.notificationSwitch );
		
		openFlashWhenOpenAppSwitch.setSwitchListener     (this);
		closeFlashWhenCloseAppSwitch.setSwitchListener   (this);
		keepFlashLighterInNotificationsSwitch.setSwitchListener(this);
		
		// Before the switches are drawn, setOnState only stores the value, and it never calls the
		// listener, so loading preferences does not write them back. Defaults are on at open, off
		// at close, and no notification.
		openFlashWhenOpenAppSwitch.setOnState  ( PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean( getString(R.string.open_flash_when_app_opens)  , true   ));
		closeFlashWhenCloseAppSwitch.setOnState( PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean( getString(R.string.close_flash_when_app_closes) , false  ));
		keepFlashLighterInNotificationsSwitch.setOnState ( PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean( getString(R.string.keep_flashlighter_in_notifications) , false  ));
		
		// Only a recreated activity restores the torch; a fresh launch leaves it to onResume.
		if ( savedInstanceState != null ) {
			if ( savedInstanceState.getBoolean(HomeActivity.flashOnKey) ) {
				flashButton.setImageResource(R.drawable.flash_button_on);
				flashOn();
			} else {
				flashButton.setImageResource(R.drawable.flash_button_off);
				flashOff();
			}
		}
		
		keepFlashLighterInNotificationBarIfRequired();
		
	}
	
	private void keepFlashLighterInNotificationBarIfRequired ( ) {
		if ( keepFlashLighterInNotificationsSwitch.onState() ) {
			showNotification();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean ( HomeActivity.flashOnKey, flashState );
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so with this switch on the torch lights on every resume;
        // flashOn does nothing if the camera is already held.
        if ( openFlashWhenOpenAppSwitch.onState() ) {
			flashButton.setImageResource(R.drawable.flash_button_on);
			flashOn();
        }
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		if ( closeFlashWhenCloseAppSwitch.onState() ) {
			flashButton.setImageResource(R.drawable.flash_button_off);
			flashOff();
        }
	}
	
	@Override
    protected void onDestroy() {
		
		if (camera != null) {
			Camera.Parameters p = camera.getParameters();
			p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(p);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		
		// With the keep switch on, the notification outlives the activity, and tapping it reopens
		// HomeActivity.
		if ( keepFlashLighterInNotificationsSwitch.onState() == false ) {
			cancelNotification();
		}
		
		super.onDestroy();
	}

	public void toggleFlash (View view) {
		// The button image is set to on before flashOn, which resets it to off when the camera
		// cannot be opened.
		if ( flashState ) {
			flashButton.setImageResource(R.drawable.flash_button_off);
			flashOff();
		} else {
			flashButton.setImageResource(R.drawable.flash_button_on);
			flashOn();
		}
	}
	
	private void flashOn () {
		// Repeated calls while the camera is held do nothing, so flashState stays true.
		if (camera == null) {
			try {
				// Camera.open throws a RuntimeException when the camera cannot be opened, leaving
				// camera null.
				camera = Camera.open();
			} catch (RuntimeException e) {
				// held by another app or instance: camera stays null
			}
			if (camera == null) {
				flashButton.setImageResource(R.drawable.flash_button_off);
				return;
			}
			// The notification is posted whenever the torch lights, whatever the keep switch says.
			// flashOff removes it again unless that switch is on.
			showNotification();
			Camera.Parameters p = camera.getParameters();
			p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(p);
			camera.startPreview();
			flashState = true;
		}
	}
	
	private void flashOff () {
		if ( keepFlashLighterInNotificationsSwitch.onState() == false ) {
			cancelNotification();
		}
		if (camera != null) {
			Camera.Parameters p = camera.getParameters();
			p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(p);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// Cleared even when no camera was held, so flashState ends false on every path.
		flashState = false;
	}
	
	private void showNotification () {
		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		CharSequence contentTitle = getString ( R.string.notification_title );
		CharSequence contentText = getString  ( R.string.notification_text );
		Intent notificationIntent = new Intent ( this, HomeActivity.class );
		PendingIntent contentIntent = PendingIntent.getActivity ( this, 0, notificationIntent, 0 );
				
		// Ongoing, so the user cannot swipe it away; only cancelNotification removes it.
		@SuppressWarnings("deprecation")
		Notification notification = new NotificationCompat.Builder(getApplicationContext())
		.setSmallIcon(icon)
		.setWhen(when)
		.setContentTitle(contentTitle)
		.setContentText(contentText)
		.setContentIntent(contentIntent)
		.setOngoing(true)
		.build();
		// Pass the Notification to the NotificationManager:
		mNotificationManager.notify ( FLASH_NOTIFICATION_ID, notification );
	}
	
	private void cancelNotification ( ) {
		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel ( FLASH_NOTIFICATION_ID );
	}

	@Override
	public void switchChangedValue ( ASSwitch theSwitch ) {
		// The switch is matched by reference to pick its preference key. commit writes
		// synchronously before returning.
		SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		if ( theSwitch == openFlashWhenOpenAppSwitch ) {
			preferenceEditor.putBoolean( getString(R.string.open_flash_when_app_opens)  , theSwitch.onState() );
		} else if ( theSwitch == closeFlashWhenCloseAppSwitch ) {
			preferenceEditor.putBoolean( getString(R.string.close_flash_when_app_closes) , theSwitch.onState() );
		} else if ( theSwitch == keepFlashLighterInNotificationsSwitch ) {
			preferenceEditor.putBoolean( getString(R.string.keep_flashlighter_in_notifications) , theSwitch.onState() );
		}
		preferenceEditor.commit();
	}

	/**
	 * Tries the store app's market scheme first and falls back to the web store page when no
	 * activity handles it.
	 */
	public void rateApplication(View view) {
		try {
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
		} catch (ActivityNotFoundException anfe) {
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
		}
	}
	
	/**
	 * Opens a mail composer whose subject carries the app's versionName. If the package lookup
	 * fails, the subject has no version.
	 */
	public void reportProblem(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		Uri uri = null;
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			uri = Uri.parse("mailto:" + getString(R.string.report_problem_mail) + "?subject=" + getString(R.string.report_problem_subject) + " " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			uri = Uri.parse("mailto:" + getString(R.string.report_problem_mail) + "?subject=" + getString(R.string.report_problem_subject));
			e.printStackTrace();
		}
		intent.setData(uri);
		startActivity(intent);
	}

}
