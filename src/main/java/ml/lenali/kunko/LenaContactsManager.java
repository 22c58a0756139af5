/*
 * Keeps the device address book in step with the app's chat users and a Firebase contact graph,
 * through one shared instance. A Firebase listener on the current user's contacts node collects
 * incoming entries and starts a first-prepare pass. That pass reads the address book, writes
 * direct link entries, and sends phone numbers to QuickBlox in chunks of up to 100. Each answer
 * starts a serial tag task that marks matching contacts and queues writes in mQBContactsData. Once
 * every chunk has answered, uploadQBContacts writes them and saves the preference flags that
 * choose what the next pass does.
 */
package ml.lenali.kunko;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import androidx.core.app.ActivityCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.crash.FirebaseCrash;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.models.LenaContactsMap;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.models.LenaUserContact;
import ml.lenali.kunko.user.LenaliUserPreference;
import ml.lenali.kunko.user.contact.LenaliContact;
import ml.lenali.kunko.user.contact.LenaliNumber;

/**
 * Single instance obtained through getInstance; destroy clears it, so the next getInstance builds
 * a fresh manager with a new Firebase listener.
 */
public class LenaContactsManager {

    protected static final String TAG = "LenaContactsManager";
    /**
     * Held until destroy sets it back to null.
     */
    private static LenaContactsManager instance;

    private ContentResolver mContentResolver;
    /**
     * Static, so it is shared by all instances and outlives destroy; initializeSyncAccount sets it
     * and the delete helpers reset it to null.
     */
    protected static Account mAccount;
    private boolean hasContactAccess = false;
    /**
     * mContactsRef and mContactsKey are read by the contact map upload and diff helpers; while
     * they are null, doContactsFirstUpload and doContactsUpdate return without writing and
     * per-user writes are not queued.
     */
    private DatabaseReference mContactsRef;
    private String mContactsKey;

    /**
     * Each listener is called on the main thread with a null list: after progress updates, after
     * each pass and tag task, and after a successful upload. Callers reload their own data.
     */
    private ArrayList<ContactsUpdatedListener> mContactsUpdatedListeners;
    private ContactFirstPrepareTask mFirstPrepareContactsTask;
    private ContactTagAndAddNumberTask mContactTagAndAddNumberTask;
    private ContactPostPrepareTask mPostPrepareContactsTask;
    private String mCurrentUserId;
    protected BaseActivityListener mBaseActivityListener;
    private LenaliUserPreference mLenaliUserPreference;
    /**
     * Contacts read by the most recent prepare pass; tag tasks search it for contacts whose first
     * international number matches a returned user's phone. Each pass replaces it with a new list.
     */
    private List<LenaliContact> mLenaliPhoneContacts;
    /**
     * Snapshot of incoming entries that the running first-prepare pass matches against, keyed by
     * username and compared with each contact's formatted number. It is replaced with a fresh copy
     * before each restart and cleared after a successful write.
     */
    private Map<String, LenaUserContact> mLenaUserContactsMapCopy;

    /**
     * Entries received from the Firebase listener that no pass has taken yet, keyed by username.
     * Starting a pass moves them into the copy above and clears this map.
     */
    private Map<String, LenaUserContact> mLenaUserContactsMap;
    /**
     * Filled by ContactPrepareTask, keyed by '+' followed by the contact's formatted number.
     */
    protected Map<String, LenaliContact> mLenaliContactMap;
    /**
     * Filled by NumberContactsPrepareTask, mapping formatted number to contact id.
     */
    protected Map<String, String> mContactIdsMap;

    private List<LenaliContact> mLenaliUserContacts;
    private List<LenaliContact> mLenaliComboContacts;

    /**
     * Set when restartContactsPrepareTask arrives while a first pass is running. uploadQBContacts
     * and the second pass's onPostExecute check it to start one more pass.
     */
    private boolean mIsContactsPrepareTaskRequested;

    /* User Number retrieved */
    protected int mUserNumber;

    //Qb Users List & contacts Associate with Chunks
    private List<List<LenaliContact>> mContactsChunksList;
    /**
     * Sent and received counters for the current pass's lookups; together with mIsAllChunkSent
     * they gate the final upload. The first and post passes reset all three at their start.
     */
    protected int mChunkSentCount;
    /**
     * Becomes true only after a pass has queued its last chunk, so counters that happen to match
     * earlier in the pass cannot trigger the upload.
     */
    private boolean mIsAllChunkSent;
    protected int mChunkReceivedCount;

    private String mUsername;
    /**
     * Firebase multi-path update, mapping path to value, that tag tasks fill during a pass.
     * uploadQBContacts writes it in one updateChildren call, and each new first pass replaces it.
     */
    private Map<String, Object> mQBContactsData;
    /**
     * Incremented at the start of doInBackground in the first, post and tag-and-number tasks, and
     * decremented in their onPostExecute or onCancelled. isTaskRunning reports whether it is above
     * zero.
     */
    private int mRunningTasksCount;
    private boolean mIsLoaderInitialized;
    private DatabaseReference mLenaliUserContactsRef;
    protected LenaContactsMap mLenaContactsMap;
    protected LenaContactsMap mRemoteContactMap;
    protected LenaContactsMap mPhoneContactsMap;
    /**
     * Listener registered on the current user's contacts node; kept so destroy can remove it.
     */
    protected ValueEventListener mContactsListener;
    protected ValueEventListener mLenaUserContactsListener;

