/*
 * Shared helpers that start and stop the app for the tests and read back the engine calls recorded
 * in ShadowNativeBridge.CALLS. start resets the record, builds MainActivity, creates a 480x800
 * surface and blocks until the engine has been resized, so every test begins with the engine
 * running. calls polls CALLS every 10 ms until enough matching entries appear or five seconds
 * pass.
 */
package com.lorlenex.tibiame;

import static org.junit.Assert.fail;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as the start does: MainActivity started, the game view's surface created and
 * sized 480x800, and the engine stand-in's calls read back.
 */
public final class TestApp
{
	public static ActivityController<MainActivity> start()
	{
		// Cleared first, so calls left by an earlier test cannot satisfy this test's waits.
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
	 * Waits up to five seconds for the engine to get the call.
	 */
	public static void awaitCall(String call)
	{
		if (calls(call, 1).isEmpty())
		{
			fail("engine never got " + call + "; it got " + ShadowNativeBridge.CALLS);
		}
	}

	/** Runs what is posted to the main thread, as its looper would. */
	public static void idle()
	{
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits up to five seconds for the given number of engine calls that start with the prefix, and
	 * returns all such calls.
	 */
	public static List<String> calls(String prefix, int count)
	{
		long end = System.currentTimeMillis() + 5000;
		while (true)
		{
			List<String> found = new ArrayList<String>();
			// Copies matches while holding CALLS's monitor, then checks and sleeps outside it, so
			// the lock is never held during the wait.
			synchronized (ShadowNativeBridge.CALLS)
			{
				for (String call : ShadowNativeBridge.CALLS)
				{
					if (call.startsWith(prefix))
					{
						found.add(call);
					}
				}
			}
			// Returns what was found even on timeout, so callers check the size themselves:
			// awaitCall fails when it is empty, others assert the count.
			if (found.size() >= count || System.currentTimeMillis() > end)
			{
				return found;
			}
			sleep();
		}
	}

	private static void sleep()
	{
		try
		{
			Thread.sleep(10);
		}
		catch (InterruptedException e)
		{
			// An interrupted wait is rethrown unchecked so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
