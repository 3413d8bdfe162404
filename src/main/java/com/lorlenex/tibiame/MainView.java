/*
 * Hosts the game's drawing surface and turns Android surface, focus, key and touch callbacks into
 * calls on NativeThreadAccess, which passes them to the native thread. Every forwarding path is
 * gated on mContext being the same object as MainActivity.sInstance, so a view whose activity is
 * not the current instance passes nothing on. Keys and touches become small integer codes: key
 * type 0 is press and 1 is release, and touch type 0, 1 and 2 is down, up and move. Destroying the
 * surface also stops the native thread and blocks until it has finished.
 */
package com.lorlenex.tibiame;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Method;

// ----------------------------------------------------------------------

class MainView extends SurfaceView implements SurfaceHolder.Callback, TextWatcher {
	
    private static final String TAG = "MainView";

    // ----------------------------------------------------------------------
    
    public MainView(Context context, AttributeSet attrs) {
        // Used when inflated from a layout; mContext stays null here, so the gate compares null
        // with MainActivity.sInstance.
        super(context, attrs);
        init();
    }
    
    MainView(MainActivity aActivity)
	{
		super (aActivity);
        // Keeps the activity that every forwarding method compares against MainActivity.sInstance.
        mContext = aActivity;
        init();
	}

    private void init() {
        Log.i(TAG, "MainView init");
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setEnabled(true);
        // The view must hold focus for onKeyDown and onKeyUp to reach it.
        requestFocus();
    }

