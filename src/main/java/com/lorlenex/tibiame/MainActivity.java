/*
 * Hosts the game client. onStart calls init, which tears down any earlier owner, registers the
 * SMS-sent receiver and builds a layout with MainView, the text box and a splash view on top. It
 * then takes a wake lock and starts the native thread with a data path. onStop calls cleanUp to
 * undo this. The static sInstance marks the activity that owns that state, and cleanUp acts only
 * for it. The payment wrapper lives from onCreate to onDestroy, across stop and start cycles, and
 * methods that touch the UI post their work to mHandler.
 */
package com.lorlenex.tibiame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.lorlenex.tibiame.payment.PaymentWrapper;

import java.io.File;
import java.lang.reflect.Method;

public class MainActivity extends Activity implements NativeThreadFinishedListener
{
	/**
	 * Folder created under the external storage root, used only before Gingerbread.
	 */
	public static final String DATADIRECTORY_EXTERN = "tibiame_data";
	/**
	 * Broadcasts with this action reach the receiver that init registers.
	 */
	public static final String ACTION_SMS_SENT = "com.lorlenex.tibiame.SMS_SENT_ACTION";
    /**
     * The View.SYSTEM_UI_FLAG_* constants, applied through reflection in init.
     */
    public static int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    public static int SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    public static int SYSTEM_UI_FLAG_LAYOUT_STABLE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    public static int SYSTEM_UI_FLAG_LOW_PROFILE = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    public static int SYSTEM_UI_FLAG_FULLSCREEN = View.SYSTEM_UI_FLAG_FULLSCREEN;
    public static int SYSTEM_UI_FLAG_HIDE_NAVIGATION = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    public static int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	/**
	 * Set in init and cleared in cleanUp's finally; being static lets a new activity find and
	 * clean up one that was never cleaned.
	 */
	public static MainActivity sInstance = null;
	
	private PowerManager.WakeLock mWakeLock = null;
	private BroadcastReceiver mSmsStatusReceiver = null;
	/**
	 * Created while the activity is constructed, so posted work runs on the main thread.
	 */
	public final Handler mHandler = new Handler();
	private PaymentWrapper mPayment = null;

	private MainView mView = null;
	private RelativeLayout mViewLayout = null;
	private SplashView mImageView = null; 
	private TextBoxWrapper mTextInputView = null;
	
	/**
	 * On the KitKat path of setFullscreen only this flag changes; the window flags stay as init
	 * set them.
	 */
	private boolean mFullscreen = false;
	
	/**
	 * Set by showErrorMessage so that closeMe does not finish while the dialog waits for the user;
	 * init resets it.
	 */
	private boolean mShowErrorMessage = false;
	
	/**
	 * Non-null while an error dialog is up, which blocks a second one.
	 */
	private AlertDialog mAlertDialog = null;
	
	public PaymentWrapper GetPaymentWrapper()
	{
		return mPayment;
	}

