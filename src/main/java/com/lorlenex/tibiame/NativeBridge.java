/*
 * Java face of the native game library: each public method forwards to a static native entry
 * point, and the static block loads gnustl_shared and then tibiame-lib when the class is first
 * used. NativeThread creates it and calls it from its loop and from queued events. A static flag
 * keeps nativeInit and nativeDestroy paired, even across instances. The last surface size is kept
 * so dimensions can be rebuilt when the orientation changes.
 */
package com.lorlenex.tibiame;

import android.content.res.Configuration;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

public class NativeBridge {
	private static boolean s_NativeAppInitialized = false;

	public void surfaceCreated(GL10 gl) {
	}

	/**
	 * Stored for onScreenOrientationChanged to rebuild the size.
	 */
	public void sizeChanged(GL10 gl, int w, int h) {
		m_Width = w;
		m_Height = h;

		nativeResize(w, h);
	}

	public void lowMemoryWarning() {
		nativeLowMemoryWarning();
	}

	public void onSmsStatus(boolean aValue) {
		nativeSendSmsStatus(aValue);
	}

	public void onSoundEngineLoadStatusChanged(int aType, int aId, int aStatus) {
	}

	public void onLowMemory() 			{ nativeLowMemoryWarning();	}
	/**
	 * The native result is ignored; the event is always reported as handled.
	 */
	public boolean onKeyEvent(int type, int keycode)
	{
		nativeKeyEvent(type, keycode);
		return true;
	}
	
	public boolean onTouchEvent(int type, int mx, int my)
	{
		nativePointerEvent(type, mx, my);
		return true;
	}
	
	public void initialize(String aDataPath) 
	{
		// The flag is static, so a later NativeBridge skips nativeInit until shutdown has cleared
		// it.
		if (!s_NativeAppInitialized)
		{
			nativeInit(aDataPath);
			s_NativeAppInitialized = true;
		}
	}

	public void shutdown() 				{
		if (s_NativeAppInitialized)
		{
			nativeDestroy();
			s_NativeAppInitialized = false;
		}
	}
	
	public void configurationChanged()	{ nativeConfigurationChanged();	}
	
	/**
	 * EGL config attributes as key/value pairs, asking for no stencil bits and ending with
	 * EGL_NONE.
	 */
	public int[] getConfigSpec() 
	{
        return new int[] 
		{            
            EGL10.EGL_STENCIL_SIZE, 0,
            EGL10.EGL_NONE
        };
    }
	
	/**
	 * Example: with 720x1280 stored, landscape gives nativeResize(1280, 720), and any other
	 * orientation gives (720, 1280). Before any sizeChanged call both values are 0.
	 */
	public void onScreenOrientationChanged(int new_orientation) 
	{
		int Large, Small;
		if (m_Width < m_Height)
		{
			Small = m_Width;
			Large = m_Height;
		}
		else
		{
			Small = m_Height;
			Large = m_Width;
		}
		
		switch(new_orientation)
		{
			case Configuration.ORIENTATION_LANDSCAPE:
			{
				nativeResize(Large, Small);
			}
			break;
			
			default:
			{
				nativeResize(Small, Large);
			}
			break;
		}
	} 
	
	public void drawFrame(GL10 gl)
	{
		nativeRender();
	}

	private static native void nativeInit(String aDataPath);
	private static native void nativeDestroy();
	
	private static native void nativeLowMemoryWarning();
	private static native void nativeResize(int aWidth, int aHeight);
	private static native void nativeRender();
	
	private static native boolean nativeKeyEvent(int aType, int aKeyCode);
	private static native boolean nativePointerEvent(int aType, int aX, int aY);
	
	private static native void nativeConfigurationChanged();
	
	private static native void nativeSendSmsStatus(boolean aValue);

	static {
		// gnustl_shared is loaded first, so it is already in the process when tibiame-lib loads.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("tibiame-lib");
	}

	private int m_Width = 0;
	private int m_Height = 0;
}
