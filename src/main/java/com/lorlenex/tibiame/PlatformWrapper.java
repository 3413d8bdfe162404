/*
 * Bridges requests from the game to Android services through the activity in
 * MainActivity.sInstance, which must be set before any method here runs. It installs bundled asset
 * files into a data directory, reports device identity, display size and orientation, toggles wake
 * lock and fullscreen, sends SMS, and drives SponsorPay offer walls and engagement offers. An
 * install starts at installUiFiles, which reads a reference date from an asset once and then walks
 * the install_data asset tree with recursiveCopyAssetFiles. Any target older than that date is
 * deleted and copied again. getScreenResolution probes the physical size once and caches it, and
 * the SponsorPay callbacks set or clear the engagement intent that openSponsorPayEngagement later
 * starts.
 */
package com.lorlenex.tibiame;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccesfulResponse;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * Serves as the brand-engagement listener that requestSponsorPayEngagement passes to
 * SponsorPayPublisher, so the three onSPBrandEngage callbacks below receive its results.
 */
public class PlatformWrapper implements SPBrandEngageRequestListener
{
	/**
	 * Set by sendSms to the sent-status broadcast of the last message and cancelled by cancelSms;
	 * stays null until the first send.
	 */
	public  PendingIntent       mPendingIntent = null;
	/**
	 * Read from an asset on the first installUiFiles call and kept; any installed target last
	 * modified before it counts as outdated.
	 */
	private Date                mReferenceUpdateDate = null;
	/**
	 * Marks whether the current install run copied anything, so the splash text is set to
	 * Installing once and cleared once at the end.
	 */
	private boolean             mInstallStatusChanged = false;
	
	/**
	 * Short and long physical screen side in pixels, filled once by getScreenResolution; 0 means
	 * not measured yet.
	 */
	private int                 mScreenX = 0;
	private int                 mScreenY = 0;
	
	private static final String TAG = "PlatformWrapper";
	/**
	 * Root asset folder whose tree mirrors the data directory; its name is also the substring
	 * replaced by the data path to build target file names.
	 */
	private static final String AssetInstallPath = "install_data";
	
	//SponsorPay ---------------------------------------------------------------------
	private static final int    SponsorPayOfferWallRequestCode = 879510;
	private static final String SponsorPayAppID = "YOUR_SPONSORPAY_APP_ID";	
	/**
	 * Activity intent of a ready engagement offer, or null when none is available; cleared by
	 * initSponsorPay and by the error and no-offer callbacks.
	 */
	private Intent              mSponsorPayEngagementIntent = null;
	
