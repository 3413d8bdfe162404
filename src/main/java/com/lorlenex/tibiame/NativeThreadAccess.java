/*
 * Static front door, synchronized on the class, to a single NativeThread: it starts and stops that
 * thread and passes Android events to it. Surface and focus changes call the thread's methods at
 * once, while low-memory, SMS, configuration, key, touch and payment events are wrapped in
 * Runnables that run on the native thread between frames. Each event method does nothing while no
 * thread exists.
 */
package com.lorlenex.tibiame;

import android.content.res.Configuration;
import android.view.SurfaceHolder;

// ----------------------------------------------------------------------

public class NativeThreadAccess {
	/**
	 * Starts a thread only when none exists; a second call while one is running starts nothing.
	 */
	public static synchronized void startNativeThread(String aDataPath, NativeThreadFinishedListener aListener) {
		if (sNativeThread == null)
		{
			//store the native thread listener, because we need the first event from the thread
			EglWrapper.sFirstSwapListener = aListener;
			
			sNativeThread = new NativeThread("NativeTibiaMEThread", aDataPath, aListener);
			sNativeThread.start();
		}
		else
		{
			assert(false);
		}
	}
	
	/**
	 * The class lock is held during the join, so every other method here waits until the thread
	 * has fully finished.
	 */
	public static synchronized void stopNativeThread() {
		if (sNativeThread != null) {
			sNativeThread.requestExit();
			
			try {
				sNativeThread.join();
			} catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
						
			EglWrapper.sFirstSwapListener = null;
			// Cleared so a later startNativeThread creates a fresh thread.
			sNativeThread = null;
		}
	}
	
	public static synchronized void lowMemoryEvent() {
		if (sNativeThread != null) {
			sNativeThread.queueEvent(new Runnable() {
				public void run() {
					// sNativeThread is read when the Runnable runs on the native thread, not when
					// it is queued.
					sNativeThread.mRenderer.onLowMemory();
				}
			});
		}
	}

	public static synchronized void smsStatusEvent(final Boolean aStatus) {
		if (sNativeThread != null) {
			sNativeThread.queueEvent(new Runnable() {
				public void run() {
					sNativeThread.mRenderer.onSmsStatus(aStatus);
				}
			});
		}
	}

	public static synchronized void configurationChangedEvent(final Configuration newConfig) {
		if (sNativeThread != null) {
			sNativeThread.queueEvent(new Runnable() {
				public void run() {					
					sNativeThread.mRenderer.configurationChanged();
					// configurationChanged runs before the orientation resize, both on the native
					// thread.
					sNativeThread.mRenderer.onScreenOrientationChanged(newConfig.orientation);
				}
			});
		}
	}

	public static synchronized void surfaceCreatedEvent(SurfaceHolder holder) {
		if (sNativeThread != null) {
			// Not queued: this updates the thread's flags directly so that a waiting loop can
			// wake.
			sNativeThread.onSurfaceCreated(holder);
		}
	}

	public static synchronized void surfaceDestroyedEvent() {
		if (sNativeThread != null) {
			sNativeThread.onSurfaceDestroyed();
		}
	}

	public static synchronized void surfaceChangedEvent(int w, int h) {
		if (sNativeThread != null) {
			sNativeThread.onSurfaceChanged(w, h);
		}
	}

	public static synchronized void focusChangedEvent(boolean hasFocus) {
		if (sNativeThread != null) {
			sNativeThread.onFocusChanged(hasFocus);
		}
	}
	
	public static synchronized void KeyEvent(final int aType, final int aKeyCode) {
		if (sNativeThread != null) {
			sNativeThread.queueEvent(new Runnable() {
				public void run() {					
					sNativeThread.mRenderer.onKeyEvent(aType, aKeyCode);
				}
			});
		}
	}
	
	public static synchronized void TouchEvent(final int aType, final int aTouchX, final int aTouchY) {
		if (sNativeThread != null) {
			sNativeThread.queueEvent(new Runnable() {
				public void run() {					
					sNativeThread.mRenderer.onTouchEvent(aType, aTouchX, aTouchY);
				}
			});
		}
	}

	public static synchronized void PaymentEvent(Runnable aRunnable)
	{
		if (sNativeThread != null) 
		{
			// The caller's Runnable is queued as it is and runs on the native thread.
			sNativeThread.queueEvent(aRunnable);
		}
	}

	private static NativeThread sNativeThread = null;
}