    /**
     * Captures application-wide collaborators and, when a username is stored, starts listening to
     * that user's contacts node. Without a stored username no listener is added and no pass starts
     * from here.
     */
    private LenaContactsManager(BaseActivityListener baseActivityListener) {
        this.mBaseActivityListener = baseActivityListener;
        mLenaliUserPreference = LenaliUserPreference.getInstance();
        mContentResolver = LenaliApplication.getInstance().getContentResolver();
        mContactsUpdatedListeners = new ArrayList<>();
        mCurrentUserId = FirebaseUtil.getCurrentUserId();
        mLenaliPhoneContacts = new ArrayList<>();
        mIsContactsPrepareTaskRequested = false;
        mLenaUserContactsMap = new HashMap<>();

        // The stored username is both the node key that incoming entries are read from and the
        // value that formatted numbers are compared against later.
        mUsername = (String) mLenaliUserPreference.get("lena_username");

        if (mUsername != null) {
            mLenaliUserContactsRef = FirebaseUtil.getContactsRef().child(mUsername);
            // Firebase delivers these callbacks on the main thread.
            mLenaliUserContactsRef.addValueEventListener(mLenaUserContactsListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                        // Each child is parsed into a LenaUserContact and stored by username, so a
                        // repeated username overwrites the earlier entry.
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            LenaUserContact lenaUserContact = child.getValue(LenaUserContact.class);
                            mLenaUserContactsMap.put(lenaUserContact.getUsername(), lenaUserContact);
                        }

                        // Entries go to a new pass only when none is running; otherwise they stay
                        // in the map until uploadQBContacts or the second pass's onPostExecute
                        // picks them up. Example: three entries arrive while idle, so they are
                        // copied, the map is cleared and a pass starts with the copy.
                        if (mLenaUserContactsMap != null && mLenaUserContactsMap.size() > 0 && !isFirstPrepareContactsTaskRunning()) {
                            mLenaUserContactsMapCopy = new HashMap<>(mLenaUserContactsMap);
                            mLenaUserContactsMap.clear();
                            startFirstPrepareContactsTask();
                        }
                    } else if (!mLenaliUserPreference.has("lena_contacts_first_prepared") && !isFirstPrepareContactsTaskRunning()) {
                        startFirstPrepareContactsTask();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled listen is treated like an empty node: before the first pass has
                    // completed, it still starts one.
                    if (!mLenaliUserPreference.has("lena_contacts_first_prepared") && !isFirstPrepareContactsTaskRunning()) {
                        startFirstPrepareContactsTask();
                    }
                }
            });
        }
    }

    /**
     * Listeners are held until removed; the list allows duplicates, so adding the same listener
     * twice makes it called twice.
     */
    public void addContactsListener(ContactsUpdatedListener contactsUpdatedListener) {
        mContactsUpdatedListeners.add(contactsUpdatedListener);
    }

    public void removeContactsListener(ContactsUpdatedListener contactsUpdatedListener) {
        mContactsUpdatedListeners.remove(contactsUpdatedListener);
    }

    /**
     * Synchronized so two threads cannot each build an instance. The argument is used only on the
     * first call after creation or destroy; later calls return the existing instance with its
     * original listener.
     */
    public static synchronized LenaContactsManager getInstance(BaseActivityListener baseActivityListener) {
        if (instance == null) {
            instance = new LenaContactsManager(baseActivityListener);
        }
        return instance;
    }

    /**
     * Does nothing until both the first- and post-prepared flags are saved. If a first pass is
     * running, it only records the request so that pass's completion starts another. Otherwise it
     * moves pending entries into the copy and starts a pass at once.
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
     * Stops the passes and the listener and drops the singleton. cancel(true) may interrupt a
     * running doInBackground, after which onCancelled runs instead of onPostExecute.
     */
    public void destroy() {
        cancelFirstPrepareContactsTask();
        if (mLenaUserContactsListener != null && mLenaliUserContactsRef != null) {
            mLenaliUserContactsRef.removeEventListener(mLenaUserContactsListener);
        }

        if (mPostPrepareContactsTask != null && !mPostPrepareContactsTask.isCancelled()) {
            mPostPrepareContactsTask.cancel(true);
        }
        if (mContactTagAndAddNumberTask != null && !mContactTagAndAddNumberTask.isCancelled()) {
            mContactTagAndAddNumberTask.cancel(true);
        }
        // Cleared last, so a later getInstance creates a new manager and registers a new listener.
        instance = null;
    }

    /**
     * Runs the contacts query and its deduplication on the calling thread, before the task is
     * queued. The thread-pool executor lets this pass run alongside tag tasks, which use the
     * serial executor.
     */
    public synchronized void startFirstPrepareContactsTask() {
        mFirstPrepareContactsTask = new ContactFirstPrepareTask(getContactsCursor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mFirstPrepareContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mFirstPrepareContactsTask.execute();
        }
    }

    /**
     * AsyncTask keeps the RUNNING status until its onPostExecute has returned, so a task calling
     * this from its own onPostExecute still sees itself as running. The second pass's
     * onPostExecute checks identity first for that reason.
     */
    public synchronized boolean isFirstPrepareContactsTaskRunning() {
        return mFirstPrepareContactsTask != null && !mFirstPrepareContactsTask.isCancelled() && mFirstPrepareContactsTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Only a running task is cancelled; a pending or finished one is left alone.
     */
    public synchronized void cancelFirstPrepareContactsTask() {
        if (isFirstPrepareContactsTaskRunning())
            mFirstPrepareContactsTask.cancel(true);
    }

    /**
     * Starts the post-prepare pass, which tags untagged contacts and looks them up. It replaces
     * the field without cancelling an earlier post task.
     */
    public synchronized void startPostPrepareContactsTask() {
        mPostPrepareContactsTask = new ContactPostPrepareTask(getContactsCursor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mPostPrepareContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mPostPrepareContactsTask.execute();
        }
    }

    public synchronized boolean isPostPrepareContactsTaskRunning() {
        return mPostPrepareContactsTask != null && !mPostPrepareContactsTask.isCancelled() && mPostPrepareContactsTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    public synchronized void cancelPostPrepareContactsTask() {
        if (isPostPrepareContactsTaskRunning())
            mPostPrepareContactsTask.cancel(true);
    }

    /**
     * Unlike startFirstPrepareContactsTask, it first cancels the held task if that task is not
     * already cancelled, then starts a new pass.
     */
    public synchronized void firstPrepareContactsAsync() {
        if (mFirstPrepareContactsTask != null && !mFirstPrepareContactsTask.isCancelled())
            mFirstPrepareContactsTask.cancel(true);

        ContactFirstPrepareTask contactPrepareTask = new ContactFirstPrepareTask(getContactsCursor());
        mFirstPrepareContactsTask = contactPrepareTask;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            contactPrepareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            contactPrepareTask.execute();
        }
    }

    /**
     * Same pattern as firstPrepareContactsAsync, applied to the post-prepare pass.
     */
    public synchronized void postPrepareContactsAsync() {
        if (mPostPrepareContactsTask != null && !mPostPrepareContactsTask.isCancelled())
            mPostPrepareContactsTask.cancel(true);

        mPostPrepareContactsTask = new ContactPostPrepareTask(getContactsCursor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mPostPrepareContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mPostPrepareContactsTask.execute();
        }
    }

    /**
     * Tag tasks run one after another, so a newer batch waits for the previous tag task. The new
     * task receives only the users of this response.
     */
    public synchronized void tagAndAddNumberAsync(ArrayList<QBUser> users) {
        // The field always points at the newest tag task; that task's onPostExecute compares
        // against this field to know it was the last one queued.
        mContactTagAndAddNumberTask = new ContactTagAndAddNumberTask(users);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // SERIAL_EXECUTOR runs tag tasks one at a time in submission order, so two tag tasks
            // never edit contacts and mQBContactsData at the same moment.
            mContactTagAndAddNumberTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            mContactTagAndAddNumberTask.execute();
        }
    }

    /**
     * Case-insensitive search in the default locale. Names that start with the keyword come first,
     * then names that contain it elsewhere, each group in input order; null names are skipped.
     * Example: keyword 'an' over Anna, Jan, Bob gives Anna then Jan. An empty keyword puts every
     * named contact in the first group.
     */
    public synchronized List<LenaliContact> getLenaliContacts(List<LenaliContact> _contactsList, String keyword) {
        final String lowerKeyword = keyword.toLowerCase(Locale.getDefault());
        List<LenaliContact> lenaliContacts = new ArrayList<>();
        List<LenaliContact> commonContactsList = new ArrayList<>();
        for (LenaliContact contact : _contactsList) {
            if (contact.getFullName() != null) {
                if (contact.getFullName().toLowerCase(Locale.getDefault()).startsWith(lowerKeyword)) {
                    lenaliContacts.add(contact);
                } else if (contact.getFullName().toLowerCase(Locale.getDefault()).contains(lowerKeyword)) {
                    commonContactsList.add(contact);
                }
            }
        }

        lenaliContacts.addAll(commonContactsList);
        return lenaliContacts;
    }

    /**
     * Formats the current time in the same pattern hoursAgo parses, using English formatting
     * whatever the device locale.
     */
    public static String now() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
        return sdf.format(cal.getTime());
    }

    /**
     * Returns whole hours between the given timestamp and now, truncated toward zero. Example: a
     * stamp 90 minutes old gives 1; one in the future gives a negative count.
     */
    public static int hoursAgo(String datetime) {

        Calendar cal = Calendar.getInstance();
        // On a parse failure cal keeps the current time, so the result is 0.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
            cal.setTime(sdf.parse(datetime));
        } catch (ParseException e) {
        }

        return (int) ((Calendar.getInstance().getTimeInMillis() - cal.getTimeInMillis()) / 1000 / 60 / 60);
    }

    /**
     * Deletes, in one multi-path update, the copy's entries from the current user's contacts node;
     * a null value in updateChildren removes that child. Does nothing when the copy is empty or no
     * user id is known. On success the copy is cleared; on failure it is kept and the error is
     * reported.
     */
    @SuppressWarnings("deprecation")
    protected synchronized void moveLenaUserContacts() {
        if (mLenaUserContactsMapCopy != null && mLenaUserContactsMapCopy.size() > 0 && mCurrentUserId != null) {
            final Map<String, Object> lenaliUserContactsData = new HashMap<>();
            for (LenaUserContact lenaUserContact : mLenaUserContactsMapCopy.values()) {
                lenaliUserContactsData.put(FirebaseUtil.getContactsPath() + mUsername + "/" + lenaUserContact.getUsername(), null);
            }

            FirebaseUtil.getBaseRef().updateChildren(lenaliUserContactsData, new DatabaseReference.CompletionListener() {
                @Override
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
     * Writes the direct link entries a pass gathered. The copy reference is captured now, and on
     * success the copy is cleared and dropped only if no newer pass has replaced it meanwhile, so
     * a restart's fresh copy is not wiped.
     */
    protected synchronized void uploadContacts(final Map<String, Object> contactsData, final ArrayList<LenaliContact> contactsList) {
        final Map<String, LenaUserContact> usedCopy = mLenaUserContactsMapCopy;
        FirebaseUtil.getBaseRef().updateChildren(contactsData, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    // The caller's map is cleared after a successful write, so it must not hold
                    // data still to be sent.
                    contactsData.clear();

                    if (mLenaUserContactsMapCopy != null && mLenaUserContactsMapCopy == usedCopy) {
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
     * Called on the pass's thread right after a lookup is posted; answers are counted by
     * countChunkReceived in the callback.
     */
    protected synchronized void countChunkSent() {
        mChunkSentCount++;
    }

    /**
     * Called first in both the success and error paths, so every answer adds one whatever its
     * outcome.
     */
    private synchronized void countChunkReceived() {
        mChunkReceivedCount++;
    }

    /**
     * The final upload runs only when all chunks are sent, at least one was sent, every one has
     * answered and no tag task is still running. The flag and counters are reset first, so a later
     * answer cannot pass this test again. It must run on the main thread.
     */
    private void uploadIfAllChunksReceived() {
        // Example: 250 numbers go out as chunks of 100, 100 and 50, so the sent count is 3. After
        // the third answer the received count is 3, and the upload runs once the newest tag task
        // has finished. A pass with no lookups keeps the sent count at 0 and never uploads here.
        if (mIsAllChunkSent && mChunkSentCount > 0 && mChunkSentCount == mChunkReceivedCount
                && (mContactTagAndAddNumberTask == null || mContactTagAndAddNumberTask.getStatus() == AsyncTask.Status.FINISHED)) {
            mContactsChunksList.clear();
            mIsAllChunkSent = false;
            mChunkSentCount = 0;
            mChunkReceivedCount = 0;
            uploadQBContacts();
        }
    }

    /**
     * Sends one chunk. The caller's lists are copied and then cleared, which lets the pass keep
     * filling the same lists and send again at the next 100. The request is posted to the main
     * thread for page 1 with up to 100 results, matching the chunk size.
     */
    private synchronized void getUsersByLogins(ArrayList<String> usersLogins, ArrayList<LenaliContact> contactsList) {
        final ArrayList<String> usersLoginsCopy = new ArrayList<>(usersLogins);
        usersLogins.clear();
        final ArrayList<LenaliContact> contactsListCopy = new ArrayList<>(contactsList);
        contactsList.clear();

        ((Activity) mBaseActivityListener).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QBUsers.getUsersByPhoneNumbers(usersLoginsCopy, getQBPagedRequestBuilder(1, 100)).performAsync(mGetUsersByLoginsCallback);
            }
        });

        // The sent count rises after the post, on the calling thread; the answer arrives through
        // mGetUsersByLoginsCallback.
        mContactsChunksList.add(contactsListCopy);
        countChunkSent();
    }

    /**
     * Shared callback for every chunk lookup of every pass. A non-empty answer goes to a tag task,
     * whose onPostExecute does the completion check. An empty answer or an error checks directly,
     * so each answer is counted once either way.
     */
    private QBEntityCallback<ArrayList<QBUser>> mGetUsersByLoginsCallback = new QBEntityCallback<ArrayList<QBUser>>() {
        @Override
        public void onSuccess(ArrayList<QBUser> users, Bundle bundle) {
            countChunkReceived();
            if (!users.isEmpty()) {
                tagAndAddNumberAsync(users);
            } else {
                uploadIfAllChunksReceived();
            }
        }

        @Override
        public void onError(QBResponseException e) {
            countChunkReceived();
            uploadIfAllChunksReceived();
        }
    };

    /**
     * Adds the number to the contact and saves it; a null contact is ignored. Because the method
     * is synchronized on the manager, saves made through it do not overlap.
     */
    private synchronized void createOrUpdateLenaliContact(LenaliContact lenaliContact, LenaliNumber lenaliNumber) {
        if (lenaliContact != null) {
            lenaliContact.addLenaliUserNumber(lenaliNumber);
            lenaliContact.save();
        }
    }

    /**
     * Writes the accumulated lookup results in one updateChildren call and then decides the next
     * pass. On the first success it saves the first-prepared flag and starts a second pass, which
     * takes the tag-only branch. Later successes start another pass only if one was requested or
     * entries are waiting. Listeners are notified only after success.
     */
    protected synchronized void uploadQBContacts() {
        FirebaseUtil.getBaseRef().updateChildren(mQBContactsData, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    mQBContactsData.clear();
                    if (!mLenaliUserPreference.has("lena_contacts_first_prepared")) {
                        mLenaliUserPreference.save("lena_contacts_first_prepared", true);

                        if (!isFirstPrepareContactsTaskRunning()) {
                            startFirstPrepareContactsTask();
                        }
                    } else if (mIsContactsPrepareTaskRequested || (mLenaUserContactsMap != null && mLenaUserContactsMap.size() > 0)) {
                        if (!isFirstPrepareContactsTaskRunning()) {
                            // Pending entries move into the copy before the pass starts, so
                            // entries arriving later collect in the emptied map for the next
                            // round.
                            mLenaUserContactsMapCopy = new HashMap<>(mLenaUserContactsMap);
                            mLenaUserContactsMap.clear();
                            mIsContactsPrepareTaskRequested = false;
                            startFirstPrepareContactsTask();
                        }
                    }

                    for (ContactsUpdatedListener contactsUpdatedListener : mContactsUpdatedListeners) {
                        contactsUpdatedListener.onContactsUpdated(null);
                    }
                } else {
                    FirebaseCrash.report(databaseError.toException());
                }
            }
        });
    }

    /**
     * Prepares the app's sync account. A one-time step, remembered by a preference key, removes
     * accounts of two fixed types. If no account of the app's own type is visible, those types are
     * removed again, both prepare flags are cleared and the cached account is dropped, so the
     * contact passes start over. Needs GET_ACCOUNTS; without it the method returns before creating
     * anything.
     */
    public static void initializeSyncAccount() {
        Context context = LenaliApplication.getInstance().getApplicationContext();
        if (!LenaliUserPreference.getInstance().has("VERCODE_12_CONTACTS_PATCH")) {
            deleteSyncAccount("ml.lenali.lenandroid");
            deleteSyncAccount("ml.lenali.lenafrica");
            LenaliUserPreference.getInstance().save("VERCODE_12_CONTACTS_PATCH", true);
        }

        // Without GET_ACCOUNTS, isSyncAccountCreated returns false, so this reset branch runs on
        // every call in that state.
        if (!isSyncAccountCreated(context)) {
            deleteSyncAccount("ml.lenali.lenandroid");
            deleteSyncAccount("ml.lenali.lenafrica");
            if (LenaliUserPreference.getInstance().has("lena_contacts_first_prepared")) {
                LenaliUserPreference.getInstance().delete("lena_contacts_first_prepared");
            }
            if (LenaliUserPreference.getInstance().has("lena_contacts_post_prepared")) {
                LenaliUserPreference.getInstance().delete("lena_contacts_post_prepared");
            }
            mAccount = null;
        }

        // A cached account from an earlier call ends the method here.
        if (mAccount != null) {
            return;
        }

        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        if (ActivityCompat.checkSelfPermission(LenaliApplication.getInstance(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The account type is the package name, and only the first account of that type is used.
        Account[] accounts = accountManager.getAccountsByType(context.getPackageName());

        if (accounts.length == 0) {
            // Adds the account with no password or extras. On success the flag that
            // doContactsFirstUpload saves is removed; any exception leaves mAccount null.
            Account account = new Account(context.getString(R.string.sync_account_name), context.getPackageName());
            try {
                accountManager.addAccountExplicitly(account, null, null);
                mAccount = account;
                LenaliUserPreference.getInstance().delete("lena_contacts_formatted");
            } catch (Exception e) {
                mAccount = null;
            }

        } else {
            mAccount = accounts[0];
        }
    }

    /**
     * It returns false without GET_ACCOUNTS, even if an account
     * exists.
     */
    public static boolean isSyncAccountCreated(Context context) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        if (ActivityCompat.checkSelfPermission(LenaliApplication.getInstance(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Looks only at accounts whose type is the package name.
        Account[] accounts = accountManager.getAccountsByType(context.getPackageName());

        return accounts.length != 0;
    }

    /**
     * Removes the first account of the given type, if there is one, with no callbacks. It uses the
     * four-argument removeAccount from LOLLIPOP_MR1 and the three-argument form before that. When
     * an account is removed, both prepare flags are cleared and the cached account is reset.
     * Without GET_ACCOUNTS nothing happens, and exceptions are swallowed.
     */
    public static void deleteSyncAccount(String accountType) {
        try {
            AccountManager accountManager = (AccountManager) LenaliApplication.getInstance().getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);
            if (ActivityCompat.checkSelfPermission(LenaliApplication.getInstance(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Account[] accounts = accountManager.getAccountsByType(accountType);
            if (accounts.length > 0) {
                Account deleteAccount = accounts[0];
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    accountManager.removeAccount(deleteAccount, null, null, null);
                } else {
                    accountManager.removeAccount(deleteAccount, null, null);
                }
                if (LenaliUserPreference.getInstance().has("lena_contacts_first_prepared")) {
                    LenaliUserPreference.getInstance().delete("lena_contacts_first_prepared");
                }
                if (LenaliUserPreference.getInstance().has("lena_contacts_post_prepared")) {
                    LenaliUserPreference.getInstance().delete("lena_contacts_post_prepared");
                }

                mAccount = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Wraps the id in a one-element list and sends it through the batch delete.
     */
    public void delete(String contactId) {
        ArrayList<String> idsArray = new ArrayList<>();
        idsArray.add(contactId);

        deleteMultipleContactsAtOnce(idsArray);
    }

    /**
     * Builds one delete per id, each removing every raw contact whose CONTACT_ID equals that id,
     * and applies them in one applyBatch call. Failures are swallowed, so callers cannot tell
     * whether anything was removed; an empty list sends an empty batch.
     */
    public void deleteMultipleContactsAtOnce(List<String> idsList) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        for (String id : idsList) {
            String[] args = new String[]{id};
            ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                    .withSelection(ContactsContract.RawContacts.CONTACT_ID + " = ?", args)
                    .build());
        }

        // Commit the operation
        try {
            mContentResolver.applyBatch(ContactsContract.AUTHORITY,
                    ops);
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized so increments from concurrent tasks are not lost; the getters below read the
     * value without locking.
     */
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
     * True while any counted task is between the start of its doInBackground and its completion
     * callback.
     */
    public boolean isTaskRunning() {
        return getRunningTasksCount() > 0;
    }

    /**
     * Writes a copy of the given data, so the caller may clear or reuse its map and list at once.
     * On success the copied contacts are tagged on a background task. On failure the user sees an
     * error message and the error is reported.
     */
    protected synchronized void uploadContactsChunk(final Map<String, Object> contactsData, final ArrayList<LenaliContact> contactsList) {
        final Map<String, Object> contactsDataCopy = new HashMap<>(contactsData);
        final ArrayList<LenaliContact> contactsListCopy = new ArrayList<>(contactsList);
        FirebaseUtil.getBaseRef().updateChildren(contactsDataCopy, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    ContactTaggingTask contactTaggingTask = new ContactTaggingTask(contactsListCopy);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        contactTaggingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        contactTaggingTask.execute();
                    }
                } else {
                    mBaseActivityListener.showSnackErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
                    FirebaseCrash.report(databaseError.toException());
                }
            }
        });
    }

    /**
     * Builds a paging request; the chunk lookup asks for page 1 with 100 per page.
     */
    protected QBPagedRequestBuilder getQBPagedRequestBuilder(int page, int perPage) {
        QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
        pagedRequestBuilder.setPage(page);
        pagedRequestBuilder.setPerPage(perPage);

        return pagedRequestBuilder;
    }

    /**
     * Looks up one page of numbers through the same callback as the chunk lookups, so its answer
     * adds to the received count.
     */
    private void retrieveContactsFromPage(int page, ArrayList<String> phoneNumbers) {
        QBUsers.getUsersByPhoneNumbers(phoneNumbers, getQBPagedRequestBuilder(page, 100)).performAsync(mGetUsersByLoginsCallback);
    }

    /**
     * Requests one page of all users, 100 per page; mQBEntityAllCallback handles each page and
     * asks for the next.
     */
    private void retrieveAllUsersFromPage(int page) {
        QBUsers.getUsers(getQBPagedRequestBuilder(page, 100)).performAsync(mQBEntityAllCallback);
    }

    /**
     * Counts users across pages in mUserNumber and requests the next page while the count stays at
     * or below the reported total. Example: with a total of 250 and mUserNumber starting at 1,
     * pages of 100, 100 and 50 bring it to 251, so no fourth page is requested. Errors end the
     * paging without any action.
     */
    protected QBEntityCallback<ArrayList<QBUser>> mQBEntityAllCallback = new QBEntityCallback<ArrayList<QBUser>>() {
        @Override
        public void onSuccess(ArrayList<QBUser> users, Bundle params) {
            for (QBUser user : users) {
                mUserNumber++;
            }

            // Both values come from the response bundle; the page number is used only to ask for
            // the next one.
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

    /**
     * Columns, selection and sort order for the contact-level cursor that getContactsCursor
     * builds: visible contacts with a non-empty name and at least one phone number. The index
     * constants name positions in PROJECTION.
     */
    public interface ContactsQuery {

        @SuppressLint("InlinedApi")
        private static String[] buildProjection() {
            return new String[]{
                    Contacts._ID, // 0
                    Contacts.LOOKUP_KEY, // 1
                    LenaliUtils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME, // 2
                    LenaliUtils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI : Contacts._ID, // 3
                    SORT_ORDER
            };
        }

        int ID = 0;
        int LOOKUP_KEY = 1;
        int DISPLAY_NAME = 2;
        int PHOTO_THUMBNAIL_DATA = 3;
        int SORT_KEY = 2;
        int QUERY_ID = 1;

        Uri CONTENT_URI = Contacts.CONTENT_URI;
        Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;

        @SuppressLint("InlinedApi")
        static final String SELECTION = buildSelection();
        static final String[] ARGS = buildArgs();
        @SuppressLint("InlinedApi")
        static final String SORT_ORDER = LenaliUtils.hasHoneycomb() ? Contacts.SORT_KEY_PRIMARY
                : Contacts.DISPLAY_NAME;

        // Built after SORT_ORDER, which the projection uses
        String[] PROJECTION = buildProjection();

        /**
         * The selection has no placeholders, which is why ARGS is null.
         */
        private static String buildSelection() {
            StringBuilder b = new StringBuilder();
            b.append(LenaliUtils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME);
            b.append("<>'' AND ");
            b.append(Contacts.IN_VISIBLE_GROUP).append("=1 AND ");
            b.append(Contacts.HAS_PHONE_NUMBER).append("=1");
            return b.toString();
        }

        private static String[] buildArgs() {
            return null;
        }
    }

    /**
     * Data-table variant of ContactsQuery with its own QUERY_ID of 100; the selection is bound
     * entirely through ARGS.
     */
    public interface ContactsQuery0 {

        @SuppressLint("InlinedApi")
        private static String[] buildProjection() {
            return new String[]{
                    Contacts._ID, // 0
                    Contacts.LOOKUP_KEY, // 1
                    LenaliUtils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME, // 2
                    LenaliUtils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI : Contacts._ID, // 3
                    SORT_ORDER
            };
        }

        int ID = 0;
        int LOOKUP_KEY = 1;
        int DISPLAY_NAME = 2;
        int PHOTO_THUMBNAIL_DATA = 3;
        int SORT_KEY = 4;
        int PHONE_NUMBER = 5;
        int QUERY_ID = 100;

        Uri CONTENT_URI = Data.CONTENT_URI;

        @SuppressLint("InlinedApi")
        static final String SELECTION = Data.MIMETYPE + " = ? AND ? IS NOT NULL AND ?<>'' AND ? IS NOT NULL AND ?<>'' AND ? = ?";

        static final String[] ARGS = buildArgs();

        @SuppressLint("InlinedApi")
        static final String SORT_ORDER = LenaliUtils.hasHoneycomb() ? Contacts.SORT_KEY_PRIMARY
                : Contacts.DISPLAY_NAME;

        // Built after SORT_ORDER, which the projection uses
        String[] PROJECTION = buildProjection();

        /**
         * Seven arguments, one for each placeholder in SELECTION, in order.
         */
        @SuppressLint("InlinedApi")
        private static String[] buildArgs() {
            return new String[]{
                    Phone.CONTENT_ITEM_TYPE,
                    Phone.NUMBER,
                    Phone.NUMBER,
                    LenaliUtils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME,
                    LenaliUtils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME,
                    RawContacts.ACCOUNT_TYPE,
                    ResourceUtils.getString(R.string.sync_account_type)
            };
        }
    }

    /**
     * Selects phone rows of the app's sync account whose phone TYPE equals a configured resource
     * value and that have a non-empty number and name; getTaggedContactsCursor runs it.
     */
    public interface TaggedContactsQuery {

        @SuppressLint("InlinedApi")
        private static String[] buildProjection() {
            return new String[]{
                    Phone._ID, // 0
                    Phone.LOOKUP_KEY, // 1
                    LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME, // 2
                    LenaliUtils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI : Contacts._ID, // 3
                    SORT_ORDER
            };
        }

        int ID = 0;
        int LOOKUP_KEY = 1;
        int DISPLAY_NAME = 2;
        int PHOTO_THUMBNAIL_DATA = 3;
        int SORT_KEY = 4;
        int PHONE_NUMBER = 5;
        int QUERY_ID = 15;

        Uri CONTENT_URI = Data.CONTENT_URI;

        @SuppressLint("InlinedApi")
        static final String SELECTION = buildSelection();
        static final String[] ARGS = buildArgs();
        @SuppressLint("InlinedApi")
        static final String SORT_ORDER = LenaliUtils.hasHoneycomb() ? Contacts.SORT_KEY_PRIMARY
                : Contacts.DISPLAY_NAME;

        // Built after SORT_ORDER, which the projection uses
        String[] PROJECTION = buildProjection();

        private static String buildSelection() {
            StringBuilder b = new StringBuilder();
            b.append(RawContacts.ACCOUNT_TYPE).append("= ? AND ");
            b.append(Phone.TYPE).append("= ? AND ");
            b.append(Phone.NUMBER).append(" IS NOT NULL AND ");
            b.append(Phone.NUMBER).append("  <>'' AND ");
            b.append(LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME).append(" IS NOT NULL AND ");
            b.append(LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME).append(" <>''");
            return b.toString();
        }

        /**
         * Two arguments for the two placeholders: first the account type, then the phone type
         * value.
         */
        private static String[] buildArgs() {
            return new String[]{
                    ResourceUtils.getString(R.string.sync_account_type),
                    ResourceUtils.getString(R.string.sync_international_numer)
            };
        }
    }

    /**
     * Selects phone rows of the app's sync account that carry the configured label and have a
     * non-empty number, DATA4, DATA5 and name. These columns are exposed as LENALI_TAG,
     * LENALI_NUMBER and LENALI_UID. getLenaliContactsCursor and getAllContactsCursor read it.
     */
    public interface LenaliContactsQuery {

        /**
         * Declared before SORT_ORDER, which the projection reads. This works because SORT_ORDER
         * here is a compile-time constant string that Java inlines, unlike the conditional
         * SORT_ORDER in ContactsQuery.
         */
        String[] PROJECTION = buildProjection();

        @SuppressLint("InlinedApi")
        private static String[] buildProjection() {
            return new String[]{
                    Phone._ID, // 0
                    Phone.LOOKUP_KEY, // 1
                    LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME, // 2
                    LenaliUtils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI : Contacts._ID, // 3
                    SORT_ORDER,
                    Phone.NUMBER, // 5
                    Phone.LABEL, // 6
                    Data.DATA4, // 7
                    Data.DATA5 // 8
            };
        }

        int ID = 0;
        int LOOKUP_KEY = 1;
        int DISPLAY_NAME = 2;
        int PHOTO_THUMBNAIL_DATA = 3;
        int SORT_KEY = 4;
        int PHONE_NUMBER = 5;
        int LENALI_TAG = 6;
        int LENALI_NUMBER = 7;
        int LENALI_UID = 8;
        int QUERY_ID = 5;

        Uri CONTENT_URI = Data.CONTENT_URI;
        Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;

        @SuppressLint("InlinedApi")
        static final String SELECTION = buildSelection();
        static final String[] ARGS = buildArgs();
        @SuppressLint("InlinedApi")
        static final String SORT_ORDER = Phone.DISPLAY_NAME;

        private static String buildSelection() {
            StringBuilder b = new StringBuilder();
            b.append(RawContacts.ACCOUNT_TYPE).append("= ? AND ");
            b.append(Phone.LABEL).append("= ? AND ");
            b.append(Phone.NUMBER).append(" IS NOT NULL AND ");
            b.append(Phone.NUMBER).append("  <>'' AND ");
            b.append(Data.DATA4).append(" IS NOT NULL AND ");
            b.append(Data.DATA4).append("  <>'' AND ");
            b.append(Data.DATA5).append(" IS NOT NULL AND ");
            b.append(Data.DATA5).append("  <>'' AND ");
            b.append(LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME).append(" IS NOT NULL AND ");
            b.append(LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME).append(" <>''");
            return b.toString();
        }

        private static String[] buildArgs() {
            return new String[]{
                    ResourceUtils.getString(R.string.sync_account_type),
                    ResourceUtils.getString(R.string.addressbook_label)
            };
        }
    }

    /**
     * Same columns as LenaliContactsQuery, but DATA4 must equal a third argument. isLenaliNumber
     * passes the number there and supplies its own three-element array instead of ARGS.
     */
    public interface LenaliOneContactQuery {

        String[] PROJECTION = buildProjection();

        @SuppressLint("InlinedApi")
        private static String[] buildProjection() {
            return new String[]{
                    Phone._ID, // 0
                    Phone.LOOKUP_KEY, // 1
                    LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME, // 2
                    LenaliUtils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI : Contacts._ID, // 3
                    SORT_ORDER,
                    Phone.NUMBER, // 5
                    Phone.LABEL, // 6
                    Data.DATA4, // 7
                    Data.DATA5 // 8
            };
        }

        int ID = 0;
        int LOOKUP_KEY = 1;
        int DISPLAY_NAME = 2;
        int PHOTO_THUMBNAIL_DATA = 3;
        int SORT_KEY = 4;
        int PHONE_NUMBER = 5;
        int LENALI_TAG = 6;
        int LENALI_NUMBER = 7;
        int LENALI_UID = 8;
        int QUERY_ID = 5;

        Uri CONTENT_URI = Data.CONTENT_URI;
        Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;

        @SuppressLint("InlinedApi")
        static final String SELECTION = buildSelection();
        static final String[] ARGS = buildArgs();
        @SuppressLint("InlinedApi")
        static final String SORT_ORDER = Phone.DISPLAY_NAME;

        private static String buildSelection() {
            StringBuilder b = new StringBuilder();
            b.append(RawContacts.ACCOUNT_TYPE).append("= ? AND ");
            b.append(Phone.LABEL).append("= ? AND ");
            b.append(Phone.NUMBER).append(" IS NOT NULL AND ");
            b.append(Phone.NUMBER).append("  <>'' AND ");
            b.append(Data.DATA4).append(" IS NOT NULL AND ");
            // This placeholder makes SELECTION need three arguments: account type, label, then the
            // DATA4 value.
            b.append(Data.DATA4).append("  = ? AND ");
            b.append(Data.DATA5).append(" IS NOT NULL AND ");
            b.append(Data.DATA5).append("  <>'' AND ");
            b.append(LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME).append(" IS NOT NULL AND ");
            b.append(LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME).append(" <>''");
            return b.toString();
        }

        private static String[] buildArgs() {
            return new String[]{
                    ResourceUtils.getString(R.string.sync_account_type),
                    ResourceUtils.getString(R.string.addressbook_label)
            };
        }
    }

    /**
     * Same as LenaliContactsQuery except for the DATA5 test; getAllContactsCursor appends these
     * rows after the labelled rows that have a DATA5 value.
     */
    public interface AllContactsQuery {

        String[] PROJECTION = buildProjection();

        @SuppressLint("InlinedApi")
        private static String[] buildProjection() {
            return new String[]{
                    Phone._ID, // 0
                    Phone.LOOKUP_KEY, // 1
                    LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME, // 2
                    LenaliUtils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI : Contacts._ID, // 3
                    SORT_ORDER,
                    Phone.NUMBER, // 5
                    Phone.LABEL, // 6
                    Data.DATA4, // 7
                    Data.DATA5 // 8
            };
        }

        int ID = 0;
        int LOOKUP_KEY = 1;
        int DISPLAY_NAME = 2;
        int PHOTO_THUMBNAIL_DATA = 3;
        int SORT_KEY = 4;
        int PHONE_NUMBER = 5;
        int LENALI_TAG = 6;
        int LENALI_NUMBER = 7;
        int LENALI_UID = 8;
        int QUERY_ID = 5;

        Uri CONTENT_URI = Data.CONTENT_URI;
        Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;

        @SuppressLint("InlinedApi")
        static final String SELECTION = buildSelection();
        static final String[] ARGS = buildArgs();
        @SuppressLint("InlinedApi")
        static final String SORT_ORDER = Phone.DISPLAY_NAME;

        private static String buildSelection() {
            StringBuilder b = new StringBuilder();
            b.append(RawContacts.ACCOUNT_TYPE).append("= ? AND ");
            b.append(Phone.LABEL).append("= ? AND ");
            b.append(Phone.NUMBER).append(" IS NOT NULL AND ");
            b.append(Phone.NUMBER).append("  <>'' AND ");
            // The only change from LenaliContactsQuery: DATA5 must be NULL, and DATA4 is not
            // tested.
            b.append(Data.DATA5).append(" IS NULL AND ");
            b.append(LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME).append(" IS NOT NULL AND ");
            b.append(LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME).append(" <>''");
            return b.toString();
        }

        private static String[] buildArgs() {
            return new String[]{
                    ResourceUtils.getString(R.string.sync_account_type),
                    ResourceUtils.getString(R.string.addressbook_label)
            };
        }
    }

    /**
     * Selects phone rows from any account type other than the app's sync account that have a
     * non-empty number and name, sorted by display name; getNoLanaliContactsCursor runs it.
     */
    public interface NoLenaliContactsQuery {

        String[] PROJECTION = buildProjection();

        @SuppressLint("InlinedApi")
        private static String[] buildProjection() {
            return new String[]{
                    Phone._ID, // 0
                    Phone.LOOKUP_KEY, // 1
                    LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME, // 2
                    LenaliUtils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI : Contacts._ID, // 3
                    LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME // 4
            };
        }

        int ID = 0;
        int LOOKUP_KEY = 1;
        int DISPLAY_NAME = 2;
        int PHOTO_THUMBNAIL_DATA = 3;
        int SORT_KEY = 4;
        int PHONE_NUMBER = 5;
        int QUERY_ID = 10;

        Uri CONTENT_URI = Data.CONTENT_URI;
        Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;

        @SuppressLint("InlinedApi")
        static final String SELECTION = buildSelection();
        static final String[] ARGS = buildArgs();
        @SuppressLint("InlinedApi")
        static final String SORT_ORDER = buildSortOrder();

        private static String buildSelection() {
            StringBuilder b = new StringBuilder();
            // '<> ?' excludes the sync account type, and the mimetype argument keeps only phone
            // rows.
            b.append(RawContacts.ACCOUNT_TYPE).append("<> ? AND ");
            b.append(Data.MIMETYPE).append("= ? AND ");
            b.append(Phone.NUMBER).append(" IS NOT NULL AND ");
            b.append(Phone.NUMBER).append("  <>'' AND ");
            b.append(LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME).append(" IS NOT NULL AND ");
            b.append(LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME).append(" <>''");
            return b.toString();
        }

        private static String[] buildArgs() {
            return new String[]{
                    ResourceUtils.getString(R.string.sync_account_type),
                    Phone.CONTENT_ITEM_TYPE
            };
        }

        @SuppressLint("InlinedApi")
        private static String buildSortOrder() {
            return LenaliUtils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY
                    : Contacts.DISPLAY_NAME;
        }
    }

    /**
     * Selects every phone row with a non-empty number and name, from any account, in three
     * columns; NumberContactsPrepareTask reads ID, DISPLAY_NAME and PHONE_NUMBER through it.
     */
    public interface NumberContactsQuery {

        String[] PROJECTION = buildProjection();

        @SuppressLint("InlinedApi")
        private static String[] buildProjection() {
            return new String[]{
                    Phone._ID, // 0
                    LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME, // 1
                    Phone.NUMBER // 2
            };
        }

        int ID = 0;
        int DISPLAY_NAME = 1;
        int PHONE_NUMBER = 2;
        int QUERY_ID = 3;

        Uri CONTENT_URI = Data.CONTENT_URI;

        @SuppressLint("InlinedApi")
        static final String SELECTION = buildSelection();
        static final String[] ARGS = buildArgs();
        @SuppressLint("InlinedApi")
        static final String SORT_ORDER = buildSortOrder();

        private static String buildSelection() {
            StringBuilder b = new StringBuilder();
            b.append(Phone.NUMBER).append(" IS NOT NULL AND ");
            b.append(Phone.NUMBER).append("  <>'' AND ");
            b.append(LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME).append(" IS NOT NULL AND ");
            b.append(LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME).append(" <>''");
            return b.toString();
        }

        /**
         * No placeholders, so no arguments.
         */
        private static String[] buildArgs() {
            return null;
        }

        @SuppressLint("InlinedApi")
        private static String buildSortOrder() {
            return LenaliUtils.hasHoneycomb() ? Contacts.SORT_KEY_PRIMARY
                    : Contacts.DISPLAY_NAME;
        }
    }

    /**
     * Older prepare pass. It refreshes each contact, keeps those that are untagged and have a
     * formatted number other than the current username, and sends their '+'-prefixed numbers in
     * chunks of 100. It also carries helpers that upload or diff a contact map and fill in user
     * details from Firebase.
     */
    class ContactPrepareTask extends AsyncTask<Void, Void, Void> {

        private Cursor mCursor;
        private int mUpdateCount;

        public ContactPrepareTask(Cursor _cursor) {
            mCursor = _cursor;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(Void... param) {
            // A missing or closed cursor, or no signed-in user, ends the pass before any shared
            // state changes.
            if (mCursor == null || mCursor.isClosed())
                return null;

            if (FirebaseUtil.getCurrentUserId() == null)
                return null;

            Map<String, Object> qbContactsData = new HashMap<>();
            ArrayList<LenaliContact> lenaliContactsList = new ArrayList<>();
            mLenaliContactMap = new HashMap<>();
            List<String> numbersList = new ArrayList<>();
            LenaliContact lenaliContact;
            mIsAllChunkSent = false;

            String username = (String) mLenaliUserPreference.get("lena_username");

            // The loop also stops if the cursor is closed elsewhere while it runs.
            while (!mCursor.isClosed() && mCursor.moveToNext()) {
                String androidId = mCursor.getString(ContactsQuery.ID);
                lenaliContact = new LenaliContact();
                lenaliContact.setAndroidId(androidId);
                lenaliContact.refresh();

                if (!lenaliContact.isLenaliAccountTagged() && lenaliContact.hasFormattedNumber() && !lenaliContact.getFirstFormattedNumber().equalsIgnoreCase(username)) {
                    // Keyed with a leading '+', the same form that is sent in the lookup.
                    mLenaliContactMap.put("+" + lenaliContact.getFirstFormattedNumber(), lenaliContact);
                    numbersList.add("+" + lenaliContact.getFirstFormattedNumber());

                    // getUsersByLogins clears numbersList, so this fires again at each further 100
                    // numbers.
                    if (numbersList.size() == 100) {
                        getUsersByLogins((ArrayList<String>) numbersList, null);
                    }
                }
            }

            if (numbersList.size() > 0) {
                getUsersByLogins((ArrayList<String>) numbersList, null);
            }
            // Set only after the last chunk is queued, so the completion check cannot pass partway
            // through the pass.
            mIsAllChunkSent = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Resets the page counter that mQBEntityAllCallback uses.
            mUserNumber = 1;
        }

        /**
         * For each entry, reads the user record at its username; if found, copies uid and name
         * into the entry and marks it as a user. Once every read has answered, it writes the
         * updated entries in one call. A cancelled read is not counted, so the final write then
         * does not run.
         */
        protected void retrieveLenaliContacts(LenaContactsMap _contactsMap) {
            final Map<String, Object> contactsData = new HashMap<>();
            mUpdateCount = 0;

            for (final String key : _contactsMap.getContactsMap().keySet()) {
                final LenaPerson temp = _contactsMap.getContactsMap().get(key);
                FirebaseUtil.getUsernameRef().child(temp.getUsername()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        mUpdateCount++;
                        if (snapshot.exists()) {
                            LenaPerson lenaPerson = snapshot.getValue(LenaPerson.class);
                            if (lenaPerson != null) {
                                temp.setUid(lenaPerson.getUid());
                                temp.setName(lenaPerson.getName());
                                temp.setLenaUser(true);
                                // Without a contacts key the details are still copied into the
                                // entry, but nothing is queued for writing.
                                if (mContactsKey != null) {
                                    contactsData.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + key, new ObjectMapper().convertValue(temp, Map.class));
                                }
                            }
                        }

                        // Example: with 3 entries, the write happens on the third answer, whether
                        // or not each user record existed.
                        if (_contactsMap.getContactsMap().size() == mUpdateCount) {
                            FirebaseUtil.getBaseRef().updateChildren(contactsData, new DatabaseReference.CompletionListener() {
                                @Override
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
         * Replaces the whole node at mContactsRef with the given map. On success it saves the
         * formatted flag and then fills in user details for every entry. Returns at once while
         * mContactsRef is null.
         */
        protected void doContactsFirstUpload(final LenaContactsMap _contactsMapToUpload) {
            if (mContactsRef == null)
                return;

            mContactsRef.setValue(_contactsMapToUpload, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        mLenaliUserPreference.save("lena_contacts_formatted", true);
                        setLenaliContacts(_contactsMapToUpload);
                    }
                }
            });
        }

        /**
         * Brings the remote map in line with the phone map in one multi-path update. Remote keys
         * missing from the phone map are deleted, new keys are written, and shared keys are
         * rewritten when name plus number differ. Only added or changed entries then get user
         * details. Returns early without a key or remote map, or with an empty phone map, so an
         * empty phone list deletes nothing.
         */
        protected void doContactsUpdate(final LenaContactsMap _contactsMapToUpdate) {
            if (mContactsKey == null || mRemoteContactMap == null || _contactsMapToUpdate.getContactsMap().isEmpty())
                return;

            final LenaContactsMap updatedContactsMap = new LenaContactsMap();
            final Map<String, Object> contactsData = new HashMap<>();

            // Set difference of remote keys minus phone keys; each of these gets a null value,
            // which deletes it.
            Set<String> contactKeysToDelete = new HashSet<>(mRemoteContactMap.getContactsMap().keySet());
            contactKeysToDelete.removeAll(_contactsMapToUpdate.getContactsMap().keySet());
            for (String key : contactKeysToDelete) {
                contactsData.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId()
                        + "/contacts/" + mContactsKey
                        + "/contactsMap/" + key, null);
            }

            Set<String> contactKeysToUpdateCheck = new HashSet<>();
            Set<String> contactKeysToAddCheck = new HashSet<>();
            for (String key : _contactsMapToUpdate.getContactsMap().keySet()) {
                if (!mRemoteContactMap.getContactsMap().containsKey(key)) {
                    contactKeysToAddCheck.add(key);
                    contactsData.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId()
                            + "/contacts/" + mContactsKey
                            + "/contactsMap/" + key, new ObjectMapper().convertValue(_contactsMapToUpdate.getContactsMap().get(key), Map.class));
                    updatedContactsMap.getContactsMap().put(key, _contactsMapToUpdate.getContactsMap().get(key));
                } else {
                    // remoteKey is built from the phone map and phoneKey from the remote map; the
                    // test compares their hash codes. Example: 'Ann+1555' against 'Ann+1556'
                    // differ only in the last character, so their String hash codes differ by
                    // exactly 1 and the entry is rewritten.
                    String remoteKey = _contactsMapToUpdate.getContactsMap().get(key).getPhoneName() +
                            _contactsMapToUpdate.getContactsMap().get(key).getPhoneNumber();
                    String phoneKey = mRemoteContactMap.getContactsMap().get(key).getPhoneName()
                            + mRemoteContactMap.getContactsMap().get(key).getPhoneNumber();

                    int remoteKeyHashCode = remoteKey.hashCode();
                    int phoneKeyHashCode = phoneKey.hashCode();
                    if (remoteKeyHashCode != phoneKeyHashCode) {
                        contactKeysToUpdateCheck.add(key);
                        contactKeysToAddCheck.add(key);
                        contactsData.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId()
                                        + "/contacts/" + mContactsKey
                                        + "/contactsMap/" + key,
                                new ObjectMapper().convertValue(_contactsMapToUpdate.getContactsMap().get(key), Map.class));
                        updatedContactsMap.getContactsMap().put(key, _contactsMapToUpdate.getContactsMap().get(key));
                    }
                }
            }

            // Nothing is sent when the maps already agree.
            if (!contactsData.isEmpty()) {
                FirebaseUtil.getBaseRef().updateChildren(contactsData, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError == null) {
                            setLenaliContacts(updatedContactsMap);
                        }
                    }
                });
            }
        }

        /**
         * Fills in uid and name for entries that match a user record and writes them back once
         * every read has answered. It is called after a full upload, or after a diff with only the
         * entries that were written.
         */
        protected void setLenaliContacts(final LenaContactsMap _phoneContactMap) {
            final Map<String, Object> contactsData = new HashMap<>();
            mUpdateCount = 0;

            for (final String key : _phoneContactMap.getContactsMap().keySet()) {
                final LenaPerson temp = _phoneContactMap.getContactsMap().get(key);
                FirebaseUtil.getUsernameRef().child(temp.getUsername()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        mUpdateCount++;
                        if (snapshot.exists()) {
                            LenaPerson lenaPerson = snapshot.getValue(LenaPerson.class);
                            if (lenaPerson != null) {
                                temp.setUid(lenaPerson.getUid());
                                temp.setName(lenaPerson.getName());
                                temp.setLenaUser(true);
                                if (mContactsKey != null) {
                                    contactsData.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + key, new ObjectMapper().convertValue(temp, Map.class));
                                }
                            }
                        }

                        if (_phoneContactMap.getContactsMap().size() == mUpdateCount) {
                            FirebaseUtil.getBaseRef().updateChildren(contactsData, new DatabaseReference.CompletionListener() {
                                @Override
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
    }

    /**
     * Builds mContactIdsMap from every phone row, mapping formatted number to contact id. It skips
     * short numbers, the current user's own number, and repeated numbers under one contact name.
     * Its other helpers are the same as those of ContactPrepareTask.
     */
    class NumberContactsPrepareTask extends AsyncTask<Void, Void, Void> {

        private Cursor mCursor;
        private int mUpdateCount;

        public NumberContactsPrepareTask(Cursor _cursor) {
            mCursor = _cursor;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(Void... param) {
            if (mCursor == null || mCursor.isClosed())
                return null;

            String username = (String) LenaliUserPreference.getInstance().get("lena_username");
            Map<String, String> cachedValuesMap = new HashMap<>();
            // Replaced rather than cleared, so a reader that holds the old map keeps its contents.
            mContactIdsMap = new HashMap<>();

            final Context context = LenaliApplication.getInstance().getApplicationContext();
            while (!mCursor.isClosed() && mCursor.moveToNext()) {
                String androidId = mCursor.getString(NumberContactsQuery.ID);
                String contactName = mCursor.getString(NumberContactsQuery.DISPLAY_NAME);
                String contactNumber = mCursor.getString(NumberContactsQuery.PHONE_NUMBER);

                // Raw numbers under 5 characters are skipped before any formatting. Example: '112'
                // is ignored and '55501' is kept.
                if (contactNumber != null && contactNumber.length() >= 5) {
                    String contactFormattedNumber = null;
                    // Only the last number seen for each name is cached. A row is skipped when its
                    // raw number equals the cached one, ignoring case, or when both format to the
                    // same value. Example: two 'Ann' rows with '555-0100' keep only the first.
                    if (cachedValuesMap.containsKey(contactName)) {
                        String cachedContactNumber = cachedValuesMap.get(contactName);
                        if (cachedContactNumber.equalsIgnoreCase(contactNumber)) {
                            continue;
                        } else {
                            String cachedFormattedNumber = LenaliUtils.getFormattedNumber(context, cachedContactNumber);
                            // Formatted here so the step below does not format it a second time.
                            contactFormattedNumber = LenaliUtils.getFormattedNumber(context, contactNumber);
                            if (cachedFormattedNumber != null && contactFormattedNumber != null && cachedFormattedNumber.equalsIgnoreCase(contactFormattedNumber)) {
                                continue;
                            }
                        }
                    }

                    if (contactFormattedNumber == null) {
                        contactFormattedNumber = LenaliUtils.getFormattedNumber(context, contactNumber);
                    }

                    if (contactFormattedNumber != null) {
                        // The user's own number, matched against the stored username, never enters
                        // the map, and such a row does not update the cache.
                        if (contactFormattedNumber.equalsIgnoreCase(username)) {
                            continue;
                        }

                        // A later contact with the same formatted number overwrites the id.
                        mContactIdsMap.put(contactFormattedNumber, androidId);
                    }

                    // Cached even when formatting failed, so later rows with that name compare
                    // against this raw number.
                    cachedValuesMap.put(contactName, contactNumber);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mUserNumber = 1;
        }

        /**
         * Kept the same, step for step, as ContactPrepareTask.retrieveLenaliContacts, including
         * the shared mUpdateCount reset and the single write after the last answer.
         */
        protected void retrieveLenaliContacts(LenaContactsMap _contactsMap) {
            final Map<String, Object> contactsData = new HashMap<>();
            mUpdateCount = 0;
            final List<LenaPerson> lenaliUsersToUpdate = new ArrayList<>();

            for (String key : _contactsMap.getContactsMap().keySet()) {
                final LenaPerson phoneLenaPerson = _contactsMap.getContactsMap().get(key);
                FirebaseUtil.getUsernameRef().child(phoneLenaPerson.getUsername()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        mUpdateCount++;
                        if (snapshot.exists()) {
                            LenaPerson lenaPerson = snapshot.getValue(LenaPerson.class);
                            if (lenaPerson != null) {
                                phoneLenaPerson.setUid(lenaPerson.getUid());
                                phoneLenaPerson.setName(lenaPerson.getName());
                                phoneLenaPerson.setLenaUser(true);
                                if (mContactsKey != null) {
                                    contactsData.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + key, new ObjectMapper().convertValue(phoneLenaPerson, Map.class));
                                }
                            }
                        }

                        if (_contactsMap.getContactsMap().size() == mUpdateCount) {
                            FirebaseUtil.getBaseRef().updateChildren(contactsData, new DatabaseReference.CompletionListener() {
                                @Override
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

        protected void doContactsFirstUpload(final LenaContactsMap _contactsMapToUpload) {
            if (mContactsRef == null)
                return;

            mContactsRef.setValue(_contactsMapToUpload, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        mLenaliUserPreference.save("lena_contacts_formatted", true);
                        setLenaliContacts(_contactsMapToUpload);
                    }
                }
            });
        }

        protected void doContactsUpdate(final LenaContactsMap _contactsMapToUpdate) {
            if (mContactsKey == null || mRemoteContactMap == null || _contactsMapToUpdate.getContactsMap().isEmpty())
                return;

            final LenaContactsMap updatedContactsMap = new LenaContactsMap();
            final Map<String, Object> contactsData = new HashMap<>();

            Set<String> contactKeysToDelete = new HashSet<>(mRemoteContactMap.getContactsMap().keySet());
            contactKeysToDelete.removeAll(_contactsMapToUpdate.getContactsMap().keySet());
            for (String key : contactKeysToDelete) {
                contactsData.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId()
                        + "/contacts/" + mContactsKey
                        + "/contactsMap/" + key, null);
            }

            Set<String> contactKeysToUpdateCheck = new HashSet<>();
            Set<String> contactKeysToAddCheck = new HashSet<>();
            for (String key : _contactsMapToUpdate.getContactsMap().keySet()) {
                if (!mRemoteContactMap.getContactsMap().containsKey(key)) {
                    contactKeysToAddCheck.add(key);
                    contactsData.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId()
                            + "/contacts/" + mContactsKey
                            + "/contactsMap/" + key, new ObjectMapper().convertValue(_contactsMapToUpdate.getContactsMap().get(key), Map.class));
                    updatedContactsMap.getContactsMap().put(key, _contactsMapToUpdate.getContactsMap().get(key));
                } else {
                    String remoteKey = _contactsMapToUpdate.getContactsMap().get(key).getPhoneName() +
                            _contactsMapToUpdate.getContactsMap().get(key).getPhoneNumber();
                    String phoneKey = mRemoteContactMap.getContactsMap().get(key).getPhoneName()
                            + mRemoteContactMap.getContactsMap().get(key).getPhoneNumber();

                    int remoteKeyHashCode = remoteKey.hashCode();
                    int phoneKeyHashCode = phoneKey.hashCode();
                    if (remoteKeyHashCode != phoneKeyHashCode) {
                        contactKeysToUpdateCheck.add(key);
                        contactKeysToAddCheck.add(key);
                        contactsData.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId()
                                        + "/contacts/" + mContactsKey
                                        + "/contactsMap/" + key,
                                new ObjectMapper().convertValue(_contactsMapToUpdate.getContactsMap().get(key), Map.class));
                        updatedContactsMap.getContactsMap().put(key, _contactsMapToUpdate.getContactsMap().get(key));
                    }
                }
            }

            if (!contactsData.isEmpty()) {
                FirebaseUtil.getBaseRef().updateChildren(contactsData, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError == null) {
                            setLenaliContacts(updatedContactsMap);
                        }
                    }
                });
            }
        }

        protected void setLenaliContacts(final LenaContactsMap _phoneContactMap) {
            final Map<String, Object> contactsData = new HashMap<>();
            mUpdateCount = 0;

            for (String key : _phoneContactMap.getContactsMap().keySet()) {
                final LenaPerson phoneLenaPerson = _phoneContactMap.getContactsMap().get(key);
                FirebaseUtil.getUsernameRef().child(phoneLenaPerson.getUsername()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        mUpdateCount++;
                        if (snapshot.exists()) {
                            LenaPerson lenaPerson = snapshot.getValue(LenaPerson.class);
                            if (lenaPerson != null) {
                                phoneLenaPerson.setUid(lenaPerson.getUid());
                                phoneLenaPerson.setName(lenaPerson.getName());
                                phoneLenaPerson.setLenaUser(true);
                                if (mContactsKey != null) {
                                    contactsData.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" + mContactsKey + "/contactsMap/" + key, new ObjectMapper().convertValue(phoneLenaPerson, Map.class));
                                }
                            }
                        }

                        if (_phoneContactMap.getContactsMap().size() == mUpdateCount) {
                            FirebaseUtil.getBaseRef().updateChildren(contactsData, new DatabaseReference.CompletionListener() {
                                @Override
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
    }

    /**
     * Runs ContactsQuery on the calling thread and copies the first row for each display name, in
     * sort order, into a MatrixCursor. Only id, lookup key, name and photo are copied, and the
     * sort column stays null. The provider cursor is closed here; a null query result gives null.
     */
    public Cursor getContactsCursor() {
        Context context = LenaliApplication.getInstance();

        Cursor cursor = context.getContentResolver().query(
                ContactsQuery.CONTENT_URI,
                ContactsQuery.PROJECTION,
                ContactsQuery.SELECTION,
                ContactsQuery.ARGS,
                ContactsQuery.SORT_ORDER);

        if (cursor == null) {
            return null;
        }
        MatrixCursor matrixCursor = new MatrixCursor(cursor.getColumnNames());

        // Keep only the first row for each display name
        HashSet<String> contactsList = new HashSet();
        while (cursor.moveToNext()) {
            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            // Example: two contacts both named 'Ann' give one row, the first in sort order; a null
            // name is also kept once, since the set accepts null.
            if (!contactsList.contains(displayName)) {
                contactsList.add(displayName);
                Object[] rowData = new Object[cursor.getColumnCount()];
                rowData[ContactsQuery.ID] = cursor.getString(ContactsQuery.ID);
                rowData[ContactsQuery.LOOKUP_KEY] = cursor.getString(ContactsQuery.LOOKUP_KEY);
                rowData[ContactsQuery.DISPLAY_NAME] = cursor.getString(ContactsQuery.DISPLAY_NAME);
                rowData[ContactsQuery.PHOTO_THUMBNAIL_DATA] = cursor.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA);
                rowData[ContactsQuery.DISPLAY_NAME] = cursor.getString(ContactsQuery.DISPLAY_NAME);
                matrixCursor.addRow(rowData);
            }
        }

        cursor.close();

        return matrixCursor;
    }

    /**
     * Same deduplication as getContactsCursor, but over LenaliContactsQuery and copying all nine
     * columns; the name index 2 is the same in both query interfaces.
     */
    public Cursor getLenaliContactsCursor() {
        Context context = LenaliApplication.getInstance();

        Cursor cursor = context.getContentResolver().query(
                LenaliContactsQuery.CONTENT_URI,
                LenaliContactsQuery.PROJECTION,
                LenaliContactsQuery.SELECTION,
                LenaliContactsQuery.ARGS,
                Phone.DISPLAY_NAME);

        if (cursor == null) {
            return null;
        }
        MatrixCursor matrixCursor = new MatrixCursor(cursor.getColumnNames());

        HashSet<String> contactsList = new HashSet();
        while (cursor.moveToNext()) {
            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            if (!contactsList.contains(displayName)) {
                contactsList.add(displayName);
                Object[] rowData = new Object[cursor.getColumnCount()];
                rowData[LenaliContactsQuery.ID] = cursor.getString(LenaliContactsQuery.ID);
                rowData[LenaliContactsQuery.LOOKUP_KEY] = cursor.getString(LenaliContactsQuery.LOOKUP_KEY);
                rowData[ContactsQuery.DISPLAY_NAME] = cursor.getString(ContactsQuery.DISPLAY_NAME);
                rowData[LenaliContactsQuery.PHOTO_THUMBNAIL_DATA] = cursor.getString(LenaliContactsQuery.PHOTO_THUMBNAIL_DATA);
                rowData[LenaliContactsQuery.SORT_KEY] = cursor.getString(LenaliContactsQuery.SORT_KEY);
                rowData[LenaliContactsQuery.PHONE_NUMBER] = cursor.getString(LenaliContactsQuery.PHONE_NUMBER);
                rowData[LenaliContactsQuery.LENALI_TAG] = cursor.getString(LenaliContactsQuery.LENALI_TAG);
                rowData[LenaliContactsQuery.LENALI_NUMBER] = cursor.getString(LenaliContactsQuery.LENALI_NUMBER);
                rowData[LenaliContactsQuery.LENALI_UID] = cursor.getString(LenaliContactsQuery.LENALI_UID);
                matrixCursor.addRow(rowData);
            }
        }

        cursor.close();

        return matrixCursor;
    }

    /**
     * Tells whether a labelled sync-account row stores exactly this number in DATA4. The query
     * already filters on it, and the loop re-checks ignoring case and stops at the first match.
     * Null or empty input, or a failed query, gives false.
     */
    public static boolean isLenaliNumber(String phoneNumber) {
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            boolean lenaliNumberCheck = false;

            Context context = LenaliApplication.getInstance();
            String[] arg = {
                    ResourceUtils.getString(R.string.sync_account_type),
                    ResourceUtils.getString(R.string.addressbook_label),
                    phoneNumber
            };

            Cursor cursor = context.getContentResolver().query(
                    LenaliOneContactQuery.CONTENT_URI,
                    LenaliOneContactQuery.PROJECTION,
                    LenaliOneContactQuery.SELECTION,
                    arg,
                    Phone.DISPLAY_NAME);

            if (cursor == null) {
                return false;
            }

            while (cursor.moveToNext()) {
                String phone = cursor.getString(LenaliOneContactQuery.LENALI_NUMBER);
                if (phone != null && phone.equalsIgnoreCase(phoneNumber)) {
                    lenaliNumberCheck = true;
                    break;
                }
            }
            cursor.close();
            return lenaliNumberCheck;
        }

        return false;
    }

    /**
     * Returns one cursor with two sections: labelled rows that have DATA4 and DATA5, then labelled
     * rows whose DATA5 is NULL, each section keeping one row per name. The sections deduplicate
     * separately, so a name can appear in both. If the second query fails, the whole result is
     * null.
     */
    public Cursor getAllContactsCursor() {
        Context context = LenaliApplication.getInstance();

        Cursor lenaliCursor = context.getContentResolver().query(
                LenaliContactsQuery.CONTENT_URI,
                LenaliContactsQuery.PROJECTION,
                LenaliContactsQuery.SELECTION,
                LenaliContactsQuery.ARGS,
                Phone.DISPLAY_NAME);

        if (lenaliCursor == null) {
            return null;
        }
        MatrixCursor lenaliMatrixCursor = new MatrixCursor(lenaliCursor.getColumnNames());

        HashSet<String> contactsList = new HashSet();
        while (lenaliCursor.moveToNext()) {
            String displayName = lenaliCursor.getString(lenaliCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            if (!contactsList.contains(displayName)) {
                contactsList.add(displayName);
                Object[] rowData = new Object[lenaliCursor.getColumnCount()];
                rowData[LenaliContactsQuery.ID] = lenaliCursor.getString(LenaliContactsQuery.ID);
                rowData[LenaliContactsQuery.LOOKUP_KEY] = lenaliCursor.getString(LenaliContactsQuery.LOOKUP_KEY);
                rowData[ContactsQuery.DISPLAY_NAME] = lenaliCursor.getString(ContactsQuery.DISPLAY_NAME);
                rowData[LenaliContactsQuery.PHOTO_THUMBNAIL_DATA] = lenaliCursor.getString(LenaliContactsQuery.PHOTO_THUMBNAIL_DATA);
                rowData[LenaliContactsQuery.SORT_KEY] = lenaliCursor.getString(LenaliContactsQuery.SORT_KEY);
                rowData[LenaliContactsQuery.PHONE_NUMBER] = lenaliCursor.getString(LenaliContactsQuery.PHONE_NUMBER);
                rowData[LenaliContactsQuery.LENALI_TAG] = lenaliCursor.getString(LenaliContactsQuery.LENALI_TAG);
                rowData[LenaliContactsQuery.LENALI_NUMBER] = lenaliCursor.getString(LenaliContactsQuery.LENALI_NUMBER);
                rowData[LenaliContactsQuery.LENALI_UID] = lenaliCursor.getString(LenaliContactsQuery.LENALI_UID);
                lenaliMatrixCursor.addRow(rowData);
            }
        }

        lenaliCursor.close();

        Cursor allCursor = context.getContentResolver().query(
                AllContactsQuery.CONTENT_URI,
                AllContactsQuery.PROJECTION,
                AllContactsQuery.SELECTION,
                AllContactsQuery.ARGS,
                Phone.DISPLAY_NAME);

        if (allCursor == null) {
            return null;
        }

        HashSet<String> allContactsList = new HashSet();
        while (allCursor.moveToNext()) {
            String displayName = allCursor.getString(allCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            if (!allContactsList.contains(displayName)) {
                allContactsList.add(displayName);
                Object[] rowData = new Object[allCursor.getColumnCount()];
                // Both sections are copied with LenaliContactsQuery indexes, since
                // AllContactsQuery uses the same column order.
                rowData[LenaliContactsQuery.ID] = allCursor.getString(LenaliContactsQuery.ID);
                rowData[LenaliContactsQuery.LOOKUP_KEY] = allCursor.getString(LenaliContactsQuery.LOOKUP_KEY);
                rowData[ContactsQuery.DISPLAY_NAME] = allCursor.getString(ContactsQuery.DISPLAY_NAME);
                rowData[LenaliContactsQuery.PHOTO_THUMBNAIL_DATA] = allCursor.getString(LenaliContactsQuery.PHOTO_THUMBNAIL_DATA);
                rowData[LenaliContactsQuery.SORT_KEY] = allCursor.getString(LenaliContactsQuery.SORT_KEY);
                rowData[LenaliContactsQuery.PHONE_NUMBER] = allCursor.getString(LenaliContactsQuery.PHONE_NUMBER);
                rowData[LenaliContactsQuery.LENALI_TAG] = allCursor.getString(LenaliContactsQuery.LENALI_TAG);
                rowData[LenaliContactsQuery.LENALI_NUMBER] = allCursor.getString(LenaliContactsQuery.LENALI_NUMBER);
                rowData[LenaliContactsQuery.LENALI_UID] = allCursor.getString(LenaliContactsQuery.LENALI_UID);
                lenaliMatrixCursor.addRow(rowData);
            }
        }

        allCursor.close();

        return lenaliMatrixCursor;
    }

    /**
     * Returns the raw phone-row cursor from NumberContactsQuery without copying or deduplication.
     */
    private Cursor getNumberContactsCursor() {
        Context context = LenaliApplication.getInstance();

        return context.getContentResolver().query(
                NumberContactsQuery.CONTENT_URI,
                NumberContactsQuery.PROJECTION,
                NumberContactsQuery.SELECTION,
                NumberContactsQuery.ARGS,
                NumberContactsQuery.SORT_ORDER);
    }

    /**
     * Finds sync-account phone rows of the configured type whose number equals the given username;
     * the username is bound as an argument rather than joined into the SQL.
     */
    private Cursor getTaggedNumberContactsCursor(String username) {
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append(RawContacts.ACCOUNT_TYPE).append("= ? AND ");
        selectionBuilder.append(Phone.TYPE).append("= ? AND ");
        selectionBuilder.append(Phone.NUMBER).append("= ? AND ");
        selectionBuilder.append(Phone.NUMBER).append("  <>'' AND ");
        selectionBuilder.append(LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME).append(" IS NOT NULL AND ");
        selectionBuilder.append(LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME).append(" <>''");
        String selection = selectionBuilder.toString();
        String[] argsArray = new String[]{
                ResourceUtils.getString(R.string.sync_account_type),
                ResourceUtils.getString(R.string.sync_international_numer),
                username
        };

        String sortOrder = LenaliUtils.hasHoneycomb() ? Contacts.SORT_KEY_PRIMARY
                : Contacts.DISPLAY_NAME;

        String[] projection = new String[]{
                Phone._ID, // 0
                LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME, // 1
                LenaliUtils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI : Contacts._ID, // 2
                sortOrder
        };

        return LenaliApplication.getInstance().getContentResolver().query(
                Data.CONTENT_URI,
                projection,
                selection,
                argsArray,
                sortOrder);
    }

    private Cursor getTaggedContactsCursor() {
        Context context = LenaliApplication.getInstance();

        return context.getContentResolver().query(
                TaggedContactsQuery.CONTENT_URI,
                TaggedContactsQuery.PROJECTION,
                TaggedContactsQuery.SELECTION,
                TaggedContactsQuery.ARGS,
                TaggedContactsQuery.SORT_ORDER);
    }

    private Cursor getNoLanaliContactsCursor() {
        Context context = LenaliApplication.getInstance();

        return context.getContentResolver().query(
                NoLenaliContactsQuery.CONTENT_URI,
                NoLenaliContactsQuery.PROJECTION,
                NoLenaliContactsQuery.SELECTION,
                NoLenaliContactsQuery.ARGS,
                NoLenaliContactsQuery.SORT_ORDER);
    }

    /**
     * Inlines the phone mimetype into its selection, reads contact id and name from the data table
     * sorted by lower-cased name, and keeps the first row per name. Column positions come from
     * getColumnIndex because this projection differs from the query interfaces.
     */
    private Cursor getContactsCursorold() {
        String selection = "(" + Data.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "' AND "
                + Phone.NUMBER + " IS NOT NULL  AND " + Phone.NUMBER + " <>''  AND "
                + (LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME) + " IS NOT NULL  AND "
                + (LenaliUtils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME) + " <>'' )";
        String[] projection = new String[]{
                Phone.CONTACT_ID,
                Phone.DISPLAY_NAME
        };

        Cursor cursor = LenaliApplication.getInstance().getContentResolver().query(
                Data.CONTENT_URI,
                projection,
                selection,
                null,
                " lower(" + Phone.DISPLAY_NAME + ") COLLATE UNICODE ASC");

        if (cursor == null) {
            return null;
        }
        MatrixCursor matrixCursor = new MatrixCursor(cursor.getColumnNames());

        HashSet<String> contactsList = new HashSet();
        while (cursor.moveToNext()) {
            String displayName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
            if (!contactsList.contains(displayName)) {
                contactsList.add(displayName);
                Object[] rowData = new Object[cursor.getColumnCount()];
                int idIndex = cursor.getColumnIndex(Phone.CONTACT_ID);
                int nameIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                rowData[idIndex] = cursor.getString(idIndex);
                rowData[nameIndex] = cursor.getString(nameIndex);
                matrixCursor.addRow(rowData);
            }
        }

        cursor.close();

        return matrixCursor;
    }

    /**
     * The main pass, whose branch is chosen by the two preference flags. Before the first flag,
     * and once both flags are saved, contacts with a formatted number get a direct link entry;
     * each is then matched against the pending copy or queued for lookup in chunks. With only the
     * first flag, contacts without a user number are tagged, and onPostExecute saves the post
     * flag.
     */
    private class ContactFirstPrepareTask extends AsyncTask<Void, List<LenaliContact>, List<LenaliContact>> {

        private Cursor mCursor;

        /**
         * Set once the running count has been incremented, so onCancelled decrements only in that
         * case.
         */
        private boolean mCounted;

        public ContactFirstPrepareTask(Cursor _cursor) {
            mCursor = _cursor;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected List<LenaliContact> doInBackground(Void... param) {
            // A task cancelled before it starts closes its cursor and returns without touching
            // shared state or the running count.
            if (isCancelled()) {
                if (mCursor != null && !mCursor.isClosed()) {
                    mCursor.close();
                }
                mCursor = null;
                return null;
            }

            incrementRunningTasksCount();
            mCounted = true;

            // Replaced before the cursor checks, so an early return leaves tag tasks an empty
            // list.
            mLenaliPhoneContacts = new ArrayList<>();
            // A missing cursor, user id or username ends the pass with a null result;
            // onPostExecute still runs, repeats the completion check and releases the count.
            if (mCursor == null || mCursor.isClosed() || mCurrentUserId == null || mUsername == null)
                return null;

            List numbersList = new ArrayList<>();
            List<LenaliContact> contactsList = new ArrayList<>();
            // Chunk bookkeeping and the lookup result map start fresh for this pass.
            mContactsChunksList = new ArrayList<>();
            mChunkSentCount = 0;
            mChunkReceivedCount = 0;
            mIsAllChunkSent = false;
            LenaliContact lenaliContact;
            Map<String, Object> qbContactsData = new HashMap<>();
            // Filled by this pass's tag tasks; it is separate from the local qbContactsData, which
            // is written directly below.
            mQBContactsData = new HashMap<>();
            while (!mCursor.isClosed() && mCursor.moveToNext()) {
                String androidId = mCursor.getString(ContactsQuery.ID);
                lenaliContact = new LenaliContact();
                lenaliContact.setAndroidId(androidId);
                lenaliContact.minimalLenaliRefresh();
                // Only contacts with both a name and a first number are kept; the rest take no
                // part in the pass.
                if (lenaliContact.getFullName() != null && !lenaliContact.getFullName().isEmpty() &&
                        lenaliContact.getFirstNumber() != null && !lenaliContact.getFirstNumber().isEmpty()) {
                    mLenaliPhoneContacts.add(lenaliContact);
                }
            }

            // The cursor is closed once reading is done, and the reference is dropped.
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }
            mCursor = null;

            // contactCount only drives the progress updates of the tag-only branch.
            int contactCount = 0;
            for (Iterator<LenaliContact> lenaliContactIterator = mLenaliPhoneContacts.iterator(); lenaliContactIterator.hasNext(); ) {
                lenaliContact = lenaliContactIterator.next();

                // Once the first pass has completed, each contact is refreshed in full, and any
                // that already holds a user number is skipped.
                if (mLenaliUserPreference.has("lena_contacts_first_prepared")) {
                    lenaliContact.refresh();
                    if (lenaliContact.hasLenaliUserNumber()) {
                        continue;
                    }
                }

                // Tag-only branch, with no lookups. Progress is published for every 100 contacts
                // that reach this branch. Example: 250 contacts give two updates, at 100 and at
                // 200.
                if (mLenaliUserPreference.has("lena_contacts_first_prepared") && !mLenaliUserPreference.has("lena_contacts_post_prepared")) {
                    if (!lenaliContact.isLenaliAccountTagged()) {
                        lenaliContact.createLenaliContactTag();
                    }
                    contactCount++;

                    if (contactCount % 100 == 0) {
                        contactCount = 0;
                        publishProgress(new ArrayList<LenaliContact>());
                    }
                } else {
                    // Lookup branch, used both before the first flag is saved and after both flags
                    // are saved.
                    if (lenaliContact.hasFormattedNumber()) {
                        String number = lenaliContact.getFirstFormattedNumber();
                        if (!number.equalsIgnoreCase(mUsername)) {
                            // Writes an entry for the current user under the contact's formatted
                            // number, keyed by the current username, unless that number is the
                            // user's own.
                            qbContactsData.put(FirebaseUtil.getContactsPath() + number + "/" + mUsername, new LenaUserContact(mUsername, mCurrentUserId));
                        }

                        // A pending entry whose username equals this formatted number is linked at
                        // once from the copy, without a lookup.
                        if (mLenaUserContactsMapCopy != null && mLenaUserContactsMapCopy.containsKey(number)) {
                            // In the first pass the contact was only minimally refreshed, so a
                            // full refresh comes before tagging; later passes already refreshed it
                            // above.
                            if (!mLenaliUserPreference.has("lena_contacts_first_prepared")) {
                                lenaliContact.refresh();
                            }

                            if (!lenaliContact.isLenaliAccountTagged()) {
                                lenaliContact.createLenaliContactTag();
                            }

                            if (!lenaliContact.hasLenaliUserNumber()) {
                                LenaliNumber lenaliNumber = lenaliContact.getFirstLenaliCandidateNumber();
                                // Linked only when the contact offers a candidate number and the
                                // entry has a uid. The uid is stored on the number, and the entry
                                // is queued under the user's own contacts path.
                                if (lenaliNumber != null && mLenaUserContactsMapCopy.get(number).getUid() != null) {
                                    lenaliNumber.setFaceUid(mLenaUserContactsMapCopy.get(number).getUid());
                                    createOrUpdateLenaliContact(lenaliContact, lenaliNumber);
                                    qbContactsData.put(FirebaseUtil.getUsersPath() + mCurrentUserId + "/contacts/" + mLenaUserContactsMapCopy.get(number).getUid(), mLenaUserContactsMapCopy.get(number));
                                    publishProgress(new ArrayList<LenaliContact>());
                                }
                            }
                        } else {
                            // The international form goes to the lookup; the pair of lists is
                            // sent, and cleared, at every 100.
                            numbersList.add(lenaliContact.getFirstInternationalNumber());
                            contactsList.add(lenaliContact);
                            if (numbersList.size() == 100) {
                                getUsersByLogins((ArrayList<String>) numbersList, (ArrayList<LenaliContact>) contactsList);
                            }
                        }
                    }
                }
            }

            if (numbersList.size() > 0) {
                getUsersByLogins((ArrayList<String>) numbersList, (ArrayList<LenaliContact>) contactsList);
            }
            // Set after the last chunk is queued; onPostExecute repeats the completion check for
            // answers that arrived before this point.
            mIsAllChunkSent = true;

            // Direct link entries are written now, separately from the lookup results that
            // uploadQBContacts writes later.
            if (qbContactsData.size() > 0) {
                uploadContacts(qbContactsData, null);
            }
            // A non-null empty list is returned, and onPostExecute does not read it.
            return new ArrayList<>();
        }

        @SafeVarargs
        @Override
        protected final void onProgressUpdate(List<LenaliContact>... mContactsList) {
            // Runs on the main thread once for each publishProgress call.
            for (ContactsUpdatedListener mContactsUpdatedListener : mContactsUpdatedListeners) {
                mContactsUpdatedListener.onContactsUpdated(null);
            }
        }

        @Override
        protected void onPostExecute(List<LenaliContact> result) {
            // Every answer may have been handled before mIsAllChunkSent was set, so the
            // completion check of the lookup callback runs once more here.
            uploadIfAllChunksReceived();

            for (ContactsUpdatedListener mContactsUpdatedListener : mContactsUpdatedListeners) {
                mContactsUpdatedListener.onContactsUpdated(null);
            }

            // After the tag-only pass the post flag is saved, which sends the next pass down the
            // lookup branch.
            if (mLenaliUserPreference.has("lena_contacts_first_prepared") && !mLenaliUserPreference.has("lena_contacts_post_prepared")) {
                mLenaliUserPreference.save("lena_contacts_post_prepared", true);
                if (mIsContactsPrepareTaskRequested || (mLenaUserContactsMap != null && mLenaUserContactsMap.size() > 0)) {
                    // This task is still RUNNING inside its own onPostExecute, so it is matched by
                    // identity; a different running pass blocks the restart.
                    if (mFirstPrepareContactsTask == this || !isFirstPrepareContactsTaskRunning()) {
                        mLenaUserContactsMapCopy = new HashMap<>(mLenaUserContactsMap);
                        mLenaUserContactsMap.clear();
                        mIsContactsPrepareTaskRequested = false;
                        startFirstPrepareContactsTask();
                    }
                }
            }

            // Decremented last, so isTaskRunning stays true until the restart decision has been
            // made.
            decrementRunningTasksCount();
        }

        @Override
        protected void onCancelled(List<LenaliContact> result) {
            if (mCounted) {
                decrementRunningTasksCount();
            }
        }
    }

    /**
     * Tags every untagged contact whose formatted number is not the user's own, and looks all of
     * them up in chunks of 100. It adds every contact to mLenaliPhoneContacts without a name or
     * number filter. The upload happens through the lookup callback and tag tasks; onPostExecute
     * only releases the running count.
     */
    private class ContactPostPrepareTask extends AsyncTask<Void, Void, Void> {

        private Cursor mCursor;

        private boolean mCounted;

        public ContactPostPrepareTask(Cursor _cursor) {
            mCursor = _cursor;
        }


        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(Void... param) {
            // Counted even when the cursor turns out to be missing; onPostExecute then balances
            // it.
            incrementRunningTasksCount();
            mCounted = true;

                // Replaced before the cursor check, as in the first pass.
                mLenaliPhoneContacts = new ArrayList<>();
                if (mCursor == null || mCursor.isClosed())
                    return null;

                List numbersList = new ArrayList<>();
                List<LenaliContact> contactsList = new ArrayList<>();
                mContactsChunksList = new ArrayList<>();
                mChunkSentCount = 0;
                mChunkReceivedCount = 0;
                mIsAllChunkSent = false;
                LenaliContact lenaliContact;

                String username = (String) mLenaliUserPreference.get("lena_username");

                while (!mCursor.isClosed() && mCursor.moveToNext()) {
                    String androidId = mCursor.getString(ContactsQuery.ID);
                    lenaliContact = new LenaliContact();
                    lenaliContact.setAndroidId(androidId);
                    lenaliContact.minimalLenaliRefresh();
                    mLenaliPhoneContacts.add(lenaliContact);

                    // Tagged before the lookup, unlike the first pass, which tags only contacts
                    // that turn out to be users.
                    if (!lenaliContact.isLenaliAccountTagged() && lenaliContact.hasFormattedNumber() && !lenaliContact.getFirstFormattedNumber().equalsIgnoreCase(username)) {
                        lenaliContact.createLenaliContactTag();
                        numbersList.add(lenaliContact.getFirstInternationalNumber());
                        contactsList.add(lenaliContact);

                        if (numbersList.size() == 100) {
                            getUsersByLogins((ArrayList<String>) numbersList, (ArrayList<LenaliContact>) contactsList);
                        }
                    }
                }

                if (mCursor != null && !mCursor.isClosed()) {
                    mCursor.close();
                }
                mCursor = null;

                if (numbersList.size() > 0) {
                    getUsersByLogins((ArrayList<String>) numbersList, (ArrayList<LenaliContact>) contactsList);
                }
                // Unlike in the first pass, onPostExecute does not repeat the completion check
                // afterwards.
                mIsAllChunkSent = true;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            decrementRunningTasksCount();
        }

        @Override
        protected void onCancelled(Void result) {
            if (mCounted) {
                decrementRunningTasksCount();
            }
        }

        protected final void onProgressUpdate(Void result) {
        }
    }

    /**
     * Handles one lookup answer on the serial executor. Each returned user is matched against
     * mLenaliPhoneContacts by first international number, ignoring case. A matched contact is
     * refreshed and tagged if needed. If it has no user number yet, it gets the user's custom data
     * as uid and is queued in mQBContactsData. Example: 100 users against 2,000 contacts means
     * 200,000 comparisons.
     */
    private class ContactTagAndAddNumberTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<QBUser> mUsers;

        public ContactTagAndAddNumberTask(ArrayList<QBUser> _users) {
            mUsers = _users;
        }

        @Override
        protected Void doInBackground(Void... param) {
            // Counted before the null check, and onPostExecute balances it.
            incrementRunningTasksCount();
                if (mUsers == null)
                    return null;

                for (QBUser user : mUsers) {
                    for (LenaliContact lenaliContact : mLenaliPhoneContacts) {
                        // Every contact with a matching number is handled, not only the first.
                        if (lenaliContact != null && lenaliContact.getFirstInternationalNumber() != null && lenaliContact.getFirstInternationalNumber().equalsIgnoreCase(user.getPhone())) {
                            lenaliContact.refresh();
                            if (!lenaliContact.isLenaliAccountTagged()) {
                                lenaliContact.createLenaliContactTag();
                            }

                            if (!lenaliContact.hasLenaliUserNumber()) {
                                LenaliNumber lenaliNumber = lenaliContact.getFirstLenaliCandidateNumber();
                                // The user's custom data serves as the uid, so users without it
                                // are not linked.
                                if (lenaliNumber != null && user.getCustomData() != null) {
                                    lenaliNumber.setFaceUid(user.getCustomData());
                                    createOrUpdateLenaliContact(lenaliContact, lenaliNumber);
                                    mQBContactsData.put(FirebaseUtil.getUsersPath() + mCurrentUserId + "/contacts/" + user.getCustomData(), new LenaUserContact(user.getPhone(), user.getCustomData()));
                                    // The user is followed only when an activity instance exists;
                                    // otherwise the follow is skipped, not deferred.
                                    if (LenaliActivity.isInstantiated()) {
                                        LenaliActivity.getInstance().followUser(user.getCustomData());
                                    }
                                }
                            }
                        }
                    }
                }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Same completion test as uploadIfAllChunksReceived, but it asks whether this is the
            // newest tag task instead of whether that task is FINISHED, because this task is still
            // RUNNING here. With the serial executor, the newest task finishes last.
            if (mIsAllChunkSent && mChunkSentCount > 0 && mChunkSentCount == mChunkReceivedCount
                    && mContactTagAndAddNumberTask == this) {
                mContactsChunksList.clear();
                mIsAllChunkSent = false;
                mChunkSentCount = 0;
                mChunkReceivedCount = 0;
                uploadQBContacts();
            }

            for (ContactsUpdatedListener mContactsUpdatedListener : mContactsUpdatedListeners) {
                mContactsUpdatedListener.onContactsUpdated(null);
            }

            decrementRunningTasksCount();
        }
    }

    /**
     * Tags each contact in the list that is not tagged yet, and does nothing for a null list.
     * uploadContactsChunk starts it after its write succeeds.
     */
    class ContactTaggingTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<LenaliContact> mContactsList;

        public ContactTaggingTask(ArrayList<LenaliContact> contactsList) {
            mContactsList = contactsList;
        }

        @Override
        protected Void doInBackground(Void... param) {
            if (mContactsList == null)
                return null;

            for (LenaliContact lenaliContact : mContactsList) {
                if (!lenaliContact.isLenaliAccountTagged()) {
                    lenaliContact.createLenaliContactTag();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Sets a field that hasContactsAccess does not read; that method asks the package manager
     * instead.
     */
    public void enableContactsAccess() {
        hasContactAccess = true;
    }

    /**
     * Checks READ_CONTACTS for the app's package at the time of the call.
     */
    public boolean hasContactsAccess() {
        Context context = LenaliApplication.getInstance().getApplicationContext();
        int hasPerm = context.getPackageManager().checkPermission(
                android.Manifest.permission.READ_CONTACTS,
                context.getPackageName());
        return hasPerm == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the first contact, in list order, that has a number whose raw or international value
     * equals the given string exactly, case included. A null or empty list, or no match, gives
     * null.
     */
    public LenaliContact findContactFromPhoneNumber(List<LenaliContact> _contactList, String phoneNumber) {

        if (_contactList != null && !_contactList.isEmpty()) {
            for (LenaliContact singleContact : _contactList) {
                ArrayList<LenaliNumber> numbersList = singleContact.getNumbersList();
                for (LenaliNumber number : numbersList) {
                    String value = number.getValue();
                    String internationalValue = number.getInternationalValue();
                    if (value.equals(phoneNumber) || internationalValue.equals(phoneNumber)) {
                        return singleContact;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Called on the main thread with a null list; implementers reload contacts themselves.
     */
    public interface ContactsUpdatedListener {
        void onContactsUpdated(List<LenaliContact> mContactsList);
    }

    /**
     * Returns the application-context resolver captured at construction.
     */
    public ContentResolver getContentResolver() {
        return mContentResolver;
    }
}
