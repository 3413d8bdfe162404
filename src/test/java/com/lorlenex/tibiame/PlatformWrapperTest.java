/*
 * Calls PlatformWrapper as the engine would and checks the effect on the running activity and on
 * Robolectric's shadow services. setUp starts the app, so the activity, its data path and splash
 * exist before each call; the tests cover installing the bundled UI files, device queries, screen
 * settings, SMS, links and the SponsorPay callbacks. Several calls post their work to the main
 * thread, so the tests run TestApp.idle before checking dialogs, the status bar or started
 * activities.
 */
package com.lorlenex.tibiame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PlatformWrapperTest
{
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	private PlatformWrapper mPlatform;

	@Before
	public void setUp()
	{
		mController = TestApp.start();
		mActivity = mController.get();
		mPlatform = new PlatformWrapper();
	}

	@After
	public void tearDown()
	{
		TestApp.stop(mController);
	}

	/**
	 * Reads the splash's drawn text and strips the trailing dots it cycles, so only the text
	 * itself is compared.
	 */
	private String splashText()
	{
		ViewGroup layout = Start.layout(mActivity);
		return SplashViewTest.drawn((SplashView) layout.getChildAt(layout.getChildCount() - 1)).replaceAll("\\.+$", "");
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void installsUiFilesAndReplacesOnlyWhatIsOutdated() throws Exception
	{
		File data = new File(mActivity.getDataPath());
		File settings = new File(data, "settings.dat");
		// Set beforehand so the splash reveals what the install did: a copy sets it to Loading, a
		// skipped install leaves it as is.
		mActivity.updateSplashText("Connecting");
		mPlatform.installUiFiles(data.getPath(), false);
		String shipped = read(settings);
		assertFalse(shipped.isEmpty());
		assertTrue(new File(data, ".nomedia").isFile());
		assertEquals("Loading", splashText());

		// A file newer than the shipped one is kept when the install is not forced.
		Files.write(settings.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
		mActivity.updateSplashText("Connecting");
		mPlatform.installUiFiles(data.getPath(), false);
		assertEquals("changed", read(settings));
		assertEquals("Connecting", splashText());

		// true forces every file to be replaced, whatever its age.
		mPlatform.installUiFiles(data.getPath(), true);
		assertEquals(shipped, read(settings));

		Files.write(settings.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
		// An old modification time marks the file outdated, so it is replaced even without force.
		settings.setLastModified(new java.util.Date("Jan 1, 2020").getTime());
		mPlatform.installUiFiles(data.getPath(), false);
		assertEquals(shipped, read(settings));
	}

	@Test
	public void installFailureShowsTheErrorDialog()
	{
		// A folder that does not exist makes the install fail, and the system's error text shows
		// in the dialog.
		mPlatform.installUiFiles(new File(mActivity.getDataPath(), "missing/folder").getPath(), false);
		TestApp.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(Shadows.shadowOf(dialog).getMessage().toString().contains("No such file or directory"));
	}

	@Test
	public void answersDeviceAndScreenQueries()
	{
		// The data path reports 10 available blocks, so the free space is 10 * BLOCK_SIZE.
		ShadowStatFs.registerStats(mActivity.getDataPath(), 100, 20, 10);
		Shadows.shadowOf((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
		Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		// mcc262-mnc1 yields MCC 262 and MNC 1; hdpi yields density 1.5 and 240 dpi.
		RuntimeEnvironment.setQualifiers("mcc262-mnc1-hdpi");

		assertEquals(10L * ShadowStatFs.BLOCK_SIZE, mPlatform.getFreeDiscSpace(mActivity.getDataPath()));
		assertEquals(Build.MODEL, mPlatform.getPhoneName());
		assertEquals("490154203237518", mPlatform.getIMEI());
		assertEquals("a1b2", mPlatform.getAndroidId());
		assertEquals(262, mPlatform.getMCC());
		assertEquals(1, mPlatform.getMNC());
		assertEquals(mActivity.getResources().getConfiguration().navigation, mPlatform.getNavigation());
		assertEquals(1.5f, mPlatform.getDensityMultiplier(), 0.001f);
		assertEquals(240, mPlatform.getDpi());

		int[] portrait = new int[2];
		mPlatform.getScreenResolution(portrait);
		assertTrue(portrait[0] < portrait[1]);
		// In landscape the resolution is the portrait one with width and height swapped.
		RuntimeEnvironment.setQualifiers("land");
		int[] landscape = new int[2];
		mPlatform.getScreenResolution(landscape);
		assertArrayEquals(new int[] { portrait[1], portrait[0] }, landscape);
	}

	@Test
	public void screenSettingsChangeOrientationStatusBarAndWakeLock()
	{
		// 1 requests sensor portrait and 0 user orientation; after 2 the orientation is landscape,
		// the one set just before it.
		mPlatform.setSupportedScreenOrientation(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, mActivity.getRequestedOrientation());
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		mPlatform.setSupportedScreenOrientation(2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mActivity.getRequestedOrientation());
		mPlatform.setSupportedScreenOrientation(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, mActivity.getRequestedOrientation());

		// The status bar starts hidden; showing it is posted, so it reads visible only after idle.
		assertFalse(mPlatform.isStatusBarVisible());
		mPlatform.setStatusBarVisibility(true);
		TestApp.idle();
		assertTrue(mPlatform.isStatusBarVisible());

		// Energy save releases the wake lock, and leaving it takes the lock again.
		mPlatform.setEnergySaveMode(true);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		mPlatform.setEnergySaveMode(false);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void sendsAndCancelsSms()
	{
		assertTrue(mPlatform.supportsSMS());
		mPlatform.sendSms("5550100", "hello");

		org.robolectric.shadows.ShadowSmsManager.TextSmsParams sent = Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5550100", sent.getDestinationAddress());
		assertEquals("hello", sent.getText());
		// The sent intent carries ACTION_SMS_SENT, the action whose results MainActivity passes to
		// the engine, and cancelSms cancels that same pending intent.
		assertEquals(MainActivity.ACTION_SMS_SENT, Shadows.shadowOf(sent.getSentIntent()).getSavedIntent().getAction());
		mPlatform.cancelSms();
		assertTrue(Shadows.shadowOf(sent.getSentIntent()).isCanceled());
	}

	@Test
	public void opensUrl()
	{
		// The link is opened as an ACTION_VIEW intent carrying it as data.
		mPlatform.openUrl("https://example.org/news");
		Intent started = Shadows.shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://example.org/news"), started.getData());
	}

	@Test
	public void sponsorPayAnswersThroughItsCallbacks()
	{
		ShadowActivity activity = Shadows.shadowOf(mActivity);
		Intent engagement = new Intent("engagement");
		assertTrue(mPlatform.isSponsorPaySupported());
		// Reported before initSponsorPay, this offer does not survive it.
		mPlatform.onSPBrandEngageOffersAvailable(engagement);

		mPlatform.initSponsorPay("Hero", 12);
		TestApp.idle();
		// The user id joins the name and number with a colon: Hero and 12 give Hero:12.
		assertEquals("Hero:12", SponsorPay.getUserId());
		assertFalse(mPlatform.isSponsorPayEngagementAvailable());
		assertFalse(mPlatform.openSponsorPayEngagement());
		assertNull(activity.getNextStartedActivity());

		mPlatform.onSPBrandEngageOffersAvailable(engagement);
		// An offer reported after init is started exactly as given.
		assertTrue(mPlatform.openSponsorPayEngagement());
		assertEquals(engagement, activity.getNextStartedActivity());
		// An error withdraws the offer.
		mPlatform.onSPBrandEngageError("timeout");
		assertFalse(mPlatform.isSponsorPayEngagementAvailable());

		assertTrue(mPlatform.openSponsorPayOfferWall());
		TestApp.idle();
		ShadowActivity.IntentForResult offerWall = activity.getNextStartedActivityForResult();
		// The offer wall is started for a result under this request code.
		assertEquals(879510, offerWall.requestCode);
		assertEquals(SponsorPayPublisher.ACTION_OFFER_WALL, offerWall.intent.getAction());
	}
}
