/*
 * Runs the language step of the setup wizard and also serves as a language picker when launched
 * with a "settings" extra. Without that extra the spinner lists LANGUAGES_INSTALL with a speaker
 * name per row, and the next button opens NumberVerificationActivity. With it, the spinner lists
 * LANGUAGES (with "Tout" first), the button just closes the screen, and each choice updates the
 * LenaliActivity title. Every selection is saved under the "lena_local_language" preference and
 * its row's audio clip is played. selectLanguage later maps that saved name back to a spinner
 * index. Player start callbacks hide and re-show the next button while a clip starts.
 */
package ml.lenali.kunko.user.account;

import android.Manifest;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigInteger;
import java.util.List;

import ml.lenali.kunko.BaseWizardActivity;
import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.R;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.services.LenaBoundService;
import ml.lenali.kunko.services.LenaConcurrentIntentService;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.Startable;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class LanguageSelectionActivity extends BaseWizardActivity {

    public static final int RC_AUDIO_PERMISSIONS = 105;
    public static final int RC_CONTACT_PERMISSIONS = 120;
    public static final int RC_LENALI_PERMISSIONS = 95;
    public static final int RC_NOTIFICATION_PERMISSIONS = 125;
    private static final String TAG = LanguageSelectionActivity.class.getSimpleName();
    /**
     * Permission groups; only audioPerms is requested in this class, by hasPermissions.
     */
    protected static final String[] lenaliPerms = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.VIBRATE};
    protected static final String[] audioPerms = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    protected static final String[] contactsPerms = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.ACCOUNT_MANAGER,
            Manifest.permission.GET_ACCOUNTS};
    protected static final String[] notificationPerms = {
            Manifest.permission.VIBRATE,
            Manifest.permission.ACCESS_NOTIFICATION_POLICY,
            Manifest.permission.WAKE_LOCK};
    /**
     * Index-aligned arrays: LANGUAGES_INSTALL[i] equals LANGUAGES[i + 1] because "Tout" occupies
     * index 0 of LANGUAGES, and SPEAKERS[i] is the voice for LANGUAGES_INSTALL[i]. The index
     * branches in selectLanguage and the raw clip names in getCustomView depend on this order.
     */
    static final String[] LANGUAGES_INSTALL = new String[] {"Bambara", "Soninke", "Sonrai", "Peulh", "Wolof", "Moore", "Francais"};
    static final String[] LANGUAGES = new String[] {"Tout", "Bambara", "Soninke", "Sonrai", "Peulh", "Wolof", "Moore", "Francais"};
    static final String[] SPEAKERS = new String[] {"Fatou", "Cheickna Hamala", "Samba", "Coumba", "Binta", "Mariam", "Christelle"};
    AppCompatSpinner mSpinner;
    /**
     * Non-null means settings mode; the same value is reused as the base class audio resource
     * prefix.
     */
    protected String mSettings;
    protected AppCompatTextView mTerms;

    private ServiceConnection connection;
    private LenaBoundService service;

    private static final int REQUEST_CODE = 0;

    /**
     * Hides the next button while a player clip is starting; onStartCompleted shows it again once
     * the start finishes.
     */
    @Override
    public void onStart(final Startable source, final Object object) {
        super.onStart(source, object);
        if (mNextFab != null) {
            mNextFab.hide();
        }
    }

    @Override
    public void onStartCompleted(final Startable source, final Object object) {
        super.onStartCompleted(source, object);
        if (mNextFab != null) {
            mNextFab.show();
        }
    }
    /**
     * EasyPermissions callback; shows the denied permission names in an error snackbar.
     */
    @Override
    public void onPermissionsDenied(final int requestCode,
                                    final List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        showSnackErrorMessage("onPermissionsDenied: " + perms);
    }

    @Override
    public void onPermissionsGranted(final int requestCode,
                                     final List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        showSnackBar("onPermissionsGranted: " + perms);
    }

    /**
     * Returns false right after issuing a request, because the answer arrives asynchronously. Once
     * RC_AUDIO_PERMISSIONS is granted, the annotation makes EasyPermissions call this method
     * again.
     */
    @AfterPermissionGranted(RC_AUDIO_PERMISSIONS)
    public boolean hasPermissions() {
        if (!EasyPermissions.hasPermissions(this, audioPerms)) {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.permissions_audio_rationale),
                    RC_AUDIO_PERMISSIONS,
                    audioPerms);
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainForm = (LinearLayout) findViewById(R.id.main_form);
        // The content must be inflated into the shared wizard form before the findViewById calls
        // below, which look up views inside it.
        LinearLayout inflated = (LinearLayout) View.inflate(this, R.layout.content_language_selection, null);
        mMainForm.addView(inflated);

        setupUI();

        mTerms = (AppCompatTextView) findViewById(R.id.terms);

        mSettings = getIntent().getStringExtra("settings");
        mAudioResourcePrefix = mSettings;
        if(mSettings != null) {
            // In settings mode the first-play state is cleared up front, so autoStartImpl does not
            // treat the first playback as the wizard's first start.
            mIsFirstPlayStart = false;
        }
        // Attach listener to fab
        if (mNextFab != null) {
            // Settings mode turns the button into a "done" check and hides the usage terms. The
            // hide() at the end of this block still runs in both modes, and resumePlayer shows the
            // button again in settings mode.
            if(mSettings != null) {
                mNextFab.setImageResource(R.drawable.ic_done_white_24dp);
                mNextFab.show();
                mTerms.setVisibility(View.GONE);
            }
            mNextFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled on the first click so a quick double tap cannot launch the next
                    // screen twice.
                    mNextFab.setEnabled(false);

                    Intent nextIntent = new Intent(LanguageSelectionActivity.this, NumberVerificationActivity.class);
                    // The extras ask the next screen to play bundled country flag audio, and are
                    // added only once a language has been saved. The intent is used only in setup
                    // mode.
                    if (mLenaliUserPreference.has("lena_local_language")
                            && (String) mLenaliUserPreference.get("lena_local_language") != null) {
                        nextIntent.putExtra("audio_type", "resource");
                        nextIntent.putExtra("audio_resource_prefix", "setup_country_flag_");
                    }
                    if(mSettings != null) {
                        finish();
                    } else {
                        startActivity(nextIntent);
                        finish();
                    }
                }
            });
            mNextFab.hide();
        }
        if(mTopHint != null) {
            mTopHint.setText(R.string.setup_language_selection_hint);
        }
        mSpinner = (AppCompatSpinner) findViewById(R.id.language_spinner);

        mTerms.setMovementMethod(LinkMovementMethod.getInstance());

        mTerms.setText(Html.fromHtml(getResources().getString(R.string.usage_terms)));

        LanguageSelectionAdapter adapter;
        // The array chosen here must match the arrays indexed in onItemSelected, selectLanguage
        // and getCustomView, all of which test mSettings the same way.
        if(mSettings != null) {
            adapter = new LanguageSelectionAdapter(this, R.layout.language_item, LANGUAGES);
        } else {
            adapter = new LanguageSelectionAdapter(this, R.layout.language_item, LANGUAGES_INSTALL);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                if(view != null) {
                    FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.play_fab);
                    String language = "tout";
                    if (i >= 0) {
                        if (fab != null) {
                            Integer res = (Integer) fab.getTag();
                            if (res > 0) {
                                fab.show();
                                language = (mSettings != null) ? LANGUAGES[i].toLowerCase() : LANGUAGES_INSTALL[i].toLowerCase();

                                mLenaliUserPreference.save("lena_local_language", language);
                                fab.performClick();
                            } else {
                                mLenaliUserPreference.save("lena_local_language", "tout");
                            }
                        } else {
                            mLenaliUserPreference.save("lena_local_language", "tout");
                        }
                    } else {
                        mLenaliUserPreference.save("lena_local_language", "tout");
                    }
                    // Only when picking from settings and the main activity exists: its adapters
                    // are refreshed and its title becomes "<app name> - <language>". "francais" is
                    // displayed with its cedilla, and "tout" is shown whenever no clip was found.
                    if(mSettings != null && LenaliActivity.isInstantiated()) {
                        LenaliActivity.getInstance().refreshAdapters();
                        if(language.equalsIgnoreCase("francais")) {
                            language = "fran\u00e7ais";
                        }
                        final ActionBar actionBar = LenaliActivity.getInstance().getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setTitle(ResourceUtils.getString(R.string.app_name) + " - " + language);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * createPendingResult lets the service reply to this activity; the reply arrives in
     * onActivityResult with REQUEST_CODE.
     */
    private void triggerIntentService(int primeToFind) {
        PendingIntent pendingResult = createPendingResult(REQUEST_CODE, new Intent(), 0);
        Intent intent = new Intent(this, LenaConcurrentIntentService.class);
        intent.putExtra("prime_to_find", primeToFind);
        intent.putExtra("pending_result", pendingResult);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a reply with REQUEST_CODE and the service's RESULT_CODE is read; everything else
        // goes straight to the superclass.
        if (requestCode == REQUEST_CODE && resultCode == LenaConcurrentIntentService.RESULT_CODE) {
            BigInteger result = (BigInteger) data.getSerializableExtra("result");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Settings mode restores the saved choice and shows the done button at once. Setup mode shows
     * progress and runs the base wizard's AutoPlayStartTask instead.
     */
    @Override
    public void resumePlayer() {
        if(mSettings != null) {
            selectLanguage();
            if (mNextFab != null) {
                mNextFab.show();
            }
        } else {
            showProgress(true);
            mAutoPlayStartTask = new AutoPlayStartTask(this);
            mAutoPlayStartTask.execute((Void) null);
        }
    }

    @Override
    protected void autoStartImpl() {
        // selectLanguage has already cleared mIsFirstPlayStart, so the check passes and the next
        // button is shown.
        selectLanguage();
        if(!mIsFirstPlayStart) {
            mNextFab.show();
        }
    }

    /**
     * Maps the saved name back to a spinner index, matching names without regard to case.
     * setSelection(i, true) animates the change and can fire the onItemSelected listener, which
     * saves the name again and replays the row's clip. With nothing saved, row 0 is chosen.
     */
    protected void selectLanguage() {
        if(mIsFirstPlayStart) {
            mIsFirstPlayStart = false;
        }
        if (mLenaliUserPreference.has("lena_local_language")
                && (String) mLenaliUserPreference.get("lena_local_language") != null) {
            String language = (String) mLenaliUserPreference.get("lena_local_language");
            // Settings indices are one higher than setup indices because "Tout" is at 0. Example:
            // "wolof" selects 5 here but 4 in setup. Unknown names fall back to row 0, which is
            // "Tout" here and "Bambara" in setup.
            if(mSettings != null) {

                if (language.equalsIgnoreCase("tout")) {
                    mSpinner.setSelection(0, true);
                } else if (language.equalsIgnoreCase("bambara")) {
                    mSpinner.setSelection(1, true);
                } else if (language.equalsIgnoreCase("soninke")) {
                    mSpinner.setSelection(2, true);
                } else if (language.equalsIgnoreCase("sonrai")) {
                    mSpinner.setSelection(3, true);
                } else if (language.equalsIgnoreCase("peulh")) {
                    mSpinner.setSelection(4, true);
                } else if (language.equalsIgnoreCase("wolof")) {
                    mSpinner.setSelection(5, true);
                } else if (language.equalsIgnoreCase("moore")) {
                    mSpinner.setSelection(6, true);
                } else if (language.equalsIgnoreCase("francais")) {
                    mSpinner.setSelection(7, true);
                } else {
                    mSpinner.setSelection(0, true);
                }
            } else {
                if (language.equalsIgnoreCase("bambara")) {
                    mSpinner.setSelection(0, true);
                } else if (language.equalsIgnoreCase("soninke")) {
                    mSpinner.setSelection(1, true);
                } else if (language.equalsIgnoreCase("sonrai")) {
                    mSpinner.setSelection(2, true);
                } else if (language.equalsIgnoreCase("peulh")) {
                    mSpinner.setSelection(3, true);
                } else if (language.equalsIgnoreCase("wolof")) {
                    mSpinner.setSelection(4, true);
                } else if (language.equalsIgnoreCase("moore")) {
                    mSpinner.setSelection(5, true);
                } else if (language.equalsIgnoreCase("francais")) {
                    mSpinner.setSelection(6, true);
                } else {
                    mSpinner.setSelection(0, true);
                }
            }
        } else {
            // Select the first entry by default
            mSpinner.setSelection(0, true);
        }
    }

    @Override
    public void onBackPressed() {
        // From settings, back simply closes; in the wizard the base class decides what back does.
        if(mSettings != null) {
            finish();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Language Selection adapter class
     */
    public class LanguageSelectionAdapter extends ArrayAdapter {
        /**
         * Context used to resolve raw audio resource ids by name.
         */
        private Context mContext;

        public LanguageSelectionAdapter(Context context, int id, String[] items) {
            super(context, id, items);
            mContext = context;
        }

        /**
         * Inflates a new row on every call and ignores convertView, so each row gets its own
         * player wiring. The clip name is "setup_language_choice_" plus the lowercase language,
         * except French, which uses "_fr". Example: "Peulh" → setup_language_choice_peulh;
         * "Francais" → setup_language_choice_fr.
         */
        public View getCustomView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.language_item, parent, false);
            FloatingActionButton fab = (FloatingActionButton) row.findViewById(R.id.play_fab);
            ProgressBar indeterminateProgressBar = (ProgressBar) row.findViewById(R.id.play_infinite_progress);
            ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.play_progress);
            LenaPlayerFab playerFab = (LenaPlayerFab) row.findViewById(R.id.player_fab_layout);
            TextView title = (TextView) row.findViewById(R.id.title);
            if(mSettings == null) {
                if(title != null) {
                    title.setText(LANGUAGES_INSTALL[position]);
                }
            } else {
                if(title != null) {
                    title.setText(LANGUAGES[position]);
                }
            }
            TextView speaker = (TextView) row.findViewById(R.id.subtitle);
            // Speaker names exist only for the install list, so the subtitle is hidden in settings
            // mode.
            if(mSettings == null) {
                if(speaker != null) {
                    speaker.setText(SPEAKERS[position]);
                }
            } else {
                if(speaker != null) {
                    speaker.setVisibility(View.GONE);
                }
            }
            if (position >= 0) {
                int res = 0;
                if (mSettings == null) {
                    res = mContext.getResources()
                            .getIdentifier((!LANGUAGES_INSTALL[position].equalsIgnoreCase("francais")
                                            ? "setup_language_choice_"
                                            + LANGUAGES_INSTALL[position].toLowerCase()
                                            : "setup_language_choice" + "_fr"),
                                    "raw", mContext.getPackageName());
                } else {
                    res = mContext.getResources()
                            .getIdentifier((!LANGUAGES[position].equalsIgnoreCase("francais")
                                            ? "setup_language_choice_"
                                            + LANGUAGES[position].toLowerCase()
                                            : "setup_language_choice" + "_fr"),
                                    "raw", mContext.getPackageName());
                }

                if (fab != null && playerFab != null) {
                    // The tag is read back by onItemSelected. The player is given this activity,
                    // whose onStart and onStartCompleted overrides take Startable callbacks.
                    fab.setTag(res);
                    playerFab.initUI(fab, indeterminateProgressBar, progressBar);
                    playerFab.setupClick(res, false, null, null, LanguageSelectionActivity.this);
                }
            }
            // The "Tout" row in settings gets a grey, disabled button with no progress indicators.
            if(position == 0 && mSettings != null) {
                if (fab != null) {
                    fab.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
                    fab.setEnabled(false);
                }
                if (indeterminateProgressBar != null) {
                    indeterminateProgressBar.setVisibility(View.GONE);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            Toolbar toolbar = (Toolbar) row.findViewById(R.id.toolbar);
            // Tapping a row's toolbar opens the spinner, selects this position, then closes the
            // dropdown. Instrumentation.sendKeyDownUpSync cannot run on the main thread, so the
            // simulated back key is sent from a new thread.
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSpinner.performClick();
                    mSpinner.setSelection(position);
                    if (mSpinner.isInTouchMode()) {
                        // Close the opened drop down by simulating a back key press
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Instrumentation inst = new Instrumentation();
                                inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                            }
                        }).start();
                    }
                }
            });

            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }
    }

    /**
     * Static, so it holds no reference to the activity. It writes the broadcast "result" text into
     * whatever TextView is attached, and does nothing after detach.
     */
    private static class LenaBoundServiceReceiver extends BroadcastReceiver {

        private TextView view;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String result = intent.getStringExtra("result");
            intent.putExtra("intent_handled", true);
            if (this.view != null) {
                this.view.setText(result);
            }
        }

        public void attach(TextView view) {
            LenaBoundServiceReceiver.this.view = view;
        }

        public void detach() {
            LenaBoundServiceReceiver.this.view = null;
        }
    }

    private LenaBoundServiceReceiver receiver = new LenaBoundServiceReceiver();

    /**
     * Stores the bound service on connect and clears it on disconnect, so the service field is
     * null whenever no binding is active.
     */
    private class Connection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cast requires the binder to come from LenaBoundService, whose Access type
            // exposes getService.
            LenaBoundService.Access access = (LenaBoundService.Access) binder;
            LanguageSelectionActivity.this.service = access.getService();
            if (LanguageSelectionActivity.this.service != null) {
                LanguageSelectionActivity.this.service.calculateNthPrimeSync(5000);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LanguageSelectionActivity.this.service = null;
        }
    }
}
