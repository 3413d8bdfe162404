/*
 * Wraps one EGL10 instance from EGLContext.getEGL() and passes each call through to it, turning
 * null surfaces and contexts into the EGL "none" constants. eglInitialize stores the version in
 * the static sEglVersion, so eglGetVersion only works after some instance has been initialized.
 * The first eglSwapBuffers on each instance also calls the static sFirstSwapListener once.
 */
package com.lorlenex.tibiame;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EglWrapper
{

	/**
	 * Set once in the constructor; every method forwards to this object.
	 */
	private EGL10 m_Egl = null;

	public EglWrapper()
	{
		mFirstRun = true;
		m_Egl = (EGL10) EGLContext.getEGL();
	}
	
	/**
	 * Static, so all instances share it; null means no one is told of the first swap.
	 */
	static public NativeThreadFinishedListener sFirstSwapListener = null;
	private boolean mFirstRun = true;
	
	/**
	 * Static, so it holds the version from the most recent eglInitialize on any instance, and is
	 * null before that.
	 */
	public static int[] sEglVersion = null;
	
	public void eglInitialize (EGLDisplay aDisplay, int[] aEglVersion )
	{
		// A fresh array on each call: the stored copy is never the caller's array, which gets its
		// own copy of [major, minor].
		int[] Version = new int[2];
		m_Egl.eglInitialize( aDisplay, Version );
		sEglVersion = Version;
		if( aEglVersion != null )
		{
			aEglVersion[0] = Version[0];
			aEglVersion[1] = Version[1];
		}
	}	

	public void eglGetVersion (int[] aEglVersion )
	{
		// Throws if eglInitialize has not run yet; a null aEglVersion then just checks that it
		// has.
		if( sEglVersion == null )
		{
			throw new RuntimeException( "egl not initialized" );
		}
		if( aEglVersion != null )
		{
			aEglVersion[0] = sEglVersion[0];
			aEglVersion[1] = sEglVersion[1];
		}
	}
	
	public EGLDisplay eglGetDisplay()
	{
		return m_Egl.eglGetDisplay( EGL10.EGL_DEFAULT_DISPLAY );
	}

	public EGLDisplay eglGetCurrentDisplay() 
	{
		return m_Egl.eglGetCurrentDisplay();
	}

	public EGLContext eglGetCurrentContext()
	{
		return m_Egl.eglGetCurrentContext();
	}

	public EGLSurface eglGetCurrentSurface()
	{
		return m_Egl.eglGetCurrentSurface( EGL10.EGL_DRAW );
	}
	
	public boolean eglQuerySurface (EGLDisplay aDisplay, EGLSurface aSurface, int aAttribute, int[] aValue)
	{
		return m_Egl.eglQuerySurface(aDisplay, aSurface, aAttribute, aValue );
	}
	
	public String eglQueryString( EGLDisplay aDisplay, int aName )
	{
		return m_Egl.eglQueryString( aDisplay, aName );	
	}
	
	public boolean eglDestroySurface( EGLDisplay aDisplay, EGLSurface aSurface )
	{
		return m_Egl.eglDestroySurface(aDisplay, aSurface);
	}
	public boolean eglDestroyContext( EGLDisplay aDisplay, EGLContext aContext )
	{
		return m_Egl.eglDestroyContext(aDisplay, aContext);
	}

	public boolean eglMakeCurrent (EGLDisplay aDisplay, EGLSurface aSurfaceDraw, EGLSurface aSurfaceRead, EGLContext aContext)
	{
		// Callers may pass null to unbind; eglMakeCurrent(display, null, null, null) releases the
		// current context.
		if( aSurfaceDraw==null )
			aSurfaceDraw = EGL10.EGL_NO_SURFACE;
		if( aSurfaceRead==null )
			aSurfaceRead = EGL10.EGL_NO_SURFACE;
		if( aContext==null )
			aContext = EGL10.EGL_NO_CONTEXT;
		
		return m_Egl.eglMakeCurrent(aDisplay, aSurfaceDraw, aSurfaceRead, aContext);
	}

	public EGLConfig eglChooseConfig (EGLDisplay aDisplay, int[] aAttribList)
	{
		// Asks for at most one config and keeps the first match; only the match count is checked,
		// not the returned boolean.
		int[] num_config = new int[1];
		int NumConfigs = 1;
		EGLConfig[] Configs = new EGLConfig[NumConfigs];

		m_Egl.eglChooseConfig( aDisplay, aAttribList, Configs, NumConfigs, num_config );
		if( num_config[0] == 0 )
		{
			throw new RuntimeException( "couldn't find valid egl config" );
		}
		return Configs[0];
	}
	
	public EGLContext eglCreateContext( EGLDisplay aDisplay, EGLConfig aConfig, EGLContext aShareContext)
	{
		// Only the terminator, so every context attribute keeps its EGL default.
		int[] Attributes = 
		{
			EGL10.EGL_NONE
		};

		if( aShareContext==null )
		{
			aShareContext = EGL10.EGL_NO_CONTEXT;
		}		

		return m_Egl.eglCreateContext(aDisplay, aConfig, aShareContext, Attributes);
	}

	public EGLSurface eglCreatePbufferSurface( EGLDisplay aDisplay, EGLConfig aConfig, int[] aAttribs )
	{
		return m_Egl.eglCreatePbufferSurface(aDisplay, aConfig, aAttribs );
	}

	public boolean eglSwapBuffers (EGLDisplay aDisplay, EGLSurface aSurface)
	{
		// The swap runs first and the listener fires afterwards, even if the swap failed.
		boolean Result = m_Egl.eglSwapBuffers(aDisplay, aSurface);
		if( mFirstRun )
		{
			mFirstRun = false;
			if( sFirstSwapListener != null )
			{
				sFirstSwapListener.onNativeThreadFirstSwap();
			}
		}
		return Result;
	}

	public int eglGetError()
	{
		return m_Egl.eglGetError();
	}
}
