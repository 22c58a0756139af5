/*
 * A fragment that shows the signed-in user's feed with a floating send bar, then reads the
 * device's phone contacts and finds which of them are registered users. onActivityCreated picks
 * the contacts key, either saved in preferences or taken from the device id, and only then starts
 * the contacts loader. Each cursor the loader delivers goes to a background task. The task
 * de-duplicates rows, formats numbers into mPhoneContactsMap and sends the numbers in chunks to
 * QuickBlox. The QuickBlox callback moves matched contacts into mLenaContactsMap. Other helpers
 * compare the contacts with the remote Firebase contacts node, write changes there and mark
 * contacts found under the usernames path.
 */
package ml.lenali.kunko;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ml.lenali.kunko.adapters.LenaMessagesRefQueryAdapter;
import ml.lenali.kunko.core.utils.ActivityLifecycle;
import ml.lenali.kunko.models.LenaContactsMap;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.user.LenaliUserPreference;

/**
 * Also acts as the loader callback for the phone-contacts cursor, so the contact scan runs inside
 * the fragment's own loader lifecycle.
 */
public class LenaContactFragment extends LenaMessagesListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = LenaContactFragment.class.getSimpleName();
    /**
     * Child key under the current user's contacts node. The write paths use it as
     * users/<uid>/contacts/<key>/contactsMap/<number>. It stays null when no key could be found.
     */
    String mContactsKey;
    DatabaseReference mContactsRef;
    protected ValueEventListener mContactsListener;
    /**
     * Device contacts that no QuickBlox user has matched yet. Keys are formatted numbers, or the
     * raw number wrapped in "***" when formatting fails.
     */
    protected LenaContactsMap mPhoneContactsMap;
    /**
     * Last snapshot read from mContactsRef by the value listener. It stays null until a snapshot
     * that exists arrives.
     */
    protected LenaContactsMap mRemoteContactMap;
    /**
     * Contacts that the QuickBlox lookup matched, moved here out of mPhoneContactsMap.
     */
    protected LenaContactsMap mLenaContactsMap;
    /**
     * Running user count for the all-users paging. It is set to 1 after each contact scan and
     * raised once per user returned.
     */
    protected int mUserNumber;
    /**
     * QuickBlox login chunks in flight. Sending a chunk adds one, and either callback outcome
     * subtracts one.
     */
    protected int mUserLoginsChunkCount;

    /**
     * The phone number is stored under "user_key", the username under "context_key" and the scroll
     * direction under "scroll_direction". The fragment reads them back from these keys.
     */
    public static LenaContactFragment newInstance(String scrollDirection, String phoneNumber, String username) {

        LenaContactFragment fragment = new LenaContactFragment();

        Bundle args = new Bundle();
        // send to Holder
        args.putString("user_key", phoneNumber); // String
        args.putString("context_key", username); // String
        args.putString("scroll_direction", scrollDirection);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void setupHolder() {
        /* the base class */
        super.setupHolder();
        // All holder fields are set before setupUI at the end of this block, so the UI is built
        // with these limits and send-bar/fab flags.
        mLenaMessagesListViewHolder.mMaxMessageInputRecTime = 120000;
        mLenaMessagesListViewHolder.mMaxMessageLength = 2048;
        mLenaMessagesListViewHolder.showSendBar = true;
        mLenaMessagesListViewHolder.floatSendBar = true;
        mLenaMessagesListViewHolder.showFab = false;
        mLenaMessagesListViewHolder.floatFab = false;
        mLenaMessagesListViewHolder.mRootNode = FirebaseUtil.getPostsPath();
        mLenaMessagesListViewHolder.mInputMode = "feed";
        mLenaMessagesListViewHolder.setupUI();

        /* Firebase UI*/
        if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
            Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
            intent.putExtra("request_parent", "move_to_back_requested");
            LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // Without the activity or a feed reference, the method returns here and the holder keeps
        // its UI but gets no adapter.
        if (!LenaliActivity.isInstantiated() || FirebaseUtil.getCurrentUserFeedRef() == null)
            return;
        // Only the last 20 feed entries are queried, so the list shows the most recent 20 items.
        Query query = FirebaseUtil.getCurrentUserFeedRef().limitToLast(20);
        FirebaseRecyclerOptions<LenaMessage> options = new FirebaseRecyclerOptions.Builder<LenaMessage>()
                .setQuery(query, LenaMessage.class)
                .build();
        // The adapter gets the recycler options, the raw query and the posts reference. The main
        // activity is set as its listener.
        LenaMessagesRefQueryAdapter adapter = new LenaMessagesRefQueryAdapter<>(options, query, FirebaseUtil.getPostsRef());
        adapter.setListener(LenaliActivity.getInstance());
        mLenaMessagesListViewHolder.setupAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Either exit below leaves mContactsRef null and the loader never starts, so no contact
        // scan happens.
        super.onActivityCreated(savedInstanceState);

        DatabaseReference myContactsRef = FirebaseUtil.getCurrentUserContactsRef();
        if (null == myContactsRef) {
            // Without a contacts reference there is nowhere to sync to, so an error snackbar is
            // shown and setup stops.
            mBaseActivityListener.showSnackErrorMessage(R.string.no_valid_lenali_contact);
            return;
        }

        // The saved key is reused only when both flags exist. "lena_contacts_formatted" is saved
        // only after a successful first upload, so until then the device id is read again each
        // time.
        if (mLenaliUserPreference.has("lena_contacts_formatted")
                && mLenaliUserPreference.has("lena_contacts_key")) {
            mContactsKey = (String) mLenaliUserPreference.get("lena_contacts_key");
            mContactsRef = myContactsRef.child(mContactsKey);
        }

        else  if (null != getActivity()) {
            // The device id needs READ_PHONE_STATE. Without that permission the method returns
            // before any loader is started.
            TelephonyManager tm = (TelephonyManager) getActivity().getBaseContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The device id used as contacts key needs the phone state permission
            if (ActivityCompat.checkSelfPermission(getActivity().getBaseContext(),
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // getDeviceId can still throw SecurityException. It is then treated like a missing id,
            // and the method stops below.
            try {
                mContactsKey = tm.getDeviceId();
            } catch (SecurityException e) {
                mContactsKey = null;
            }
            if (mContactsKey == null) {
                return;
            }
            mContactsRef = myContactsRef.child(mContactsKey);
            // The key is saved so later runs can take the preference branch once the formatted
            // flag also exists.
            mLenaliUserPreference.save("lena_contacts_key", mContactsKey);
        }

        // Tells the Firebase client not to keep a local synced copy of this contacts node.
        mContactsRef.keepSynced(false);
        // The loader starts last, because the scan's later Firebase writes rely on mContactsKey
        // and mContactsRef set above.
        initDataLoader();
    }

    /**
     * Attaches one persistent listener to the contacts node. The null check stops a second
     * registration. Each change replaces mRemoteContactMap, and a snapshot that does not exist
     * leaves the previous value in place. onDestroy detaches the listener.
     */
    public void loadRemoteContacts() {
        if (mContactsRef != null && mContactsListener == null) {
            mContactsListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        mRemoteContactMap = dataSnapshot.getValue(LenaContactsMap.class);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };

            mContactsRef.addValueEventListener(mContactsListener);
        }
    }

    //region Data Loader

    protected void initDataLoader() {
        // initLoader reuses an existing loader with the same id and redelivers its cursor.
        // restartLoader below throws the old one away and queries again.
        getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
    }

    protected void restartDataLoader() {
        getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only QUERY_ID is served. Other ids, or a fragment with no activity, get a null loader.
        if (id != ContactsQuery.QUERY_ID) {
            return null;
        }


        Uri contentUri = ContactsQuery.CONTENT_URI;

        if (null != getActivity())
            return new CursorLoader(
                    getActivity(),
                    contentUri,
                    ContactsQuery.PROJECTION,
                    ContactsQuery.SELECTION,
                    ContactsQuery.ARGS,
                    ContactsQuery.SORT_ORDER);
        else
            return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // Every cursor delivery, including redeliveries, starts a new scan task. The loader owns
        // the cursor, so the task must cope with it being closed mid-read.
        if (cursorLoader.getId() == ContactsQuery.QUERY_ID)
            new ContactPrepareTask(data).execute();
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> cursorLoader) {
        if (cursorLoader.getId() == ContactsQuery.QUERY_ID)
            ;

    }

    //endregion
    class ContactPrepareTask extends AsyncTask<Void, Void, Void> {
        private Cursor mCursor;
        private int mUpdateCount;

        public ContactPrepareTask(Cursor cursor){
            mCursor = cursor;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The loader may already have closed or replaced the cursor by the time the task runs.
            if (mCursor == null || mCursor.isClosed()) {
                return null;
            }

            String name;
            String id;
            String number;
            // Both maps are replaced on every scan. The QuickBlox callback reads these fields when
            // a reply arrives, so late replies act on the newest maps.
            mPhoneContactsMap = new LenaContactsMap();
            mLenaContactsMap = new LenaContactsMap();
            Map<String, LenaPerson> processedContacts = new HashMap<String, LenaPerson>();
            // The signed-in username is compared with each formatted number below, so the user's
            // own number is left out of the contacts.
            String lenaUserName = (String) LenaliUserPreference.getInstance().get("lena_username");
            ArrayList<String> userLogins = new ArrayList<>();
            mUserLoginsChunkCount = 0;

            try {
            // isClosed is checked on each pass because the loader can close the cursor between
            // rows.
            while (!mCursor.isClosed() && mCursor.moveToNext()) {
                id = mCursor.getString(ContactsQuery.ID);
                name = mCursor.getString(ContactsQuery.DISPLAY_NAME);
                number = mCursor.getString(ContactsQuery.PHONE_NUMBER);

                // Numbers shorter than five characters are skipped entirely.
                if (number != null && number.length() >= 5) {
                    String normalizedNumber = null;

                    // Duplicates are detected per display name against the last contact kept for
                    // that name. An identical raw number is skipped. Otherwise both numbers are
                    // formatted, and the row is skipped when the formatted forms are equal. Two
                    // rows with the same name and truly different numbers are both kept, and the
                    // name entry then points to the newer one.
                    if (processedContacts.containsKey(name)) {
                        LenaPerson prevContact = processedContacts.get(name);
                        String previousNumber = prevContact.getPhoneNumber();
                        if (previousNumber.equalsIgnoreCase(number)) {
                            continue;
                        } else {
                            String prev = LenaliUtils.getFormattedNumber(getContext(), previousNumber);
                            normalizedNumber = LenaliUtils.getFormattedNumber(getContext(), number);
                            if (prev != null && normalizedNumber != null && prev.equalsIgnoreCase(normalizedNumber)) {
                                continue;
                            }
                        }
                    }

                    mCursor.getString(ContactsQuery.SORT_KEY);
                    // The formatted number is reused when the duplicate check already computed it,
                    // so each row is formatted at most twice.
                    if (normalizedNumber == null) {
                        normalizedNumber = LenaliUtils.getFormattedNumber(getContext(), number);
                    }
                    if (normalizedNumber != null && normalizedNumber.equalsIgnoreCase(lenaUserName)) {
                        continue;
                    }

                    if (normalizedNumber != null) {
                        /* for contacts online query */
                        userLogins.add("+" + normalizedNumber);
                        if (userLogins.size() == 100) {
                            ArrayList<String> subUserLogins = new ArrayList<>(userLogins);
                            userLogins.clear();
                            /* @todo Delegate to a service for limiting overhead*/
                            getUsersByLogins(subUserLogins);
                        }
                    }
                    // When formatting fails, "***" is used as the username.
                    LenaPerson contact = new LenaPerson(null, normalizedNumber != null ? normalizedNumber : "***");
                    contact.setId(id);
                    contact.setPhoneName(name);
                    contact.setPhoneNumber(number);
                    contact.setLenaUser(false);
                    processedContacts.put(name, contact);
                    // A later row with the same formatted number overwrites the earlier entry.
                    // Unformatted numbers go under "***<raw>***" keys, which stay apart from
                    // formatted keys.
                    if (normalizedNumber != null) {
                        mPhoneContactsMap.getContactsMap().put(normalizedNumber, contact);
                    } else {
                        mPhoneContactsMap.getContactsMap().put("***"+ number + "***", contact);
                    }
                }
            }
            } catch (IllegalStateException | StaleDataException e) {
                // The loader closed the cursor while it was being read.
                return null;
            }

            // The leftover logins are always sent, even when the loop already sent an exact
            // multiple of 100 and the list is empty.
            ArrayList<String> subUserLogins = new ArrayList<>(userLogins);
            userLogins.clear();
            /* @todo Delegate to a service for limiting overhead*/
            getUsersByLogins(subUserLogins);

            if (mLenaliUserPreference.has("lena_contacts_formatted")) {
                mLenaliUserPreference.has("lena_contacts_key");
            }

            return null;
        }

        /**
         * Starts one single-value read per entry at usernames/<username>. A hit copies uid and
         * name onto the contact, marks it as a user and queues its path. When the number of
         * answered reads equals the map size, all queued paths go out in one multi-path update.
         */
        protected void retrieveLenaliContacts(final LenaContactsMap contactsMap) {
            final Map<String, Object> map = new HashMap<String, Object>();
            mUpdateCount = 0;
            final ArrayList<String> userNames = new ArrayList<>();
            for (final String normalizedNumber :
                    contactsMap.getContactsMap().keySet()) {
                final LenaPerson phoneLenaPerson = contactsMap.getContactsMap().get(normalizedNumber);
                /* @todo Delegate to a service for limiting overhead*/
                DatabaseReference reference = FirebaseUtil.getUsernameRef().child(phoneLenaPerson.getUsername());
                reference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        mUpdateCount++;
                        if (dataSnapshot.exists()) {
                            LenaPerson remoteLenaPerson = dataSnapshot.getValue(LenaPerson.class);
                            if (remoteLenaPerson != null) {
                                phoneLenaPerson.setUid(remoteLenaPerson.getUid());
                                phoneLenaPerson.setName(remoteLenaPerson.getName());
                                phoneLenaPerson.setLenaUser(true);

                                if (mContactsKey != null) {
                                    map.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + normalizedNumber, new ObjectMapper().convertValue(phoneLenaPerson, Map.class));
                                }
                            }
                        }

                        // With three entries, only the third onDataChange reaches the count of 3
                        // and sends the batch.
                        boolean isFinished = mUpdateCount == contactsMap.getContactsMap().size();

                        if (isFinished) {
                            /* @todo Delegate to a service for limiting overhead*/
                            FirebaseUtil.getBaseRef().updateChildren(map,
                                    new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {

                    }
                });
            }
        }

        /**
         * Replaces the whole remote contacts node with the map. Only on success is the formatted
         * flag saved, and the username lookup then runs for every uploaded contact.
         */
        protected void doContactsFirstUpload(final LenaContactsMap contactsMap) {
            if (mContactsRef == null) return;
            mContactsRef.setValue(contactsMap, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                    if (firebaseError == null) {
                        mLenaliUserPreference.save("lena_contacts_formatted", true);
                        setLenaliContacts(contactsMap);
                    }
                }
            });

        }

        /**
         * Syncs the remote contacts node with the local map in one multi-path update. It needs a
         * key, a remote snapshot and a non-empty local map.
         */
        protected void doContactsUpdate(final LenaContactsMap contactsMap) {
            if (mContactsKey == null
                    || mRemoteContactMap == null
                    || contactsMap.getContactsMap().isEmpty())
                return;

            final LenaContactsMap contactsToAddMap = new LenaContactsMap();
            final Map<String, Object> map = new HashMap<String, Object>();

            /*delete remote contacts not on device*/
            Collection<String> remoteToLocal = new HashSet<String>(mRemoteContactMap.getContactsMap().keySet());
            // Remote keys missing locally get a null value, which Firebase's updateChildren treats
            // as a delete. For example, remote {A,B} and local {B,C} queue a delete for A.
            remoteToLocal.removeAll(contactsMap.getContactsMap().keySet());
            for (String remoteKey:
                 remoteToLocal) {
                map.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + remoteKey, null);
            }

            /* check for changes in non-deleted items */
            Collection<String> localToRemote = new HashSet<String>();
            Collection<String> toUpdateSet = new HashSet<String>();
            for (String localKey :
                    contactsMap.getContactsMap().keySet()) {
                if (mRemoteContactMap.getContactsMap().containsKey(localKey)) {
                    // A contact counts as changed when the name and raw number, joined with a
                    // newline, differ from the remote entry. Contacts whose keys are missing
                    // remotely are always written.
                    String localKeyCheckCode =
                            contactsMap.getContactsMap().get(localKey).getPhoneName()
                                    + "\n" + contactsMap.getContactsMap().get(localKey).getPhoneNumber();
                    String remoteKeyCheckCode =
                            mRemoteContactMap.getContactsMap().get(localKey).getPhoneName()
                                    + "\n" + mRemoteContactMap.getContactsMap().get(localKey).getPhoneNumber();
                    // Change detection compares name plus raw number joined with a line break
                    // as separator.
                    if (!localKeyCheckCode.equals(remoteKeyCheckCode)) {
                        localToRemote.add(localKey);
                        toUpdateSet.add(localKey);
                        map.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + localKey, new ObjectMapper().convertValue(contactsMap.getContactsMap().get(localKey), Map.class));
                        contactsToAddMap.getContactsMap().put(localKey, contactsMap.getContactsMap().get(localKey));
                    }
                } else {
                    localToRemote.add(localKey);
                    toUpdateSet.add(localKey);
                    map.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + localKey, new ObjectMapper().convertValue(contactsMap.getContactsMap().get(localKey), Map.class));
                    contactsToAddMap.getContactsMap().put(localKey, contactsMap.getContactsMap().get(localKey));
                }
            }

            // Nothing is sent when there are no deletes and no changes. After a successful write,
            // only the added or changed contacts go through the username lookup.
            if (! map.isEmpty()) {
                FirebaseUtil.getBaseRef().updateChildren(map,
                        new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                                if (firebaseError != null) {

                                } else {
                                    setLenaliContacts(contactsToAddMap);
                                }
                            }
                        });
            }
        }

        /**
         * Works like retrieveLenaliContacts. mUpdateCount is a task field reset here, so two
         * lookups running at once would share one counter.
         */
        protected void setLenaliContacts(final LenaContactsMap contactsMap) {

            final Map<String, Object> map = new HashMap<String, Object>();
            mUpdateCount = 0;
            for (final String normalizedNumber :
                    contactsMap.getContactsMap().keySet()) {
                final LenaPerson phoneLenaPerson = contactsMap.getContactsMap().get(normalizedNumber);
                DatabaseReference reference = FirebaseUtil.getUsernameRef().child(phoneLenaPerson.getUsername());
                reference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        mUpdateCount++;
                        if (dataSnapshot.exists()) {
                            LenaPerson remoteLenaPerson = dataSnapshot.getValue(LenaPerson.class);
                            if (remoteLenaPerson != null) {
                                phoneLenaPerson.setUid(remoteLenaPerson.getUid());
                                phoneLenaPerson.setName(remoteLenaPerson.getName());
                                phoneLenaPerson.setLenaUser(true);

                                if (mContactsKey != null) {
                                    map.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + normalizedNumber, new ObjectMapper().convertValue(phoneLenaPerson, Map.class));
                                }
                            }
                        }

                        boolean isFinished = mUpdateCount == contactsMap.getContactsMap().size();

                        if (isFinished) {
                            FirebaseUtil.getBaseRef().updateChildren(map,
                                    new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {

                                        }
                                    });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {

                    }
                });
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the scan and resets the paging counter to its starting
            // value of 1.
            mUserNumber = 1;
        }
    }

    //region Remote Contacts States Loader
    protected synchronized void getUsersByLogins(final ArrayList<String> userLogins) {
        if (null != getActivity()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Asks for page 1 with up to 100 results, matching the chunk size of 100
                    // logins.
                    QBUsers.getUsersByLogins(userLogins, getQBPagedRequestBuilder(1,100)).performAsync(mGetUsersByLoginsCallback);
                    mUserLoginsChunkCount++;
                }
            });
        }
    }

    protected synchronized void increment() {
        mUserLoginsChunkCount++;
    }

    protected synchronized void decrement() {
        mUserLoginsChunkCount--;
    }

    /**
     * Builds the page and page-size parameters shared by all QuickBlox list requests here.
     */
    protected QBPagedRequestBuilder getQBPagedRequestBuilder(int page, int perPage) {
        QBPagedRequestBuilder result = new QBPagedRequestBuilder();
        result.setPage(page);
        result.setPerPage(perPage);

        return result;
    }

    /**
     * Each reply first lowers the in-flight count. Every returned user whose phone value is a key
     * in mPhoneContactsMap is marked as a user and moved into mLenaContactsMap, so the two maps
     * never hold the same key after a match.
     */
    protected QBEntityCallback<ArrayList<QBUser>> mGetUsersByLoginsCallback = new QBEntityCallback<ArrayList<QBUser>>() {

        @Override
        public void onSuccess(ArrayList<QBUser> userList, Bundle params) {
            decrement();
            /* @TODO: limit reached more*/
            for (QBUser quser: userList) {
                if (mPhoneContactsMap.getContactsMap().containsKey(quser.getPhone())){
                    /*set user as a Lena User*/
                    LenaPerson lenaPerson = mPhoneContactsMap.getContactsMap().get(quser.getPhone());
                    lenaPerson.setLenaUser(true);
                    mLenaContactsMap.getContactsMap().put(quser.getPhone(), lenaPerson);
                    /* delete from mPhoneContactsMap*/
                    mPhoneContactsMap.getContactsMap().remove(quser.getPhone());
                }
            }
        }

        @Override
        public void onError(QBResponseException errors) {
            decrement();
        }
    };

    /**
     * Requests the given page of a login chunk with the same callback as the first page.
     */
    private void retrieveContactsFromPage(int page, ArrayList<String> userLogins) {
        QBUsers.getUsersByLogins(userLogins, getQBPagedRequestBuilder(page, 100)).performAsync(mGetUsersByLoginsCallback);
    }

    /**
     * Requests one page of 100 users from the full user list. The callback below chains it page by
     * page.
     */
    private void retrieveAllUsersFromPage(int page) {
        QBUsers.getUsers(getQBPagedRequestBuilder(page, 100)).performAsync(mQBEntityAllCallback);
    }

    /**
     * Adds one per returned user and then asks for the next page while the counter does not exceed
     * total_entries. For example, starting at 1 with 150 users, page 1 brings it to 101 and page 2
     * is requested. Page 2 brings it to 151, and paging stops.
     */
    protected QBEntityCallback<ArrayList<QBUser>> mQBEntityAllCallback = new QBEntityCallback<ArrayList<QBUser>>() {

        @Override
        public void onSuccess(ArrayList<QBUser> userList, Bundle params) {

            /* @TODO: limit reached more*/
            for (QBUser quser: userList) {
                mUserNumber++;
            }

            int currentPage = params.getInt("current_page");
            int totalEntries = params.getInt("total_entries");

            if (mUserNumber <= totalEntries) {
                retrieveAllUsersFromPage(currentPage + 1);
            }
        }

        @Override
        public void onError(QBResponseException errors) {

        }
    };

    //endregion
    //region ListView

    public interface ContactsQuery {
        // An identifier for the loader
        public final static int QUERY_ID = 1;

        // A content URI for the Contacts table
        public final static Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;

        // The sort order column for the returned Cursor
        final static String SORT_ORDER = LenaliUtils.hasHoneycomb() ?
                ContactsContract.Contacts.SORT_KEY_PRIMARY :
                ContactsContract.Data.DISPLAY_NAME;

        /**
         * Static fields initialise in textual order, so SORT_ORDER is already set when
         * buildProjection reads it. The array order must match the column index constants ID=0
         * through PHONE_NUMBER=5.
         */
        public final static String[] PROJECTION = buildProjection();

        // The query column numbers which map to each value in the projection
        final static int
                ID = 0,
                LOOKUP_KEY = 1,
                DISPLAY_NAME = 2,
                PHOTO_THUMBNAIL_DATA = 3,
                SORT_KEY = 4,
                PHONE_NUMBER = 5;


        /**
         * Has one placeholder, filled by the ARGS value.
         */
        public static final String SELECTION = ContactsContract.Data.MIMETYPE + " = ? AND "
                + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL AND "
                + ContactsContract.CommonDataKinds.Phone.NUMBER + "<>'' AND "
                + (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY
                        : ContactsContract.Data.DISPLAY_NAME) + " IS NOT NULL AND "
                + (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY
                        : ContactsContract.Data.DISPLAY_NAME) + "<>''";

        /**
         * Fills the one placeholder in SELECTION with the phone item type, so only phone rows with
         * a non-empty number and display name are returned.
         */
        public static final String[] ARGS = buildArgs();

        /**
         * Build a column array to be used in the query as a projection, includes all columns
         * across all SDK versions (API 11+ compatible).
         */
        static String[] buildProjection() {
                // On platforms without the primary columns, the thumbnail slot repeats _ID, so
                // there are always six columns and the indexes stay valid.
                String projection[] = {ContactsContract.Data._ID,
                    ContactsContract.Data.LOOKUP_KEY,
                    LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY
                            : ContactsContract.Data.DISPLAY_NAME,
                    LenaliUtils.hasHoneycomb() ? ContactsContract.Data.PHOTO_THUMBNAIL_URI :
                            ContactsContract.Data._ID,
                    SORT_ORDER,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            return projection;
        }

        static String[] buildArgs() {
            String[] args = {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
            };
            return args;
        }
    }
    //endregion

    @Override
    public void onDestroy() {
        // Detaches the persistent contacts listener before the fragment goes away, then clears
        // both fields so the fragment keeps no listener or stale snapshot.
        if(mContactsRef != null && mContactsListener != null)
            mContactsRef.removeEventListener(mContactsListener);

        mContactsListener = null;
        mRemoteContactMap = null;

        super.onDestroy();

    }
}
