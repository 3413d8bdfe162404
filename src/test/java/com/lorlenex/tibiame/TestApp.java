package com.lorlenex.tibiame;

import static org.junit.Assert.fail;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as the start does: MainActivity started, the game view's surface created and
 * sized 480x800, and the engine stand-in's calls read back.
 */
public final class TestApp
{
	public static ActivityController<MainActivity> start()
	{
		ShadowNativeBridge.reset();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Start.createSurface(controller.get(), 480, 800);
		awaitCall("nativeResize(480, 800)");
		return controller;
	}

	public static void stop(ActivityController<MainActivity> controller)
	{
		controller.pause().stop().destroy();
	}

	/**
	 * Waits up to five seconds for the engine to get the call, counting from the first call given.
	 */
	public static void awaitCall(String call)
	{
		long end = System.currentTimeMillis() + 5000;
		while (!ShadowNativeBridge.CALLS.contains(call))
		{
			if (System.currentTimeMillis() > end)
			{
				fail("engine never got " + call + "; it got " + ShadowNativeBridge.CALLS);
			}
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}
}
