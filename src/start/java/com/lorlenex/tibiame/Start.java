// The start: runs the app as Android would, under Robolectric (Android's stand-in here), and does
// Android's part and no more. It starts MainActivity (create, start, resume, visible), creates the
// game view's surface and sizes it 480x800 as the window system would, lets the native thread run a
// moment, prints the engine stand-in's lines and the app's log, then stops and destroys the activity.
// Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package com.lorlenex.tibiame;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws InterruptedException
	{
		// Sends the app's log to standard output, so it prints alongside the engine calls.
		ShadowLog.stream = System.out;
		// setup drives the activity through create, start, resume and becoming visible, in that
		// order.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		createSurface(controller.get(), 480, 800);
		// Lets the native thread run on the sized surface before the activity is torn down.
		Thread.sleep(500);
		controller.pause().stop().destroy();
	}

	/** The layout that MainActivity sets as its content. */
	static ViewGroup layout(MainActivity activity)
	{
		// android.R.id.content is the frame the activity's content goes into, and its first child
		// is the layout MainActivity set.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static MainView gameView(MainActivity activity)
	{
		// The game view is the layout's first child; the tests read the splash from the last
		// child.
		return (MainView) layout(activity).getChildAt(0);
	}

	/**
	 * The window system's part: creates the game view's surface and gives it its size.
	 */
	static MainView createSurface(MainActivity activity, int width, int height)
	{
		MainView view = gameView(activity);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
		// Every registered callback gets surfaceCreated before any size is reported, the order a
		// window system uses.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
		{
			callback.surfaceCreated(holder);
		}
		// Only then are the format and the 480x800 size reported, which reaches the callbacks as
		// surfaceChanged.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
		return view;
	}
}
