/*
 * Implements an on/off switch View drawn from four bitmap resources: toggle, frame, on/off strip
 * and mask. onMeasure scales them to the measured size and places the toggle. Each onDraw crops
 * half of the on/off strip through the mask into the frame's shape, then draws the frame and the
 * toggle on top. Touch drags move togglePositionX and onOffPositionX together, release or cancel
 * snaps to one side, and a tap flips onState. State changes from the user are passed to the
 * listener. No drawing or state update can run before the first onMeasure, because every scaled
 * bitmap is null until then.
 */
package com.lanrivo.ASSwitch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanrivo.a.flashlighter.R;

import java.util.ArrayList;

public class ASSwitch extends View implements View.OnTouchListener, View.OnClickListener {

	// UI
	private Bitmap toggleBitmap = null;
	private Bitmap frameBitmap = null;
	private Bitmap onOffBitmap = null;
	private Bitmap maskBitmap = null;
	private Bitmap scaledToggleBitmap = null;
	private Bitmap scaledFrameBitmap = null;
	private Bitmap scaledOnOffBitmap = null;
	private Bitmap scaledMaskBitmap = null;
	private Bitmap frameAndOnOffBitmap = null;

	// State
	public void setOnState ( boolean s ) {
		// Before the first draw only the field is set, since prepareViewBasedOnState reads scaled
		// bitmaps that do not exist until onMeasure, which places the toggle itself. No listener
		// is notified here.
		onState    = s;
		if ( hasBeenRendered ) {
			prepareViewBasedOnState();
			invalidate();
			requestLayout();
		}
	}
	public  boolean onState( ) { 
		return onState; 
	}  
	/**
	 * The constructor overwrites this from the onState attribute, which defaults to true when the
	 * attribute is absent.
	 */
	private boolean onState = false;

	// Touch
	private boolean touchIsMoved = false;

	// Listener
	private ASSwitchListener switchListener = null;

	// Customisation
	private static final float defaultTouchSenstivity = 2;
	/**
	 * Read with getDimension, so this is in pixels: the horizontal distance from the first
	 * ACTION_MOVE sample that a drag must exceed to count as moved.
	 */
	private float  touchSenstivity;

	// Other
	private float togglePositionX    = 0;
	/**
	 * Left edge of the half-width window cropped from the scaled on/off strip, from 0 (on) to half
	 * the strip width (off); togglePositionX is where the toggle bitmap is drawn.
	 */
	private float onOffPositionX     = 0;
	/**
	 * Set by onDraw, after which onMeasure has run and setOnState may recompute positions.
	 */
	private boolean hasBeenRendered  = false;

	// User actions
	private ArrayList<Float> userTouchMoveArray = new ArrayList<Float>();

	/**
	 * With a scaled strip 200 wide and a toggle 60 wide: on puts the toggle at 50+30=80 and the
	 * window at 0; off puts the toggle at 0 and the window at 100.
	 */
	private void prepareViewBasedOnState ( ) {
		if ( onState ) {
			togglePositionX = (scaledOnOffBitmap.getWidth()/4.0f) + (scaledToggleBitmap.getWidth()/2.0f);
			onOffPositionX   = 0;
		} else {
			togglePositionX = 0;
			onOffPositionX   = scaledOnOffBitmap.getWidth()/2.0f;
		}
	}

	@SuppressLint("NewApi")
	private void createFrameMask( ) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		if (Build.VERSION.SDK_INT > 10) {
			options.inMutable = true;
		}
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// The mask is stretched to the frame's size so the composite lines up with the frame,
		// which onDraw draws at the same offset.
		Bitmap tempMaskBitmap = Bitmap.createScaledBitmap ( scaledMaskBitmap, scaledFrameBitmap.getWidth(), scaledFrameBitmap.getHeight(), false );
		Bitmap mutableBitmap  = null;
		// A Canvas needs a mutable bitmap, so an immutable result is copied. The temporary bitmap
		// is recycled only when it is not the cached scaledMaskBitmap, which createScaledBitmap
		// can return unchanged when the sizes already match.
		if (tempMaskBitmap.isMutable()) {
			mutableBitmap = tempMaskBitmap;
		} else {
			mutableBitmap = tempMaskBitmap.copy(Bitmap.Config.ARGB_8888, true);
			if (tempMaskBitmap != scaledMaskBitmap) {
				tempMaskBitmap.recycle();
			}
		}

		Canvas c = new Canvas(mutableBitmap);

		// onOffPositionX must stay between 0 and half the strip width, or the crop would run past
		// the bitmap's edge and createBitmap would throw.
		final Bitmap bmp = Bitmap.createBitmap ( scaledOnOffBitmap, (int) onOffPositionX, 0, scaledOnOffBitmap.getWidth()/2, scaledOnOffBitmap.getHeight());

