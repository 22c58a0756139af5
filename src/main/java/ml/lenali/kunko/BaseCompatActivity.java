/*
 * Base activity that screens extend to get shared UI helpers, an optional floating audio player
 * and a background logout timer. onCreate reads the audio extras from the launching intent. A
 * subclass then calls setupUI after its layout is set, which binds the player and snack views and
 * picks a resource or file player from mAudioType. StartableListener callbacks keep mLenaPlayerFab
 * pointing at the player that last finished setup. onStart registers a local foreground receiver
 * and onStop unregisters it; when ActivityLifecycle reports the background, onStop schedules a
 * delayed logout through static fields shared by every subclass instance.
 */
package ml.lenali.kunko;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Field;
import java.util.List;

import ml.lenali.kunko.call.audiovideo.util.QBResRequestExecutor;
import ml.lenali.kunko.core.gcm.GooglePlayServicesHelper;
import ml.lenali.kunko.core.utils.ActivityLifecycle;
import ml.lenali.kunko.services.CallService;
import ml.lenali.kunko.user.LenaliUserPreference;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.Startable;
import ml.lenali.lenaplayer.StartableListener;

import pub.devrel.easypermissions.EasyPermissions;

public class BaseCompatActivity extends AppCompatActivity
									implements EasyPermissions.PermissionCallbacks,
									 StartableListener, LenaSendFragment.LenaInputFragmentListener,
									 BaseActivityListener
{
	/**
	 * Used only by log, so nothing is written unless AppConfig.DEBUG is true.
	 */
	private static final String TAG = BaseCompatActivity.class.getSimpleName();
	
	/**
	 * Tag under which the progress dialog fragment is added and looked up; while one is found
	 * under it, showProgressDialog adds nothing.
	 */
	private static final String TAG_DIALOG_FRAGMENT = "tagDialogFragment";
	
	/**
	 * Intent extra keys read in onCreate: this type value selects the player, "resource" (any
	 * case) uses the prefix extra as a resource name and "file" uses the full path extra.
	 */
	public static final String AUDIO_TYPE_EXTRA = "audio_type";
	public static final String AUDIO_RESOURCE_PREFIX_EXTRA = "audio_resource_prefix";
	public static final String AUDIO_FULL_FILEPATH_EXTRA = "audio_full_filepath";
	
	// Broadcast constants and actions
	public static final String BROADCAST_TYPE = "broadcast_type";
	public static final String BROADCAST_PARENT = "broadcast_parent";
	public static final String BROADCAST_CHAT_HANDLED = "broadcast_chat_handled";
	public static final String BROADCAST_PRESENT_HANDLED = "broadcast_present_handled";
	public static final String BROADCAST_POST_HANDLED = "broadcast_post_handled";
	public static final String BROADCAST_COMMENT_HANDLED = "broadcast_comment_handled";
	public static final String BROADCAST_CALL_HANDLED = "broadcast_call_handled";
	
	public static final String TYPE_CHAT = "type_chat";
	public static final String TYPE_POST = "type_post";
	public static final String TYPE_COMMENT = "type_comment";
	public static final String TYPE_CALL = "type_call";
	
	public static final String REQUEST_TYPE = "request_type";
	public static final String REQUEST_PARENT = "request_parent";
	
	public static final String CALL_BROADCAST = "ml.lenali.lenafrica.CALL_BROADCAST";
	public static final String CHAT_BROADCAST = "ml.lenali.lenafrica.CHAT_BROADCAST";
	public static final String POST_BROADCAST = "ml.lenali.lenafrica.POST_BROADCAST";
	public static final String COMMENT_BROADCAST = "ml.lenali.lenafrica.COMMENT_BROADCAST";
	
	/**
	 * Action the ForeGroundReceiver is registered for through LocalBroadcastManager, only between
	 * onStart and onStop.
	 */
	public static final String FOREGROUND_BROADCAST = "ml.lenali.lenafrica.FOREGROUND_BROADCAST";
	
	/**
	 * Set to the lookup result in setupResourcePlayer even when the lookup fails; only a positive
	 * value is treated as a found resource.
	 */
	protected int mResId;
	/**
	 * True only on a fresh launch, and cleared as soon as the player reports a completed start or
	 * a stop.
	 */
	protected boolean mIsFirstPlayStart;
	
	protected ActionBar actionBar;
	
	protected boolean exit;
	protected boolean mBackRequested = false;
	
	protected LenaPlayerFab mLenaPlayerFab;
	protected FloatingActionButton mPlayerFab;
	protected ProgressBar mPlayProgressBar, mPlayInfiniteProgressBar;
	protected AppCompatTextView mPlayTimerText, mPlayDurationText;
	/**
	 * Null when the intent lacks the extra; a null type makes setupAudioPlayer hide the player.
	 */
	protected String mAudioType, mAudioResourcePrefix, mAudioFullFilePath;
	
	/**
	 * Anchor for every snackbar, bound in setupUI; showSnackErrorMessage dereferences it directly,
	 * so setupUI must have run before any snack method.
	 */
	public LinearLayout mSnackLayout;
    /**
     * The most recent snackbar; the OK action reads this field when clicked, so it dismisses
     * whichever snackbar was shown last.
     */
    public Snackbar mSnackbar;
    
    protected QBResRequestExecutor mRequestExecutor;
    
    /**
     * Created in each onStart and nulled in onStop, so every registration is paired with one
     * unregistration.
     */
    protected ForeGroundReceiver mForeGroundReceiver;
    
    /**
     * Static, so one pending logout is shared by all activities built on this class; bound to the
     * main looper, so the task runs on the UI thread.
     */
    private static final Handler sLogoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so that onStop can cancel the earlier pending logout before scheduling a new one.
     */
    private static Runnable sLogoutRunnable;
	/**
	 * Current Lenali user preferences handler
	 */
	protected LenaliUserPreference mLenaliUserPreference;
	/**
	 * Google Play Services helper
	 */
	protected GooglePlayServicesHelper mGooglePlayServicesHelper;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

		actionBar = getSupportActionBar();
		// Clears ViewConfiguration's private permanent-menu-key flag through reflection; if the
		// field is absent or not writable the exception is swallowed and startup continues.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null)
			{
			    menuKeyField.setAccessible(true);
			    menuKeyField.setBoolean(config, false);
			}
		} 
		catch (Exception ex) 
		{
			// Ignore
		}

		// Every subclass is locked to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Preferences
		mLenaliUserPreference = LenaliUserPreference.getInstance();
		// Request executor
	    mRequestExecutor = LenaliApplication.getInstance().getQbResRequestExecutor();
		// Google Play Services
        mGooglePlayServicesHelper = new GooglePlayServicesHelper();
        
        // Audio extras are read from the intent on every creation; the play state only on a fresh launch.
        mAudioType = getIntent().getStringExtra(AUDIO_TYPE_EXTRA);
        mAudioResourcePrefix = getIntent().getStringExtra(AUDIO_RESOURCE_PREFIX_EXTRA);
        mAudioFullFilePath = getIntent().getStringExtra(AUDIO_FULL_FILEPATH_EXTRA);
        // On recreation from saved state the instance is new, so mIsFirstPlayStart and exit keep
        // the Java default false and a restored screen is not treated as a first start.
        if (savedInstanceState == null)
        {
        	mIsFirstPlayStart = true;
        	exit = false;
        }
	}

	/**
	 * The unchecked cast lets callers assign the result to any View subtype; a mismatched type
	 * fails with ClassCastException where the result is assigned.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T _findViewById(int id)
	{
		return (T) findViewById(id);
	}
	
	/**
	 * Both title overloads and hideActionBar do nothing when getSupportActionBar returned null.
	 */
	public void setActionBarTitle(int id)
	{
		if (actionBar != null)
			actionBar.setTitle(id);
	}
	
	public void setActionBarTitle(CharSequence title)
	{
		if (actionBar != null)
			actionBar.setTitle(title);
	}
	
	public void hideActionBar()
	{
		if (actionBar != null)
			actionBar.hide();
	}

    /**
     * Must run after the subclass sets its content view; an id missing from the layout leaves its
     * field null, and setupAudioPlayer then finishes without a visible player.
     */
    public void setupUI()
    {
        mSnackLayout = _findViewById(R.id.footer_ad);
        mLenaPlayerFab = _findViewById(R.id.main_player_fab_layout);
		mPlayerFab = _findViewById(R.id.play_fab);
		// ProgressBars
		mPlayInfiniteProgressBar = _findViewById(R.id.play_infinite_progress);
		mPlayProgressBar = _findViewById(R.id.play_progress);
		// Text views
		mPlayTimerText = _findViewById(R.id.main_timer_text);
		mPlayDurationText = _findViewById(R.id.main_duration_text);
		setupAudioPlayer();
	}
	
	/**
	 * The player ends up VISIBLE only when the chosen setup returns true; a null or unknown type
	 * hides it. Example: type "FILE" with a path that is neither an existing file nor https leads
	 * to setupFilePlayer returning false, so the player is GONE.
	 */
	public void setupAudioPlayer()
	{
		if (mAudioType != null)
		{
			// Without braces each inner if/else is one statement, so the else if below binds to
			// this outer type test, not to the inner setup test.
			if (mAudioType.equalsIgnoreCase("resource"))
				if (setupResourcePlayer())
				{
					if (mLenaPlayerFab != null)
						mLenaPlayerFab.setVisibility(View.VISIBLE);
				}
				else
				{
					if (mLenaPlayerFab != null)
						mLenaPlayerFab.setVisibility(View.GONE);
				}			
			else if (mAudioType.equalsIgnoreCase("file"))
				if (setupFilePlayer(mAudioFullFilePath))
				{
					if (mLenaPlayerFab != null)
						mLenaPlayerFab.setVisibility(View.VISIBLE);
				}
				else
				{
					if (mLenaPlayerFab != null)
						mLenaPlayerFab.setVisibility(View.GONE);
				}
			else
			{
				if (mLenaPlayerFab != null)
					mLenaPlayerFab.setVisibility(View.GONE);
			}
		}
		else
		{
			if (mLenaPlayerFab != null)
				mLenaPlayerFab.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false without changing visibility when the views or the prefix are missing, leaving
	 * the caller to hide the player.
	 */
	public boolean setupResourcePlayer()
	{
		if (mPlayerFab == null || mLenaPlayerFab == null)
			return false;
		if (mAudioResourcePrefix == null)
			return false;
		
        // The assignment inside the test stores the lookup result in mResId whether or not it is
        // positive.
        if ((mResId = LenaliUtils.getResourceIdByName(this, mAudioResourcePrefix)) > 0)
        {
        	// Initialize LenaPlayerFab
        	mLenaPlayerFab.initUI(mPlayerFab, mPlayInfiniteProgressBar,
    				mPlayProgressBar);
        	// The activity itself is passed, and it implements StartableListener.
        	mLenaPlayerFab.setupClick(mResId, false, mPlayTimerText,
					mPlayDurationText, this);
        	return true;
        }
        else
        	mLenaPlayerFab.setVisibility(View.GONE);
        
        return false;
	}

	public boolean setupFilePlayer(String fullFilePath)
	{
		if (mPlayerFab == null || mLenaPlayerFab == null)
			return false;
		if (fullFilePath == null)
			return false;
		
		if (LenaliUtils.fileExists(fullFilePath) || fullFilePath.startsWith("https://"))
        {
        	// Initialize LenaPlayerFab
        	mLenaPlayerFab.initUI(mPlayerFab, mPlayInfiniteProgressBar,
    				mPlayProgressBar);
        	mLenaPlayerFab.setupClick(fullFilePath, false, mPlayTimerText,
					mPlayDurationText, this);
        	return true;
        }
        else
        	mLenaPlayerFab.setVisibility(View.GONE);
        
        return false;
	}
	
	/**
	 * Shared with onDestroy, which tears down the same player.
	 */
	public void stopPlayer()
	{
		// Stop playing
	    if (mLenaPlayerFab != null)
		    mLenaPlayerFab.teardown();
	}
	
	/*
	 * StartableListener
	 */
	@Override
	public void onSetupStarted(Startable startable, Object object)
	{
		
	}

	/**
	 * When a different LenaPlayerFab finishes setup, the current one is torn down first; the field
	 * then refers to the one that completed, and a first completion just stores it.
	 */
	@Override
	public void onSetupCompleted(Startable startable, Object object, int result)
	{
		if (mLenaPlayerFab != null)
		{
			if ((startable instanceof LenaPlayerFab) && (mLenaPlayerFab != (LenaPlayerFab) startable))
				mLenaPlayerFab.teardown();
		}
		
		if (startable instanceof LenaPlayerFab)
			mLenaPlayerFab = (LenaPlayerFab) startable;
	}

	/**
	 * The connectivity message is chosen only for a String source starting with "http" (which also
	 * covers "https") while LenaliUtils.isConnected is false; every other failure gets the generic
	 * audio error.
	 */
	@Override
	public void onSetupFailed(Startable startable, Object object, String error)
	{
		// Connection is not available
		if ((object instanceof String) && ((String) object).startsWith("http")
				&& (!LenaliUtils.isConnected(this)))
		{
			showSnackErrorMessage(R.string.internet_connection_not_available);
		}
		else
			showSnackErrorMessage(R.string.error_play_audio);
	}
	
	@Override
	public void onStart(Startable startable, Object object) 
	{
		
	}

	/**
	 * Both this and onStartCompleted clear mIsFirstPlayStart, so it stays true only until the
	 * first start completes or the first stop.
	 */
	@Override
	public void onStop(Startable startable, Object object)
	{
		if (startable instanceof LenaPlayerFab)
			mIsFirstPlayStart = false;
	}
	
	@Override
	public void onStartCompleted(Startable startable, Object object) 
	{
		if (startable instanceof LenaPlayerFab)
			mIsFirstPlayStart = false;
	}

	@Override
	public void onStartFailed(Startable startable, Object object, String error)
	{

	}

	@Override
	public void onPause(Startable startable, Object object)
	{

	}
	
	@Override
	public void onTeardown(Startable startable, Object object)
	{
		
	}
	
	/**
	 * Short plain snackbar: unlike showSnackErrorMessage it neither forces the anchor visible nor
	 * restyles the bar.
	 */
	public void showSnackBar(int restId)
	{
		mSnackbar = Snackbar.make(mSnackLayout, restId, Snackbar.LENGTH_SHORT);
        mSnackbar.show();
	}
	
	public void showSnackBar(String text)
	{
		mSnackbar = Snackbar.make(mSnackLayout, text, Snackbar.LENGTH_SHORT);
        mSnackbar.show();
	}
	
	/**
	 * Persistent errors stay up until OK or dismissSnackErrorMessage; otherwise the bar uses the
	 * long duration. The anchor is forced visible before the bar is made.
	 */
	public void showSnackErrorMessage(String errorMessage, final boolean persist) 
	{
		// Ensure Snack layout is visible
		mSnackLayout.setVisibility(View.VISIBLE);
		mSnackbar = Snackbar.make(mSnackLayout, errorMessage, (persist) ? Snackbar.LENGTH_INDEFINITE
									: Snackbar.LENGTH_LONG);
		
        mSnackbar.setAction("OK", new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
            	mSnackbar.dismiss();
            }
        });
        mSnackbar.setDuration((persist) ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
        ViewGroup viewGroup = (ViewGroup) mSnackbar.getView();
        // The Material snackbar's own action and text views are looked up by id to make the action
        // yellow and to let the message wrap to five lines.
        TextView tv = viewGroup.findViewById(R.id.snackbar_action);
        tv.setTextColor(Color.YELLOW);
        viewGroup.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
        ((TextView) viewGroup.findViewById(R.id.snackbar_text)).setMaxLines(5);
        mSnackbar.show();
	}
	
	/**
	 * Resolves the string resource, then delegates; the one-argument overloads below pass persist
	 * as false.
	 */
	public void showSnackErrorMessage(int errorId, final boolean persist)
	{
		showSnackErrorMessage(getResources().getString(errorId), persist);
	}
	
	public void showSnackErrorMessage(String errorMessage) 
	{
		showSnackErrorMessage(errorMessage, false);
	}
	
	public void showSnackErrorMessage(int errorId) 
	{
		showSnackErrorMessage(errorId, false);
	}
	
	/**
	 * Dismisses only the snackbar mSnackbar currently refers to, whether it was an error or a
	 * plain one.
	 */
	public void dismissSnackErrorMessage()
    {
    	if (mSnackbar != null)
    		mSnackbar.dismiss();
    }
	
	/**
	 * Builds the dialog but does not show it; the caller must call show(). The full-screen
	 * background is colorC at alpha 200 of 255, about 78% opaque.
	 */
	public Dialog displayDialog(String text)
	{
		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Drawable pageColour = new ColorDrawable(ContextCompat.getColor(this, R.color.colorC));
		pageColour.setAlpha(200);
		d.setContentView(R.layout.dialog);
		d.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		d.getWindow().setBackgroundDrawable(pageColour);
		TextView t = d.findViewById(R.id.customText);
		
		t.setText(text);
		return d;
	}
	
	protected void showToast(String message)
	{
		Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * A new fragment is added only when none is found under TAG_DIALOG_FRAGMENT.
	 */
	protected void showProgressDialog(String message) 
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		Fragment prev = getExistingDialogFragment();
		if (prev == null) 
		{
			ProgressDialogFragment progressDialogFragment = ProgressDialogFragment
					.newInstance(message);
			progressDialogFragment.show(ft, TAG_DIALOG_FRAGMENT);
		}
	}

	/**
	 * Removes the fragment found under the shared tag; with none found nothing is committed.
	 */
	protected void dismissProgressDialog() 
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		
		Fragment prev = getExistingDialogFragment();
		if (prev != null) 
		{
			ft.remove(prev).commit();
		}
	}

	private Fragment getExistingDialogFragment() 
	{
		return getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_FRAGMENT);
	}
	
	/*
	 * EasyPermissions.PermissionCallbacks
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults)
	{
		// EasyPermissions reports the outcome back through onPermissionsGranted and
		// onPermissionsDenied on this activity; both are empty here, so subclasses override them
		// to react.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions handles the request result.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
	
	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> list)
	{
		
	}

	@Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> list) 
	{

    }
	
	/*
	 * LenaSendFragment.LenaInputFragmentListener
	 */
	@Override
	public void onSetupDone(LenaSendFragment lenaSendFragment, String tag, Object result)
	{
		
	}
	
	@Override
	public void onStartDone(LenaSendFragment lenaSendFragment, String tag, Object result)
	{
		
	}
	
	@Override
	public void onRecordMode(LenaSendFragment lenaSendFragment, String tag, String recordModeTitle)
	{
		
	}
	
	@Override
	public void onRecordCancelled(LenaSendFragment lenaSendFragment, String tag, String fullFilePath)
	{
		
	}
	
	@Override
	public void onRecordDone(LenaSendFragment lenaSendFragment, String tag, Uri uri)
	{
		
	}
	
	/**
	 * A fresh receiver is registered on every start. CallService starts only when the preferences
	 * contain "lena_call_signed_in" and hasQbUser is true.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		mForeGroundReceiver = new ForeGroundReceiver();
		IntentFilter intentFilter = new IntentFilter(BaseCompatActivity.FOREGROUND_BROADCAST);
		LocalBroadcastManager.getInstance(this).registerReceiver(mForeGroundReceiver, intentFilter);
		
		if (mLenaliUserPreference != null && mLenaliUserPreference.has("lena_call_signed_in")
				&& mLenaliUserPreference.hasQbUser())
		{
			CallService.start(getApplicationContext());
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * The receiver is unregistered before super.onStop.
	 */
	@Override
	protected void onStop() 
	{
		if (mForeGroundReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mForeGroundReceiver);
		mForeGroundReceiver = null;
		
		super.onStop();
		
		// Checked after super.onStop. Each stop while in the background cancels the earlier task
		// and schedules a new one 2*60*1000 + 30*1000 = 150000 ms later, so the deadline moves to
		// 2.5 minutes after the last stop.
		if (ActivityLifecycle.getInstance().isBackground())
		{
			// App going into background
			// start logout countdown for 2.5 minutes
			if (sLogoutRunnable != null)
				sLogoutHandler.removeCallbacks(sLogoutRunnable);
			sLogoutRunnable = logoutRunnable(getApplicationContext());
			sLogoutHandler.postDelayed(sLogoutRunnable, 2 * 60 * 1000 + 30 * 1000);
		}
	}
	
	/**
	 * Static and given only the application context, so the pending task holds no reference to the
	 * activity. At run time it logs out only if the app is still in the background and
	 * CallService.sInCall is false; otherwise it does nothing.
	 */
	private static Runnable logoutRunnable(final Context appContext)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				// Proceed if it is not in the foreground
				if ((ActivityLifecycle.getInstance().isBackground()) && (!CallService.sInCall))
				{
					CallService.logout(appContext);
				}
			}
		};
	}
	
	/**
	 * Tears down the player after super.onDestroy, the same teardown stopPlayer uses.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mLenaPlayerFab != null)
			mLenaPlayerFab.teardown();
	}
	
	protected void log(String message)
	{
		if (AppConfig.DEBUG)
			android.util.Log.i(TAG, message);
	}
	
	/**
	 * Hook invoked by ForeGroundReceiver for every typed broadcast; by default it only sets
	 * BROADCAST_PRESENT_HANDLED to true on the intent, and subclasses override it to act on the
	 * type.
	 */
	protected void handleBroadcastType(Intent intent, String broadcastType)
	{
		intent.putExtra(BROADCAST_PRESENT_HANDLED, true);
	}
	
	/**
	 * Ignores intents without a BROADCAST_TYPE extra and passes the rest to the enclosing
	 * activity's handleBroadcastType.
	 */
	protected class ForeGroundReceiver extends BroadcastReceiver
	{
		private TextView view;

	    @Override
	    public void onReceive(Context context, Intent intent) 
    	{
	    	String broadcastType = intent.getStringExtra(BROADCAST_TYPE);
	    	if (broadcastType == null)
	    		return;
	    	
	    	handleBroadcastType(intent, broadcastType);
	    }

	    public ForeGroundReceiver() 
    	{

	    }

	    /**
	     * attach stores a TextView reference and detach clears it.
	     */
	    public void attach(TextView v)
    	{
	        this.view = v;
	    }
	    
	    public void detach()
    	{
	        this.view = null;
	    }
	}
}
