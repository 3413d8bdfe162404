/*
 * Runs the game loop on its own thread. It waits for a surface; then each pass drains queued
 * Runnables, sets up or resizes the EGL surface, has NativeBridge render one frame and sleeps to
 * cap the rate at about one frame per 30 ms. Other threads reach it only through the synchronized
 * methods below, which set flags and notify() under the object's lock. A static one-permit
 * semaphore lets only one instance run its loop at a time. When the loop ends, it clears the
 * screen, shuts the native side down, finishes EGL and calls the listener.
 */
package com.lorlenex.tibiame;

import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.opengles.GL10;

class NativeThread extends Thread {
	public NativeBridge mRenderer = null;
	
	NativeThread(String aThreadName, String aDataPath, NativeThreadFinishedListener aListener) {
		mRenderer = new NativeBridge();
		mSurfaceHolder = null;
		
		mDataPath = aDataPath;
		assert (mDataPath != null);

		mNativeThreadListener = aListener;
		
		this.setName(aThreadName);
	}

	@Override
	public void run() {
		try {
			// The permit is held for the whole loop and released in finally, even on interrupt, so
			// the next thread gets it only after this one has finished EGL.
			sEglSemaphore.acquire();
			guardedRun();
		} catch (InterruptedException e) {
			// fall thru and exit normally
		} finally {
			sEglSemaphore.release();
		}
	}

	private void guardedRun() throws InterruptedException {
		// Stays true until the first pass starts EGL and initializes native code. Events are not
		// drained before that, so events queued early wait for the second pass.
		boolean needStart = true;
		int[] configSpec = mRenderer.getConfigSpec();
		GL10 gl = null;
		
		Log.i("TibiaME", "start native loop");

		while (!mDone) {

			long startTime = System.nanoTime();

			boolean tellRendererSurfaceCreated = false;
			boolean tellRendererSurfaceChanged = false;
			int w=0, h=0;
			boolean changed = false;

			synchronized (this) 
			{
				// Sleeps only while there is neither a surface nor an exit request; focus is not
				// part of this check.
				while (needToWait()) 
				{
					Log.i("TibiaME", "native thread wait for event");
					wait();
				}

				// Exit is checked before draining, so events still queued at this point are never
				// run.
				if (mDone || !mHasSurface) 
				{
					Log.i("TibiaME", "exit native loop");
					break;
				}
				
				if (!needStart)
				{
					// Queued events run while this lock is held, so a queueEvent call from another
					// thread blocks until the drain ends. An event queued by a running event is
					// picked up in the same drain.
					while (true) 
					{
						Runnable r = getEvent();
						
						if (r != null) 
						{
							r.run();
						} 
						else 
						{
							break;
						}
					}
				}

				// mSizeChanged starts true, so the first pass always takes w and h; they are still
				// 0 if onSurfaceChanged has not yet been called.
				if (mSizeChanged) 
				{
					changed = mSizeChanged;
					w = mWidth;
					h = mHeight;
					mSizeChanged = false;
				}
			}

			if (needStart || changed) 
			{
				if (needStart) 
				{
					mEglHelper.start(configSpec);
					tellRendererSurfaceCreated = true;
				}

				// The window surface is created on the first pass and again on each size change.
				gl = (GL10) mEglHelper.createSurface(mSurfaceHolder);
				tellRendererSurfaceChanged = true;
				
				if (needStart)
				{
					mRenderer.initialize(mDataPath);
					needStart = false;
				}
			}
			
			if (tellRendererSurfaceCreated) 
			{
				mRenderer.surfaceCreated(gl);
			}
			if (tellRendererSurfaceChanged) 
			{
				mRenderer.sizeChanged(gl, w, h);
			}

			mRenderer.drawFrame(gl);

			// A lost context ends the loop through the normal shutdown path below.
			if (mEglHelper.getError() == EGL11.EGL_CONTEXT_LOST) 
			{
				mDone = true;
				break;
			}
			
			//the frame limiter only triggers when a frame took less than 30 ms
			long estimatedTime = System.nanoTime() - startTime;
			// Example: a 12 ms frame leaves 18,000,000 ns, which gives sleep(18, 0); frames of 30
			// ms or more do not sleep.
			long WaitTime = 30000000L - estimatedTime;
			if (WaitTime > 0)
			{
				try 
				{
					int WaitMs = (int) (WaitTime / 1000000);
					// The remainder stays within 0..999999, as Thread.sleep requires.
					int WaitNano = (int) (WaitTime % 1000000);
					sleep(WaitMs, WaitNano);
				} 
				catch (Exception e) 
				{
					Log.i("TibiaME", e.toString());
				}
			}
		}
		
		Log.i("TibiaME", "native loop finished");		
		
		if (gl != null)
			gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		
		if (gl != null)
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		
		Log.i("TibiaME", "native thread shutdown");
		
		mRenderer.shutdown();
		
		Log.i("TibiaME", "finish egl");
		
		mEglHelper.finish();
		
		Log.i("TibiaME", "notify native thread listener");
		
		if (mNativeThreadListener != null)
		{
			mNativeThreadListener.onNativeThreadFinished();
		}
	}

	private boolean needToWait() {
		return (!mDone && !mHasSurface);
	}

	public void onSurfaceCreated(SurfaceHolder aSurfaceHolder) {
		synchronized (this) {
			mSurfaceHolder = aSurfaceHolder;
			mHasSurface = true;
			notify();
		}
	}

	/**
	 * Losing the surface also ends the loop, so a new surface needs a new NativeThread.
	 */
	public void onSurfaceDestroyed() {
		synchronized (this) {
			mSurfaceHolder = null;
			mHasSurface = false;
			mDone = true;
			notify();
		}
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onFocusChanged(boolean hasFocus) {
		synchronized (this) {
			mHasFocus = hasFocus;
			if (mHasFocus == true) {
				notify();
			}
		}
	}

	/**
	 * No notify: a running loop picks the size up on its next pass.
	 */
	public void onSurfaceChanged(int w, int h) {
		synchronized (this) {
			mWidth = w;
			mHeight = h;
			mSizeChanged = true;
		}
	}

	public void requestExit() {
		synchronized (this) {
			mDone = true;
			notify();
		}
	}

	/**
	 * Unlike requestExit, this also joins the thread, blocking the caller until the loop and
	 * shutdown are done.
	 */
	public void requestExitAndWait() {
		// don't call this from this thread itself or it is a guaranteed
		// deadlock!
		synchronized (this) {
			mDone = true;
			notify();
		}
		try {
			join();
		} catch (InterruptedException ex) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	public void queueEvent(Runnable r) {
		synchronized (this) 
		{
			mNativeEventQueue.add(r);
		}
	}

	// Once the thread is started, all accesses to the following member
	// variables are protected by the NativeThread object lock
	private boolean mDone = false;
	private boolean mHasFocus = false;
	private boolean mHasSurface = false;
	private boolean mSizeChanged = true;
	private int mWidth = 0;
	private int mHeight = 0;
	private SurfaceHolder mSurfaceHolder = null;
	private EglHelper mEglHelper = new EglHelper();
	private ArrayList<Runnable> mNativeEventQueue = new ArrayList<Runnable>();
	private String mDataPath = null;

	private NativeThreadFinishedListener mNativeThreadListener = null;	
	
	private static final Semaphore sEglSemaphore = new Semaphore(1);

	/**
	 * FIFO order: returns the oldest Runnable, or null when the queue is empty.
	 */
	private Runnable getEvent() {
		synchronized (this) {
			if (mNativeEventQueue.size() > 0)
				return mNativeEventQueue.remove(0);
			return null;
		}
	}
}