		Paint p = new Paint();
		// SRC_IN keeps the strip's pixels only where the mask is opaque, so the visible on/off
		// window takes the mask's shape.
		p.setXfermode ( new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		c.drawBitmap  ( bmp, 0, 0, p );
		bmp.recycle();

		frameAndOnOffBitmap = mutableBitmap;

	}

	/**
	 * Each drawable attribute is decoded once here at full resolution. Scaled copies are made
	 * later in onMeasure.
	 */
	public ASSwitch(Context context, AttributeSet attrs) {

		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ASSwitch, 0, 0);
		try {
			toggleBitmap = BitmapFactory.decodeResource    ( getResources(), a.getResourceId( R.styleable.ASSwitch_toggleDrawable, 0) );
			frameBitmap = BitmapFactory.decodeResource     ( getResources(), a.getResourceId( R.styleable.ASSwitch_frameDrawable,  0) );
			onOffBitmap = BitmapFactory.decodeResource     ( getResources(), a.getResourceId( R.styleable.ASSwitch_onOffDrawable,  0) );
			maskBitmap = BitmapFactory.decodeResource      ( getResources(), a.getResourceId( R.styleable.ASSwitch_maskDrawable,  0) );
			touchSenstivity = a.getDimension ( R.styleable.ASSwitch_touchSenstivity, defaultTouchSenstivity );
			onState = a.getBoolean( R.styleable.ASSwitch_onState, true );
		} finally {
			a.recycle(); 
		}

		// The view handles its own touches. onTouch returns false for a tap, so the normal click
		// path still reaches onClick. Returning true after a drag consumes the ACTION_UP, so no
		// click fires.
		setOnTouchListener ( this );
		setClickable ( true );
		setOnClickListener ( this );

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The natural size is half the on/off strip plus one toggle wide and one toggle high,
		// because only half the strip is shown at a time.
		int desiredWidth  = onOffBitmap.getWidth()/2 + toggleBitmap.getWidth();
		int desiredHeight = toggleBitmap.getHeight();

		int widthMode     = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize     = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode    = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize    = MeasureSpec.getSize(heightMeasureSpec);

		int width = 0;
		int height = 0;

		//Measure Width
		if (widthMode == MeasureSpec.EXACTLY) {
			//Must be this size
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			//Can't be bigger than...
			width = Math.min(desiredWidth, widthSize);
		} else {
			//Be whatever you want
			width = desiredWidth;
		}

		//Measure Height
		if (heightMode == MeasureSpec.EXACTLY) {
			//Must be this size
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			//Can't be bigger than...
			height = Math.min(desiredHeight, heightSize);
		} else {
			//Be whatever you want
			height = desiredHeight;
		}

		//MUST CALL THIS
		setMeasuredDimension(width, height);

		// Scaling runs on every measure pass, so the scaled bitmaps always match the latest
		// measured size.
		prepareScaledBitmaps ( width, height, desiredWidth, desiredHeight );