	/**
	 * Virtual-currency callbacks passed along with each engagement request; they only log the
	 * outcome.
	 */
	private SPCurrencyServerListener mVCSListener = new SPCurrencyServerListener() 
	{		
		@Override
		public void onSPCurrencyServerError(SPCurrencyServerErrorResponse error) 
		{
			Log.e(TAG, "VCS error received - " + error.getErrorMessage());
		}
		
		@Override
		public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccesfulResponse response) 
		{
			Log.d(TAG, "VCS coins received - " + response.getDeltaOfCoins());			
		}
	};
	
	/**
	 * Records the offset between the display metrics and the given application size.
	 * @param aWidth - (logical) application width in pixel
	 * @param aHeight - (logical) application height in pixel
	 */
	private static boolean mOffsetInitialized = false;
	/**
	 * Smallest width and height differences recorded so far between the display metrics and the
	 * application size, plus the configuration orientation at the time they were stored.
	 */
	private static int     mOffsetX = 0;
	private static int     mOffsetY = 0;
	private static int     mOrientation = 0;
	/**
	 * Replaces the stored offsets only on the first call or when either new offset is smaller, so
	 * the recorded application rect never shrinks. Example: display 800x480 with app 800x440
	 * stores offsets 0 and 40; a later 800x400 gives 0 and 80, neither smaller, so nothing
	 * changes; a later 800x460 gives 0 and 20 and replaces both.
	 */
	public static void setApplicationRect(final int aWidth, final int aHeight)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		MainActivity.sInstance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		Log.i(TAG, "setApplicationRect: aWidth(" + aWidth + "), aHeight(" + aHeight + 
				") - metrics (" + metrics.widthPixels + "x" + metrics.heightPixels +  ")");
		
		int OffsetX  = metrics.widthPixels  - aWidth;
		int OffsetY  = metrics.heightPixels - aHeight;
		
		//do not reduce the application rect
		if (!mOffsetInitialized || OffsetX < mOffsetX || OffsetY < mOffsetY)
		{
			mOffsetInitialized = true;
			mOffsetX = OffsetX;
			mOffsetY = OffsetY;
			mOrientation = MainActivity.sInstance.getResources().getConfiguration().orientation;
		}
	}
	
	/**
	 * Deletes children depth-first before aPath itself, because File.delete fails on a non-empty
	 * directory. Only the result of deleting aPath is returned, and failures on children are
	 * ignored; a missing path skips the walk and delete returns false.
	 */
	private boolean deleteDirectoryRecursive(File aPath)
	{
		Log.i("TibiaME", "delete directory: " + aPath.toString());
		if (aPath.exists()) 
		{
			File[] files = aPath.listFiles();
			// listFiles returns null for a non-directory or on an I/O error, in which case only
			// aPath itself is deleted.
			if (files != null)
			{
				for (int i = 0; i < files.length; i++) 
				{
					if (files[i].isDirectory()) 
					{
						deleteDirectoryRecursive(files[i]);
					} 
					else 
					{
						files[i].delete();
					}
				}
			}
		}
		return (aPath.delete());
	}
	
	/**
	 * Copies in 512 KiB chunks until read returns -1; neither stream is closed here, the caller
	 * owns both.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException
	{
	    byte[] buffer = new byte[512*1024];
	    int read;
	    while ((read = in.read(buffer)) != -1)
	    {
	      out.write(buffer, 0, read);
	    }
	}
	
	/**
	 * Mirrors the asset folder Path into aDataPath. An existing target is kept when aOverwrite is
	 * false and its modification time is not before mReferenceUpdateDate; otherwise it is deleted
	 * and copied again. Directories are entered in both cases, so outdated files deeper down are
	 * still found. mReferenceUpdateDate must already be set, which installUiFiles ensures.
	 */
	private void recursiveCopyAssetFiles(String Path, String aDataPath, boolean aOverwrite) throws IOException
	{
		AssetManager assetMng = MainActivity.sInstance.getAssets();
		Date referenceDate = mReferenceUpdateDate;
		
		boolean isRootDir = Path.equals(AssetInstallPath);
		
		// check if packs must be updated
		
		String[] installFiles = assetMng.list(Path);
		// At the root, settings.dat decides whether pack* directories are reinstalled: this stays
		// true when settings.dat is missing, outdated or overwritten, and becomes false only when
		// it exists and is current.
		boolean UpdatePacks = true;
		
		if (isRootDir) 
		{
			for (String asset : installFiles) 
			{
				if (asset.equals("settings.dat")) {
					String filename = Path + File.separator + asset;					
					// The target is built by replacing the install_data substring with the data
					// path, e.g. install_data/settings.dat becomes aDataPath/settings.dat.
					String targetfilename = filename.replace(AssetInstallPath, aDataPath);
					File f = new File(targetfilename);
					if (f.exists())
					{
						Date fileDate = new Date(f.lastModified());
						if (aOverwrite || fileDate.before(referenceDate)) {
							UpdatePacks = true;
						}
						else {
							UpdatePacks = false;
						}
					}
					break;
				}
			}
		}

		for (String asset : installFiles) 
		{
			boolean updateAsset = true;
			
			String filename = Path + File.separator + asset;

			// AssetManager.list returns an empty array for a plain file, so a non-empty listing
			// marks a directory.
			String[] pathTest = assetMng.list(filename);
			boolean isDirectory = pathTest.length != 0;
			boolean isPackDirectory = false;
			String targetfilename = null;

			if (isRootDir && isDirectory && asset.startsWith("pack")) {
				isPackDirectory = true;
				
				// When packs are current, a pack directory is skipped whole, without recursing
				// into it, so none of its files are checked.
				if (!UpdatePacks) continue; //skip pack update when no update required
			}
			
			// An asset named nomedia is installed as .nomedia in the same folder; only the target
			// name gets the dot, and the asset is still read from its undotted path.
			if (asset.equals("nomedia")) {
				String filenameTemp = Path + File.separator + "." + asset;
				targetfilename = filenameTemp.replace(AssetInstallPath, aDataPath);
			}
			else {				
				targetfilename = filename.replace(AssetInstallPath, aDataPath);
			}
			
			File f = new File(targetfilename);
			if (f.exists())
			{
				Date fileDate = new Date(f.lastModified());
				// A pack directory is replaced whenever packs need updating, even if its own
				// timestamp is recent; aOverwrite forces every existing target out.
				if ((isPackDirectory && UpdatePacks) || aOverwrite || fileDate.before(referenceDate)) 
				{
					if (aOverwrite) {
						Log.i("TibiaME", "overwrite: "+ targetfilename);
					}
					else {
						Log.i("TibiaME", "remove outdated: "+ targetfilename + " lastModified: " + fileDate);
					}
					if (f.isDirectory()) 
					{
						deleteDirectoryRecursive(f);
					} 
					else 
					{
						Log.i("TibiaME", "delete file: " + f.toString());
						f.delete();
					}
				} 
				else 
				{
					Log.i("TibiaME", "file is up to date: " + targetfilename);
					// A current directory is not copied, but the else branch below still recurses
					// into it.
					updateAsset = false;
				}
			} 
			else 
			{
				Log.i("TibiaME", "install not exisiting: " + targetfilename);
			}
			
			if (updateAsset) 
			{
				// The splash text changes only on the first copied asset of a run, not once per
				// file.
				if (!mInstallStatusChanged)
				{
					mInstallStatusChanged = true;
					MainActivity.sInstance.updateSplashText("Installing");
				}
				
				Log.i("TibiaME", "install file : " + targetfilename);
				if (isDirectory)  // recursive copy of asset subfolders
				{
					// mkdir creates only the last path component; parents exist because recursion
					// walks down from the root, so aDataPath itself must already exist.
					new File(targetfilename).mkdir();
					recursiveCopyAssetFiles(filename, aDataPath, aOverwrite);
				} 
				else // copy the file
				{
					InputStream AssetFileInputStream = assetMng.open(filename);
					try
					{
						File newFile = new File(targetfilename);
						newFile.createNewFile();
						FileOutputStream TargetOutputStream = new FileOutputStream(newFile);
						// The nested finally blocks close both streams even when the copy throws;
						// the IOException then propagates up to installUiFiles.
						try
						{
							copyFile(AssetFileInputStream, TargetOutputStream);
						}
						finally
						{
							TargetOutputStream.close();
						}
					}
					finally
					{
						AssetFileInputStream.close();
					}
				}
			} 
			else 
			{
				if (f.isDirectory()) // call recursive also for up to date sub folders
				{
					recursiveCopyAssetFiles(filename, aDataPath, aOverwrite);
				}
			}
		}
	}
	
	/**
	 * Resets the status flag, reads the reference date once from the asset install_data_date, then
	 * copies the tree. Any IOException, including a missing date asset, stops the remaining copy
	 * and is shown through showErrorMessage; the splash text is still cleared if something was
	 * installed before the failure.
	 */
	public void installUiFiles(String aDataPath, boolean aOverwrite)
	{	
		try 
		{
			Log.i("TibiaME", "install files into: " + aDataPath + " overwrite: " + aOverwrite);
			
			mInstallStatusChanged = false;
			
			if (mReferenceUpdateDate == null) 
			{
				AssetManager assetMng = MainActivity.sInstance.getAssets();
				BufferedReader reader = new BufferedReader(new InputStreamReader(assetMng.open(AssetInstallPath + "_date"), "UTF-8"));
				try
				{
					// The first line of the asset is parsed with the deprecated Date(String)
					// constructor; a string it can't parse throws IllegalArgumentException, which
					// the IOException catch below does not handle.
					mReferenceUpdateDate = new Date(reader.readLine());
				}
				finally
				{
					reader.close();
				}
				Log.i("TibiaME", "install reference date is: " + mReferenceUpdateDate);
			}
			
			recursiveCopyAssetFiles(AssetInstallPath, aDataPath, aOverwrite);			
		} 
		catch (IOException e) 
		{
			showErrorMessage(e.getMessage());
		}
		
		if (mInstallStatusChanged) 
		{
			mInstallStatusChanged = false;
			MainActivity.sInstance.updateSplashText(null);
		}
	}
	
	public void terminate()
	{
		MainActivity.sInstance.stopNativeThread();
		MainActivity.sInstance.closeMe();
	}
	
	/**
	 * Exceptions from the activity's error display are caught and logged, so reporting an error
	 * never throws back into callers such as installUiFiles.
	 */
	public void showErrorMessage(String aText)
	{
		try
		{
			Log.e("tibiame", "showErrorMessage: " + aText);
			MainActivity.sInstance.showErrorMessage(aText);
		}
		catch (Exception e)
		{
			Log.e("tibiame", "showErrorMessage " + aText + " " + e.toString());
		}
	}
	
	/**
	 * Energy-save on releases the wake lock and off acquires it again.
	 */
	public void setEnergySaveMode(boolean aValue)
	{
		if (aValue)
		{
			MainActivity.sInstance.stopWakeLock();
		}
		else
		{
			MainActivity.sInstance.startWakeLock();
		}
	}
	
	/**
	 * Status bar visibility is the inverse of the activity's fullscreen flag, both when read here
	 * and when set below.
	 */
	public boolean isStatusBarVisible()
	{
		return !MainActivity.sInstance.isFullscreen();
	}
	
	public void setStatusBarVisibility(boolean aVisible)
	{
		MainActivity.sInstance.setFullscreen(!aVisible);
	}
	
	/**
	 * 1 requests portrait, 2 landscape, any other value the user's setting. Portrait or landscape
	 * is requested only when no variant of it is already requested. Above API 8 the sensor variant
	 * is used so the device can flip between normal and reversed; API 8 and older get the fixed
	 * orientation.
	 */
	public void setSupportedScreenOrientation(int aSupportedScreenOrientation)
	{
		int requestedOrientation = MainActivity.sInstance.getRequestedOrientation();
		
		switch (aSupportedScreenOrientation)
		{
		case 1: 
			// only change the orientation when no portrait mode is requested yet
			if ((requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) &&
				(requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) &&
				(requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)) 
			{
				switch (getOrientation()) {
					case PortraitReverse: 
						// reverse portrait falls back to portrait
					default: {
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
							MainActivity.sInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
						else {
							MainActivity.sInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						}
					}
				}
			}
			break;
		case 2: 
			// only change the orientation when no landscape mode is requested yet
			if ((requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) &&
				(requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) &&
				(requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)) 
			{	
				switch (getOrientation()) {
					case LandscapeReverse: 
						// reverse landscape falls back to landscape
					default: {
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
							MainActivity.sInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
						else {
							MainActivity.sInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						}
					}
				}
			}
			break;
		default:
			// USER is set only when not already requested, so a repeated call does not issue the
			// same request again.
			if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER)
			{
				MainActivity.sInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			}
			break;
		}
	}
	
	/**
	 * Available blocks times block size is computed in long, so large volumes don't overflow int:
	 * 1,000,000 blocks of 4096 bytes give 4,096,000,000, beyond the int range.
	 */
	public long getFreeDiscSpace(String aPath)
	{
		StatFs stat = new StatFs(aPath);
		long bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
		Log.i("TibiaME", "getFreeDiscSpace of " + aPath + " available: " +bytesAvailable);
	    return bytesAvailable;
	}
	
	public String getPhoneName()
	{
		return Build.MODEL;
	}
	
	/**
	 * Returns an empty string when the telephony service can't be obtained; getDeviceId itself may
	 * still return null.
	 */
	public String getIMEI()
	{
		TelephonyManager telephonyManager = null;
		try
		{
			telephonyManager = (TelephonyManager) MainActivity.sInstance.getSystemService(Context.TELEPHONY_SERVICE);
		}
		catch (Exception ex)
		{
			
		}
		
		if (telephonyManager != null)
		{
			return telephonyManager.getDeviceId();
		}
		else
		{
			return "";
		}
	}
	
	public String getAndroidId()
	{
		return Settings.Secure.getString(MainActivity.sInstance.getContentResolver(),
                Settings.Secure.ANDROID_ID);
	}
		
	/**
	 * Network and country codes come from the resource configuration, where 0 means undefined.
	 */
	public int getMNC()
	{
		return MainActivity.sInstance.getResources().getConfiguration().mnc;
	}
	
	public int getMCC()
	{
		return MainActivity.sInstance.getResources().getConfiguration().mcc;
	}
	
	public int getNavigation()
	{
		return MainActivity.sInstance.getResources().getConfiguration().navigation;
	}
	
	/**
	 * density is the scale against a 160 dpi baseline, e.g. 1.5 for a 240 dpi screen.
	 */
	public float getDensityMultiplier()
	{
	    DisplayMetrics metrics = new DisplayMetrics();		
		MainActivity.sInstance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}
	
	public int getDpi()
	{
	    DisplayMetrics metrics = new DisplayMetrics();		
		MainActivity.sInstance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.densityDpi;
	}
	
	/**
	 * Display.getRotation is looked up by reflection, so this runs even where that method is
	 * missing; any failure yields 0, the value of Surface.ROTATION_0.
	 */
	private int getRotation(Display display){
        int rotation = 0;
        try
        {
            Method getRotation = Display.class.getMethod("getRotation");
            rotation = (Integer)getRotation.invoke(display);
        }
        catch(Exception e)
        {
        }
        return rotation;
	}
	
	/**
	 * Infers the natural orientation: landscape when the device is landscape at rotation 0 or 180
	 * or portrait at 90 or 270, otherwise portrait. Example: a tablet in portrait reporting
	 * ROTATION_90 is landscape by nature.
	 */
	private int getDeviceDefaultOrientation() {
	    Display display = MainActivity.sInstance.getWindowManager().getDefaultDisplay();
	    Configuration config = MainActivity.sInstance.getResources().getConfiguration();
	    final int rotation = getRotation(display);
	    if (    ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
	                 ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT))
	        return Configuration.ORIENTATION_LANDSCAPE;
	    else return Configuration.ORIENTATION_PORTRAIT;
	}
	
	private enum Orientation
	{
		Portrait,
		Landscape,
		PortraitReverse,
		LandscapeReverse
	}
	/**
	 * Combines the configuration orientation with the display rotation. Rotations 0 and 90 map to
	 * the plain variant and 180 and 270 to the reverse one, in both branches. Any configuration
	 * other than portrait, including undefined, is treated as landscape.
	 */
	private Orientation getOrientation()
	{
		Orientation orientation;
		Display display = MainActivity.sInstance.getWindowManager().getDefaultDisplay();
		Configuration config = MainActivity.sInstance.getResources().getConfiguration();
		
  		if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
  			switch (getRotation(display))
  			{
  			case Surface.ROTATION_0:
  			case Surface.ROTATION_90:
  				orientation = Orientation.Portrait;
  				break;
  			default:
  				orientation = Orientation.PortraitReverse;
  				break;
  			}
		}
		else
		{
			switch (getRotation(display))
  			{
  			case Surface.ROTATION_0:
  			case Surface.ROTATION_90:
  				orientation = Orientation.Landscape;
  				break;
  			default:
  				orientation = Orientation.LandscapeReverse;
  				break;
  			}
		}
		return orientation;
	}
	
	/**
	 * Fills resolution[0] and resolution[1], so the array needs at least two elements. The
	 * physical size is probed once, trying getRealSize, then getRawWidth and getRawHeight, then
	 * forcing portrait and landscape, and finally plain metrics. The result is cached as the short
	 * side in mScreenX and the long side in mScreenY, then ordered by the current metrics.
	 */
	@SuppressWarnings("deprecation")
	public void getScreenResolution(int resolution[])
	{
		Display display = MainActivity.sInstance.getWindowManager().getDefaultDisplay();
	
		if (mScreenX == 0 || mScreenY == 0)
		{
			// try to get the real width and height
			// when this method fails - try the raw width and height
			try
			{
				Point size = new Point();
				//getRealSize of android.view.Display is looked up by reflection
				Class<?>[] cArg = new Class[1];
			    cArg[0] = Point.class;
				Method getRealSize = Display.class.getMethod("getRealSize", cArg);
				getRealSize.invoke(display, size);
				// min and max make the cache independent of the orientation during the probe: a
				// real size of 1280x720 in landscape stores 720 and 1280.
				mScreenX = Math.min(size.x, size.y);
				mScreenY = Math.max(size.x, size.y);				
			}
			catch (Exception e)
			{
				// try to get raw width and height
				// when this method fails - change screen orientation to determine resolution
				// note: screen orientation mode is restored
				try
				{
					Method getRawWidth = Display.class.getMethod("getRawWidth");
					Method getRawHeight = Display.class.getMethod("getRawHeight");
					final int x = (Integer)getRawWidth.invoke(display);
					final int y = (Integer)getRawHeight.invoke(display);
					mScreenX = Math.min(x, y);
					mScreenY = Math.max(x, y);
				}
				catch (Exception e1)
				{					
					try
					{
						// Picks a fixed orientation matching the current one so the screen can
						// return to it after measuring; reverse variants need API 9, so older
						// versions fall back to the plain ones.
						final int OrgSetOrientation;
						
						switch (getOrientation())
						{
						case Portrait:
							OrgSetOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
							break;
						case PortraitReverse:
						{
							if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
								OrgSetOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
							}
							else {
								OrgSetOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
							}
							break;
						}
						case LandscapeReverse:
						{
							if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
								OrgSetOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
							}
							else {
								OrgSetOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
							}
							break;
						}
						default:
							OrgSetOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
							break;
						}
						
						int OrgOrientation = MainActivity.sInstance.getRequestedOrientation();
						
						//trigger portrait orientation mode in order to measure rect 1
						MainActivity.sInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						// Each 300 ms sleep gives the requested rotation time to apply before
						// display.getWidth is read; the portrait width is the short side and the
						// landscape width the long side.
						try {Thread.sleep(300);} catch(Exception Ex) {}
						mScreenX = display.getWidth();
						
						//trigger landscape orientation mode in order to measure rect 2
						MainActivity.sInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						try {Thread.sleep(300);} catch(Exception Ex) {}
						mScreenY = display.getWidth();
						
						//set back an orientation mode
						MainActivity.sInstance.setRequestedOrientation(OrgSetOrientation);
						MainActivity.sInstance.setRequestedOrientation(OrgOrientation);
					}
					catch (Exception e2)
					{						
						// get screen size
						final DisplayMetrics metrics = new DisplayMetrics();
						// Last fallback; these metrics may leave out system decorations, so both
						// sides can come out smaller than the panel.
						display.getMetrics(metrics);
						mScreenX = Math.min(metrics.widthPixels, metrics.heightPixels);
						mScreenY = Math.max(metrics.widthPixels, metrics.heightPixels);
					}
				}
			}
		}		
		
		final DisplayMetrics metrics = new DisplayMetrics();		
		display.getMetrics(metrics);		
		
		// Landscape or square gets the long side first: cached 720 and 1280 with metrics 1280x720
		// give {1280, 720}, and in portrait {720, 1280}.
		if (metrics.widthPixels >= metrics.heightPixels)
		{
			resolution[0] = mScreenY;
			resolution[1] = mScreenX;
		}
		else
		{
			resolution[0] = mScreenX;
			resolution[1] = mScreenY;
		}
	}
	
	public void cancelSms()
	{
		// Cancelling the PendingIntent stops its sent-status broadcast; it does not withdraw a
		// message already passed to SmsManager.
		if (mPendingIntent != null)
		{
			mPendingIntent.cancel();
		}
	}
	
	public void sendSms(String aDestination, String aText)
	{
		SmsManager smsManager = SmsManager.getDefault();
		if (smsManager != null)
		{			
			// Request code 0 and flags 0 make repeated calls return the same PendingIntent for an
			// equal Intent. The delivery intent is null, so only the sent result is broadcast,
			// with action MainActivity.ACTION_SMS_SENT.
			mPendingIntent = PendingIntent.getBroadcast(MainActivity.sInstance, 0, new Intent(MainActivity.ACTION_SMS_SENT), 0);
			smsManager.sendTextMessage(aDestination, null, aText, mPendingIntent, null);
		}
	}
	
	//SP ----------------------------------------------------------------------------------

	@Override
	public void onSPBrandEngageOffersAvailable(Intent spBrandEngageActivity)
	{
		// Storing the intent makes isSponsorPayEngagementAvailable return true and lets
		// openSponsorPayEngagement start it.
		Log.d(TAG, "SPBrandEngage - intent available");        
		mSponsorPayEngagementIntent = spBrandEngageActivity;
	}

	@Override
	public void onSPBrandEngageOffersNotAvailable()
	{
		Log.d(TAG, "SPBrandEngage - no offers for the moment");
		mSponsorPayEngagementIntent = null;
	}

	@Override
	public void onSPBrandEngageError(String errorMessage)
	{
		Log.d(TAG, "SPBrandEngage - an error occured:\n" + errorMessage);
		mSponsorPayEngagementIntent = null;
	}
	
	/**
	 * Offers count as supported only from API 11 upward; the other SponsorPay methods here don't
	 * check this themselves.
	 */
	public boolean isSponsorPaySupported()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	/**
	 * Runs on the UI thread. It clears any old engagement intent, starts the SDK with a user id of
	 * the form name:world, such as Hero:12, then asks for a new engagement. Exceptions are only
	 * logged, so after a failed start no intent is available.
	 */
	public void initSponsorPay(final String aCharacterName, final int aWorldNr)
	{
		MainActivity.sInstance.runOnUiThread(new Runnable() 
		{
            @Override
            public void run() 
            {            	            	
		        try 
		        {
		        	mSponsorPayEngagementIntent = null;
		        	SponsorPay.start(SponsorPayAppID, aCharacterName + ":" + aWorldNr , "", MainActivity.sInstance);	        	
		        	requestSponsorPayEngagement();		        	
		        }
		        catch (Exception e) 
		        {
		        	Log.d(TAG, "SP - an error occured:\n" + e.getMessage());
		        }
            }
		});
	}
	
	public boolean isSponsorPayEngagementAvailable()
	{
		return mSponsorPayEngagementIntent != null;
	}
		
	/**
	 * The result comes back through the onSPBrandEngage callbacks on this object, which set or
	 * clear the stored intent.
	 */
	public void requestSponsorPayEngagement() {
		MainActivity.sInstance.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
            	SponsorPayPublisher.getIntentForMBEActivity(MainActivity.sInstance, PlatformWrapper.this, mVCSListener);
            }
        });
	}
		
	/**
	 * Always returns true because the launch is only posted to the UI thread; a failure there is
	 * logged and not reported back.
	 */
	public boolean openSponsorPayOfferWall()
	{
		MainActivity.sInstance.runOnUiThread(new Runnable() 
		{
            @Override
            public void run() 
            {
		        try 
		        {
		            Intent offerWallIntent = SponsorPayPublisher.getIntentForOfferWallActivity(MainActivity.sInstance.getApplicationContext(), true);
		            MainActivity.sInstance.startActivityForResult(offerWallIntent, SponsorPayOfferWallRequestCode);
		        }
		        catch (RuntimeException e) 
		        {
		        	Log.d(TAG, e.getMessage());
		        }
            }
		});
		
		return true;
	}
	
	/**
	 * Returns true only when a stored intent exists and startActivity does not throw; the intent
	 * stays stored, so a later call can start it again.
	 */
	public boolean openSponsorPayEngagement()
	{
		try
		{
			if (mSponsorPayEngagementIntent != null)
			{
				MainActivity.sInstance.startActivity( mSponsorPayEngagementIntent );
				return true;
			}
		}	        
		catch (RuntimeException e) 
		{
			Log.d(TAG, e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Failures are only logged, for example when no activity can handle the URL.
	 */
	public void openUrl(String url) 
	{
		try
		{
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			MainActivity.sInstance.startActivity(myIntent);
		}
		catch (Exception e) 
		{
			Log.d(TAG, e.getMessage());
		}
	}
	
	//---------------------------------------------------------------------
	public boolean supportsSMS()
	{
		TelephonyManager telephonyManager = null;
		SmsManager smsManager = null;
		
		try
		{
			telephonyManager = (TelephonyManager) MainActivity.sInstance.getSystemService(Context.TELEPHONY_SERVICE);
			smsManager = SmsManager.getDefault();
		}
		catch (Exception ex)
		{
			
		}
		
		return (telephonyManager != null) && (smsManager != null);
	}
	
	public int getEstimatedMemoryUsageOfApplication()
	{
		return 0;
	}
}
