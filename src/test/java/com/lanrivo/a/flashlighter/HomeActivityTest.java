/*
 * Runs HomeActivity under Robolectric and checks the flashlight, the notification posted with id 1
 * and the stored switch settings across launches, pauses, recreation and teardown. The torch state
 * is read directly from the activity's private camera field. A shadow that makes Camera.open fail
 * stands for a camera held elsewhere. The rate and report links are checked through the intents
 * the activity starts. Settings written by one launch are read by the next launch in the same
 * test, so the order of steps inside a test matters.
 */
package com.lanrivo.a.flashlighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import com.lanrivo.ASSwitch.ASSwitch;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * Kept so tests can pause, stop, destroy or recreate the activity made by the latest launch().
	 */
	private ActivityController<HomeActivity> controller;

	/**
	 * setup() runs create, start, postCreate, resume and visible, so the activity is fully shown
	 * before the test touches it.
	 */
	private HomeActivity launch ( ) {
		controller = Robolectric.buildActivity ( HomeActivity.class ).setup();
		return controller.get();
	}

	/**
	 * Reads the private field by reflection. Null means the activity holds no camera.
	 */
	private static Camera camera ( HomeActivity activity ) throws Exception {
		Field field = HomeActivity.class.getDeclaredField ( "camera" );
		field.setAccessible ( true );
		return (Camera) field.get ( activity );
	}

	/**
	 * Counts as lit only when a camera is held, previewing and set to torch mode. If any one of
	 * these is missing, it reads as dark.
	 */
	private static boolean lit ( HomeActivity activity ) throws Exception {
		Camera camera = camera ( activity );
		return camera != null && shadowOf ( camera ).isPreviewing() && Camera.Parameters.FLASH_MODE_TORCH.equals ( camera.getParameters().getFlashMode() );
	}

	private static NotificationManager notificationManager ( ) {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService ( Context.NOTIFICATION_SERVICE );
	}

	private static Notification notification ( ) {
		// Returns the notification posted with id 1, or null when none is posted.
		return shadowOf ( notificationManager() ).getNotification ( 1 );
	}

	/**
	 * The key is the string resource's text. The default applies when nothing has been stored yet.
	 */
	private static boolean storedSetting ( int key, boolean defaultValue ) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences ( RuntimeEnvironment.getApplication() );
		return preferences.getBoolean ( RuntimeEnvironment.getApplication().getString ( key ), defaultValue );
	}

	@Test
	public void launchShowsTheThreeSwitches ( ) {
		// Uses only create, start and resume instead of setup(), so the three switches must be
		// findable after just those steps.
		HomeActivity activity = Robolectric.buildActivity ( HomeActivity.class ).create().start().resume().get();
		assertTrue ( activity.findViewById ( R.id.startSwitch ) instanceof ASSwitch );
		assertTrue ( activity.findViewById ( R.id.closeSwitch ) instanceof ASSwitch );
		assertTrue ( activity.findViewById ( R.id.notificationSwitch ) instanceof ASSwitch );
	}

	@Test
	public void flashButtonPutsOutAndLightsTheTorch ( ) throws Exception {
		HomeActivity activity = launch();
		ImageButton button = (ImageButton) activity.findViewById ( R.id.flash_button );
		// Keeps the camera now, because the click below clears the field and the released object
		// is still inspected afterwards.
		Camera camera = camera ( activity );
		// Launch lights the torch under the default settings, so this first click puts it out.
		button.performClick();
		assertNull ( camera ( activity ) );
		assertFalse ( shadowOf ( camera ).isPreviewing() );
		assertTrue ( shadowOf ( camera ).isReleased() );
		assertEquals ( Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode() );
		assertEquals ( R.drawable.flash_button_off, shadowOf ( button.getDrawable() ).getCreatedFromResId() );
		assertNull ( notification() );

		// The second click opens a camera again and posts the ongoing notification whose intent
		// reopens HomeActivity.
		button.performClick();
		assertTrue ( lit ( activity ) );
		assertEquals ( R.drawable.flash_button_on, shadowOf ( button.getDrawable() ).getCreatedFromResId() );
		Notification notification = notification();
		assertTrue ( ( notification.flags & Notification.FLAG_ONGOING_EVENT ) != 0 );
		assertEquals ( activity.getString ( R.string.notification_title ), notification.extras.getCharSequence ( Notification.EXTRA_TITLE ).toString() );
		assertEquals ( activity.getString ( R.string.notification_text ), notification.extras.getCharSequence ( Notification.EXTRA_TEXT ).toString() );
		assertEquals ( new ComponentName ( activity, HomeActivity.class ), shadowOf ( notification.contentIntent ).getSavedIntent().getComponent() );
	}

	@Implements(Camera.class)
	public static class ShadowCameraInUse extends ShadowCamera {
		@Implementation
		protected static Camera open ( ) {
			throw new RuntimeException ( "Fail to connect to camera service" );
		}
	}

	@Test
	@Config(shadows = ShadowCameraInUse.class)
	public void flashHeldElsewhereLeavesTheButtonOffWithoutANotification ( ) throws Exception {
		HomeActivity activity = launch();
		assertNull ( camera ( activity ) );
		assertEquals ( R.drawable.flash_button_off, shadowOf ( ( (ImageButton) activity.findViewById ( R.id.flash_button ) ).getDrawable() ).getCreatedFromResId() );
		assertNull ( notification() );
	}

	@Test
	public void openFlashSwitchLightsTheFlashOnLaunchUntilSwitchedOff ( ) throws Exception {
		HomeActivity activity = launch();
		assertTrue ( lit ( activity ) );
		// The start switch begins on, matching the true default read below, so one click turns it
		// off.
		activity.findViewById ( R.id.startSwitch ).performClick();
		assertFalse ( storedSetting ( R.string.open_flash_when_app_opens, true ) );
		// After a full teardown, a new launch reads the stored false and stays dark.
		controller.pause().stop().destroy();
		assertFalse ( lit ( launch() ) );
	}

	@Test
	public void closeFlashSwitchPutsOutTheFlashOnPause ( ) throws Exception {
		HomeActivity activity = launch();
		// With the close switch at its default, pausing leaves the torch lit.
		controller.pause();
		assertTrue ( lit ( activity ) );
		controller.resume();
		activity.findViewById ( R.id.closeSwitch ).performClick();
		assertTrue ( storedSetting ( R.string.close_flash_when_app_closes, false ) );
		controller.pause();
		assertFalse ( lit ( activity ) );
	}

	@Test
	public void notificationSwitchKeepsTheNotification ( ) throws Exception {
		launch();
		// Without the notification setting, tearing down leaves nothing posted.
		controller.pause().stop().destroy();
		assertNull ( notification() );

		launch().findViewById ( R.id.notificationSwitch ).performClick();
		assertTrue ( storedSetting ( R.string.keep_flashlighter_in_notifications, false ) );
		controller.pause().stop().destroy();
		assertNotNull ( notification() );

		// Clearing all notifications and then only creating the next activity shows that creation
		// alone posts the notification again. Putting the flash out afterwards leaves it in place.
		notificationManager().cancelAll();
		controller = Robolectric.buildActivity ( HomeActivity.class ).create();
		assertNotNull ( notification() );
		HomeActivity activity = controller.start().resume().get();
		activity.findViewById ( R.id.flash_button ).performClick();
		assertFalse ( lit ( activity ) );
		assertNotNull ( notification() );
	}

	@Test
	public void recreationKeepsTheFlashLitOrDark ( ) throws Exception {
		HomeActivity activity = launch();
		// After the start switch is turned off, a recreated activity still comes back lit. Once
		// the flash is put out, recreation keeps it dark.
		activity.findViewById ( R.id.startSwitch ).performClick();
		activity = controller.recreate().get();
		assertTrue ( lit ( activity ) );
		activity.findViewById ( R.id.flash_button ).performClick();
		activity = controller.recreate().get();
		assertFalse ( lit ( activity ) );
	}

	@Test
	public void rateAppOpensTheMarketOrElseTheStorePage ( ) {
		HomeActivity activity = launch();
		activity.findViewById ( R.id.rate_app ).performClick();
		// With no app registered for any intent, the first click goes out with the market URI.
		assertEquals ( "market://details?id=com.lanrivo.a.flashlighter", shadowOf ( activity ).getNextStartedActivity().getDataString() );

		Intent storePage = new Intent ( Intent.ACTION_VIEW, Uri.parse ( "http://play.google.com/store/apps/details?id=com.lanrivo.a.flashlighter" ) );
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Only the web store page resolves now, and checkActivities makes starting an unresolvable
		// intent throw. The market attempt therefore fails, and the click must fall back to the
		// store page.
		shadowOf ( activity.getPackageManager() ).addResolveInfoForIntent ( storePage, browser );
		shadowOf ( activity.getApplication() ).checkActivities ( true );
		activity.findViewById ( R.id.rate_app ).performClick();
		assertEquals ( storePage.getData(), shadowOf ( activity ).getNextStartedActivity().getData() );
	}

	@Test
	public void reportProblemWritesAMailWithTheVersion ( ) {
		HomeActivity activity = launch();
		activity.findViewById ( R.id.report_problem ).performClick();
		// The mail goes out as ACTION_VIEW on a mailto URI whose subject carries the version, 1.0
		// here.
		Intent mail = shadowOf ( activity ).getNextStartedActivity();
		assertEquals ( Intent.ACTION_VIEW, mail.getAction() );
		assertEquals ( "mailto:flashlighter@example.com?subject=Flashlighter problem 1.0", mail.getDataString() );
	}

}
