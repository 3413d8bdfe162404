/*
 * Sets up and tears down EGL for the thread that draws: start initialises the default display
 * through EglWrapper, takes the config chosen for the spec and creates a context on it,
 * createSurface then swaps in a window surface for each new holder and makes it current, and
 * finish releases surface, context and display. start must run before createSurface or getError,
 * since both use the wrapper it creates. Window creation and eglTerminate go through the plain
 * EGL10 object, all other calls through EglWrapper, with the display the wrapper returned passed
 * to both.
 */
package com.lorlenex.tibiame;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Owns the native thread's EGL display, context and window surface. The calls EglWrapper holds go
 * through it, so its eglInitialize records the version the engine later reads.
 */
class EglHelper
{
	/**
	 * Null until start runs; finish returns early on null, so a helper that was never started has
	 * nothing to release.
	 */
	private EglWrapper mEglWrapper = null;
	private EGL10 mEgl = null;
	private EGLDisplay mEglDisplay = null;
	private EGLConfig mEglConfig = null;
	private EGLContext mEglContext = null;
	private EGLSurface mEglSurface = null;

	/**
	 * Initialises the default display and creates a context for the first config matching the spec.
	 */
	public void start(int[] configSpec)
	{
		mEglWrapper = new EglWrapper();
		mEgl = (EGL10) EGLContext.getEGL();
		mEglDisplay = mEglWrapper.eglGetDisplay();
		mEglWrapper.eglInitialize(mEglDisplay, null);
		mEglConfig = mEglWrapper.eglChooseConfig(mEglDisplay, configSpec);
		mEglContext = mEglWrapper.eglCreateContext(mEglDisplay, mEglConfig, null);
		// No window surface yet; createSurface only destroys a previous surface when this is
		// non-null.
		mEglSurface = null;
	}

	/**
	 * Replaces the window surface for the holder, makes it current and returns the context's GL.
	 */
	public GL createSurface(SurfaceHolder holder)
	{
		if (mEglSurface != null)
		{
			// Unbinds first, so the old surface is no longer current when it is destroyed.
			mEglWrapper.eglMakeCurrent(mEglDisplay, null, null, null);
			mEglWrapper.eglDestroySurface(mEglDisplay, mEglSurface);
		}
		mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, null);
		mEglWrapper.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
		// The GL comes from the context, so it stays the same object across surface replacements.
		return mEglContext.getGL();
	}

	public int getError()
	{
		return mEglWrapper.eglGetError();
	}

	/**
	 * The thread also finishes when it was stopped before any surface existed, without a start.
	 */
	public void finish()
	{
		if (mEglWrapper == null)
		{
			return;
		}
		// Unbinds before destroying, so neither the surface nor the context is current when
		// released.
		mEglWrapper.eglMakeCurrent(mEglDisplay, null, null, null);
		if (mEglSurface != null)
		{
			mEglWrapper.eglDestroySurface(mEglDisplay, mEglSurface);
			mEglSurface = null;
		}
		mEglWrapper.eglDestroyContext(mEglDisplay, mEglContext);
		mEgl.eglTerminate(mEglDisplay);
		mEglContext = null;
		mEglDisplay = null;
	}
}
