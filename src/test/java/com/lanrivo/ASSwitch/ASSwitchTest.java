/*
 * Drives the ASSwitch from HomeActivity's layout with synthetic touch events and checks its on
 * state, how often its listener is told of a change, its measured size and where its drawing ends.
 * Each test starts from a freshly set-up activity. Every event is followed by draining the main
 * looper, so work the switch posts runs before any assertion.
 */
package com.lanrivo.ASSwitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.lanrivo.a.flashlighter.HomeActivity;
import com.lanrivo.a.flashlighter.R;

@RunWith(RobolectricTestRunner.class)
public class ASSwitchTest {

	private HomeActivity activity;
	private ASSwitch theSwitch;
	/**
	 * Counts listener callbacks. JUnit builds a new instance for each test, so this starts at zero
	 * in every test.
	 */
	private int reports;

	@Before
	public void launch ( ) {
		activity = Robolectric.buildActivity ( HomeActivity.class ).setup().get();
		theSwitch = (ASSwitch) activity.findViewById ( R.id.closeSwitch );
		theSwitch.setSwitchListener ( new ASSwitchListener() {
			@Override
			public void switchChangedValue ( ASSwitch changed ) {
				reports++;
			}
		} );
	}

	/**
	 * Sends one event at the given x, with y fixed at 10 and both times zero, then idles the main
	 * looper so posted callbacks and redraws run before the caller checks anything.
	 */
	private void touch ( int action, float x ) {
		theSwitch.dispatchTouchEvent ( MotionEvent.obtain ( 0, 0, action, x, 10, 0 ) );
		shadowOf ( Looper.getMainLooper() ).idle();
	}

	/**
	 * Presses at the first x, then sends a move for every x including the first: drag ( 5, 40 )
	 * sends DOWN 5, MOVE 5, MOVE 40, and leaves the release or cancel to the caller.
	 */
	private void drag ( float... xs ) {
		touch ( MotionEvent.ACTION_DOWN, xs[0] );
		for ( float x : xs ) {
			touch ( MotionEvent.ACTION_MOVE, x );
		}
	}

	/**
	 * Renders the view into a bitmap its own size and returns Robolectric's text description of
	 * what was drawn on it.
	 */
	private String drawn ( ASSwitch view ) {
		Bitmap bitmap = Bitmap.createBitmap ( view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888 );
		view.draw ( new Canvas ( bitmap ) );
		return shadowOf ( bitmap ).getDescription();
	}

	private boolean drawnOn ( ASSwitch view ) {
		// A drawing ending at x 45, half the 90-pixel width asserted below, counts as the on look;
		// a switch that is off fails this check.
		return drawn ( view ).endsWith ( "at (45,0)" );
	}

	@Test
	public void tapTogglesAndTellsTheListener ( ) {
		touch ( MotionEvent.ACTION_DOWN, 20 );
		touch ( MotionEvent.ACTION_UP, 20 );
		assertTrue ( theSwitch.onState() );
		assertEquals ( 1, reports );
	}

	@Test
	public void dragPastTheMiddleTurnsItOnAndBackTurnsItOffThenATapStillToggles ( ) {
		drag ( 5, 40 );
		touch ( MotionEvent.ACTION_UP, 40 );
		assertTrue ( theSwitch.onState() );
		assertEquals ( 1, reports );
		drag ( 40, 10 );
		touch ( MotionEvent.ACTION_UP, 10 );
		assertFalse ( theSwitch.onState() );
		assertEquals ( 2, reports );
		touch ( MotionEvent.ACTION_DOWN, 20 );
		touch ( MotionEvent.ACTION_UP, 20 );
		assertTrue ( theSwitch.onState() );
		assertEquals ( 3, reports );
	}

	@Test
	public void releaseShortOfTheMiddleAndCancelSnapToTheNearerSide ( ) {
		// A release short of the far side leaves it off with no report. A cancel after dragging to
		// 40 still settles on and reports. A cancel at 30, starting from on, leaves it on without
		// a report.
		drag ( 5, 20 );
		touch ( MotionEvent.ACTION_UP, 20 );
		assertFalse ( theSwitch.onState() );
		assertEquals ( 0, reports );
		drag ( 5, 40 );
		touch ( MotionEvent.ACTION_CANCEL, 40 );
		assertTrue ( theSwitch.onState() );
		assertEquals ( 1, reports );
		drag ( 40, 30 );
		touch ( MotionEvent.ACTION_CANCEL, 30 );
		assertTrue ( theSwitch.onState() );
		assertEquals ( 1, reports );
	}

	@Test
	public void measuresFromItsBitmapsAndDrawsTheStateSetBeforeOrAfterDrawing ( ) {
		assertEquals ( 90, theSwitch.getWidth() );
		assertEquals ( 30, theSwitch.getHeight() );
		// closeSwitch starts off and startSwitch starts on, and setOnState after a draw shows up
		// on the next draw.
		assertFalse ( drawnOn ( theSwitch ) );
		assertTrue ( drawnOn ( (ASSwitch) activity.findViewById ( R.id.startSwitch ) ) );
		theSwitch.setOnState ( true );
		assertTrue ( drawnOn ( theSwitch ) );
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawsAgainAtItsNaturalSizeWithItsOwnMaskIntact ( ) {
		Bitmap bitmap = Bitmap.createBitmap ( theSwitch.getWidth(), theSwitch.getHeight(), Bitmap.Config.ARGB_8888 );
		theSwitch.draw ( new Canvas ( bitmap ) );
		theSwitch.setOnState ( true );
		theSwitch.draw ( new Canvas ( bitmap ) );
	}

}
