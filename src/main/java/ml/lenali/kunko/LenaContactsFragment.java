package ml.lenali.kunko;

import android.Manifest;
import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import ml.lenali.kunko.adapters.LenaMessagesRefQueryAdapter;
import ml.lenali.kunko.core.utils.ActivityLifecycle;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.services.LenaContactsService;
import ml.lenali.kunko.user.LenaliUserPreference;

/**
 * Lists the user's phone contacts via a CursorLoader and shows the newest posts through a Firebase
 * adapter. The static references are shared by every instance and are reassigned on each
 * onActivityCreated().
 */
public class LenaContactsFragment extends LenaMessagesListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = LenaContactsFragment.class.getSimpleName();

    public static DatabaseReference sContactsRef;
    public static DatabaseReference sUserContactsRef;
    public static String sContactsKey;

    protected static final int REQUEST_CONTACTS = 1;
    protected Intent mLenaContactsServiceIntent;
    protected static Account mAccount;
    protected static Context mContext;

    /**
     * Both entries are requested together with REQUEST_CONTACTS, and the result is checked as a
     * whole in onRequestPermissionsResult().
     */
    protected static String[] PERMISSIONS_CONTACT = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS};

    /**
     * Asks only when at least one of the two contact permissions is missing. If both are granted,
     * this does nothing.
     */
    public void showRunTimePermission() {
        if (getActivity() != null) {
            // Verify that all required permissions have been granted
            if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // Contacts permissions have not been granted.
                requestContactsPermissions();
            }
        }
    }

    /**
     * Requests directly only when neither permission needs a rationale. Otherwise an indefinite
     * Snackbar on the holder's footer asks first, so the holder must already be set up.
     */
    protected void requestContactsPermissions() {
        if (getActivity() != null) {
            // Contacts permissions have not been granted. Request them directly.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_CONTACTS)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_CONTACTS)) {
                ActivityCompat.requestPermissions(getActivity(),
                        PERMISSIONS_CONTACT,
                        REQUEST_CONTACTS);
            } else {
                // Provide an additional rationale to the user if the permission was not granted.
                // Display a SnackBar with a button to request the missing permission.
                Snackbar.make(mLenaMessagesListViewHolder.mFooterLayout, R.string.contact_permission,
                        Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Request the permission once more.
                        ActivityCompat.requestPermissions(getActivity(),
                                PERMISSIONS_CONTACT,
                                REQUEST_CONTACTS);
                    }
                }).show();
            }
        }
    }

    /**
     * Only REQUEST_CONTACTS is handled here and all other codes go to super. Feedback is skipped
     * when LenaliActivity has no instance.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_CONTACTS) {
            if (PermissionsUtils.verifyPermissions(grantResults)) {
                // All required permissions have been granted.
                if (LenaliActivity.isInstantiated()) {
                    LenaliActivity.getInstance().showSnackBar(
                            R.string.contact_permission_granted);
                }
            } else {
                if (LenaliActivity.isInstantiated()) {
                    LenaliActivity.getInstance().showSnackErrorMessage(R.string.contact_permission_not_granted,
                            false);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The scroll direction is stored under "scroll_direction" and the context key under "context_key".
     */
    public static LenaContactsFragment newInstance(String scrollDirection, String contextKey) {
        LenaContactsFragment fragment = new LenaContactsFragment();
        Bundle args = new Bundle();
        args.putString("context_key", contextKey);
        args.putString("scroll_direction", scrollDirection);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void setupHolder() {
        super.setupHolder();

        // Same limits that LenaFeedFragment sets.
        mLenaMessagesListViewHolder.mMaxMessageInputRecTime = 120000;
        mLenaMessagesListViewHolder.mMaxMessageLength = 2048;

        // These flags are assigned before setupUI() is called. The FAB is only looked up
        // afterwards and may still be null.
        mLenaMessagesListViewHolder.showSendBar = false;
        mLenaMessagesListViewHolder.floatSendBar = false;
        mLenaMessagesListViewHolder.showFab = false;
        mLenaMessagesListViewHolder.floatFab = true;

        mLenaMessagesListViewHolder.setupUI();

        if(mLenaMessagesListViewHolder.mFab != null) {
            mLenaMessagesListViewHolder.mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the system screen for inserting a new contact.
                    Intent intent = new Intent(Intent.ACTION_INSERT, android.provider.ContactsContract.Contacts.CONTENT_URI);
                    startActivity(intent);
                }
            });
        }

        // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK. The
        // extra tells LenaliActivity to move to the back.
        if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
            Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(),
                                LenaliActivity.class);
            intent.putExtra("request_parent", "move_to_back_requested");
            LenaliApplication.getInstance().getApplicationContext().startActivity(
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // No adapter is attached unless LenaliActivity exists and the current user's posts
        // reference is non-null.
        if (LenaliActivity.isInstantiated() && FirebaseUtil.getCurrentUserPostsRef() != null) {
            // Keeps only the newest 20 entries.
            Query postsQuery = FirebaseUtil.getCurrentUserPostsRef().limitToLast(20);

            FirebaseRecyclerOptions<LenaMessage> messagesOptions =
                    new FirebaseRecyclerOptions.Builder<LenaMessage>()
                            .setQuery(postsQuery, LenaMessage.class)
                            .build();
            LenaMessagesRefQueryAdapter<LenaMessage, LenaMessagesRefViewHolder> adapter =
                    new LenaMessagesRefQueryAdapter<LenaMessage, LenaMessagesRefViewHolder>(
                            messagesOptions, postsQuery, FirebaseUtil.getPostsRef());

            adapter.setListener(LenaliActivity.getInstance());

            mLenaMessagesListViewHolder.setupAdapter(adapter);
            mLenaMessagesListViewHolder.mAdapter.startListening();
        }
    }

    public static void initializeSyncAccount(Context context) {
    }

    /**
     * Called when the Activity has been created.  This method is invoked AFTER the Fragment has
     * inserted its View hierarchy into its parent Activity.  Calling sequence:
     * <ol>
     * <li>onAttach(Activity)</li>
     * <li>onCreate(Bundle)</li>
     * <li>onCreateView(LayoutInflater, ViewGroup, Bundle)</li>
     * <li>onViewCreated(View, Bundle)</li>
     * <li>onActivityCreated</li>
     * </ol>
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The permission prompt comes first so it can be granted while the rest of setup
        // continues.
        if (Utils.hasMarshmallow()) {
            showRunTimePermission();
        }

        // A null reference finishes the activity, but the method does not return here.
        sUserContactsRef = FirebaseUtil.getCurrentUserContactsRef();
        if (sUserContactsRef == null && getActivity() != null) {
            getActivity().finish();
        }

        // A stored contact number takes precedence. Otherwise the device id is used and saved, so
        // later runs take this first branch.
        if (LenaliUserPreference.getInstance().getContactNumber() != null) {
            sContactsKey = LenaliUserPreference.getInstance().getContactNumber();
            sContactsRef = sUserContactsRef.child(sContactsKey);
        }
        else if (getActivity() != null){
            final TelephonyManager tm = (TelephonyManager) getActivity().getBaseContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE, sContactsKey and sContactsRef keep their previous values.
            if (ActivityCompat.checkSelfPermission(getActivity().getBaseContext(),
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    sContactsKey = tm.getDeviceId();
                } catch (SecurityException e) {
                    sContactsKey = null;
                }
                if (sContactsKey != null) {
                    sContactsRef = sUserContactsRef.child(sContactsKey);

                    LenaliUserPreference.getInstance().setContactNumber(sContactsKey);
                }
            }
        }

        // The loader starts only after super.onActivityCreated() has run.
        super.onActivityCreated(savedInstanceState);

        // Initialize the contacts data loader.
        initDataLoader();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Initialize the contacts CursorLoader.
     */
    protected void initDataLoader() {
        // Initialize a new CursorLoader. See onCreateLoader() for more details.
        getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
    }

    /**
     * Restart the contacts CursorLoader to re-fetch data.
     */
    protected void restartDataLoader() {
        getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
    }

    /**
     * Returns null for any other id, or when the fragment has no activity.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // If this is the loader for finding contacts
        if (id == ContactsQuery.QUERY_ID) {
            final Uri contentUri = ContactsQuery.CONTENT_URI;

            // Create and return the actual cursor loader for the contacts data
            if(getActivity() != null) {
                return new CursorLoader(
                        // Parent activity context
                        getActivity(),
                        // Table to query
                        contentUri,
                        // Projection to return
                        ContactsQuery.PROJECTION,
                        // Selection clause
                        ContactsQuery.SELECTION,
                        // Selection arguments
                        ContactsQuery.ARGS,
                        // Default sort order
                        ContactsQuery.SORT_ORDER
                );
            }
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ContactsQuery.QUERY_ID) {
            // The service reads the shared cursor and uploads the contacts map.
            LenaContactsService.sCursor = data;
            mLenaContactsServiceIntent = new Intent(getActivity(), LenaContactsService.class);
            getActivity().startService(mLenaContactsServiceIntent);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == ContactsQuery.QUERY_ID) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * This interface defines constants for the Cursor and CursorLoader, based on constants defined
     * in the {@link android.provider.ContactsContract} class.
     */
    public interface ContactsQuery {

        // An identifier for the loader
        int QUERY_ID = 1;

        // The content URI for the contacts data query
        Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;

        /**
         * The one placeholder is filled from ARGS; the columns are named in the clause itself.
         */
        String SELECTION = ContactsContract.Data.MIMETYPE + " = ? AND "
                + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL AND "
                + ContactsContract.CommonDataKinds.Phone.NUMBER + "<>'' AND "
                + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " IS NOT NULL AND "
                + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "<>''";

        /**
         * The MIME type.
         */
        String[] ARGS = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};

        /**
         * Also reused as the fifth projection column, so SORT_KEY points at whichever column is
         * chosen here.
         */
        String SORT_ORDER = LenaliUtils.hasHoneycomb() ?
                ContactsContract.Contacts.SORT_KEY_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME;

        // The query projection (columns to fetch from the provider)
        String[] PROJECTION = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME,
                LenaliUtils.hasHoneycomb() ? ContactsContract.Contacts.PHOTO_THUMBNAIL_URI :
                        ContactsContract.Contacts._ID,
                SORT_ORDER,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };

        // Column indexes in the projection
        int ID = 0;
        /**
         * These must match the PROJECTION positions. They are declared out of order, so check each
         * index against the array when editing either.
         */
        int LOOKUP_KEY = 1;
        /**
         * Holds the thumbnail URI, or a repeated _ID on platforms without Honeycomb.
         */
        int PHOTO_THUMBNAIL_DATA = 3;
        int DISPLAY_NAME = 2;
        int SORT_KEY = 4;
        int PHONE_NUMBER = 5;
}
}