		prepareViewBasedOnState();

	}

	private void prepareScaledBitmaps ( int width, int height, int desiredWidth, int desiredHeight ) {
		// Each bitmap is scaled by the ratio of measured to natural size using integer math. For
		// example, a frame 120 wide with width 150 and desiredWidth 200 gives 120*150/200=90. A
		// measured width or height of 0 yields zero dimensions, which createScaledBitmap rejects.
		scaledFrameBitmap   = Bitmap.createScaledBitmap (  frameBitmap, (frameBitmap.getWidth()*width)/desiredWidth, (frameBitmap.getHeight()*height)/desiredHeight, true );
		scaledToggleBitmap  = Bitmap.createScaledBitmap ( toggleBitmap, (toggleBitmap.getWidth()*width)/desiredWidth, (toggleBitmap.getHeight()*height)/desiredHeight, true );
		scaledMaskBitmap    = Bitmap.createScaledBitmap (   maskBitmap, (maskBitmap.getWidth()*width)/desiredWidth, (maskBitmap.getHeight()*height)/desiredHeight, true );
		scaledOnOffBitmap   = Bitmap.createScaledBitmap (  onOffBitmap, (onOffBitmap.getWidth()*width)/desiredWidth, (onOffBitmap.getHeight()*height)/desiredHeight, true );
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		// The composite is rebuilt on every draw because onOffPositionX changes while dragging.
		// The frame is drawn over it and the toggle last, so the toggle stays on top.
		hasBeenRendered = true;

		createFrameMask();

		canvas.drawBitmap ( frameAndOnOffBitmap, scaledToggleBitmap.getWidth()/4, 0, null );
		canvas.drawBitmap ( scaledFrameBitmap, scaledToggleBitmap.getWidth()/4,  0, null );
		canvas.drawBitmap ( scaledToggleBitmap, togglePositionX, 0, null );

	}

	// Touch Events
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The result is true only when this listener consumed the event: ACTION_MOVE, or ACTION_UP
		// after a real drag.
		boolean result = false;
		final ViewGroup parent = (ViewGroup) getParent();
		if ( v == this ) {
			// The parent may intercept again by default. Only ACTION_MOVE below blocks it, so a
			// scrolling parent cannot steal an active drag.
			parent.requestDisallowInterceptTouchEvent(false); 
			if (event.getAction() == MotionEvent.ACTION_UP) {
				userTouchMoveArray.clear();
				if ( touchIsMoved ) {
					touchIsMoved = false;
					// The snap threshold is a quarter strip minus a quarter toggle. With a strip
					// 200 wide and a toggle 60 wide it is 50-15=35, so a toggle released at 40
					// snaps on to 80.
					if ( togglePositionX > (scaledOnOffBitmap.getWidth()/4.0f)-(scaledToggleBitmap.getWidth()/4.0f) ) {
						togglePositionX = (scaledOnOffBitmap.getWidth()/4.0f) + (scaledToggleBitmap.getWidth()/2.0f);
						onOffPositionX   = 0;
						if ( !onState ) {
							onState = true;
							prepareViewBasedOnState();
							reportState();
						}
					} else if ( togglePositionX <= (scaledOnOffBitmap.getWidth()/4.0f)-(scaledToggleBitmap.getWidth()/4.0f) ) {
						togglePositionX = 0;
						onOffPositionX   = scaledOnOffBitmap.getWidth()/2.0f;
						if ( onState ) {
							onState = false;
							prepareViewBasedOnState();
							reportState();
						}
					}
					invalidate();
					result = true;
				} else {
					result = false;
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL ) {
				touchIsMoved = false;
				parent.requestDisallowInterceptTouchEvent(false); 
				userTouchMoveArray.clear();
				if ( togglePositionX > (scaledOnOffBitmap.getWidth()/4.0f)-(scaledToggleBitmap.getWidth()/4.0f) ) {
					togglePositionX = (scaledOnOffBitmap.getWidth()/4.0f) + (scaledToggleBitmap.getWidth()/2.0f);
					onOffPositionX   = 0;
					if ( !onState ) {
						onState = true;
						prepareViewBasedOnState();
						reportState();
					}
				} else if ( togglePositionX <= (scaledOnOffBitmap.getWidth()/4.0f)-(scaledToggleBitmap.getWidth()/4.0f) ) {
					togglePositionX = 0;
					onOffPositionX   = scaledOnOffBitmap.getWidth()/2.0f;
					if ( onState ) {
						onState = false;
						prepareViewBasedOnState();
						reportState();
					}
				}
				invalidate();
			} else if ( event.getAction() == MotionEvent.ACTION_MOVE) {
				parent.requestDisallowInterceptTouchEvent(true); 
				float currentX = event.getX();
				// Samples accumulate until ACTION_UP or ACTION_CANCEL clears them. The first
				// sample is the reference for the sensitivity check.
				userTouchMoveArray.add ( currentX );
				if ( userTouchMoveArray.size() == 1 ) {
					touchIsMoved = false; // Don't do anything here if we don't have enough samples
				} else {
					float firstX = userTouchMoveArray.get(0);
					if ( Math.abs( currentX - firstX ) > touchSenstivity ) {
						touchIsMoved = true;
					} else {
						touchIsMoved = false;
					}
				}
				// The toggle follows the finger, clamped to the range from 0 to half the strip
				// minus half the toggle (70 for 200 and 60). The window offset moves the opposite
				// way as half the strip minus x, which keeps the crop inside the strip.
				if ( currentX > 0 && currentX < (scaledOnOffBitmap.getWidth()/2.0f) - (scaledToggleBitmap.getWidth()/2.0f) ) {
					togglePositionX = currentX;
					onOffPositionX   = (scaledOnOffBitmap.getWidth()/2.0f) - currentX;
				} else if ( currentX >= (scaledOnOffBitmap.getWidth()/2.0f) - (scaledToggleBitmap.getWidth()/2.0f) ) {
					togglePositionX = (scaledOnOffBitmap.getWidth()/2.0f) - (scaledToggleBitmap.getWidth()/2.0f);
					onOffPositionX   = (scaledToggleBitmap.getWidth()/4.0f);
				} else if ( currentX <= 0) {
					togglePositionX = 0;
					onOffPositionX   = scaledOnOffBitmap.getWidth()/2.0f;
				}
				
				invalidate();
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		// Each click flips the state and always reports it. The positions come from onState, so a
		// partial drag position is discarded.
		onState = ! onState;
		final ViewGroup parent = (ViewGroup) getParent();
		parent.requestDisallowInterceptTouchEvent(false); 
		prepareViewBasedOnState();
		invalidate();
		reportState();
	}

	// Listener
	public void setSwitchListener(ASSwitchListener theSwitchListener) {
		switchListener = theSwitchListener;
		invalidate();
		requestLayout();
	}
	/**
	 * The listener hears only user changes from clicks, drags and cancels, not setOnState.
	 */
	private void reportState ( ) {
		if ( switchListener != null ) {
			switchListener.switchChangedValue( this );
		}
	}

}
