/*
 * Feeds key, touch and focus events straight into the game view of a started app and checks what
 * reaches the engine. Keys and touches are read back from ShadowNativeBridge.CALLS as
 * nativeKeyEvent and nativePointerEvent strings, whose first number is the action. Focus is read
 * from the native thread's private mHasFocus field, reached through NativeThreadAccess's static
 * sNativeThread by reflection.
 */
package com.lorlenex.tibiame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainViewTest
{
	private ActivityController<MainActivity> mController;
	private MainView mView;

	@Before
	public void setUp()
	{
		mController = TestApp.start();
		mView = Start.gameView(mController.get());
	}

	@After
	public void tearDown()
	{
		TestApp.stop(mController);
	}

	@Test
	public void keysReachTheEngineMappedPassedThroughOrNotAtAll()
	{
		// Back and the directional keys are mapped to engine codes, the digit key reaches the
		// engine as 55, and A is not handled: onKeyDown returns false and nothing is sent for it.
		assertTrue(mView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(mView.onKeyUp(KeyEvent.KEYCODE_7, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7)));
		assertFalse(mView.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(mView.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));

		assertEquals(Arrays.asList("nativeKeyEvent(0, 256)", "nativeKeyEvent(1, 55)", "nativeKeyEvent(0, 260)"), TestApp.calls("nativeKeyEvent", 3));
	}

	@Test
	public void touchesReachTheEngineWithYFlipped()
	{
		int height = mView.getHeight();
		// Engine y counts from the bottom, height minus y, so a touch at 100 on an 800 pixel view
		// arrives as 700.
		assertTrue(mView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0)));
		assertTrue(mView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, 110, 0)));
		// Cancel is not handled and sends nothing; the actions that reach the engine are down as
		// 0, up as 1 and move as 2.
		assertFalse(mView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 30, 120, 0)));
		assertTrue(mView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 130, 0)));

		assertEquals(Arrays.asList("nativePointerEvent(0, 10, " + (height - 100) + ")", "nativePointerEvent(2, 20, " + (height - 110) + ")",
				"nativePointerEvent(1, 40, " + (height - 130) + ")"), TestApp.calls("nativePointerEvent", 3));
	}

	@Test
	public void gainingFocusTellsTheThreadAndGoesFullScreenAgain() throws Exception
	{
		// Clearing the flags first shows that gaining focus sets them again.
		mView.setSystemUiVisibility(0);
		mView.onWindowFocusChanged(true);

		Field thread = NativeThreadAccess.class.getDeclaredField("sNativeThread");
		thread.setAccessible(true);
		Field focus = NativeThread.class.getDeclaredField("mHasFocus");
		focus.setAccessible(true);
		assertTrue(focus.getBoolean(thread.get(null)));
		assertEquals(MainActivity.SYSTEM_UI_FLAG_FULLSCREEN | MainActivity.SYSTEM_UI_FLAG_HIDE_NAVIGATION | MainActivity.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
				mView.getSystemUiVisibility() & (MainActivity.SYSTEM_UI_FLAG_FULLSCREEN | MainActivity.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| MainActivity.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
	}
}
