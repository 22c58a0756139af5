/*
 * Matches phone-book contacts against registered users, marks matches in the device contacts and
 * records them in Firebase, through one shared instance. A saved username starts a chain: the
 * contacts-to-check input and output nodes are read, ContactInitialPrepareTask tags contacts found
 * in the output and writes the other numbers as input, and doContactsChecking awaits a reply that
 * restarts the chain. ContactPostPrepareTask sends numbers in chunks of 100 to QuickBlox login
 * lookups, ContactTagAndAddNumberTask tags each match, and the gathered matches upload once every
 * chunk has replied. Preference flags, shared maps and chunk counters carry state between tasks
 * and callbacks.
 */
package ml.lenali.kunko;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.models.LenaContactsMap;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.models.LenaUserContact;
import ml.lenali.kunko.models.LenaUsernameContact;
import ml.lenali.kunko.user.LenaliUserPreference;
import ml.lenali.kunko.user.contact.LenaliContact;
import ml.lenali.kunko.user.contact.LenaliNumber;

public class LenaContactsManagerBack {
    /**
     * Shared by the static account helpers: initializeSyncAccount stores the resolved or newly
     * added account here and returns at once while it is non-null, and deleteSyncAccount or a
     * missing account sets it back to null so the next call resolves the account again.
     */
    protected static Account mAccount;
    protected static final String TAG = "LenaContactsManager";
    /**
     * The single instance handed out by getInstance; destroy sets it back to null so the next
     * getInstance call builds a new manager with fresh state.
     */
    private static LenaContactsManagerBack instance;
    private boolean hasContactAccess = false;
    /**
     * Filled by NumberContactsPrepareTask with a formatted number as key and the Phone._ID of the
     * row that produced it as value; a later row with the same formatted number replaces the
     * entry.
     */
    protected Map<String, String> mContactIdsMap;

    private ContactTagAndAddNumberTask mContactTagAndAddNumberTask;

    /**
     * Remote copy of the contacts map that doContactsUpdate diffs against; while it is null that
     * update returns without writing anything.
     */
    protected LenaContactsMap mRemoteContactMap;
    /**
     * Running count of users seen by mQBEntityAllCallback across pages; the onPostExecute of
     * NumberContactsPrepareTask and of ContactPrepareTask sets it back to 1.
     */
    protected int mUserNumber;
    private DatabaseReference mContactsRef;
    /**
     * Path segment under the current user's contacts path where the stored contacts map lives;
     * while it is null the lookup passes queue no writes and doContactsUpdate returns early.
     */
    private String mContactsKey;
    protected LenaContactsMap mPhoneContactsMap;
    private LenaliUserPreference mLenaliUserPreference;

    private ContentResolver mContentResolver;
    private String mCurrentUserId;

    /**
     * Keys of the input node for this username, that is the numbers already submitted for
     * checking. loadRemoteInputContacts replaces it with an empty list before each read, and
     * ContactInitialPrepareTask skips any number already in it.
     */
    protected List<String> mInputContactsList;
    /**
     * Results from the output node, keyed by each LenaUserContact's username.
     * ContactInitialPrepareTask looks these keys up among formatted candidate numbers, so a key
     * not in that same formatted form never matches; if two results share a username, the one read
     * later wins.
     */
    protected Map<String, LenaUserContact> mOutputContactsMap;
    /**
     * Also cast to Activity to post work with runOnUiThread, so the object passed to getInstance
     * must be an Activity for the chunked lookups and the post-prepare completion check to run.
     */
    protected BaseActivityListener mBaseActivityListener;
    private DatabaseReference mLenaliUserContactsRef;
    /**
     * Filled by ContactPrepareTask, keyed by a plus sign followed by the contact's first formatted
     * number.
     */
    protected Map<String, LenaliContact> mLenaliContactMap;
    private String mUsername;
    /**
     * Every contact read by ContactPostPrepareTask, tagged or not. Appends and copies go through
     * the synchronized addPhoneContact and copyPhoneContacts, so a tag task can take a snapshot
     * while the read loop is still adding.
     */
    private List<LenaliContact> mLenaliPhoneContacts;
    /**
     * One entry per chunk queued by getUsersByLogins, holding that chunk's contacts; cleared once
     * the reply count reaches the sent count and the upload starts.
     */
    private List<List<LenaliContact>> mContactsChunksList;
    /**
     * Multi-path update built by ContactTagAndAddNumberTask: a path under the current user's
     * contacts, keyed by the matched user's custom data, mapped to a LenaUserContact.
     * uploadQBContacts sends it and clears it on success.
     */
    private Map<String, Object> mQBContactsData;
    protected ValueEventListener mContactsListener;
    protected ValueEventListener mLenaUserContactsListener;
    private ArrayList<ContactsUpdatedListener> mContactsUpdatedListeners;
    protected Map<String, LenaUserContact> mLenaliUserContactsMap;
    /**
     * Created empty in the constructor. Whenever restartContactsPrepareTask or uploadQBContacts
     * starts a first-prepare run and this map holds entries, they are copied into
     * mLenaUserContactsMapCopy and the map is cleared, so entries arriving later wait for the next
     * run.
     */
    private Map<String , LenaUserContact > mLenaUserContactsMap;

    /**
     * Built by ContactInitialPrepareTask: first candidate number in formatted form mapped to its
     * contact. ContactFirstPrepareTask returns at once while this is null, so it depends on an
     * initial pass having run.
     */
    protected Map<String, LenaliContact> mLenaliCandidateContactsMap;
    /**
     * Snapshot of mLenaUserContactsMap. moveLenaUserContacts deletes its entries remotely and
     * clears it; uploadContacts clears it and sets it to null after a successful write.
     */
    private Map<String, LenaUserContact> mLenaUserContactsMapCopy;
    /**
     * Snapshot that ContactFirstPrepareTask walks; the task returns at once while it is null and
     * clears and nulls it in onPostExecute, so each run needs a fresh copy handed over first.
     */
    protected Map<String, LenaUserContact> mLenaliUserContactsMapCopy;
    /**
     * Chunk bookkeeping for the QuickBlox lookups: the sent count rises as getUsersByLogins queues
     * a chunk, the received count as a reply or error arrives, and mIsAllChunkSent turns true
     * after the last chunk is queued. The upload may start only when all three agree, and all
     * three are reset when it does.
     */
    protected int mChunkSentCount;
    protected int mChunkReceivedCount;
    private boolean mIsAllChunkSent;
    /**
     * The single checking-reply listener and the node it watches; doContactsChecking removes the
     * previous pair before attaching a new one, and destroy removes the current one.
     */
    private ChildEventListener mContactsCheckingChildEventListener;
    private DatabaseReference mContactsCheckingRequestRef;
    /**
     * Tasks between their start and finish: raised at the top of doInBackground and lowered in
     * onPostExecute or, for ContactPostPrepareTask, in onCancelled. Both changes go through
     * synchronized methods because they happen on different threads.
     */
    private int mRunningTasksCount;
    private ContactInitialPrepareTask mInitialPrepareContactsTask;
    private ContactFirstPrepareTask mFirstPrepareContactsTask;
    /**
     * Set when restartContactsPrepareTask is called while a first-prepare run is active.
     * uploadQBContacts and ContactFirstPrepareTaskold.onPostExecute read it, start a new run if
     * none is active, and reset it.
     */
    private boolean mIsContactsPrepareTaskRequested;
    private ContactPostPrepareTask mPostPrepareContactsTask;
    private boolean mIsLoaderInitialized;
    protected LenaContactsMap mLenaContactsMap;
    private List<LenaliContact> mLenaCandidateContactsList;

    /**
     * Every notification in this class passes null, so a listener has to fetch the contacts itself
     * rather than rely on the argument. Calls come from onProgressUpdate, onPostExecute and the
     * completion callback of uploadQBContacts.
     */
    public interface ContactsUpdatedListener {
        void onContactsUpdated(List<LenaliContact> contacts);
    }

    /**
     * The list is a plain ArrayList iterated during each notification, so adding or removing a
     * listener from inside onContactsUpdated throws ConcurrentModificationException.
     */
    public void addContactsListener(ContactsUpdatedListener listener) {
        mContactsUpdatedListeners.add(listener);
    }

    public void removeContactsListener(ContactsUpdatedListener listener) {
        mContactsUpdatedListeners.remove(listener);
    }

    /**
     * Synchronized so two threads cannot both build an instance. The listener is stored only when
     * the instance is created; later calls return the existing manager and ignore their argument
     * until destroy clears it.
     */
    public static synchronized LenaContactsManagerBack getInstance(BaseActivityListener baseListener) {
        if (instance == null)
            instance = new LenaContactsManagerBack(baseListener);
        return instance;
    }

    /**
     * The current user id and username are read only here and kept for the life of the instance.
     * The remote loading chain starts only if a username is already saved; otherwise nothing loads
     * until destroy and a new getInstance call.
     */
    private LenaContactsManagerBack(BaseActivityListener baseListener) {
        mBaseActivityListener = baseListener;
        mLenaliUserPreference = LenaliUserPreference.getInstance();
        mContentResolver = LenaliApplication.getInstance().getContentResolver();
        mContactsUpdatedListeners = new ArrayList<>();
        mCurrentUserId = FirebaseUtil.getCurrentUserId();
        mLenaliPhoneContacts = new ArrayList<>();
        mLenaCandidateContactsList = new ArrayList<>();
        mIsContactsPrepareTaskRequested = false;
        mLenaUserContactsMap = new HashMap<>();
        mQBContactsData = new HashMap<>();
        mUsername = (String) mLenaliUserPreference.get("lena_username");
        if (mUsername != null) {
            loadRemoteInputContacts();
        }
    }