	public boolean isFullscreen(){
		return mFullscreen;
	}
	/**
	 * Compares against the current state when the posted code runs, so a request for the mode
	 * already set does nothing.
	 */
	public void setFullscreen(final boolean aFullscreen){
		Runnable Update = new Runnable()
		{
			public void run()
			{
				Log.i("TibiaME", "change fullscreen mode to " + aFullscreen);

				if ( aFullscreen != isFullscreen()) {

					boolean useTransparentStatusBar = false;

					// Uses the view's system UI flags when MainView has
					// setSystemUiVisibility(int); any reflection failure falls through to the
					// window-flag path.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
						try {
							Class<MainView> c = MainView.class;
							Class[] cArg = new Class[1];
							cArg[0] = Integer.TYPE;

							c.getMethod("setSystemUiVisibility", cArg);
							useTransparentStatusBar = true;

						}
						catch(Exception ex) {

						}
					}

					if (useTransparentStatusBar){
						mFullscreen = aFullscreen;
					}
					else {
						// Sets one of FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN and clears the
						// other, then asks for a new layout.
						if (!aFullscreen) {
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
							mFullscreen = false;
						} else {
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
							mFullscreen = true;
						}
						if (mViewLayout != null) {
							mViewLayout.requestLayout();
						}
					}
				}
			}
		};
		mHandler.post(Update);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("TibiaME", "create activity");
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which only runs later in init.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		// Created once per activity here and released in onDestroy, so it outlives stop and start.
		mPayment = new PaymentWrapper(this);
		mPayment.init();
	}
	
	@Override
	public void onRestart()
	{
		Log.i("TibiaME", "restart activity");
		super.onRestart();
	}

	@Override
	public void onStart()
	{
		Log.i("TibiaME", "start activity");
		super.onStart();
		mExit = false;
		
		// Runs on every start, so coming back from the background rebuilds the views and restarts
		// the native thread.
		init();
	}
	
	public void init() {

		// Whichever activity still owns the state is cleaned first, so its native thread stops and
		// its receiver is unregistered before this one starts them again.
		if( sInstance == this )
		{
			cleanUp();
		}
		else if( sInstance != null )
		{
			Log.w( "TibiaME", "not properly cleaned" );
			sInstance.cleanUp();
		}
		
		sInstance = this;
		
		mShowErrorMessage = false;
		
		mSmsStatusReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Every result code other than RESULT_OK is reported as a failure, so
				// smsStatusEvent(false).
				boolean Error = true;
				switch( getResultCode() )
				{
					case Activity.RESULT_OK:
						Error = false;
						break;
					default:
						break;
				}
				NativeThreadAccess.smsStatusEvent(!Error);
			}
		};
		registerReceiver(mSmsStatusReceiver, new IntentFilter(ACTION_SMS_SENT) );

		// init always starts in fullscreen, whatever mode setFullscreen set before.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		mFullscreen = true;
		mViewLayout = new RelativeLayout( this );
		mViewLayout.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,  ViewGroup.LayoutParams.FILL_PARENT ) );


		mView = new MainView( this );
		// Exceptions are swallowed, so if the call fails the view keeps its default system UI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {

				Class<MainView> c = MainView.class;
				Class[] cArg = new Class[1];
				cArg[0] = Integer.TYPE;

				Method method = c.getMethod("setSystemUiVisibility", cArg);
				method.invoke(mView, SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						SYSTEM_UI_FLAG_LAYOUT_STABLE |
						SYSTEM_UI_FLAG_LOW_PROFILE |
						SYSTEM_UI_FLAG_FULLSCREEN |
						SYSTEM_UI_FLAG_HIDE_NAVIGATION |
						SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

			} catch (Exception ex) {

			}
		}
		// The text box gets the main view, and the main view also listens to its text changes.
		mTextInputView = new TextBoxWrapper( this, mView );
		mTextInputView.addTextChangedListener( mView );

		mImageView = new SplashView(this);
		mImageView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,  ViewGroup.LayoutParams.FILL_PARENT ) );
		mImageView.setVisibility( View.VISIBLE );

		DisplayMetrics metrics = new DisplayMetrics();
		sInstance.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// For example, a 1280x720 display picks the landscape backdrop and 720x1280 the portrait
		// one.
		if( metrics.widthPixels > metrics.heightPixels )
		{
			mImageView.setBackgroundResource( R.drawable.backdrop_cipsoftscreen_landscape );
		}
		else
		{
			mImageView.setBackgroundResource( R.drawable.backdrop_cipsoftscreen );
		}

		// Children are drawn in the order added, so the splash lies over the main view until
		// removeSplashScreen takes it out.
		mViewLayout.addView( mView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,  ViewGroup.LayoutParams.FILL_PARENT ) );
		mViewLayout.addView( mTextInputView );
		mViewLayout.addView( mImageView );

		setContentView( mViewLayout );

		startWakeLock();

		// set path to data directory
		String dataPath = getDataPath();
		Log.i("TibiaME", "set data path to: "+dataPath );

		//start native thread
		NativeThreadAccess.startNativeThread( dataPath, this );
	}
	
	@Override
	protected void onPause()
	{
		Log.i("TibiaME", "pause activity");
		super.onPause();
		// Releases the lock made in startWakeLock; onResume acquires it again.
		pauseWakeLock();
	}

	
	@Override
	protected void onResume() 
	{
		Log.i("TibiaME", "resume activity");
		super.onResume();
		resumeWakeLock();
	}	

	@Override
	protected void onStop() 
	{
		super.onStop();
		// Undoes init; the next onStart calls init again.
		cleanUp();
	}
	protected void cleanUp() 
	{ 
		// Does nothing unless this activity is the owner, so a stale activity's late onStop leaves
		// a newer owner alone.
		if( sInstance == this )
		{
			Log.i("TibiaME", "cleanUp");
		
			// An exception silently skips the remaining steps, but finally still clears sInstance.
			try
			{
				// stop the client activities
				Log.i( "TibiaME", "stop activity" );
		
				NativeThreadAccess.stopNativeThread();
		
				unregisterReceiver(mSmsStatusReceiver);
		
		        // The old views are swapped for an empty layout before the references to them are
		        // dropped.
		        setContentView( new RelativeLayout( this ) );

		        mViewLayout = null;
		        mTextInputView.release();
		        mTextInputView = null;
		        mImageView = null;
			    mView = null;
			    
		        stopWakeLock();
		        
		        if(mAlertDialog!=null)
				{
		        	mAlertDialog.dismiss();
		        	mAlertDialog = null;
				}
			}
			catch( Exception ex )
			{
				// ignore
			}
			finally
			{
				Log.i("TibiaME", "release main semaphore");
				sInstance = null;
			}
		}
	}
	@Override
	protected void onDestroy()
	{
		// The only place payment is released; onActivityResult checks for the null left here.
		mPayment.release();
		mPayment=null;
		Log.i("TibiaME", "destroy activity");
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		Log.i("TibiaME", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		NativeThreadAccess.configurationChangedEvent(newConfig);
	}

	/**
	 * Hides the splash, removes it from the layout, stops it and drops it; later calls do nothing.
	 */
	public void removeSplashScreen()
	{
		if( mImageView != null )
		{

	        mImageView.setVisibility( View.GONE );

			if( mViewLayout != null )
			{
				mViewLayout.removeView( mImageView );
			}

			mImageView.stop();
			mImageView = null;
		}
	}

	/**
	 * Ignored once the splash has been removed.
	 */
	public void updateSplashText( String string )
	{
		if( mImageView != null )
		{
			mImageView.updateText( string );
		}
	}

	public void stopNativeThread()
	{
		Runnable Update = new Runnable()
		{
			public void run()
			{
				NativeThreadAccess.stopNativeThread();
			}
		};
		mHandler.post( Update );
	}

	/**
	 * The flag is read when the posted code runs, so a closeMe queued before showErrorMessage is
	 * called still does not finish.
	 */
	public void closeMe()
	{
		Runnable Update = new Runnable()
		{
			public void run()
			{
				if(!mShowErrorMessage)
				{
					finish();
				}
			}
		};
		mHandler.post( Update );
	}
	
	public void showErrorMessage( final String aText )
	{
		// Set at once, before the dialog is posted, so closeMe can see it right away.
		mShowErrorMessage = true;
		Runnable Update = new Runnable()
		{
			public void run()
			{
				if( sInstance!= null && mAlertDialog == null )
				{
					try
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(sInstance);
						builder.setMessage(aText);
						builder.setCancelable(false);
						// The dialog cannot be cancelled with back; both the button and any
						// dismissal finish the activity.
						builder.setPositiveButton("close", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						});
						mAlertDialog = builder.create();
						mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								finish();
							}
						});
						mAlertDialog.show();
					}
					catch( Exception e )
					{
						Log.e( "tibiame", "showErrorMessage run" + e.toString() );
					}
				}
			}
		};
		mHandler.post( Update );
	}
	
	private boolean mExit = false;

	public String getDataPath()
	{
		File dataDirectory = null;

		try
		{
			// Uses external storage only if it is mounted; before Gingerbread the path is the
			// storage root plus tibiame_data, for example /mnt/sdcard becomes
			// /mnt/sdcard/tibiame_data/, created if missing.
			if ( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
			{
				if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ) {

					String sdcard_directory = Environment.getExternalStorageDirectory().getAbsolutePath();

					if ( !sdcard_directory.endsWith( File.separator ) ) {
						sdcard_directory = sdcard_directory + File.separator;
					}
					sdcard_directory += DATADIRECTORY_EXTERN + File.separatorChar;
					File sdcard_dir = new File( sdcard_directory );

					if ( sdcard_dir.exists() || sdcard_dir.mkdirs() ) {
						 dataDirectory = sdcard_dir;
					}
				}
				else {

					HighSdkWrapper highSdk = new HighSdkWrapper();
					dataDirectory = highSdk.getExternalFile( this );
				}
			}
		}
		catch( Exception e ){

		}

		// Any exception or null result falls back to the app-private internal directory.
		if(dataDirectory == null)
		{
			dataDirectory = getDir( "data", MODE_PRIVATE );
		}
		return dataDirectory.getAbsolutePath();
	}

	public void startWakeLock()
	{
		// Creates and acquires the lock only once; later calls do nothing until stopWakeLock
		// clears it.
		if( mWakeLock == null )
		{
			Log.i("TibiaME", "start wake lock");
			
			PowerManager pm = (PowerManager) getSystemService( Context.POWER_SERVICE );
			mWakeLock = pm.newWakeLock( PowerManager.FULL_WAKE_LOCK, "TibiaME Wake Lock" );
			// Not counted, so the acquire in onResume does not stack on this one and one release
			// in pause, stop or energy-save mode lets the screen turn off.
			mWakeLock.setReferenceCounted( false );
			mWakeLock.acquire();
		}
	}

	public void resumeWakeLock()
	{
		if( mWakeLock != null )
		{
			Log.i("TibiaME", "resume wake lock");
			// Does nothing after stopWakeLock; acquiring a lock that is already held does not
			// stack, because it is not reference counted.
			mWakeLock.acquire();
		}
	}

	public void pauseWakeLock()
	{
		if( mWakeLock != null )
		{
			Log.i("TibiaME", "pause wake lock");
			mWakeLock.release();
		}
	}

	public void stopWakeLock()
	{
		if( mWakeLock != null )
		{
			Log.i("TibiaME", "stop wake lock");
			// Dropped after release, so the next startWakeLock makes a new lock.
			mWakeLock.release();
			mWakeLock = null;	
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		Log.i("TibiaME", "low memory event");
		NativeThreadAccess.lowMemoryEvent();
	}
	
	@Override
	public void onNativeThreadFirstSwap()
	{
		// Posted so that splash removal runs on the main thread, whichever thread reports the
		// swap.
		mHandler.post( new Runnable()
		{
		   public void run() 
		   {
				removeSplashScreen();
		   }
		});
	}

	@Override
	public void onNativeThreadFinished()
	{
		// Only recorded here; onStart resets it.
		mExit = true;
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// The payment wrapper gets the result first; only results it leaves unhandled go to the
		// default handling.
		boolean handled = false;
		if ( mPayment != null )
		{
			handled = mPayment.onActivityResult(requestCode, resultCode, data );
		}
		if( !handled )
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