    // ----------------------------------------------------------------------
    // SurfaceHolder.Callback, TextWatcher

    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "MainView surfaceCreated");
        mSurfaceHolder = holder;
        if (mContext == MainActivity.sInstance) {
        	NativeThreadAccess.surfaceCreatedEvent(holder);
		}
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "MainView surfaceDestroyed");
        if (mContext == MainActivity.sInstance) {
        	// The destroyed event marks the thread done and wakes it; stopNativeThread then joins
        	// it, so this callback returns only after native shutdown and the EGL finish.
        	NativeThreadAccess.surfaceDestroyedEvent();
			NativeThreadAccess.stopNativeThread();
		}
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
	{
        Log.i(TAG, "MainView surfaceChanged: " + format + " w: "
                + w + " h: " + h);
        
        if (mContext == MainActivity.sInstance) {
        	// PlatformWrapper gets the size before the native thread does; the thread only records
        	// w and h and applies them on its next loop pass.
        	PlatformWrapper.setApplicationRect(w, h);        	
			
			NativeThreadAccess.surfaceChangedEvent(w, h);
		}
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.i(TAG, "MainView onWindowFocusChanged: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        if (mContext == MainActivity.sInstance) {
			NativeThreadAccess.focusChangedEvent(hasFocus);
		}
		
		// Applied again each time the window gains focus on API 19 and above; the method is found
		// by reflection, and any failure is ignored, leaving the system bars as they were.
		if ((hasFocus) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT))
		{
			try
			{
				Method methodSetSystemUiVisibility = MainView.class.getMethod("setSystemUiVisibility", int.class);
				methodSetSystemUiVisibility.invoke(this, MainActivity.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | MainActivity.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					MainActivity.SYSTEM_UI_FLAG_LAYOUT_STABLE | MainActivity.SYSTEM_UI_FLAG_LOW_PROFILE | MainActivity.SYSTEM_UI_FLAG_FULLSCREEN | MainActivity.SYSTEM_UI_FLAG_HIDE_NAVIGATION | MainActivity.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
			catch(Exception ex) {}
		}
    }

	@Override    
	protected void onDetachedFromWindow() 
	{
		Log.i(TAG, "MainView onDetachedFromWindow ");
		super.onDetachedFromWindow();        
	}

    /**
     * Engine codes for mapped keys. They start at 0x100, so they cannot collide with the ASCII
     * characters convertKeyCode passes through unchanged, which are all below 0x80.
     */
    static final int KEY_UNKNOWN            = 0x10B;
    static final int KEY_ESC			    = 0x100;
    static final int KEY_ACTION				= 0x103;
    static final int KEY_UP					= 0x104;
    static final int KEY_DOWN				= 0x105;
    static final int KEY_LEFT				= 0x106;
    static final int KEY_RIGHT				= 0x107;
    static final int KEY_MENU				= 0x109;
    
    
    /**
     * Returns the engine code for an Android key, or 0 when the key is not handled. Example:
     * KEYCODE_BUTTON_A gives KEY_ACTION (0x103), an unlisted key whose character is '5' gives
     * 0x35, and a letter gives 0.
     */
    private int convertKeyCode (int keyCode, KeyEvent e)	
    {
            int Key = 0;            
            
            switch (keyCode) 
			{
            case KeyEvent.KEYCODE_BACK: 
			case KeyEvent.KEYCODE_BUTTON_B:
				{ 
					Key = KEY_ESC;
				}
				break;
                
			case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				{
					Key = KEY_ACTION;	
				}
				break;
                              
            case KeyEvent.KEYCODE_DPAD_UP:
				{
					Key = KEY_UP;
				} 
				break;
                        
            case KeyEvent.KEYCODE_DPAD_DOWN: 
				{
					Key = KEY_DOWN;
				} 
				break;
                    
            case KeyEvent.KEYCODE_DPAD_LEFT:
				{
					Key = KEY_LEFT;
				} 
				break;            
                    
            case KeyEvent.KEYCODE_DPAD_RIGHT:
				{
					Key = KEY_RIGHT;
				} 
				break;
            
            case KeyEvent.KEYCODE_MENU:
				{
					Key = KEY_MENU;
				} 
				break;
				
			default:
			{
				// Character from the event's key map and meta state; it is 0 when the key produces
				// none, and that case falls to the inner default.
				int character = e.getUnicodeChar();
				switch(character)
				{
					case '0': case '1': case '2': case '3': case '4': case '5':
					case '6': case '7': case '8': case '9': case '*':
					// Tab, carriage return, backspace and delete pass through as their ASCII
					// values.
					case 0x09: case 0x0D: case '#': case 0x08: case 0x7F: 
					{
						Key = character;
					}
					break;
					
					default : Key = 0;
				}
			}                
            }
            
            return Key;
    }
    
  /**
   * Simulates a full press of the action key by queuing a press (type 0) and then a release (type
   * 1); the FIFO queue keeps that order.
   */
  public void fakeEnterKey()
  {
    
    if (mContext == MainActivity.sInstance) 
	{
		NativeThreadAccess.KeyEvent(0, KEY_ACTION);
		NativeThreadAccess.KeyEvent(1, KEY_ACTION);
	}
  }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{        
        int EventKeyCode = convertKeyCode(keyCode, event);
        // A result of 0 means the key is not mapped, so it goes to the default View handling.
        if(EventKeyCode == 0) 
		{
            return super.onKeyDown(keyCode, event);
        }        

		if (mContext == MainActivity.sInstance) 
		{
            NativeThreadAccess.KeyEvent(0, EventKeyCode);
        }
        
        // Mapped keys are consumed even when the gate blocks forwarding.
        return true;
    } 
    
   
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
    {
        return super.onKeyMultiple(keyCode, repeatCount, event);     
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        return super.onKeyPreIme(keyCode, event);     
    }
    
    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event)
    {
        return super.onKeyShortcut(keyCode, event);     
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
        int EventKeyCode = convertKeyCode(keyCode, event);
        // Same rule as onKeyDown: unmapped keys go to View, and mapped ones are sent as a release
        // and consumed.
        if(EventKeyCode == 0) 
		{
            return super.onKeyUp(keyCode, event);
        }
       
		if (mContext == MainActivity.sInstance) {
            NativeThreadAccess.KeyEvent(1, EventKeyCode);
        }
        
        return true;
    }    
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int mx = (int)event.getX();
        // Y is flipped so the origin is at the bottom-left: on an 800-pixel-tall view, a touch at
        // y=100 is sent as 700.
        int my = (int)(getHeight() - event.getY());
        
        // getAction() is not masked, so ACTION_CANCEL and multi-pointer actions carry other
        // values, hit the default and return false unforwarded.
        final int actionCode = event.getAction();
        
        int Type = 0;
        switch (actionCode)
        {
            case MotionEvent.ACTION_DOWN : Type = 0; break;
            
            case MotionEvent.ACTION_UP : Type = 1; break;
            
            case MotionEvent.ACTION_MOVE : Type = 2; break;
            default: return false;
        }

		if (mContext == MainActivity.sInstance) 
		{
			NativeThreadAccess.TouchEvent(Type, mx, my);
		}

        return true;
    }

    /**
     * TextWatcher callbacks are implemented with no effect.
     */
    public void afterTextChanged(Editable s)			{ }
    public void beforeTextChanged(CharSequence s, int start, int count, int after)	{ }
    public void onTextChanged(CharSequence s, int start, int before, int count)		{ }
        
    // ----------------------------------------------------------------------
        
    private SurfaceHolder mSurfaceHolder = null;
    private boolean FirstSurfaceChanged = true;
	
	private MainActivity mContext = null;

}
