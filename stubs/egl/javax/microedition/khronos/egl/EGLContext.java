// Stand-in for the device's EGL (the platform's EGLContext hands out a native EGL that no JVM can
// load). It sits on the test class path before android-all. One display, initialised as EGL 1.4;
// one config; contexts and surfaces made on request; make-current and swap succeed; the error is
// always EGL_SUCCESS; there is no GL.
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;
import com.google.android.gles_jni.EGLDisplayImpl;
import com.google.android.gles_jni.EGLSurfaceImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext
{
	private static final EGL EGL_INSTANCE = new StandInEgl();

	public static EGL getEGL()
	{
		return EGL_INSTANCE;
	}

	public abstract GL getGL();

	private static class StandInEgl implements EGL11
	{
		private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);
		private static final EGLConfig CONFIG = new EGLConfig() {};
		/** The one config's attributes; a requested size matches when the config's is at least as large. */
		private static final int[] CONFIG_ATTRIBUTES = { EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8,
				EGL_ALPHA_SIZE, 8, EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 0 };

		private final AtomicLong mNextHandle = new AtomicLong(1);
		private final Map<EGLSurface, int[]> mSurfaceAttributes = Collections.synchronizedMap(new HashMap<EGLSurface, int[]>());
		/** Display, draw surface, read surface and context current on each thread. */
		private final ThreadLocal<Object[]> mCurrent = new ThreadLocal<Object[]>()
		{
			@Override
			protected Object[] initialValue()
			{
				return new Object[] { EGL_NO_DISPLAY, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT };
			}
		};

		private static int find(int[] list, int attribute, int otherwise)
		{
			for (int i = 0; list != null && i + 1 < list.length && list[i] != EGL_NONE; i += 2)
			{
				if (list[i] == attribute)
				{
					return list[i + 1];
				}
			}
			return otherwise;
		}

		private EGLSurface newSurface(int[] attributes)
		{
			EGLSurface surface = new EGLSurfaceImpl(mNextHandle.getAndIncrement());
			mSurfaceAttributes.put(surface, attributes == null ? new int[] { EGL_NONE } : attributes.clone());
			return surface;
		}

		public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig)
		{
			for (int i = 0; attribList != null && i + 1 < attribList.length && attribList[i] != EGL_NONE; i += 2)
			{
				// A requested attribute that is missing from the list always matches, since it
				// reads as Integer.MAX_VALUE; EGL matches attributes such as EGL_RENDERABLE_TYPE
				// by their own rules.
				if (find(CONFIG_ATTRIBUTES, attribList[i], Integer.MAX_VALUE) < attribList[i + 1])
				{
					numConfig[0] = 0;
					return true;
				}
			}
			return eglGetConfigs(display, configs, configSize, numConfig);
		}

		public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig)
		{
			numConfig[0] = 1;
			if (configs != null && configSize > 0)
			{
				configs[0] = CONFIG;
			}
			return true;
		}

		public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
		{
			// A missing attribute reads as 0 and succeeds; EGL gives the config's actual value, or
			// false with EGL_BAD_ATTRIBUTE for an unknown attribute.
			value[0] = find(CONFIG_ATTRIBUTES, attribute, 0);
			return true;
		}

		public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList)
		{
			// Display, config, share context and attributes such as the client version are all
			// ignored; EGL checks them.
			return new EGLContextImpl(mNextHandle.getAndIncrement());
		}

		public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList)
		{
			return newSurface(attribList);
		}

		public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList)
		{
			return newSurface(attribList);
		}

		public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList)
		{
			return newSurface(attribList);
		}

		public boolean eglDestroyContext(EGLDisplay display, EGLContext context)
		{
			return true;
		}

		public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface)
		{
			return mSurfaceAttributes.remove(surface) != null;
		}

		public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
		{
			// Surfaces are stored unchecked, even with EGL_NO_CONTEXT; there EGL fails with
			// EGL_BAD_MATCH unless both surfaces are EGL_NO_SURFACE.
			mCurrent.set(new Object[] { context == EGL_NO_CONTEXT ? EGL_NO_DISPLAY : display, draw, read, context });
			return true;
		}

		public EGLDisplay eglGetCurrentDisplay()
		{
			return (EGLDisplay) mCurrent.get()[0];
		}

		public EGLSurface eglGetCurrentSurface(int readdraw)
		{
			return (EGLSurface) mCurrent.get()[readdraw == EGL_READ ? 2 : 1];
		}

		public EGLContext eglGetCurrentContext()
		{
			return (EGLContext) mCurrent.get()[3];
		}

		public EGLDisplay eglGetDisplay(Object nativeDisplay)
		{
			return DISPLAY;
		}

		public boolean eglInitialize(EGLDisplay display, int[] majorMinor)
		{
			if (majorMinor != null)
			{
				majorMinor[0] = 1;
				majorMinor[1] = 4;
			}
			return true;
		}

		public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value)
		{
			// Only attributes given at creation answer, so a window surface's EGL_WIDTH or
			// EGL_HEIGHT query gives false, where EGL reports the window's size.
			int found = find(mSurfaceAttributes.get(surface), attribute, Integer.MIN_VALUE);
			if (found == Integer.MIN_VALUE)
			{
				return false;
			}
			value[0] = found;
			return true;
		}

		public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value)
		{
			// Always false; EGL answers attributes such as EGL_CONFIG_ID.
			return false;
		}

		public String eglQueryString(EGLDisplay display, int name)
		{
			switch (name)
			{
			case EGL_VENDOR:
				return "EGL stand-in";
			case EGL_VERSION:
				return "1.4";
			case EGL_EXTENSIONS:
				return "";
			default:
				return null;
			}
		}

		public int eglGetError()
		{
			return EGL_SUCCESS;
		}

		public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
		{
			return true;
		}

		public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap)
		{
			return true;
		}

		public boolean eglTerminate(EGLDisplay display)
		{
			return true;
		}

		public boolean eglReleaseThread()
		{
			mCurrent.remove();
			return true;
		}

		public boolean eglWaitGL()
		{
			return true;
		}

		public boolean eglWaitNative(int engine, Object bindTarget)
		{
			return true;
		}
	}
}