    /**
     * First link of the chain. The list is replaced before the username check, so even an early
     * return leaves an empty, non-null list. The single-value read moves on to
     * loadRemoteOutputContacts both on data and on cancellation, so a failed read only leaves the
     * list empty.
     */
    public void loadRemoteInputContacts() {
        Log.e(TAG, "loadRemoteInputContacts");
        mInputContactsList = new ArrayList<>();
        if (this.mUsername == null) {
            return;
        }
        FirebaseUtil.getContactsToCheckRef().child("input").child(mUsername).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "mInputContactsList, onDataChange, dataSnapshot = " + dataSnapshot);
                // A missing or empty node leaves the list empty; each child key is one submitted
                // number.
                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                    Log.e(TAG, "mInputContactsList, onDataChange, dataSnapshot count = " + dataSnapshot.getChildrenCount());
                    for (DataSnapshot contactSnapshot : dataSnapshot.getChildren()) {
                        if (mInputContactsList != null) {
                            mInputContactsList.add(contactSnapshot.getKey());
                        }
                    }
                }
                Log.e(TAG, "mInputContactsList, onDataChange, mInputContactsList = " + mInputContactsList);
                loadRemoteOutputContacts();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadRemoteOutputContacts();
            }
        });
    }

    /**
     * Second link, with the same pattern for the output node. Either outcome of the read continues
     * with startInitialPrepareContactsTask, which then sees whatever this map holds.
     */
    public void loadRemoteOutputContacts() {
        Log.e(TAG, "loadRemoteOutputContacts");
        mOutputContactsMap = new HashMap<>();
        if (this.mUsername == null) {
            return;
        }
        FirebaseUtil.getContactsToCheckRef().child("output").child(mUsername).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "loadRemoteOutputContacts, onDataChange, dataSnapshot = " + dataSnapshot);
                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                    Log.e(TAG, "loadRemoteOutputContacts, onDataChange, getChildrenCount = " + dataSnapshot.getChildrenCount());
                    for (DataSnapshot contactSnapshot : dataSnapshot.getChildren()) {
                        // Each child is deserialized into a LenaUserContact and stored under its
                        // username.
                        LenaUserContact userContact = contactSnapshot.getValue(LenaUserContact.class);
                        if (mOutputContactsMap != null) {
                            mOutputContactsMap.put(userContact.getUsername(), userContact);
                        }
                    }
                }
                Log.e(TAG, "loadRemoteOutputContacts, onDataChange, mOutputContactsMap = " + mOutputContactsMap);
                // Firebase delivers this callback on the main thread, so the contacts query inside
                // startInitialPrepareContactsTask also runs there before the task is queued.
                startInitialPrepareContactsTask();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                startInitialPrepareContactsTask();
            }
        });
    }

    /**
     * Attaches a lasting listener on the output node. Each change adds the results to
     * mLenaliUserContactsMap; when entries are present and no first-prepare run is active, they
     * are handed to a new run as mLenaliUserContactsMapCopy. With an empty node or a cancelled
     * read, a run starts only while the first-prepared flag is absent. destroy removes the
     * listener.
     */
    public void firstPrepareImplold() {
        mLenaliUserContactsMap = new HashMap<>();
        mLenaliUserContactsRef = FirebaseUtil.getContactsToCheckRef().child("output").child(mUsername);
        mLenaUserContactsListener = new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                    for (DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                        LenaUserContact userContact = userSnapshot.getValue(LenaUserContact.class);
                        if (mLenaliUserContactsMap != null) {
                            mLenaliUserContactsMap.put(userContact.getUsername(), userContact);
                        }
                    }

                    // Copy then clear: the running task walks the copy while new events refill the
                    // live map. If a run is already active, the entries stay in the live map and
                    // are handed over with the next change.
                    if (mLenaliUserContactsMap != null && mLenaliUserContactsMap.size() > 0 && !isFirstPrepareContactsTaskRunning()) {
                        mLenaliUserContactsMapCopy = new HashMap<>(mLenaliUserContactsMap);
                        mLenaliUserContactsMap.clear();
                        startFirstPrepareContactsTask();
                    }
                } else {
                    if (!mLenaliUserPreference.has("lena_contacts_first_prepared") && !isFirstPrepareContactsTaskRunning()) {
                        startFirstPrepareContactsTask();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (!mLenaliUserPreference.has("lena_contacts_first_prepared") && !isFirstPrepareContactsTaskRunning()) {
                    startFirstPrepareContactsTask();
                }
            }
        };
        mLenaliUserContactsRef.addValueEventListener(mLenaUserContactsListener);
    }

    public void firstPrepareImpl() {

    }

    /**
     * Does nothing until both prepare flags are saved. If a first-prepare run is active it only
     * records the request, which a later uploadQBContacts completion honours; otherwise any
     * pending entries are moved into mLenaUserContactsMapCopy and a run starts at once.
     */
    public void restartContactsPrepareTask() {
        if (mLenaliUserPreference.has("lena_contacts_first_prepared") && mLenaliUserPreference.has("lena_contacts_post_prepared")) {
            if (!isFirstPrepareContactsTaskRunning()) {
                mIsContactsPrepareTaskRequested = false;

                if (mLenaUserContactsMap != null && mLenaUserContactsMap.size() > 0) {
                    mLenaUserContactsMapCopy = new HashMap<>(mLenaUserContactsMap);
                    mLenaUserContactsMap.clear();
                }
                startFirstPrepareContactsTask();
            } else {
                mIsContactsPrepareTaskRequested = true;
            }
        }
    }

    /**
     * Cancels each of the three prepare tasks only if it reports running, removes both Firebase
     * listeners, cancels the latest tag task unless it is already cancelled, and drops the
     * singleton so the next getInstance starts over.
     */
    public void destroy() {
        cancelInitialPrepareContactsTask();
        cancelFirstPrepareContactsTask();
        cancelPostPrepareContactsTask();

        if (mLenaUserContactsListener != null && mLenaliUserContactsRef != null) {
            mLenaliUserContactsRef.removeEventListener(mLenaUserContactsListener);
        }

        if (mContactsCheckingChildEventListener != null && mContactsCheckingRequestRef != null) {
            mContactsCheckingRequestRef.removeEventListener(mContactsCheckingChildEventListener);
        }

        if (mContactTagAndAddNumberTask != null) {
            if (!mContactTagAndAddNumberTask.isCancelled()) {
                mContactTagAndAddNumberTask.cancel(true);
            }
        }

        instance = null;
    }

    /**
     * A fresh task per call, since an AsyncTask runs only once. It does not check for an active
     * run itself; every caller here tests isFirstPrepareContactsTaskRunning first.
     * THREAD_POOL_EXECUTOR lets it run alongside the other tasks instead of queueing behind them.
     */
    public synchronized void startFirstPrepareContactsTask() {
        mFirstPrepareContactsTask = new ContactFirstPrepareTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mFirstPrepareContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            mFirstPrepareContactsTask.execute(new Void[0]);
        }
    }

    /**
     * AsyncTask sets RUNNING as soon as executeOnExecutor is called, even while the task waits in
     * the pool, and keeps it until onPostExecute or onCancelled has returned. A cancelled task
     * counts as not running even if its doInBackground has not yet returned, so a new run may
     * start beside it.
     */
    public synchronized boolean isFirstPrepareContactsTaskRunning() {
        if (mFirstPrepareContactsTask != null) {
            if (!mFirstPrepareContactsTask.isCancelled() && mFirstPrepareContactsTask.getStatus() == AsyncTask.Status.RUNNING) {
                return true;
            }
        }
        return false;
    }

    public synchronized void cancelFirstPrepareContactsTask() {
        if (isFirstPrepareContactsTaskRunning()) {
            mFirstPrepareContactsTask.cancel(true);
        }
    }

    public synchronized void startFirstPrepareContactsTaskold() {
    }

    /**
     * Applies the same test as isFirstPrepareContactsTaskRunning to the same task field.
     */
    public synchronized boolean isFirstPrepareContactsTaskRunningold() {
        if (mFirstPrepareContactsTask != null) {
            if (!mFirstPrepareContactsTask.isCancelled() && mFirstPrepareContactsTask.getStatus() == AsyncTask.Status.RUNNING) {
                return true;
            }
        }
        return false;
    }

    public synchronized void cancelFirstPrepareContactsTaskold() {
        if (isFirstPrepareContactsTaskRunning()) {
            mFirstPrepareContactsTask.cancel(true);
        }
    }

    /**
     * getContactsCursor runs here on the calling thread, so the whole contacts query and name
     * dedup finish before the task is queued; the task then owns the cursor and closes it. A
     * second call replaces the field, leaving the earlier task outside the reach of
     * cancelInitialPrepareContactsTask.
     */
    public synchronized void startInitialPrepareContactsTask() {
        mInitialPrepareContactsTask = new ContactInitialPrepareTask(getContactsCursor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mInitialPrepareContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            mInitialPrepareContactsTask.execute(new Void[0]);
        }
    }

    public synchronized boolean isInitialPrepareContactsTaskRunning() {
        if (mInitialPrepareContactsTask != null) {
            if (!mInitialPrepareContactsTask.isCancelled() && mInitialPrepareContactsTask.getStatus() == AsyncTask.Status.RUNNING) {
                return true;
            }
        }
        return false;
    }

    public synchronized void cancelInitialPrepareContactsTask() {
        if (isInitialPrepareContactsTaskRunning()) {
            mInitialPrepareContactsTask.cancel(true);
        }
    }

    /**
     * Same pattern as startInitialPrepareContactsTask: the cursor is built on the calling thread
     * and the task closes it after reading.
     */
    public synchronized void startPostPrepareContactsTask() {
        mPostPrepareContactsTask = new ContactPostPrepareTask(getContactsCursor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mPostPrepareContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            mPostPrepareContactsTask.execute(new Void[0]);
        }
    }

    public synchronized boolean isPostPrepareContactsTaskRunning() {
        if (mPostPrepareContactsTask != null) {
            if (!mPostPrepareContactsTask.isCancelled() && mPostPrepareContactsTask.getStatus() == AsyncTask.Status.RUNNING) {
                return true;
            }
        }
        return false;
    }

    public synchronized void cancelPostPrepareContactsTask() {
        if (isPostPrepareContactsTaskRunning()) {
            mPostPrepareContactsTask.cancel(true);
        }
    }

    public synchronized void firstPrepareContactsAsync() {
    }

    /**
     * Cancels the previous post-prepare task unless it was already cancelled; cancelling a
     * finished task has no effect. A task stopped this way lowers the running count in onCancelled
     * only if its doInBackground had started.
     */
    public synchronized void postPrepareContactsAsync() {
        if (mPostPrepareContactsTask != null) {
            if (!mPostPrepareContactsTask.isCancelled()) {
                mPostPrepareContactsTask.cancel(true);
            }
        }
        mPostPrepareContactsTask = new ContactPostPrepareTask(getContactsCursor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mPostPrepareContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            mPostPrepareContactsTask.execute(new Void[0]);
        }
    }

    /**
     * Only the latest tag task is tracked. Tag tasks run one after another, so a newer batch waits
     * for the previous one, and the latest finishes last. A new instance is needed each time
     * because an AsyncTask can be executed only once.
     */
    public synchronized void tagAndAddNumberAsync(ArrayList<QBUser> users) {
        mContactTagAndAddNumberTask = new ContactTagAndAddNumberTask(users);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mContactTagAndAddNumberTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
        } else {
            mContactTagAndAddNumberTask.execute(new Void[0]);
        }
    }

    /**
     * Local time in the yyyy/MM/dd HH:mm:ss pattern, the form hoursAgo parses. A new formatter is
     * built per call because SimpleDateFormat is not thread-safe.
     */
    public static String now() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
        return sdf.format(cal.getTime());

    }

    /**
     * Whole hours between a time in the now() pattern and the current time. If parsing fails,
     * pastCal keeps the moment it was created, so the result is 0.
     */
    public static int hoursAgo(String past) {
        Calendar pastCal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
        try {
            pastCal.setTime(sdf.parse(past));
        } catch (ParseException pe) {

        }

        Calendar cal = Calendar.getInstance();
        long milliseconds1 = cal.getTimeInMillis();
        long milliseconds2 = pastCal.getTimeInMillis();
        long diff = milliseconds1 - milliseconds2;
        // Integer division truncates toward zero: a time 90 minutes ago gives 5,400,000 ms, which
        // is 1 hour, and a time 90 minutes ahead gives -1.
        long diffHours = diff / (1000 * 60 * 60);

        return (int) diffHours;
    }

    /**
     * Writes the task's checking entries as one multi-path update from the base reference, each
     * key being a full path. The map is cleared and the checking request sent only after a
     * successful write; on failure the error is reported and the chain stops here.
     */
    protected synchronized void initialUploadContacts(final Map<String, Object> contactsData, ArrayList<LenaliContact> arrayList) {
        FirebaseUtil.getBaseRef().updateChildren(contactsData, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Log.e(TAG, "initialUploadContacts, Contacts upload: Done!");
                    contactsData.clear();
                    doContactsChecking(mUsername);
                } else {
                    FirebaseCrash.report(databaseError.toException());
                }
            }
        });
    }

    /**
     * Sends a checking request for the username and waits for the reply. Any previous listener is
     * removed first so only one stays attached, and the new listener is attached before the
     * request is written so the reply cannot arrive unobserved. A null username does nothing.
     */
    public void doContactsChecking(String username) {
        if (username == null) {
            return;
        }

        if (this.mContactsCheckingChildEventListener != null && this.mContactsCheckingRequestRef != null) {
            this.mContactsCheckingRequestRef.removeEventListener(this.mContactsCheckingChildEventListener);
        }

        this.mContactsCheckingRequestRef = FirebaseUtil.getContactsCheckingRequestsRef().child(username);
        this.mContactsCheckingChildEventListener = new ChildEventListener() {
            public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
                // Only the child keyed reply, in any letter case, is acted on; other children
                // added to the node are ignored.
                if (snapshot.getKey().equalsIgnoreCase("reply")) {
                    // Clearing the whole node removes both the request and the reply, so the next
                    // request starts from an empty node and its reply fires onChildAdded again.
                    mContactsCheckingRequestRef.setValue(null);
                    Log.e(TAG, "doContactsChecking, onChildAdded, reply");
                    // The reply must be a string. Its value chooses the outcome, compared without
                    // regard to case, except the firebase error test, which is a case-sensitive
                    // substring match.
                    String reply = (String) snapshot.getValue();
                    if (reply.equalsIgnoreCase("finished")) {
                        Log.e(TAG, "doContactsChecking, onChildAdded, finished");
                        // Only a finished reply restarts the chain, rereading input and output and
                        // running a new initial pass; every other reply is only logged.
                        loadRemoteInputContacts();
                    } else if (reply.equalsIgnoreCase("nocontact")) {
                        Log.e(TAG, "doContactsChecking, onChildAdded, nocontact");
                    } else if (reply.equalsIgnoreCase("some errors")) {
                        Log.e(TAG, "doContactsChecking, onChildAdded, some errors");
                    } else if (reply.equalsIgnoreCase("error")) {
                        Log.e(TAG, "doContactsChecking, onChildAdded, error");
                    } else if (reply.contains("firebase error")) {
                        Log.e(TAG, "doContactsChecking, onChildAdded, " + reply);
                    } else {
                        Log.e(TAG, "doContactsChecking, onChildAdded, unknown reply: " + reply);
                    }
                }
            }

            public void onChildChanged(DataSnapshot dataSnapshot, String prevChildKey) {
            }

            public void onChildRemoved(DataSnapshot snapshot) {
            }

            public void onChildMoved(DataSnapshot dataSnapshot, String prevChildKey) {
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        };
        this.mContactsCheckingRequestRef.addChildEventListener(this.mContactsCheckingChildEventListener);
        this.mContactsCheckingRequestRef.setValue( new LenaUsernameContact (username));
    }

    /**
     * Deletes the current user's remote contact entries for every username in
     * mLenaUserContactsMapCopy, since a null value in a multi-path update removes that path.
     * Skipped when the copy is null or empty or no user id is known; both maps are cleared only
     * after a successful write.
     */
    protected synchronized void moveLenaUserContacts() {
        if (mLenaUserContactsMapCopy != null && mLenaUserContactsMapCopy.size() > 0 && mCurrentUserId != null) {

            final Map<String, Object> lenaliUserContactsData = new HashMap<>();
            for (LenaUserContact userContact : mLenaUserContactsMapCopy.values()) {
                lenaliUserContactsData.put(
                        FirebaseUtil.getContactsPath() + this.mUsername + "/" + userContact.getUsername(),
                        null);
            }

            FirebaseUtil.getBaseRef().updateChildren(lenaliUserContactsData, new DatabaseReference.CompletionListener() {
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        lenaliUserContactsData.clear();
                        mLenaUserContactsMapCopy.clear();
                    } else {
                        FirebaseCrash.report(databaseError.toException());
                    }
                }
            });
        }
    }

    /**
     * On success the caller's map is cleared and mLenaUserContactsMapCopy is dropped, so the next
     * run needs a new snapshot. On failure the map keeps its entries and the error is reported.
     */
    protected synchronized void uploadContacts(final Map<String, Object> contactsData, ArrayList<LenaliContact> arrayList) {
        FirebaseUtil.getBaseRef().updateChildren(contactsData, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    contactsData.clear();
                    if (mLenaUserContactsMapCopy != null) {
                        mLenaUserContactsMapCopy.clear();
                        mLenaUserContactsMapCopy = null;
                    }
                } else {
                    FirebaseCrash.report(databaseError.toException());
                }
            }
        });
    }

    /**
     * Synchronized because chunks are counted on a task's background thread while replies are
     * counted from the lookup callbacks.
     */
    protected synchronized void countChunkSent() {
        mChunkSentCount++;
    }

    private synchronized void countChunkReceived() {
        mChunkReceivedCount++;
    }

    /**
     * The completion check shared with the reply callbacks. A tag task still running makes the
     * check itself in its onPostExecute. It must run on the main thread.
     */
    private void uploadIfAllChunksReceived() {
        // Example: three chunks were sent, the first two replies held users and started tag tasks,
        // and the third reply is empty. Its onSuccess counts 3 of 3 and calls this, but if the
        // second tag task is still RUNNING this returns and that task's onPostExecute uploads
        // instead.
        if (mIsAllChunkSent && mChunkSentCount > 0
                && mChunkSentCount == mChunkReceivedCount
                && (mContactTagAndAddNumberTask == null
                        || mContactTagAndAddNumberTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            // Last received; clear
            mContactsChunksList.clear();
            // Reset before the upload, so no later reply or tag task can see equal counts and send
            // the same data a second time.
            mIsAllChunkSent = false;
            mChunkSentCount = 0;
            mChunkReceivedCount = 0;
            uploadQBContacts();
        }
    }

    /**
     * Synchronized with copyPhoneContacts so a copy never sees the list mid-append. Each chunk's
     * contacts are added before its lookup is queued, so the copy a tag task takes after the reply
     * already holds them.
     */
    private synchronized void addPhoneContact(LenaliContact contact) {
        mLenaliPhoneContacts.add(contact);
    }

    /**
     * Returns a copy so the tag task can loop without holding the lock while the read loop keeps
     * adding; contacts added after the copy is taken are not seen by that task.
     */
    private synchronized List<LenaliContact> copyPhoneContacts() {
        return new ArrayList<>(mLenaliPhoneContacts);
    }

    /**
     * Queues one chunk. Both lists are copied and then cleared so the caller can refill them for
     * the next chunk. The lookup is posted to the main thread, and the chunk is recorded and
     * counted as sent right after posting. Page 1 with 100 per page covers a whole chunk, since
     * callers flush at 100 logins.
     */
    private synchronized void getUsersByLogins(ArrayList<String> usersLogins, ArrayList<LenaliContact> arrayList) {
        final ArrayList<String> usersLoginsCopy = new ArrayList<>(usersLogins);
        usersLogins.clear();
        final ArrayList<LenaliContact> contactsListCopy = new ArrayList<>(arrayList);
        arrayList.clear();

        ((Activity) mBaseActivityListener).runOnUiThread(new Runnable() {
            public void run() {
                QBUsers.getUsersByLogins(usersLoginsCopy, getQBPagedRequestBuilder(1, 100)).performAsync(mGetUsersByLoginsCallback);
            }
        });
        this.mContactsChunksList.add(contactsListCopy);
        countChunkSent();
    }

    /**
     * Shared by every chunk lookup and by the paged user queries. Each reply is counted; a reply
     * with users starts a tag task, whose onPostExecute makes the completion check, while an empty
     * reply makes the check at once.
     */
    private QBEntityCallback<ArrayList<QBUser>> mGetUsersByLoginsCallback = new QBEntityCallback<ArrayList<QBUser>>() {
        public void onSuccess(ArrayList<QBUser> result, Bundle params)
        {
            countChunkReceived();
            if (!result.isEmpty())
            {
                tagAndAddNumberAsync(result);
            }
            else
            {
                uploadIfAllChunksReceived();
            }
        }

        public void onError(QBResponseException responseException)
        {
            // An error reply is counted like any other, and runs the same completion check.
            countChunkReceived();
            if (mIsAllChunkSent && mChunkSentCount > 0)
            {
                uploadIfAllChunksReceived();
            }
        }
    };

    /**
     * Adds the size of each page of users to mUserNumber and, while that running count is at most
     * the total_entries value in the reply bundle, requests the page after current_page. Errors
     * end the paging without any report.
     */
    protected QBEntityCallback<ArrayList<QBUser>> mQBEntityAllCallback = new QBEntityCallback<ArrayList<QBUser>>() {
        public void onSuccess(ArrayList<QBUser> users, Bundle params) {
            for (QBUser user : users) {
                mUserNumber++;
            }
            int currentPage = params.getInt("current_page");
            int totalEntries = params.getInt("total_entries");
            if (mUserNumber <= totalEntries) {
                currentPage++;
                retrieveAllUsersFromPage(currentPage);
            }
        }

        public void onError(QBResponseException responseException) {
        }
    };

    /**
     * A null contact is ignored. Synchronized so tasks on different threads do not add numbers and
     * save at the same time; callers set the matched user's id on the number before passing it.
     */
    private synchronized void createOrUpdateLenaliContact(final LenaliContact contact, final LenaliNumber lenaliNumber) {
        if (contact != null) {
            contact.addLenaliUserNumber(lenaliNumber);
            contact.save();
        }
    }

    /**
     * Sends the matches gathered by the tag tasks in one write. On the first success ever it saves
     * the first-prepared flag and starts a first-prepare run; later it starts one only when a
     * restart was requested or entries wait in mLenaUserContactsMap, and never while a run is
     * active. Listeners hear of every successful write; on failure the data stays and the error is
     * reported.
     */
    protected synchronized void uploadQBContacts() {
        FirebaseUtil.getBaseRef().updateChildren(this.mQBContactsData, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    mQBContactsData.clear();

                    if (!mLenaliUserPreference.has("lena_contacts_first_prepared")) {
                        mLenaliUserPreference.save("lena_contacts_first_prepared", true);
                        if (!isFirstPrepareContactsTaskRunning()) {
                            startFirstPrepareContactsTask();
                        }
                    } else {
                        if ((mIsContactsPrepareTaskRequested || (mLenaUserContactsMap != null && mLenaUserContactsMap.size() > 0)) && !isFirstPrepareContactsTaskRunning()) {
                            // The same copy-then-clear hand-off as in restartContactsPrepareTask,
                            // with the request flag reset in the same step.
                            mLenaUserContactsMapCopy = new HashMap<>(mLenaUserContactsMap);
                            mLenaUserContactsMap.clear();
                            mIsContactsPrepareTaskRequested = false;
                            startFirstPrepareContactsTask();
                        }
                    }

                    for (ContactsUpdatedListener listener : mContactsUpdatedListeners) {
                        listener.onContactsUpdated(null);
                    }
                } else {
                    FirebaseCrash.report(databaseError.toException());
                }
            }
        });
    }




    /**
     * Static so it can run without an instance. It applies a one-time removal of two account
     * types, resets the prepare flags when no account of this package's type exists, then resolves
     * or creates that account and keeps it in mAccount.
     */
    public static void initializeSyncAccount() {
        Context context = LenaliApplication.getInstance().getApplicationContext();

        // The patch flag is saved only when the installed version code is 12 or less, so with a
        // higher version code this package lookup repeats on every call. Exceptions such as a
        // missing package are ignored.
        if (!LenaliUserPreference.getInstance().has("VERCODE_12_CONTACTS_PATCH")) {
            try {
                String verName;
                int verCode;

                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(), 0);
                verName = info.versionName;
                verCode = info.versionCode;
                if (verCode <= 12) {
                    //for all users
                    deleteSyncAccount("ml.lenali.lenandroid");
                    deleteSyncAccount("ml.lenali.lenafrica");

                    LenaliUserPreference.getInstance().save("VERCODE_12_CONTACTS_PATCH", true);
                }
            } catch (Exception e) {

            }
        }

        // With no account of this package's type, the two listed account types are removed and
        // both prepare flags cleared, so contacts are prepared again from the start.
        // isSyncAccountCreated also returns false without GET_ACCOUNTS, so in that case this runs
        // on every call.
        if (!isSyncAccountCreated(context)) {
            //for all users
            deleteSyncAccount("ml.lenali.lenandroid");
            deleteSyncAccount("ml.lenali.lenafrica");

            //for current user
            if (LenaliUserPreference.getInstance().has("lena_contacts_first_prepared")) {
                LenaliUserPreference.getInstance().delete("lena_contacts_first_prepared");
            }

            if (LenaliUserPreference.getInstance().has("lena_contacts_post_prepared")) {
                LenaliUserPreference.getInstance().delete("lena_contacts_post_prepared");
            }
            mAccount = null;
        }

        // Already resolved earlier in this process and not reset by the check above.
        if (mAccount != null)
            return;

        // Get an instance of the Android account manager
        AccountManager accountManager =
                (AccountManager) context.getSystemService(
                        Context.ACCOUNT_SERVICE);


        // Without GET_ACCOUNTS nothing is created or resolved and mAccount stays null.
        if (ActivityCompat.checkSelfPermission(LenaliApplication.getInstance(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        // Check to see if account is created
        if ((accountManager.getAccountsByType(
                context.getPackageName())).length == 0) {

            // Create the account type and default account
            Account newAccount = new Account(
                    context.getString(R.string.sync_account_name), context.getPackageName());

            // Adds an account named by the sync_account_name resource with this package as its
            // type, with no password and no extras.
            try {
                accountManager.addAccountExplicitly(newAccount,
                        null, null);
                mAccount = newAccount;
                // Clearing lena_contacts_formatted undoes the mark doContactsFirstUpload saves
                // after its first upload. If adding throws, mAccount is set back to null and the
                // flag is left in place.
                LenaliUserPreference.getInstance().delete("lena_contacts_formatted");
            } catch (Exception err) {
                mAccount = null;
            }

        } else {
            // Reuses the first account of this type when one or more exist.
            mAccount = accountManager.getAccountsByType(
                    context.getPackageName())[0];
        }
    }

    /**
     * Returns false both when no account of this package's type exists and when GET_ACCOUNTS is
     * not granted, so callers cannot tell the two cases apart.
     */
    public static boolean isSyncAccountCreated(Context context) {
        AccountManager accountManager =
                (AccountManager) context.getSystemService(
                        Context.ACCOUNT_SERVICE);

        // Check to see if account is created
        if (ActivityCompat.checkSelfPermission(LenaliApplication.getInstance(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {

            return false;
        }
        boolean mIsCreated = (accountManager.getAccountsByType(
                context.getPackageName())).length != 0;
        return mIsCreated;
    }

    /**
     * Removes only the first account of the given type. The prepare flags are cleared and mAccount
     * is reset only when such an account existed; without GET_ACCOUNTS, or on any exception, it
     * returns quietly.
     */
    public static void deleteSyncAccount(String accountType) {
        try {
            Context context = LenaliApplication.getInstance().getApplicationContext();

            // Get an instance of the Android account manager
            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

            if (ActivityCompat.checkSelfPermission(LenaliApplication.getInstance(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {

                return;
            }

            // Check to see if account is created
            Account[] accountList = accountManager.getAccountsByType(accountType);
            if (accountList.length > 0) {
                Account account = accountList[0];

                // From API 22 the four-argument removeAccount is used, with no activity, callback
                // or handler; earlier releases use the deprecated three-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                    accountManager.removeAccount(account, null, null, null);
                else {
                    @SuppressWarnings("deprecation")
                    boolean result = accountManager.removeAccount(account, null, null);

                }

                //for current user
                if (LenaliUserPreference.getInstance().has("lena_contacts_first_prepared")) {
                    LenaliUserPreference.getInstance().delete("lena_contacts_first_prepared");
                }

                if (LenaliUserPreference.getInstance().has("lena_contacts_post_prepared")) {
                    LenaliUserPreference.getInstance().delete("lena_contacts_post_prepared");
                }
                mAccount = null;
            }
        } catch (Exception err) {
        }
    }

    /**
     * The string is matched against RawContacts.CONTACT_ID, so it must be an aggregate contact id;
     * every raw contact joined into that contact is removed.
     */
    public void delete(String rawId) {
        ArrayList<String> contactsToRemove = new ArrayList<String>();
        contactsToRemove.add(rawId);
        deleteMultipleContactsAtOnce(contactsToRemove);
    }

    /**
     * Builds one delete per id and applies them as a single batch through the contacts authority.
     * Any failure, including a missing permission, is swallowed, so the caller gets no signal. An
     * empty list applies an empty batch.
     */
    public void deleteMultipleContactsAtOnce(List<String> contactsToRemove) {

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for (String contactId : contactsToRemove) {
            String where = ContactsContract.RawContacts.CONTACT_ID + " = ?";
            String[] params = new String[] { contactId };
            ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                    .withSelection(where, params)
                    .build());
        }

        try {
            mContentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
        }

    }

    /**
     * Reads every named contact with a first number, then acts on the prepare flags. Before the
     * first-prepared flag exists, each formatted number gets a checking entry and contacts whose
     * number is in mLenaUserContactsMapCopy are tagged and linked. With only that flag saved,
     * contacts are tagged locally with no write, and onPostExecute then saves the post-prepared
     * flag. With both flags, linked contacts are skipped and the rest take the checking path.
     */
    private class ContactFirstPrepareTaskold extends AsyncTask<Void, List<LenaliContact>, List<LenaliContact>> {
        private Cursor mCursor;

        public ContactFirstPrepareTaskold(Cursor cursor) {
            super();
            mCursor = cursor;
        }

        protected List<LenaliContact> doInBackground(Void... token) {
            // A cancel before the work begins closes the cursor and returns before the running
            // count is raised; AsyncTask then calls onCancelled instead of onPostExecute.
            if (isCancelled()) {
                if (mCursor != null) {
                    if (!mCursor.isClosed()) {
                        mCursor.close();
                    }
                }
                mCursor = null;
                return null;
            }

            incrementRunningTasksCount();

            mLenaliPhoneContacts = new ArrayList<LenaliContact>();

            // These early returns come after the count was raised; the null result still reaches
            // onPostExecute, which lowers it.
            if (mCursor == null || mCursor.isClosed()) {
                return null;
            }
            if (mCurrentUserId == null || mUsername == null) {
                return null;
            }

            // Resets the shared chunk state and replaces mQBContactsData, dropping anything a
            // previous run had not uploaded.
            mContactsChunksList = new ArrayList<List<LenaliContact>>();
            mChunkSentCount = 0;
            mChunkReceivedCount = 0;
            mIsAllChunkSent = false;
            Map<String, Object> contactsToCheckData = new HashMap<String, Object>();
            mQBContactsData = new HashMap<>();

            while (!mCursor.isClosed() && mCursor.moveToNext()) {

                LenaliContact localContact = new LenaliContact();
                localContact.setAndroidId(mCursor.getString(0));
                localContact.minimalLenaliRefresh();

                // Contacts without a name or a first number are left out of the list entirely.
                if (localContact.getFullName() == null || localContact.getFullName().isEmpty()) {
                    continue;
                }
                if (localContact.getFirstNumber() == null || localContact.getFirstNumber().isEmpty()) {
                    continue;
                }

                mLenaliPhoneContacts.add(localContact);
            }

            if (mCursor != null) {
                if (!mCursor.isClosed()) {
                    mCursor.close();
                }
            }
            mCursor = null;

            int counter = 0;
            String phoneNumber;


            for (LenaliContact phoneContact : mLenaliPhoneContacts) {
                // local cached
                if (mLenaliUserPreference.has("lena_contacts_first_prepared")) {
                    phoneContact.refresh();

                    if (phoneContact.hasLenaliUserNumber()) {
                        continue;
                    }
                }

                if (mLenaliUserPreference.has("lena_contacts_first_prepared") && !mLenaliUserPreference.has("lena_contacts_post_prepared")) {
                    if (!phoneContact.isLenaliAccountTagged()) {
                        phoneContact.createLenaliContactTag();
                    }

                    // Progress every 100 tagged contacts: with 250 contacts, listeners hear after
                    // the 100th and 200th, and onPostExecute notifies once more at the end.
                    counter++;
                    if (counter % 100 == 0) {
                        publishProgress(new ArrayList<LenaliContact>());
                    }
                    continue;
                }

                //firebase checking
                if (!phoneContact.hasFormattedNumber()) {
                    continue;
                }

                phoneNumber = phoneContact.getFirstFormattedNumber();

                // The user's own number is not submitted for checking, but it can still be linked
                // below if it appears in the copy map.
                if (!phoneNumber.equalsIgnoreCase(mUsername)) {
                    // Each checking entry sits under the contact's number with this user's
                    // username as child, holding a LenaUserContact for the current user.
                    contactsToCheckData.put(
                            FirebaseUtil.getContactsPath() + phoneNumber + "/" + mUsername,
                            new LenaUserContact(mUsername, mCurrentUserId)
                    );
                }

                // A number the copy map already resolves to a user: the contact is tagged, its
                // first candidate number gets the user's uid, and the user is added under the
                // current user's contacts in the same write.
                if (mLenaUserContactsMapCopy != null && mLenaUserContactsMapCopy.containsKey(phoneNumber)) {
                    if (!mLenaliUserPreference.has("lena_contacts_first_prepared")) {
                        phoneContact.refresh();
                    }
                    if (!phoneContact.isLenaliAccountTagged()) {
                        phoneContact.createLenaliContactTag();
                    }

                    if (!phoneContact.hasLenaliUserNumber()) {
                        LenaliNumber lenaliNumber = phoneContact.getFirstLenaliCandidateNumber();
                        lenaliNumber.setFaceUid(mLenaUserContactsMapCopy.get(phoneNumber).getUid());

                        createOrUpdateLenaliContact(phoneContact, lenaliNumber);

                        contactsToCheckData.put(
                                FirebaseUtil.getUsersPath() + mCurrentUserId + "/contacts/" + mLenaUserContactsMapCopy.get(phoneNumber).getUid(),
                                mLenaUserContactsMapCopy.get(phoneNumber)
                        );

                        // One progress update per newly linked contact.
                        publishProgress(new ArrayList<LenaliContact>());
                    }
                }


            }


            // All entries go out in one multi-path write; nothing is written when the map is
            // empty.
            if (contactsToCheckData.size() > 0) {
                uploadContacts(contactsToCheckData, null);
            }

            return new ArrayList<LenaliContact>();
        }

        protected void onProgressUpdate(List<LenaliContact>... progress) {
            // Update ui
            for (ContactsUpdatedListener listener : mContactsUpdatedListeners) {
                listener.onContactsUpdated(null);
            }
        }

        /**
         * After the tag-only pass, saves the post-prepared flag so later runs take the checking
         * path, then starts a first-prepare run if one was requested or entries are pending and
         * none is active.
         */
        protected void onPostExecute(List<LenaliContact> result) {
            for (ContactsUpdatedListener listener : mContactsUpdatedListeners) {
                listener.onContactsUpdated(null);
            }

            if (mLenaliUserPreference.has("lena_contacts_first_prepared") && !mLenaliUserPreference.has("lena_contacts_post_prepared")) {
                mLenaliUserPreference.save("lena_contacts_post_prepared", true);

                if ((mIsContactsPrepareTaskRequested || (mLenaUserContactsMap != null && mLenaUserContactsMap.size() > 0)) && !isFirstPrepareContactsTaskRunning()) {
                    mLenaUserContactsMapCopy = new HashMap<>(mLenaUserContactsMap);
                    mLenaUserContactsMap.clear();
                    mIsContactsPrepareTaskRequested = false;
                    startFirstPrepareContactsTask();
                }
            }
            decrementRunningTasksCount();
        }
    }

    /**
     * Links contacts to users already known from the output node. It walks
     * mLenaliUserContactsMapCopy and, for each key present in mLenaliCandidateContactsMap, tags
     * that contact and, if it has no user number yet, sets its first candidate number's uid to the
     * result's uid and saves it. No Firebase write is made.
     */
    private class ContactFirstPrepareTask extends AsyncTask<Void, List<LenaliContact>, List<LenaliContact>> {


        public ContactFirstPrepareTask() {
            super();
        }

        protected List<LenaliContact> doInBackground(Void... token) {
            // Cancelled before starting: it returns before raising the running count, and
            // onCancelled runs instead of onPostExecute.
            if (isCancelled()) {
                return null;
            }

            incrementRunningTasksCount();


            // Both maps must exist: the candidates come from ContactInitialPrepareTask and the
            // copy from a hand-off. A null result still reaches onPostExecute, which lowers the
            // count and drops the copy.
            if (mCurrentUserId == null || mUsername == null || mLenaliUserContactsMapCopy == null || mLenaliCandidateContactsMap == null) {
                return null;
            }

            int counter = 0;
            for (Map.Entry<String, LenaUserContact> userEntry : mLenaliUserContactsMapCopy.entrySet()) {
                String phoneNumber = userEntry.getKey();

                if (phoneNumber != null && mLenaliCandidateContactsMap.containsKey(phoneNumber)) {
                    LenaliContact phoneContact = mLenaliCandidateContactsMap.get(phoneNumber);
                    // The candidate was built with minimalLenaliRefresh only, so refresh runs
                    // before the tag and number checks.
                    phoneContact.refresh();
                    if (!phoneContact.isLenaliAccountTagged()) {
                        phoneContact.createLenaliContactTag();
                    }
                    if (!phoneContact.hasLenaliUserNumber()) {
                        LenaliNumber lenaliNumber = phoneContact.getFirstLenaliCandidateNumber();
                        lenaliNumber.setFaceUid(mLenaliUserContactsMapCopy.get(phoneNumber).getUid());

                        createOrUpdateLenaliContact(phoneContact, lenaliNumber);

                        // Listeners are notified for each newly linked contact and again after
                        // every 100th matched contact, so 100 new links produce 101 progress
                        // updates.
                        publishProgress(new ArrayList<LenaliContact>());
                    }
                    counter++;
                    if (counter % 100 == 0) {
                        publishProgress(new ArrayList<LenaliContact>());
                    }
                }
            }

            return new ArrayList<LenaliContact>();
        }

        protected void onProgressUpdate(List<LenaliContact>... progress) {
            // Update ui
            for (ContactsUpdatedListener listener : mContactsUpdatedListeners) {
                listener.onContactsUpdated(null);
            }
        }

        /**
         * Clears and nulls the copy, so a run started without a new snapshot returns at once; the
         * live map keeps entries that arrived meanwhile.
         */
        protected void onPostExecute(List<LenaliContact> result) {
            for (ContactsUpdatedListener listener : mContactsUpdatedListeners) {
                listener.onContactsUpdated(null);
            }

            if (mLenaliUserContactsMapCopy != null) {
                mLenaliUserContactsMapCopy.clear();
                mLenaliUserContactsMapCopy = null;
            }
            decrementRunningTasksCount();
        }
    }

    /**
     * First pass over the phone book. It maps each named contact's first candidate number, in
     * formatted form, to the contact, links contacts whose number appears in mOutputContactsMap,
     * and writes each remaining number that is neither the user's own, nor already submitted, nor
     * already resolved into the input node. That upload then triggers a checking request.
     */
    private class ContactInitialPrepareTask extends AsyncTask<Void, List<LenaliContact>, List<LenaliContact>> {
        private Cursor mCursor;

        public ContactInitialPrepareTask(Cursor cursor) {
            super();
            mCursor = cursor;
        }

        protected List<LenaliContact> doInBackground(Void... token) {
            if (isCancelled()) {
                if (mCursor != null) {
                    if (!mCursor.isClosed()) {
                        mCursor.close();
                    }
                }
                mCursor = null;
                return null;
            }

            incrementRunningTasksCount();
            Log.e(TAG, "ContactInitialPrepareTask: started");

            // Replaced before the cursor checks, so an early return leaves an empty map and
            // ContactFirstPrepareTask finds no candidates.
            mLenaliCandidateContactsMap = new HashMap<>();

            if (mCursor == null || mCursor.isClosed()) {
                return null;
            }
            if (mCurrentUserId == null || mUsername == null) {
                return null;
            }

            Map<String, Object> contactsToCheckData = new HashMap<String, Object>();

            LenaliNumber lenaliNumber;
            while (!mCursor.isClosed() && mCursor.moveToNext()) {

                LenaliContact localContact = new LenaliContact();
                localContact.setAndroidId(mCursor.getString(0));
                localContact.minimalLenaliRefresh();

                if (localContact.getFullName() == null || localContact.getFullName().isEmpty()) {
                    continue;
                }

                lenaliNumber = localContact.getFirstLenaliCandidateNumber();
                // Numbers shorter than six characters in formatted form are skipped: a
                // five-character value is dropped, a six-character one kept.
                if (lenaliNumber == null || lenaliNumber.getFormattedValue().length() < 6) {
                    continue;
                }
                // Keyed by formatted number, so when two contacts share a number only the one read
                // last stays.
                mLenaliCandidateContactsMap.put(lenaliNumber.getFormattedValue(), localContact);
            }

            if (mCursor != null) {
                if (!mCursor.isClosed()) {
                    mCursor.close();
                }
            }
            mCursor = null;
            Log.e(TAG, "ContactInitialPrepareTask: mLenaliCandidateContactsMap size= " + mLenaliCandidateContactsMap.size());
            Log.e(TAG, "ContactInitialPrepareTask: mOutputContactsMap =  " + mOutputContactsMap);

            // Links local contacts to results already confirmed in the output node, using the uid
            // each result carries.
            if (mOutputContactsMap != null) {
                int counter = 0;
                for (Map.Entry<String, LenaUserContact> userContactEntry : mOutputContactsMap.entrySet()) {
                    String phoneNumber = userContactEntry.getKey();
                    Log.e(TAG, "ContactInitialPrepareTask: Map.Entry<String, LenaUserContact>  =  " + phoneNumber);
                    if (phoneNumber != null && mLenaliCandidateContactsMap.containsKey(phoneNumber)) {
                        LenaliContact phoneContact = mLenaliCandidateContactsMap.get(phoneNumber);
                        phoneContact.refresh();
                        if (!phoneContact.isLenaliAccountTagged()) {
                            phoneContact.createLenaliContactTag();
                        }
                        if (!phoneContact.hasLenaliUserNumber()) {
                            lenaliNumber = phoneContact.getFirstLenaliCandidateNumber();
                            lenaliNumber.setFaceUid(mOutputContactsMap.get(phoneNumber).getUid());

                            createOrUpdateLenaliContact(phoneContact, lenaliNumber);
                        }
                        counter++;
                        if (counter % 100 == 0) {
                            publishProgress(new ArrayList<LenaliContact>());
                        }
                    }
                }
                // The remainder since the last published batch
                if (counter % 100 != 0) {
                    publishProgress(new ArrayList<LenaliContact>());
                }
            }

            // Numbers to submit: every candidate except the user's own, those already in the input
            // node and those already resolved in the output node, so no number is submitted again
            // while the input node keeps it.
            for (Map.Entry<String, LenaliContact> localContactEntry : mLenaliCandidateContactsMap.entrySet()) {
                String phoneNumber = localContactEntry.getKey();

                if (phoneNumber != null && phoneNumber.equalsIgnoreCase(mUsername)) {
                    continue;
                }
                if (mInputContactsList != null && mInputContactsList.contains(phoneNumber)) {
                    continue;
                }
                if (mOutputContactsMap != null && mOutputContactsMap.containsKey(phoneNumber)) {
                    continue;
                }

                if (phoneNumber != null) {
                    // The value written is the string unknown, under the same input node that
                    // loadRemoteInputContacts reads, so the next run skips this number.
                    contactsToCheckData.put(
                            FirebaseUtil.getContactsToCheckPath() + "input" + "/" + mUsername + "/" + phoneNumber, "unknown"
                    );
                }
            }

            Log.e(TAG, "doIn, ContactMap size =" + contactsToCheckData.size());
            // With nothing new to submit, no write and no checking request follow, and the chain
            // ends here until restarted.
            if (contactsToCheckData.size() > 0) {
                initialUploadContacts(contactsToCheckData, null);
            }

            return new ArrayList<LenaliContact>();
        }

        /**
         * Also reached after the early null returns, which come after the count was raised, so
         * each run that started lowers it once.
         */
        protected void onPostExecute(List<LenaliContact> result) {
            decrementRunningTasksCount();
        }
    }

    /**
     * Second pass over the phone book, through QuickBlox. Every contact is kept for later
     * matching; each untagged contact with a formatted number other than the user's own is tagged
     * and its international number queued as a login, in chunks of 100.
     */
    private class ContactPostPrepareTask extends AsyncTask<Void, Void, Void> {
        private Cursor mCursor;
        /**
         * Records that doInBackground raised the running count, so onCancelled lowers it only
         * then: a task cancelled before it starts never raised it.
         */
        private boolean mIsCounted;

        public ContactPostPrepareTask(Cursor cursor) {
            super();
            mCursor = cursor;
        }

        protected Void doInBackground(Void... token) {
            incrementRunningTasksCount();
            mIsCounted = true;

            // Replaced per run, so tag tasks match only the contacts of this run.
            mLenaliPhoneContacts = new ArrayList<LenaliContact>();

            if (mCursor == null || mCursor.isClosed()) {
                return null;
            }
            ArrayList<String> usersLoginsList = new ArrayList<String>();
            ArrayList<LenaliContact> arrayList = new ArrayList<LenaliContact>();
            // Fresh chunk state for this run.
            mContactsChunksList = new ArrayList<List<LenaliContact>>();
            mChunkSentCount = 0;
            mChunkReceivedCount = 0;
            mIsAllChunkSent = false;

            // Read from preferences on each run; this local hides the field of the same name.
            String mUsername = (String) mLenaliUserPreference.get("lena_username");
            while (!mCursor.isClosed() && mCursor.moveToNext()) {
                LenaliContact localContact = new LenaliContact();
                localContact.setAndroidId(mCursor.getString(0));
                localContact.minimalLenaliRefresh();

                // Added before the filters, so tag tasks can match contacts that are skipped
                // below, including ones tagged earlier.
                addPhoneContact(localContact);
                // An already tagged contact is not looked up again.
                if (localContact.isLenaliAccountTagged()) {
                    continue;
                }

                if (!localContact.hasFormattedNumber()) {
                    continue;
                }

                if (localContact.getFirstFormattedNumber().equalsIgnoreCase(mUsername)) {
                    continue;
                }

                // The tag is written before the lookup, so a later run skips this contact whether
                // or not the lookup finds a user.
                localContact.createLenaliContactTag();

                usersLoginsList.add(localContact.getFirstInternationalNumber());
                arrayList.add(localContact);

                // Flush at exactly 100; getUsersByLogins empties both lists. With 250 eligible
                // contacts, chunks of 100 and 100 are sent here and the last 50 after the loop.
                if (usersLoginsList.size() == 100)
                    getUsersByLogins(usersLoginsList, arrayList);
            }

            // The cursor belongs to this task and is closed once the loop ends; the lookups below
            // need only the collected lists.
            if (mCursor != null) {
                mCursor.close();
            }
            mCursor = null;

            if (usersLoginsList.size() > 0) {
                getUsersByLogins(usersLoginsList, arrayList);
            }

            // Set only after the last chunk is queued. Until then the completion check in the
            // callbacks cannot fire, so replies arriving during the loop don't start an early
            // upload. Every reply may already have been handled by then, so the check also runs
            // once on the main thread here.
            mIsAllChunkSent = true;
            ((Activity) mBaseActivityListener).runOnUiThread(new Runnable() {
                public void run() {
                    uploadIfAllChunksReceived();
                }
            });
            return null;
        }

        protected final void onProgressUpdate(Void progress) {
        }

        protected void onPostExecute(Void result) {
            decrementRunningTasksCount();
        }

        protected void onCancelled(Void result) {
            if (mIsCounted) {
                decrementRunningTasksCount();
            }
        }
    }

    /**
     * Tags each contact in the list that is not tagged yet; a null list does nothing.
     * uploadContactsChunk starts it after a successful write.
     */
    class ContactTaggingTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<LenaliContact> mContactsList;

        public ContactTaggingTask(ArrayList<LenaliContact> contactsList) {
            super();
            this.mContactsList = contactsList;
        }

        protected Void doInBackground(Void... token) {
            if (this.mContactsList == null) {
                return null;
            }

            for (LenaliContact contact : this.mContactsList) {
                if (!contact.isLenaliAccountTagged()) {
                    contact.createLenaliContactTag();
                }
            }

            return null;
        }

        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Links QuickBlox users to phone contacts. Every returned user is compared with every contact
     * of a snapshot of mLenaliPhoneContacts by international number, ignoring case; 100 users and
     * 2,000 contacts make 200,000 comparisons. A match is tagged, linked with the user's custom
     * data as uid, saved, added to mQBContactsData and followed when LenaliActivity exists.
     */
    private class ContactTagAndAddNumberTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<QBUser> mUsers;

        public ContactTagAndAddNumberTask(ArrayList<com.quickblox.users.model.QBUser> users) {
            super();
            this.mUsers = users;
        }

        protected Void doInBackground(Void... token) {
            // Raised before the null check, so a null user list still lowers the count in
            // onPostExecute.
            incrementRunningTasksCount();
            if (this.mUsers == null) {
                return null;
            }

            List<LenaliContact> phoneContacts = copyPhoneContacts();
            for (QBUser user : this.mUsers) {
                for (LenaliContact localContact : phoneContacts) {
                    if (localContact == null || localContact.getFirstInternationalNumber() == null) {
                        continue;
                    }

                    // Several contacts with the same international number all match the same user
                    // and all get linked.
                    if (localContact.getFirstInternationalNumber().equalsIgnoreCase(user.getLogin())) {
                        localContact.refresh();
                        if (!localContact.isLenaliAccountTagged()) {
                            localContact.createLenaliContactTag();
                        }

                        // Only contacts without a user number are linked, so a second match for a
                        // contact already linked changes nothing.
                        if (!localContact.hasLenaliUserNumber()) {
                            LenaliNumber lenaliNumber = localContact.getFirstLenaliCandidateNumber();
                            lenaliNumber.setFaceUid(user.getCustomData());
                            createOrUpdateLenaliContact(localContact, lenaliNumber);
                            // Tag tasks run one at a time on the serial executor, so only one of
                            // them writes this map at once; two contacts matching one user write
                            // the same path and the map keeps one entry.
                            mQBContactsData.put(
                                    FirebaseUtil.getUsersPath() + mCurrentUserId + "/contacts/" + user.getCustomData(),
                                    new LenaUserContact(user.getPhone(), user.getCustomData())
                            );
                            if (LenaliActivity.isInstantiated()) {
                                LenaliActivity.getInstance().followUser(user.getCustomData());
                            }
                        }
                    }
                }
            }

            return null;

        }

        protected void onPostExecute(Void result) {
            // This completion check runs on the main thread after doInBackground. Every match this
            // chunk added to mQBContactsData is therefore in the map before uploadQBContacts sends
            // it. All four conditions must hold: every chunk has been queued (mIsAllChunkSent),
            // at least one was sent, as many replies have been counted as chunks sent, and this is
            // the latest tag task, the one that finishes last.
            // Example: 250 logins give chunks of 100, 100 and 50, so the upload can fire only once
            // the third reply has been counted.
            if (mIsAllChunkSent && mChunkSentCount > 0
                    && mChunkSentCount == mChunkReceivedCount
                    && mContactTagAndAddNumberTask == this)
            {
                // Last received; clear
                mContactsChunksList.clear();
                mIsAllChunkSent = false;
                mChunkSentCount = 0;
                mChunkReceivedCount = 0;
                uploadQBContacts();
            }

            // Listeners are notified after every tag task, whether or not the upload started.
            for (ContactsUpdatedListener listener : mContactsUpdatedListeners) {
                listener.onContactsUpdated(null);
            }

            decrementRunningTasksCount();
        }
    }

    private synchronized void incrementRunningTasksCount() {
        mRunningTasksCount++;
    }

    private synchronized void decrementRunningTasksCount() {
        mRunningTasksCount--;
    }

    public int getRunningTasksCount() {
        return mRunningTasksCount;
    }

    /**
     * True while any counted task has started and not yet finished.
     */
    public boolean isTaskRunning() {
        return mRunningTasksCount > 0;
    }

    /**
     * Both inputs are copied so the caller may clear or refill them while the write is pending.
     * After a successful write the copied contacts are tagged on the thread pool; on failure an
     * error message from resources is shown in a snackbar and the error reported.
     */
    protected synchronized void uploadContactsChunk(Map<String, Object> contactsData, ArrayList<LenaliContact> contactsList) {
        Map<String, Object> contactsDataCopy = new HashMap<>(contactsData);
        final ArrayList<LenaliContact> contactsListCopy = new ArrayList<>(contactsList);
        FirebaseUtil.getBaseRef().updateChildren(contactsDataCopy, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    ContactTaggingTask taggingTask = new ContactTaggingTask(contactsListCopy);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        taggingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    } else {
                        taggingTask.execute(new Void[0]);
                    }
                } else {
                    mBaseActivityListener.showSnackErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
                    FirebaseCrash.report(databaseError.toException());
                }
            }
        });
    }

    protected QBPagedRequestBuilder getQBPagedRequestBuilder(int page, int perPage) {
        QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
        pagedRequestBuilder.setPage(page);
        pagedRequestBuilder.setPerPage(perPage);
        return pagedRequestBuilder;
    }

    /**
     * The reply goes to mGetUsersByLoginsCallback, so it is counted as a received chunk just like
     * a chunk lookup.
     */
    private void retrieveContactsFromPage(int page, ArrayList<String> usersLogins) {
        QBUsers.getUsersByLogins(usersLogins, getQBPagedRequestBuilder(page, 100)).performAsync(mGetUsersByLoginsCallback);
    }

    /**
     * Also answered by mGetUsersByLoginsCallback rather than mQBEntityAllCallback, so replies are
     * counted as received chunks.
     */
    private void retrieveAllUsersFromPage(int page) {
        QBUsers.getUsers(getQBPagedRequestBuilder(page, 100)).performAsync(mGetUsersByLoginsCallback);
    }


    /**
     * Builds mContactIdsMap from phone rows, formatted number to row id, skipping short numbers,
     * the user's own number and repeated numbers of the same display name. Its other methods diff
     * a LenaContactsMap against the remote copy and fill in user details from Firebase.
     */
    class NumberContactsPrepareTask extends AsyncTask<Void, Void, Void> {
        private Cursor mCursor;
        private int mUpdateCount;

        public NumberContactsPrepareTask(Cursor cursor) {
            super();
            this.mCursor = cursor;
        }

        protected Void doInBackground(Void... token) {
            if (mCursor == null || mCursor.isClosed()) {
                return null;
            }

            String mUsername = (String) LenaliUserPreference.getInstance().get("lena_username");

            Map<String, String> numbersList = new HashMap();
            mContactIdsMap = new HashMap();
            Context context = LenaliApplication.getInstance().getApplicationContext();
            String name;
            String number;
            while (!mCursor.isClosed() && mCursor.moveToNext()) {

                // NumberContactsQuery.ID is the Phone._ID column, the data row's id.
                String contactId = mCursor.getString(NumberContactsQuery.ID);

                name = mCursor.getString(NumberContactsQuery.DISPLAY_NAME);
                number = mCursor.getString(NumberContactsQuery.PHONE_NUMBER);

                // Raw numbers under five characters are skipped: 1234 is dropped, 12345 kept.
                if (number == null || number.length() < 5) {
                    continue;
                }

                String phone = null;
                String phoneFormatted = null;
                String numberFormatted = null;
                // Only the last number stored for each name is compared. Example: rows for one
                // name with 555 0100 and then 5550100 differ as text, but when both format to the
                // same value the second row is skipped.
                if (numbersList.containsKey(name)) {
                    phone = numbersList.get(name);

                    if (phone.equalsIgnoreCase(number)) {
                        continue;
                    }

                    phoneFormatted = LenaliUtils.getFormattedNumber(context, phone);
                    numberFormatted = LenaliUtils.getFormattedNumber(context, number);

                    if (phoneFormatted != null && numberFormatted != null && phoneFormatted.equalsIgnoreCase(numberFormatted)) {
                        continue;
                    }
                }

                // Formatted here when no earlier comparison produced the formatted value.
                if (numberFormatted == null) {
                    numberFormatted = LenaliUtils.getFormattedNumber(context, number);
                }

                // A number that cannot be formatted is not mapped, but its name is still recorded
                // below.
                if (numberFormatted != null) {
                    if (numberFormatted.equalsIgnoreCase(mUsername)) {
                        continue;
                    }

                    mContactIdsMap.put(numberFormatted, contactId);
                }

                // Stores the raw number under the name, replacing the one before, so the next row
                // with that name is compared with this one.
                numbersList.put(name, number);
            }


            return null;
        }

        /**
         * For each entry, reads its username node once. A found user fills in uid and name, marks
         * the entry as a user and queues its serialized form under the stored contacts map. Every
         * reply raises mUpdateCount, and when it reaches the map size all queued entries go out in
         * one write. Example: three entries, two found; the third reply reaches 3 and two entries
         * are written. An empty map sends no reads and no write.
         */
        protected void retrieveLenaliContacts(LenaContactsMap lenaliContactMap) {
            final Map<String, Object> lenaliContactsMap = new HashMap<>();
            mUpdateCount = 0;
            List<String> usernamesList = new ArrayList<>();
            for (final String key : lenaliContactMap.getContactsMap().keySet()) {
                final LenaPerson phoneLenaContact = lenaliContactMap.getContactsMap().get(key);
                FirebaseUtil.getUsernameRef()
                        .child(phoneLenaContact.getUsername())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                mUpdateCount++;
                                if (dataSnapshot.exists()) {
                                    LenaPerson LenaPerson = dataSnapshot.getValue(LenaPerson.class);
                                    if (LenaPerson != null) {
                                        phoneLenaContact.setUid(LenaPerson.getUid());
                                        phoneLenaContact.setName(LenaPerson.getName());
                                        phoneLenaContact.setLenaUser(true);
                                        if (mContactsKey != null) {
                                            ObjectMapper oMapper = new ObjectMapper();
                                            // ObjectMapper turns the entry into a plain Map so the
                                            // update holds only values Firebase can store.
                                            lenaliContactsMap.put(
                                                    FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + key,
                                                    oMapper.convertValue(phoneLenaContact, Map.class));
                                        }
                                    }
                                }
                                if (lenaliContactMap.getContactsMap().size() == mUpdateCount) {
                                    FirebaseUtil.getBaseRef().updateChildren(lenaliContactsMap, new DatabaseReference.CompletionListener() {
                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            }
        }

        /**
         * Replaces the whole node at mContactsRef with the map; on success saves the formatted
         * flag and runs the user lookup for every entry. Does nothing while mContactsRef is null.
         */
        protected void doContactsFirstUpload(final LenaContactsMap lenaliContactMap) {
            if (mContactsRef == null) {
                return;
            }

            mContactsRef.setValue(lenaliContactMap, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        mLenaliUserPreference.save("lena_contacts_formatted", true);
                        setLenaliContacts(lenaliContactMap);
                    }
                }
            });
        }

        /**
         * Diffs the phone-book map against mRemoteContactMap and writes only the difference:
         * remote keys missing locally are deleted with null, changed and new keys are written, and
         * only those written entries are then looked up. Example: remote a and b, local b and c, b
         * unchanged; a is deleted, c written and looked up. An empty local map returns without
         * deleting anything.
         */
        protected void doContactsUpdate(LenaContactsMap lenaContactsMap) {
            if (mContactsKey == null || mRemoteContactMap == null) {
                return;
            }
            if (lenaContactsMap.getContactsMap().isEmpty()) {
                return;
            }

            final LenaContactsMap lenaliContactsMap = new LenaContactsMap();
            final Map<String, Object> lenaliUpdateLenaliContactsMap = new HashMap<>();
            Set<String> oldContacts = new HashSet<String>(mRemoteContactMap.getContactsMap().keySet());
            oldContacts.removeAll(lenaContactsMap.getContactsMap().keySet());
            for (String key : oldContacts) {
                lenaliUpdateLenaliContactsMap.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + key, null);
            }

            Set<String> updatedContacts = new HashSet<String>();
            Set<String> newContacts = new HashSet<String>();

            String remoteString, localString;
            for (String key : lenaContactsMap.getContactsMap().keySet()) {
                if (mRemoteContactMap.getContactsMap().containsKey(key)) {
                    localString = lenaContactsMap.getContactsMap().get(key).getPhoneName() + lenaContactsMap.getContactsMap().get(key).getPhoneNumber();
                    remoteString = mRemoteContactMap.getContactsMap().get(key).getPhoneName() + mRemoteContactMap.getContactsMap().get(key).getPhoneNumber();
                    if (localString.hashCode() != remoteString.hashCode()) {
                        updatedContacts.add(key);
                        newContacts.add(key);
                        ObjectMapper oMapper = new ObjectMapper();
                        lenaliUpdateLenaliContactsMap.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + key,
                                oMapper.convertValue(lenaContactsMap.getContactsMap().get(key), Map.class));
                        lenaliContactsMap.getContactsMap().put(key, lenaContactsMap.getContactsMap().get(key));
                    }
                } else {
                    newContacts.add(key);
                    ObjectMapper oMapper = new ObjectMapper();
                    lenaliUpdateLenaliContactsMap.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + key,
                            oMapper.convertValue(lenaContactsMap.getContactsMap().get(key), Map.class));
                    lenaliContactsMap.getContactsMap().put(key, lenaContactsMap.getContactsMap().get(key));
                }
            }

            if (lenaliUpdateLenaliContactsMap.isEmpty()) {
                //no change to local contacts update
                return;
            }

            FirebaseUtil.getBaseRef().updateChildren(lenaliUpdateLenaliContactsMap, new DatabaseReference.CompletionListener() {
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        setLenaliContacts(lenaliContactsMap);
                    }
                }
            });
        }

        /**
         * The same lookup-and-write pass as retrieveLenaliContacts; doContactsFirstUpload and
         * doContactsUpdate call it after their writes succeed.
         */
        protected void setLenaliContacts(final LenaContactsMap lenaliContactMap) {

            final Map<String, Object> lenaliContactsMap = new HashMap<>();
            mUpdateCount = 0;
            for (final String key : lenaliContactMap.getContactsMap().keySet()) {
                final LenaPerson phoneLenaContact = lenaliContactMap.getContactsMap().get(key);
                FirebaseUtil.getUsernameRef()
                        .child(phoneLenaContact.getUsername())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                mUpdateCount++;
                                if (dataSnapshot.exists()) {
                                    LenaPerson LenaPerson = dataSnapshot.getValue(LenaPerson.class);
                                    if (LenaPerson != null) {
                                        phoneLenaContact.setUid(LenaPerson.getUid());
                                        phoneLenaContact.setName(LenaPerson.getName());
                                        phoneLenaContact.setLenaUser(true);
                                        if (mContactsKey != null) {
                                            ObjectMapper oMapper = new ObjectMapper();
                                            lenaliContactsMap.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + key,
                                                    oMapper.convertValue(phoneLenaContact, Map.class));
                                        }
                                    }
                                }
                                if (lenaliContactMap.getContactsMap().size() == mUpdateCount) {
                                    FirebaseUtil.getBaseRef().updateChildren(lenaliContactsMap, new DatabaseReference.CompletionListener() {
                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            }
        }

        /**
         * Resets the user count that mQBEntityAllCallback adds to.
         */
        protected void onPostExecute(Void result) {

            mUserNumber = 1;

        }
    }

    /**
     * Like ContactPostPrepareTask without the phone-list bookkeeping: each contact is fully
     * refreshed, untagged contacts with a formatted number other than the user's own are stored in
     * mLenaliContactMap, and their plus-prefixed numbers are queued as logins in chunks of 100,
     * each chunk paired with an empty contact list.
     */
    class ContactPrepareTask extends AsyncTask<Void, Void, Void> {
        private int mUpdateCount;
        private Cursor mCursor;

        public ContactPrepareTask(Cursor cursor) {
            super();
            this.mCursor = cursor;
        }

        protected Void doInBackground(Void... token) {
            if (mCursor == null || mCursor.isClosed()) {
                return null;
            }
            if (FirebaseUtil.getCurrentUserId() == null) {
                return null;
            }

            mLenaliContactMap = new HashMap<>();
            ArrayList<String> usersLoginsList = new ArrayList<>();
            mIsAllChunkSent = false;

            String mUsername = (String) mLenaliUserPreference.get("lena_username");
            while (!mCursor.isClosed() && mCursor.moveToNext()) {
                String contactId = mCursor.getString(0);
                LenaliContact localContact = new LenaliContact();
                localContact.setAndroidId(contactId);
                localContact.refresh();

                if (localContact.isLenaliAccountTagged()) {
                    continue;
                }

                if (!localContact.hasFormattedNumber()) {
                    continue;
                }

                if (localContact.getFirstFormattedNumber().equalsIgnoreCase(mUsername)) {
                    continue;
                }

                mLenaliContactMap.put("+" + localContact.getFirstFormattedNumber(), localContact);
                usersLoginsList.add("+" + localContact.getFirstFormattedNumber());

                if (usersLoginsList.size() == 100)
                    getUsersByLogins(usersLoginsList, new ArrayList<LenaliContact>());
            }

            if (usersLoginsList.size() > 0) {
                getUsersByLogins(usersLoginsList, new ArrayList<LenaliContact>());
            }

            mIsAllChunkSent = true;
            return null;
        }

        /**
         * The same lookup-and-write pass as NumberContactsPrepareTask.retrieveLenaliContacts,
         * counting replies in this task's own mUpdateCount.
         */
        protected void retrieveLenaliContacts(LenaContactsMap lenaliContactMap) {
            final Map<String, Object> lenaliContactsMap = new HashMap<>();
            mUpdateCount = 0;
            List<String> usernamesList = new ArrayList<>();
            for (final String key : lenaliContactMap.getContactsMap().keySet()) {
                final LenaPerson phoneLenaContact = lenaliContactMap.getContactsMap().get(key);
                FirebaseUtil.getUsernameRef()
                        .child(phoneLenaContact.getUsername())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                mUpdateCount++;
                                if (dataSnapshot.exists()) {
                                    LenaPerson LenaPerson = dataSnapshot.getValue(LenaPerson.class);
                                    if (LenaPerson != null) {
                                        phoneLenaContact.setUid(LenaPerson.getUid());
                                        phoneLenaContact.setName(LenaPerson.getName());
                                        phoneLenaContact.setLenaUser(true);
                                        if (mContactsKey != null) {
                                            ObjectMapper oMapper = new ObjectMapper();
                                            lenaliContactsMap.put(
                                                    FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + key,
                                                    oMapper.convertValue(phoneLenaContact, Map.class));
                                        }
                                    }
                                }
                                if (lenaliContactMap.getContactsMap().size() == mUpdateCount) {
                                    FirebaseUtil.getBaseRef().updateChildren(lenaliContactsMap, new DatabaseReference.CompletionListener() {
                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            }
        }

        /**
         * The same full replace at mContactsRef as in NumberContactsPrepareTask, followed by the
         * lookup pass on success.
         */
        protected void doContactsFirstUpload(final LenaContactsMap lenaliContactMap) {
            if (mContactsRef == null) {
                return;
            }

            mContactsRef.setValue(lenaliContactMap, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        mLenaliUserPreference.save("lena_contacts_formatted", true);
                        setLenaliContacts(lenaliContactMap);
                    }
                }
            });
        }

        /**
         * The same diff as NumberContactsPrepareTask.doContactsUpdate: removed keys are deleted,
         * changed and new entries written, and only those looked up.
         */
        protected void doContactsUpdate(LenaContactsMap lenaContactsMap) {
            if (mContactsKey == null || mRemoteContactMap == null) {
                return;
            }
            if (lenaContactsMap.getContactsMap().isEmpty()) {
                return;
            }

            final LenaContactsMap lenaliContactsMap = new LenaContactsMap();
            final Map<String, Object> lenaliUpdateLenaliContactsMap = new HashMap<>();
            Set<String> oldContacts = new HashSet<String>(mRemoteContactMap.getContactsMap().keySet());
            oldContacts.removeAll(lenaContactsMap.getContactsMap().keySet());
            for (String key : oldContacts) {
                lenaliUpdateLenaliContactsMap.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + key, null);
            }

            Set<String> updatedContacts = new HashSet<String>();
            Set<String> newContacts = new HashSet<String>();

            String remoteString, localString;
            for (String key : lenaContactsMap.getContactsMap().keySet()) {
                if (mRemoteContactMap.getContactsMap().containsKey(key)) {
                    localString = lenaContactsMap.getContactsMap().get(key).getPhoneName() + lenaContactsMap.getContactsMap().get(key).getPhoneNumber();
                    remoteString = mRemoteContactMap.getContactsMap().get(key).getPhoneName() + mRemoteContactMap.getContactsMap().get(key).getPhoneNumber();
                    if (localString.hashCode() != remoteString.hashCode()) {
                        updatedContacts.add(key);
                        newContacts.add(key);
                        ObjectMapper oMapper = new ObjectMapper();
                        lenaliUpdateLenaliContactsMap.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + key,
                                oMapper.convertValue(lenaContactsMap.getContactsMap().get(key), Map.class));
                        lenaliContactsMap.getContactsMap().put(key, lenaContactsMap.getContactsMap().get(key));
                    }
                } else {
                    newContacts.add(key);
                    ObjectMapper oMapper = new ObjectMapper();
                    lenaliUpdateLenaliContactsMap.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + key,
                            oMapper.convertValue(lenaContactsMap.getContactsMap().get(key), Map.class));
                    lenaliContactsMap.getContactsMap().put(key, lenaContactsMap.getContactsMap().get(key));
                }
            }

            if (lenaliUpdateLenaliContactsMap.isEmpty()) {
                //no change to local contacts update
                return;
            }

            FirebaseUtil.getBaseRef().updateChildren(lenaliUpdateLenaliContactsMap, new DatabaseReference.CompletionListener() {
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        setLenaliContacts(lenaliContactsMap);
                    }
                }
            });
        }

        /**
         * The same pass as retrieveLenaliContacts in this task, run after a successful first
         * upload or update.
         */
        protected void setLenaliContacts(final LenaContactsMap lenaliContactMap) {

            final Map<String, Object> lenaliContactsMap = new HashMap<>();
            mUpdateCount = 0;
            for (final String key : lenaliContactMap.getContactsMap().keySet()) {
                final LenaPerson phoneLenaContact = lenaliContactMap.getContactsMap().get(key);
                FirebaseUtil.getUsernameRef()
                        .child(phoneLenaContact.getUsername())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                mUpdateCount++;
                                if (dataSnapshot.exists()) {
                                    LenaPerson LenaPerson = dataSnapshot.getValue(LenaPerson.class);
                                    if (LenaPerson != null) {
                                        phoneLenaContact.setUid(LenaPerson.getUid());
                                        phoneLenaContact.setName(LenaPerson.getName());
                                        phoneLenaContact.setLenaUser(true);
                                        if (mContactsKey != null) {
                                            ObjectMapper oMapper = new ObjectMapper();
                                            lenaliContactsMap.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + key,
                                                    oMapper.convertValue(phoneLenaContact, Map.class));
                                        }
                                    }
                                }
                                if (lenaliContactMap.getContactsMap().size() == mUpdateCount) {
                                    FirebaseUtil.getBaseRef().updateChildren(lenaliContactsMap, new DatabaseReference.CompletionListener() {
                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            }
        }

        protected void onPostExecute(Void result) {
            mUserNumber = 1;
        }
    }

    /**
     * Reads visible contacts that have a phone number and copies them into an in-memory
     * MatrixCursor, keeping only the first row for each display name in sort order, so two
     * contacts with the same name collapse into one. The source cursor is closed; a null query
     * result is returned as null. The caller owns the returned cursor.
     */
    public Cursor getContactsCursor() {

        Cursor cursor = LenaliApplication.getInstance().getContentResolver().query(ContactsQuery.CONTENT_URI,
                ContactsQuery.PROJECTION,
                ContactsQuery.SELECTION,
                ContactsQuery.ARGS,
                ContactsQuery.SORT_ORDER);

        if (cursor == null) {

            return cursor;
        }

        MatrixCursor uniqueContacts = new MatrixCursor(cursor.getColumnNames());

        Set<String> contactSet = new HashSet<String>();

        while (cursor.moveToNext()) {

            // DISPLAY_NAME and DISPLAY_NAME_PRIMARY name the same column, so this index finds the
            // projected name on every release.
            String key = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            if (contactSet.contains(key)) {
                continue;
            }

            contactSet.add(key);

            // Columns are copied by the ContactsQuery indices, which must follow the PROJECTION
            // order.
            Object[] rowItem = new Object[cursor.getColumnCount()];

            rowItem[ContactsQuery.ID] = cursor.getString(ContactsQuery.ID);
            rowItem[ContactsQuery.LOOKUP_KEY] = cursor.getString(ContactsQuery.LOOKUP_KEY);
            rowItem[ContactsQuery.DISPLAY_NAME] = cursor.getString(ContactsQuery.DISPLAY_NAME);
            rowItem[ContactsQuery.PHOTO_THUMBNAIL_DATA] = cursor.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA);
            rowItem[ContactsQuery.DISPLAY_NAME] = cursor.getString(ContactsQuery.DISPLAY_NAME);

            uniqueContacts.addRow(rowItem);
        }
        cursor.close();

        return uniqueContacts;
    }

    /**
     * Same name dedup over the phone rows of the sync account that carry the address-book label
     * and non-empty DATA4 and DATA5. Besides the usual columns, DATA1, DATA3, DATA4 and DATA5 are
     * copied into the phone number, tag, number and uid slots.
     */
    public Cursor getLenaliContactsCursor() {

        Cursor cursor = LenaliApplication.getInstance().getContentResolver().query(
                LenaliContactsQuery.CONTENT_URI,
                LenaliContactsQuery.PROJECTION,
                LenaliContactsQuery.SELECTION,
                LenaliContactsQuery.ARGS,
                LenaliContactsQuery.SORT_ORDER);

        if (cursor == null) {

            return cursor;
        }

        MatrixCursor uniqueContacts = new MatrixCursor(cursor.getColumnNames());

        Set<String> contactSet = new HashSet<String>();

        while (cursor.moveToNext()) {
            String key = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

            if (contactSet.contains(key)) {
                continue;
            }

            contactSet.add(key);

            Object[] rowItem = new Object[cursor.getColumnCount()];

            rowItem[LenaliContactsQuery.ID] = cursor.getString(LenaliContactsQuery.ID);
            rowItem[LenaliContactsQuery.LOOKUP_KEY] = cursor.getString(LenaliContactsQuery.LOOKUP_KEY);
            rowItem[LenaliContactsQuery.DISPLAY_NAME] = cursor.getString(LenaliContactsQuery.DISPLAY_NAME);
            rowItem[LenaliContactsQuery.PHOTO_THUMBNAIL_DATA] = cursor.getString(LenaliContactsQuery.PHOTO_THUMBNAIL_DATA);
            rowItem[LenaliContactsQuery.SORT_KEY] = cursor.getString(LenaliContactsQuery.SORT_KEY);
            rowItem[LenaliContactsQuery.PHONE_NUMBER] = cursor.getString(LenaliContactsQuery.PHONE_NUMBER);
            rowItem[LenaliContactsQuery.LENALI_TAG] = cursor.getString(LenaliContactsQuery.LENALI_TAG);
            rowItem[LenaliContactsQuery.LENALI_NUMBER] = cursor.getString(LenaliContactsQuery.LENALI_NUMBER);
            rowItem[LenaliContactsQuery.LENALI_UID] = cursor.getString(LenaliContactsQuery.LENALI_UID);

            uniqueContacts.addRow(rowItem);
        }
        cursor.close();

        return uniqueContacts;
    }

    /**
     * Joins two deduped reads into one cursor: first the labelled rows with DATA5 set, as in
     * getLenaliContactsCursor, then those with DATA5 null. The name set is reset between them, so
     * a name can appear once in each part. Both queries share one projection, so the second part
     * fits the first part's columns.
     */
    public Cursor getAllContactsCursor() {
        Cursor cursor = LenaliApplication.getInstance().getContentResolver().query(
                LenaliContactsQuery.CONTENT_URI,
                LenaliContactsQuery.PROJECTION,
                LenaliContactsQuery.SELECTION,
                LenaliContactsQuery.ARGS,
                LenaliContactsQuery.SORT_ORDER);

        if (cursor == null) {
            return cursor;
        }

        MatrixCursor uniqueContacts = new MatrixCursor(cursor.getColumnNames());

        Set<String> contactSet = new HashSet<String>();

        while (cursor.moveToNext()) {
            String key = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

            if (contactSet.contains(key)) {
                continue;
            }

            contactSet.add(key);

            Object[] rowItem = new Object[cursor.getColumnCount()];

            rowItem[LenaliContactsQuery.ID] = cursor.getString(LenaliContactsQuery.ID);
            rowItem[LenaliContactsQuery.LOOKUP_KEY] = cursor.getString(LenaliContactsQuery.LOOKUP_KEY);
            rowItem[LenaliContactsQuery.DISPLAY_NAME] = cursor.getString(LenaliContactsQuery.DISPLAY_NAME);
            rowItem[LenaliContactsQuery.PHOTO_THUMBNAIL_DATA] = cursor.getString(LenaliContactsQuery.PHOTO_THUMBNAIL_DATA);
            rowItem[LenaliContactsQuery.SORT_KEY] = cursor.getString(LenaliContactsQuery.SORT_KEY);
            rowItem[LenaliContactsQuery.PHONE_NUMBER] = cursor.getString(LenaliContactsQuery.PHONE_NUMBER);
            rowItem[LenaliContactsQuery.LENALI_TAG] = cursor.getString(LenaliContactsQuery.LENALI_TAG);
            rowItem[LenaliContactsQuery.LENALI_NUMBER] = cursor.getString(LenaliContactsQuery.LENALI_NUMBER);
            rowItem[LenaliContactsQuery.LENALI_UID] = cursor.getString(LenaliContactsQuery.LENALI_UID);

            uniqueContacts.addRow(rowItem);
        }

        cursor.close();

        cursor = LenaliApplication.getInstance().getContentResolver().query(
                AllContactsQuery.CONTENT_URI,
                AllContactsQuery.PROJECTION,
                AllContactsQuery.SELECTION,
                AllContactsQuery.ARGS,
                AllContactsQuery.SORT_ORDER);

        if (cursor == null) {
            return cursor;
        }

        contactSet = new HashSet<String>();

        while (cursor.moveToNext()) {
            String key = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

            if (contactSet.contains(key)) {
                continue;
            }

            contactSet.add(key);

            Object[] rowItem = new Object[cursor.getColumnCount()];

            rowItem[AllContactsQuery.ID] = cursor.getString(AllContactsQuery.ID);
            rowItem[AllContactsQuery.LOOKUP_KEY] = cursor.getString(AllContactsQuery.LOOKUP_KEY);
            rowItem[AllContactsQuery.DISPLAY_NAME] = cursor.getString(AllContactsQuery.DISPLAY_NAME);
            rowItem[AllContactsQuery.PHOTO_THUMBNAIL_DATA] = cursor.getString(AllContactsQuery.PHOTO_THUMBNAIL_DATA);
            rowItem[AllContactsQuery.SORT_KEY] = cursor.getString(AllContactsQuery.SORT_KEY);
            rowItem[AllContactsQuery.PHONE_NUMBER] = cursor.getString(AllContactsQuery.PHONE_NUMBER);
            rowItem[AllContactsQuery.LENALI_TAG] = cursor.getString(AllContactsQuery.LENALI_TAG);
            rowItem[AllContactsQuery.LENALI_NUMBER] = cursor.getString(AllContactsQuery.LENALI_NUMBER);
            rowItem[AllContactsQuery.LENALI_UID] = cursor.getString(AllContactsQuery.LENALI_UID);

            uniqueContacts.addRow(rowItem);
        }
        cursor.close();

        return uniqueContacts;
    }

    /**
     * Raw phone rows for NumberContactsPrepareTask, with no dedup.
     */
    private Cursor getNumberContactsCursor() {
        return LenaliApplication.getInstance().getContentResolver().query(NumberContactsQuery.CONTENT_URI, NumberContactsQuery.PROJECTION, NumberContactsQuery.SELECTION, NumberContactsQuery.ARGS, NumberContactsQuery.SORT_ORDER);
    }

    /**
     * Phone rows of the sync account whose phone type equals the sync_international_numer resource
     * and whose number equals the argument; the three placeholders are filled by args in that
     * order.
     */
    private Cursor getTaggedNumberContactsCursor(String uid) {

        String selection = ContactsContract.RawContacts.ACCOUNT_TYPE + "= ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + "= ? AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + "= ? AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + "  <>'' AND ";
        selection = selection + (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME) + " IS NOT NULL AND ";

        if (LenaliUtils.hasHoneycomb()) {
            selection = selection + ContactsContract.Data.DISPLAY_NAME + " <>''";
        } else {
            selection = selection + ContactsContract.Contacts.DISPLAY_NAME + " <>''";
        }

        String[] args = new String[] {
                ResourceUtils.getString(R.string.sync_account_type),
                ResourceUtils.getString(R.string.sync_international_numer),
                uid
        };

        String sortOrder;

        if (LenaliUtils.hasHoneycomb()) sortOrder = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY;
        else sortOrder = ContactsContract.Contacts.DISPLAY_NAME;

        String[] projection = new String[] {
                ContactsContract.Data._ID,
                (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME),
                (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.PHOTO_THUMBNAIL_URI : ContactsContract.Data._ID),
                sortOrder,
        };

        return LenaliApplication.getInstance().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, projection, selection, args, sortOrder);


    }

    /**
     * Phone rows of the sync account with the sync_international_numer type, as
     * TaggedContactsQuery defines them.
     */
    private Cursor getTaggedContactsCursor() {
        return LenaliApplication.getInstance().getContentResolver().query(TaggedContactsQuery.CONTENT_URI, TaggedContactsQuery.PROJECTION, TaggedContactsQuery.SELECTION, TaggedContactsQuery.ARGS, TaggedContactsQuery.SORT_ORDER);
    }

    /**
     * Phone rows from accounts other than the sync account, as NoLenaliContactsQuery defines them.
     */
    private Cursor getNoLanaliContactsCursor() {
        return LenaliApplication.getInstance().getContentResolver().query(NoLenaliContactsQuery.CONTENT_URI, NoLenaliContactsQuery.PROJECTION, NoLenaliContactsQuery.SELECTION, NoLenaliContactsQuery.ARGS, NoLenaliContactsQuery.SORT_ORDER);
    }

    /**
     * Phone rows with a non-empty number and name, projected to contact id and name, sorted by
     * lowercased name, then deduped by name like getContactsCursor. Column positions are looked up
     * by name here rather than taken from fixed indices.
     */
    private Cursor getContactsCursorold() {
        String selection = "(" + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" +
                " AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL " +
                " AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " <>'' " +
                " AND ";

        selection = selection + (LenaliUtils.hasHoneycomb() ? ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY : ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) + " IS NOT NULL  AND ";

        if (LenaliUtils.hasHoneycomb()) {
            selection = selection + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " <>'' )";
        } else {
            selection = selection + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " <>'' )";
        }

        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

        Cursor phones = LenaliApplication.getInstance().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, projection, selection,
                null, " lower(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ") COLLATE UNICODE ASC");

        if (phones == null) {
            return phones;
        }

        MatrixCursor uniqueContacts = new MatrixCursor(phones.getColumnNames());

        Set<String> contactSet = new HashSet<String>();

        while (phones.moveToNext()) {
            String key = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

            if (contactSet.contains(key)) {
                continue;
            }

            contactSet.add(key);

            Object[] rowItem = new Object[phones.getColumnCount()];

            int contactIdIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            int displayNameIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            rowItem[contactIdIdx] = phones.getString(contactIdIdx);
            rowItem[displayNameIdx] = phones.getString(displayNameIdx);

            uniqueContacts.addRow(rowItem);
        }

        phones.close();

        return uniqueContacts;
    }

    /**
     * Column positions and filters for getContactsCursor. The PROJECTION order fixes the ID,
     * LOOKUP_KEY, DISPLAY_NAME and PHOTO_THUMBNAIL_DATA indices, so a change to one needs the same
     * change to the other.
     */
    public interface ContactsQuery {

        /**
         * The selection has no placeholders, so no arguments are passed.
         */
        String[] ARGS   = begin$ARGS();

        static String[] begin$ARGS() {
            return null;
        }

        int ID          = 0;
        int LOOKUP_KEY  = 1;
        int DISPLAY_NAME = 2;
        int PHOTO_THUMBNAIL_DATA = 3;

        String[] PROJECTION = begin$PROJECTION();
        static String[] begin$PROJECTION() {

            String sortOrder;

            if (LenaliUtils.hasHoneycomb()) sortOrder = ContactsContract.Contacts.SORT_KEY_PRIMARY;
            else sortOrder = ContactsContract.Contacts.DISPLAY_NAME;

            return new String[]{

                    // The contact's row id
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.LOOKUP_KEY,


                    (LenaliUtils.hasHoneycomb() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME),
                    (LenaliUtils.hasHoneycomb() ? ContactsContract.Contacts.PHOTO_THUMBNAIL_URI : ContactsContract.Contacts._ID),

        /*
         * The desired sort order for the returned Cursor. In Android 3.0 and later, the primary
         * sort key allows for localization. In earlier versions. use the display name as the sort
         * key.
         */
                    sortOrder
            };
        }

        String SELECTION = begin$SELECTION();

        /**
         * Contacts with a non-empty name, in a visible group and with at least one phone number.
         */
        static String begin$SELECTION() {
            String displayName = "";
            if (LenaliUtils.hasHoneycomb()) displayName = ContactsContract.Contacts.DISPLAY_NAME;
            else displayName = ContactsContract.Contacts.DISPLAY_NAME;
            return displayName + "<>'' AND " +
                    ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1 AND " +
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";
        }

        String SORT_ORDER       = LenaliUtils.hasHoneycomb() ? ContactsContract.Contacts.SORT_KEY_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME;
        int QUERY_ID            = 1;
        int SORT_KEY            = 2;
        Uri CONTENT_URI         = begin$CONTENT_URI();

        static Uri begin$CONTENT_URI() {

            return Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.HONEYCOMB ?
                    ContactsContract.Contacts.CONTENT_URI :
                    ContactsContract.Contacts.CONTENT_URI;
        }

        Uri FILTER_URI          = Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.HONEYCOMB ?
                ContactsContract.Contacts.CONTENT_FILTER_URI :
                ContactsContract.Contacts.CONTENT_FILTER_URI;
    }

    /**
     * Phone rows of the sync account; ARGS supply the phone mime type and the account type in the
     * order of the two placeholders.
     */
    public interface ContactsQuery0 {
        int QUERY_ID                    = 100;
        String SELECTION                = "mimetype = ? AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL AND "
                + ContactsContract.CommonDataKinds.Phone.NUMBER + "<>'' AND "
                + (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME) + " IS NOT NULL AND "
                + (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME) + "<>'' AND "
                + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?";

        String[] ARGS = begin$ARGS();
        static String[] begin$ARGS() {
            return new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ResourceUtils.getString(R.string.sync_account_type),
            };
        }

        String SORT_ORDER               = LenaliUtils.hasHoneycomb() ? ContactsContract.Data.SORT_KEY_PRIMARY : ContactsContract.Data.DISPLAY_NAME;

        String[] PROJECTION = begin$PROJECTION();
        static String[] begin$PROJECTION() {
            return new String[]{
                    ContactsContract.Data._ID,
                    ContactsContract.Data.LOOKUP_KEY,
                    (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME),
                    (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.PHOTO_THUMBNAIL_URI : ContactsContract.Data._ID),
                    SORT_ORDER,
            };
        }

        Uri CONTENT_URI                 = ContactsContract.Data.CONTENT_URI;

        int ID                          = 0;
        int LOOKUP_KEY                  = 1;
        int DISPLAY_NAME                = 2;
        int PHOTO_THUMBNAIL_DATA        = 3;
        int SORT_KEY                    = 4;
        int PHONE_NUMBER                = 5;
    }

    /**
     * Filter and columns for the labelled rows of the sync account that have both DATA4 and DATA5
     * set. ARGS supply the account type and the address-book label in placeholder order, and the
     * indices below follow PROJECTION.
     */
    public interface LenaliContactsQuery {
        int QUERY_ID                    = 5;
        String[] ARGS                   = {ResourceUtils.getString(R.string.sync_account_type), ResourceUtils.getString(R.string.addressbook_label)};

        String[] PROJECTION = begin$PROJECTION();
        static String[] begin$PROJECTION() {
            return new String[]{
                    ContactsContract.Data._ID,
                    ContactsContract.Data.LOOKUP_KEY,

                    (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME),
                    (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.PHOTO_THUMBNAIL_URI : ContactsContract.Data._ID),
                    (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME),

                    //phone number
                    ContactsContract.Data.DATA1,
                    ContactsContract.Data.DATA3,
                    ContactsContract.Data.DATA4,
                    ContactsContract.Data.DATA5,
            };
        }

        /**
         * Sorting uses the display_name column name directly.
         */
        String SORT_ORDER               = "display_name";
        String SELECTION = begin$SELECTION();
        static String begin$SELECTION() {
            String selection = ContactsContract.RawContacts.ACCOUNT_TYPE + "= ? AND " + ContactsContract.CommonDataKinds.Phone.LABEL + "= ? AND "
                    + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + "  <>'' AND "
                    + ContactsContract.Data.DATA4 + " IS NOT NULL AND " + ContactsContract.Data.DATA4 + "  <>'' AND "
                    + ContactsContract.Data.DATA5 + " IS NOT NULL AND " + ContactsContract.Data.DATA5 + "  <>'' AND ";

            selection = selection
                    + (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME) + " IS NOT NULL AND ";



            selection = selection + ContactsContract.Data.DISPLAY_NAME + " <>''";
            return  selection;
        }

        Uri CONTENT_URI                 = ContactsContract.Data.CONTENT_URI;
        Uri FILTER_URI                  = ContactsContract.Contacts.CONTENT_FILTER_URI;

        int ID                          = 0;
        int LOOKUP_KEY                  = 1;
        int DISPLAY_NAME                = 2;
        int PHOTO_THUMBNAIL_DATA        = 3;
        int SORT_KEY                    = 4;
        int PHONE_NUMBER                = 5;
        int LENALI_TAG                  = 6;
        int LENALI_NUMBER               = 7;
        int LENALI_UID                  = 8;
    }

    /**
     * Same account, label and columns as LenaliContactsQuery but DATA5 must be null, so the two
     * queries split the labelled rows by whether the column read as LENALI_UID is set.
     */
    public interface AllContactsQuery {
        int QUERY_ID                    = 5;
        String[] ARGS                   = {ResourceUtils.getString(R.string.sync_account_type), ResourceUtils.getString(R.string.addressbook_label)};

        String[] PROJECTION = begin$PROJECTION();
        static String[] begin$PROJECTION() {
            return new String[]{
                    ContactsContract.Data._ID,
                    ContactsContract.Data.LOOKUP_KEY,

                    (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME),
                    (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.PHOTO_THUMBNAIL_URI : ContactsContract.Data._ID),
                    (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME),

                    //phone number
                    ContactsContract.Data.DATA1,
                    ContactsContract.Data.DATA3,
                    ContactsContract.Data.DATA4,
                    ContactsContract.Data.DATA5,
            };
        }

        String SORT_ORDER               = "display_name";
        String SELECTION = begin$SELECTION();
        static String begin$SELECTION() {
            String selection = ContactsContract.RawContacts.ACCOUNT_TYPE + "= ? AND " + ContactsContract.CommonDataKinds.Phone.LABEL + "= ? AND "
                    + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + "  <>'' AND "
                    + ContactsContract.Data.DATA5 + " IS NULL AND ";

            selection = selection
                    + (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME) + " IS NOT NULL AND ";



            selection = selection + ContactsContract.Data.DISPLAY_NAME + " <>''";
            return  selection;
        }

        Uri CONTENT_URI                 = ContactsContract.Data.CONTENT_URI;
        Uri FILTER_URI                  = ContactsContract.Contacts.CONTENT_FILTER_URI;

        int ID                          = 0;
        int LOOKUP_KEY                  = 1;
        int DISPLAY_NAME                = 2;
        int PHOTO_THUMBNAIL_DATA        = 3;
        int SORT_KEY                    = 4;
        int PHONE_NUMBER                = 5;
        int LENALI_TAG                  = 6;
        int LENALI_NUMBER               = 7;
        int LENALI_UID                  = 8;
    }

    /**
     * Phone rows of the sync account whose Phone.TYPE equals the sync_international_numer
     * resource; ARGS match the two placeholders in order.
     */
    public interface TaggedContactsQuery {
        int QUERY_ID                    = 15;
        String[] ARGS                   = {ResourceUtils.getString(R.string.sync_account_type), ResourceUtils.getString(R.string.sync_international_numer)};

        String SORT_ORDER               = LenaliUtils.hasHoneycomb() ? ContactsContract.Data.SORT_KEY_PRIMARY : ContactsContract.Data.DISPLAY_NAME;

        String[] PROJECTION = begin$PROJECTION();
        static String[] begin$PROJECTION() {
            return new String[]{
                    ContactsContract.Data._ID,
                    ContactsContract.Data.LOOKUP_KEY,

                    (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME),
                    (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.PHOTO_THUMBNAIL_URI : ContactsContract.Data._ID),

                    SORT_ORDER,
            };
        }

        String SELECTION = begin$SELECTION();
        static String begin$SELECTION() {
            String selection = ContactsContract.RawContacts.ACCOUNT_TYPE + "= ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + "= ? AND "
                    + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + "  <>'' AND ";

            selection = selection
                    + (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME) + " IS NOT NULL AND ";

            if (LenaliUtils.hasHoneycomb()) {
                selection = selection + ContactsContract.Data.DISPLAY_NAME + " <>''";
            } else {
                selection = selection + ContactsContract.Contacts.DISPLAY_NAME + " <>''";
            }
            return  selection;
        }
        Uri CONTENT_URI                 = ContactsContract.Data.CONTENT_URI;

        int ID                          = 0;
        int LOOKUP_KEY                  = 1;
        int DISPLAY_NAME                = 2;
        int PHOTO_THUMBNAIL_DATA        = 3;
        int SORT_KEY                    = 4;
        int PHONE_NUMBER                = 5;
    }


    /**
     * Phone-mime rows whose account type differs from the sync account type, that is numbers held
     * outside the sync account.
     */
    public interface NoLenaliContactsQuery {
        int QUERY_ID                    = 10;
        String[] ARGS                   = new String[] {ResourceUtils.getString(R.string.sync_account_type), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};

        String SORT_ORDER               = LenaliUtils.hasHoneycomb() ? ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME : ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;

        String[] PROJECTION = begin$PROJECTION();
        static String[] begin$PROJECTION() {
            return new String[]{
                    ContactsContract.Data._ID,
                    ContactsContract.Data.LOOKUP_KEY,

                    (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME),
                    (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.PHOTO_THUMBNAIL_URI : ContactsContract.Data._ID),
                    (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME),
            };
        }

        String SELECTION = begin$SELECTION();
        static String begin$SELECTION() {
            String selection = ContactsContract.RawContacts.ACCOUNT_TYPE + "<> ? AND " + ContactsContract.Data.MIMETYPE + "= ? AND "
                    + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + "  <>'' AND ";

            selection = selection
                    + (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME) + " IS NOT NULL AND ";

            if (LenaliUtils.hasHoneycomb()) {
                selection = selection + ContactsContract.Data.DISPLAY_NAME + " <>''";
            } else {
                selection = selection + ContactsContract.Data.DISPLAY_NAME + " <>''";
            }
            return  selection;
        }

        Uri CONTENT_URI                 = ContactsContract.Data.CONTENT_URI;
        Uri FILTER_URI                  = ContactsContract.Contacts.CONTENT_FILTER_URI;

        int ID                          = 0;
        int LOOKUP_KEY                  = 1;
        int DISPLAY_NAME                = 2;
        int PHOTO_THUMBNAIL_DATA        = 3;
        int SORT_KEY                    = 4;
        int PHONE_NUMBER                = 5;
    }


    /**
     * Columns read by NumberContactsPrepareTask: 0 row id, 1 display name, 2 number. ARGS is null
     * because the selection has no placeholders.
     */
    public interface NumberContactsQuery {
        int QUERY_ID                    = 3;
        String[] ARGS                   = null;

        String[] PROJECTION = begin$PROJECTION();
        static String[] begin$PROJECTION() {

            return new String[]{
                    // The contact's row id
                    ContactsContract.CommonDataKinds.Phone._ID,
                    (LenaliUtils.hasHoneycomb() ? ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY : ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME),

                    //phone number
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
            };
        }

        String SORT_ORDER               = (LenaliUtils.hasHoneycomb() ? ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY : ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        String SELECTION = begin$SELECTION();

        static String begin$SELECTION() {
            String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL AND "
                    + ContactsContract.CommonDataKinds.Phone.NUMBER + "  <>'' AND ";

            selection = selection
                    + (LenaliUtils.hasHoneycomb() ? ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY : ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) + " IS NOT NULL AND ";

            if (LenaliUtils.hasHoneycomb()) {
                selection = selection + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " <>''";
            } else {
                selection = selection + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " <>''";
            }
            return  selection;
        }
        Uri CONTENT_URI                 = ContactsContract.Data.CONTENT_URI;

        int ID                          = 0;
        int DISPLAY_NAME                = 1;
        int PHONE_NUMBER                = 2;
    }

    /**
     * Asks PackageManager whether this package holds READ_CONTACTS; the answer comes from the
     * system alone, not from enableContactsAccess.
     */
    public boolean hasContactsAccess() {
        Context context=LenaliApplication.getInstance().getApplicationContext();

        PackageManager pm = context.getPackageManager();
        return pm.checkPermission(Manifest.permission.READ_CONTACTS, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public void enableContactsAccess() {
        hasContactAccess = true;
    }

    /**
     * Case-insensitive name filter in the default locale: names starting with the constraint come
     * first, then names only containing it, each group in input order. Example: an on Anna, Joan,
     * Bob gives Anna then Joan. Contacts without a name are skipped; an empty constraint returns
     * every named contact.
     */
    public synchronized List<LenaliContact> getLenaliContacts(List<LenaliContact> localContactsList, String constraint) {
        String token = constraint.toLowerCase(Locale.getDefault());

        List<LenaliContact> startWithList = new ArrayList<>();
        List<LenaliContact> containList = new ArrayList<>();

        for (LenaliContact localContact : localContactsList) {
            if (localContact.getFullName() == null) {
                continue;
            }

            if (localContact.getFullName().toLowerCase(Locale.getDefault()).startsWith(token)) {
                startWithList.add(localContact);
            } else if (localContact.getFullName().toLowerCase(Locale.getDefault()).contains(token)) {
                containList.add(localContact);
            }
        }
        startWithList.addAll(containList);
        return startWithList;
    }


    /**
     * Returns the first contact with any number whose raw or international value equals the given
     * string exactly; a null or empty list, or no match, gives null.
     */
    public LenaliContact findContactFromPhoneNumber(List<LenaliContact> localContactsList, String contactNumber) {
        if (localContactsList == null || localContactsList.isEmpty()) {
            return null;
        }

        for (LenaliContact localContact : localContactsList) {
            for (LenaliNumber localNumber : localContact.getNumbersList()) {
                if (localNumber.getValue().equals(contactNumber) || localNumber.getInternationalValue().equals(contactNumber)) {
                    return localContact;
                }
            }
        }
        return null;
    }

    /**
     * The application-wide resolver captured in the constructor.
     */
    public ContentResolver getContentResolver() {
        return mContentResolver;
    }
}
