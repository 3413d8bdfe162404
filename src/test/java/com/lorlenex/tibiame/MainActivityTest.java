package com.lorlenex.tibiame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startsShowsSplashAndRunsTheEngineUntilStopped()
	{
		ActivityController<MainActivity> controller = TestApp.start();
		MainActivity activity = controller.get();

		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		View splash = layout.getChildAt(layout.getChildCount() - 1);
		assertTrue(splash instanceof SplashView);
		assertEquals(R.drawable.backdrop_cipsoftscreen, Shadows.shadowOf(splash.getBackground()).getCreatedFromResId());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("nativeInit(" + activity.getDataPath() + ")", ShadowNativeBridge.CALLS.get(0));

		TestApp.stop(controller);
		assertTrue(ShadowNativeBridge.CALLS.contains("nativeDestroy()"));
	}
}
