/*
 * Checks the splash text and its cycling dots, and that the first buffer swap takes the splash out
 * of the layout. drawn renders the view onto a throwaway canvas and returns the first text it
 * drew, which other tests also use to read the splash.
 */
package com.lorlenex.tibiame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashViewTest
{
	static String drawn(SplashView splash)
	{
		// The bitmap size is irrelevant; only the recorded text draw is read.
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		splash.onDraw(canvas);
		return Shadows.shadowOf(canvas).getDrawnTextEvent(0).text;
	}

	private static boolean showsSplash(ViewGroup layout)
	{
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			if (layout.getChildAt(i) instanceof SplashView)
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void textIsSetAndItsDotsCycleEachSecond() throws InterruptedException
	{
		ActivityController<MainActivity> controller = TestApp.start();
		ViewGroup layout = Start.layout(controller.get());
		SplashView splash = (SplashView) layout.getChildAt(layout.getChildCount() - 1);

		controller.get().updateSplashText("Installing");
		assertTrue(drawn(splash).startsWith("Installing."));
		// null puts back the default text, Loading.
		controller.get().updateSplashText(null);
		List<String> seen = new ArrayList<String>(Arrays.asList(drawn(splash)));
		// Polls for up to five seconds until four distinct texts have been seen; at one change per
		// second that takes about three seconds.
		long end = System.currentTimeMillis() + 5000;
		while (seen.size() < 4 && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
			if (!drawn(splash).equals(seen.get(seen.size() - 1)))
			{
				seen.add(drawn(splash));
			}
		}
		assertEquals(4, seen.size());
		for (int i = 1; i < seen.size(); i++)
		{
			// Each text adds one dot to the one before and wraps after three: with n dots before,
			// the next has n % 3 + 1, so three dots are followed by one.
			int dots = seen.get(i - 1).length() - "Loading".length();
			assertEquals("Loading...".substring(0, "Loading".length() + dots % 3 + 1), seen.get(i));
		}
		TestApp.stop(controller);
	}

	@Test
	public void firstSwapRemovesTheSplashOnTheMainThread()
	{
		ActivityController<MainActivity> controller = TestApp.start();
		ViewGroup layout = Start.layout(controller.get());
		EglWrapper egl = new EglWrapper();

		// The swap posts the removal, so the splash is still there until the main looper runs.
		egl.eglSwapBuffers(egl.eglGetDisplay(), null);
		assertTrue(showsSplash(layout));
		TestApp.idle();
		assertFalse(showsSplash(layout));
		assertEquals(2, layout.getChildCount());

		// Later swaps, even through another wrapper, remove nothing further.
		egl.eglSwapBuffers(egl.eglGetDisplay(), null);
		new EglWrapper().eglSwapBuffers(egl.eglGetDisplay(), null);
		TestApp.idle();
		assertEquals(2, layout.getChildCount());
		TestApp.stop(controller);
	}
}
