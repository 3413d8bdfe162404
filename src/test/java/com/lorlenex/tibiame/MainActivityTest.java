/*
 * Runs MainActivity through its lifecycle and checks what it tells the engine, read from
 * ShadowNativeBridge.CALLS, and what it does to the wake lock, dialogs, receivers and layout. Each
 * test starts the app with TestApp.start, which waits until the engine has been sized 480x800, and
 * stops it at the end. Engine calls can arrive after the code that caused them returns, so the
 * tests wait with TestApp.awaitCall or calls rather than reading CALLS at once, and compare
 * positions in CALLS to check their order.
 */
package com.lorlenex.tibiame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.telephony.SmsManager;
import android.view.View;

import com.lorlenex.tibiame.payment.PaymentWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startsShowsSplashAndRunsTheEngineUntilStopped()
	{
		ActivityController<MainActivity> controller = TestApp.start();
		MainActivity activity = controller.get();

		// The splash is the layout's last child until the first buffer swap removes it.
		View splash = Start.layout(activity).getChildAt(Start.layout(activity).getChildCount() - 1);
		assertTrue(splash instanceof SplashView);
		assertEquals(R.drawable.backdrop_cipsoftscreen, Shadows.shadowOf(splash.getBackground()).getCreatedFromResId());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// nativeInit with the activity's data path is the first call the engine gets.
		assertEquals("nativeInit(" + activity.getDataPath() + ")", ShadowNativeBridge.CALLS.get(0));

		TestApp.stop(controller);
		assertTrue(ShadowNativeBridge.CALLS.contains("nativeDestroy()"));
	}

	@Test
	public void pauseStopRestartAndDestroyFollowTheLifecycle()
	{
		ActivityController<MainActivity> controller = TestApp.start();
		MainActivity activity = controller.get();

		// Pause releases the wake lock and resume takes it again.
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The dialog is shown before stopping, so the check after stop shows that stop dismisses
		// it.
		activity.showErrorMessage("lost");
		TestApp.idle();
		controller.pause().stop();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Stop clears the text box instance, destroys the engine, releases the wake lock,
		// unregisters the SMS receiver and empties the layout.
		assertNull(TextBoxWrapper.getInstance());
		assertTrue(ShadowNativeBridge.CALLS.contains("nativeDestroy()"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(Shadows.shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(MainActivity.ACTION_SMS_SENT)).isEmpty());
		assertEquals(0, Start.layout(activity).getChildCount());
		// Sent while stopped; the check after restart shows it never reaches the engine.
		activity.onLowMemory();

		// Restart rebuilds everything, so the new surface brings a second nativeInit with the same
		// path.
		controller.restart().resume();
		Start.createSurface(activity, 480, 800);
		assertEquals(2, TestApp.calls("nativeInit(" + activity.getDataPath() + ")", 2).size());
		assertFalse(ShadowNativeBridge.CALLS.contains("nativeLowMemoryWarning()"));

		controller.pause().stop().destroy();
		// Destroy clears the PaymentWrapper instance.
		assertNull(PaymentWrapper.getInstance());
	}

	@Test
	public void lowMemoryAndSmsResultsReachTheEngine()
	{
		ActivityController<MainActivity> controller = TestApp.start();
		MainActivity activity = controller.get();

		// The low memory warning and both SMS results reach the engine in this order, with
		// RESULT_OK as true and the generic failure as false.
		activity.onLowMemory();
		activity.sendOrderedBroadcast(new Intent(MainActivity.ACTION_SMS_SENT), null, null, null, Activity.RESULT_OK, null, null);
		TestApp.idle();
		activity.sendOrderedBroadcast(new Intent(MainActivity.ACTION_SMS_SENT), null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
		TestApp.idle();

		TestApp.awaitCall("nativeSendSmsStatus(false)");
		assertEquals(ShadowNativeBridge.CALLS.indexOf("nativeLowMemoryWarning()") + 1, ShadowNativeBridge.CALLS.indexOf("nativeSendSmsStatus(true)"));
		assertEquals(ShadowNativeBridge.CALLS.indexOf("nativeSendSmsStatus(true)") + 1, ShadowNativeBridge.CALLS.indexOf("nativeSendSmsStatus(false)"));
		TestApp.stop(controller);
	}

	@Test
	public void landscapeConfigurationResizesTheEngineLongSideFirst()
	{
		ActivityController<MainActivity> controller = TestApp.start();
		Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

		// Landscape makes the engine resize long side first, 800 by 480, right after
		// nativeConfigurationChanged.
		controller.get().onConfigurationChanged(landscape);

		TestApp.awaitCall("nativeResize(800, 480)");
		assertEquals(ShadowNativeBridge.CALLS.indexOf("nativeConfigurationChanged()") + 1, ShadowNativeBridge.CALLS.indexOf("nativeResize(800, 480)"));
		TestApp.stop(controller);
	}

	@Test
	public void errorMessageShowsOneDialogThatClosesTheActivity()
	{
		ActivityController<MainActivity> controller = TestApp.start();
		MainActivity activity = controller.get();

		// The first message wins: the second message and closeMe, while it shows, neither replace
		// it nor finish the activity.
		new PlatformWrapper().showErrorMessage("connection lost");
		activity.showErrorMessage("second");
		activity.closeMe();
		TestApp.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("connection lost", Shadows.shadowOf(dialog).getMessage());
		assertFalse(Shadows.shadowOf(dialog).isCancelable());
		assertFalse(activity.isFinishing());

		assertEquals("close", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// Only the close button's click finishes the activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertTrue(activity.isFinishing());
		TestApp.stop(controller);
	}

	@Test
	public void terminateStopsTheEngineAndClosesTheActivity()
	{
		ActivityController<MainActivity> controller = TestApp.start();

		// terminate destroys the engine and finishes the activity once the main looper runs.
		new PlatformWrapper().terminate();
		TestApp.idle();

		assertTrue(ShadowNativeBridge.CALLS.contains("nativeDestroy()"));
		assertTrue(controller.get().isFinishing());
		TestApp.stop(controller);
	}
}
