package ml.lenali.kunko.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.LenaContactsFragment;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.models.LenaContactsMap;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.user.LenaliUserPreference;

/*
	LenaContactsService is an IntentService that reads the local contacts from the shared cursor
		and builds a contacts map, skipping duplicate numbers and the user's own number.

	On the first run the map is uploaded to the contacts ref, after which each contact is
		looked up to find out which of them are Lena users, and those entries are updated.
*/
public class LenaContactsService extends IntentService implements Loader.OnLoadCompleteListener<Cursor>{

	protected LenaContactsMap mLocalContactMap;
	protected CursorLoader mCursorLoader;

	public static  final  String TAG = "LenaContactsService";

	/**
	 * This shared cursor is set outside this class. The service only reads it and leaves it open.
	 */
	public static  Cursor sCursor;

	public LenaContactsService() {
		super("LenaContactsService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLocalContactMap = null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// With no open cursor the run ends without building or uploading anything.
		if (sCursor == null || sCursor.isClosed())
			return;

		LenaContactsMap contactsMap = new LenaContactsMap();
		HashMap<String, LenaPerson> nameMap = new HashMap<>();

		String currentPhoneName, phoneNumber;
		String currentFormattedNumber, priorFormattedNumber;

		// isClosed is checked on every row because the cursor's owner can close it while this
		// worker thread is reading. Rows resume from the cursor's current position, so a cursor
		// already at its end yields nothing.
		for (; !sCursor.isClosed() && sCursor.moveToNext(); ) {

			String id = sCursor.getString(ContactsQuery.ID);
			currentPhoneName = sCursor.getString(ContactsQuery.DISPLAY_NAME);
			phoneNumber = sCursor.getString(ContactsQuery.PHONE_NUMBER);

			// Numbers that are null or shorter than 5 characters are skipped.
			if (phoneNumber == null || phoneNumber.length() < 5) {
				continue;
			}

			// Reset so the later null check knows whether the duplicate check already formatted
			// this number.
			currentFormattedNumber = null;

			// Skip a contact with the same name whose number is the same as the one already kept
			if(nameMap.containsKey(currentPhoneName)){
				// nameMap holds the last kept person for each display name. A same-name row is
				// dropped if its number matches, first as raw text and then in formatted form.
				priorFormattedNumber = nameMap.get(currentPhoneName).getPhoneNumber();
				if(priorFormattedNumber.equalsIgnoreCase(phoneNumber))
					continue;

				priorFormattedNumber = LenaliUtils.getFormattedNumber(this, priorFormattedNumber);
				currentFormattedNumber = LenaliUtils.getFormattedNumber(this, phoneNumber);
				// If either number cannot be formatted, the row is kept as a separate contact.
				if(priorFormattedNumber != null && currentFormattedNumber != null){
					if(priorFormattedNumber.equalsIgnoreCase(currentFormattedNumber))
						continue;
				}
			}

			if(currentFormattedNumber == null)
				currentFormattedNumber = LenaliUtils.getFormattedNumber(this, phoneNumber);

			// Drops the user's own number, found by comparing the formatted number with the stored
			// username.
			if(currentFormattedNumber != null && currentFormattedNumber.equalsIgnoreCase(LenaliUserPreference.getInstance().getUsername())){
				continue;
			}

			// Numbers that cannot be formatted are stored with "***" in place of the formatted
			// number.
			LenaPerson contactPerson =
					new LenaPerson(null, currentFormattedNumber == null ? "***" : currentFormattedNumber);

			contactPerson.setId(id);
			contactPerson.setPhoneName(currentPhoneName);
			contactPerson.setPhoneNumber(phoneNumber);
			contactPerson.setLenaUser(false);

			nameMap.put(currentPhoneName, contactPerson);
			// Keyed by contact id, so a later row with the same id replaces the earlier one.
			contactsMap.getContactsMap().put(id, contactPerson);
		}

		// Nothing has written this flag before the first upload, so its absence means false.
		if(LenaliUserPreference.getInstance().get("lena_contacts_formatted", false))
			doContactsUpdate(contactsMap);
		else doContactsFirstUpload(contactsMap);

	}

	protected void doContactsUpdate(LenaContactsMap localContactMap){
		// The phone's whole map replaces the stored one, so added, changed and removed contacts
		// all reach it, and every entry is looked up again.
		doContactsFirstUpload(localContactMap);
	}

	protected  void doContactsFirstUpload(final LenaContactsMap localContactMap){

		// With no contacts ref nothing is written and the flag stays unset, so the next run tries
		// the first upload again.
		if (LenaContactsFragment.sContactsRef == null) {
			return;
		}

		//overwrites the contacts node
		LenaContactsFragment.sContactsRef.setValue(localContactMap, new DatabaseReference.CompletionListener() {

			@Override
			public void onComplete(DatabaseError aDatabaseError, DatabaseReference aDatabaseReference) {
				// The flag is saved and the user lookups start only after a successful write.
				if(aDatabaseError == null){
					LenaliUserPreference.getInstance().save("lena_contacts_formatted", true);
					setLenaliContacts(localContactMap);
				}
			}
		});
	}

	/**
	 * Looks up every contact under the username ref, counts the replies, and sends one multi-path
	 * update once all of them have arrived. An empty map starts no lookups, so nothing is written.
	 */
	protected void setLenaliContacts(final LenaContactsMap localContactMap) {

		final Map<String, Object> addData = new HashMap<>();
		// Counts this run's answered lookups. Firebase delivers these callbacks on the main
		// thread.
		final int[] runCount = {0};

		for (Iterator<String> ite = localContactMap.getContactsMap().keySet().iterator(); ite.hasNext();) {

			final String key = ite.next();
			final LenaPerson phoneLenaPerson = localContactMap.getContactsMap().get(key);
			FirebaseUtil.getUsernameRef().child(phoneLenaPerson.getUsername()).addListenerForSingleValueEvent(new ValueEventListener() {

				@Override
				public void onDataChange(DataSnapshot snapshot) {

					// Sign-up writes the user's uid under the number; the name comes from people/<uid>.
					final String uid = snapshot.getValue(String.class);
					if(uid == null) {
						// Counted all the same, so contacts that are not Lena users still count
						// toward completion.
						countLookup(localContactMap, addData, runCount);
						return;
					}

					FirebaseUtil.getPeopleRef().child(uid).addListenerForSingleValueEvent(new ValueEventListener() {

						@Override
						public void onDataChange(DataSnapshot personSnapshot) {
							LenaPerson lenaUserContactPerson = personSnapshot.getValue(LenaPerson.class);
							phoneLenaPerson.setUid(uid);
							phoneLenaPerson.setName(lenaUserContactPerson == null ? null : lenaUserContactPerson.getName());
							phoneLenaPerson.setLenaUser(true);

							//These map locations is for the single contact type
							if (LenaContactsFragment.sContactsKey != null) {
								addData.put(FirebaseUtil.getUsersPath() + FirebaseUtil.getCurrentUserId() + "/contacts/" +
										LenaContactsFragment.sContactsKey + "/contactsMap/" + key, new ObjectMapper().convertValue(phoneLenaPerson, Map.class));
							}
							countLookup(localContactMap, addData, runCount);
						}

						@Override
						public void onCancelled(DatabaseError firebaseError) {
							countLookup(localContactMap, addData, runCount);
						}
					});
				}

				@Override
				public void onCancelled(DatabaseError firebaseError) {
					countLookup(localContactMap, addData, runCount);
				}
			});
		}
	}

	/**
	 * Counts one answered lookup of a run in that run's own counter, so lookups of another run do
	 * not disturb it; once every contact has been looked up, writes all updates at once.
	 */
	protected void countLookup(LenaContactsMap localContactMap, Map<String, Object> addData, int[] runCount) {
		if (localContactMap.getContactsMap().size() == ++runCount[0]) {
			FirebaseUtil.getBaseRef().updateChildren(addData, new DatabaseReference.CompletionListener() {

				@Override
				public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {

				}
			});
		}
	}


	@Override
	public void onDestroy() {
		// Detaches this listener from the loader before the service goes away.
		mLocalContactMap = null;
		if(mCursorLoader != null){
			mCursorLoader.unregisterListener(this);
			mCursorLoader.cancelLoad();
			mCursorLoader.stopLoading();
			mCursorLoader.reset();
		}
		super.onDestroy();
	}

	@Override
	public void onLoadComplete(Loader<Cursor> loader, Cursor aCursor) {

	}

	/**
	 * This interface defines constants for the Cursor and CursorLoader, based on constants defined
	 * in the {@link android.provider.ContactsContract.Contacts} class.
	 */
	public interface ContactsQuery {


		// An identifier for the loader
		final static int QUERY_ID = 10;

		// A content URI for the Data table
		final static Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;

		// The selection clause for the CursorLoader query. The search criteria defined here restrict results to
		// phone rows that have a non-empty number and display name
		final static String SELECTION = "mimetype = ? AND " + Phone.NUMBER + " IS NOT NULL AND " + Phone.NUMBER + "<>'' AND "
				+ (LenaliUtils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME) + " IS NOT NULL AND "
				+ (LenaliUtils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME) + "<>''";

		//  Defines the array to hold the search criteria
		final static String[] ARGS = buildArgs();

		/**
		 * This value fills the single ? placeholder of SELECTION.
		 */
		static String[] buildArgs() {
			String[] buildArgs = new String[1];
			buildArgs[0] = Phone.CONTENT_ITEM_TYPE;

			return buildArgs;
		}

		final static String SORT_ORDER = LenaliUtils.hasHoneycomb() ? Contacts.SORT_KEY_PRIMARY : Contacts.DISPLAY_NAME;

		// The columns returned by the query
		final static String[] PROJECTION = buildProjection();

		/**
		 * Array positions must stay in step with the index constants ID through PHONE_NUMBER
		 * below.
		 */
		static String[] buildProjection(){

			String[] buildProjection = new String[6];
			buildProjection[0] = Contacts._ID;
			buildProjection[1] = Contacts.LOOKUP_KEY;

			/*
			 * If this is Android 3.0 or newer, the "photo_thumb_uri" column is available.
			 * Otherwise, retrieve the _ID column in its place.
			 */
			if (LenaliUtils.hasHoneycomb()) {

				buildProjection[2] = Contacts.DISPLAY_NAME_PRIMARY;

				// The thumbnail URI
				buildProjection[3] = Contacts.PHOTO_THUMBNAIL_URI;

			} else {//other wise use the other colums

				buildProjection[2] = Contacts.DISPLAY_NAME_PRIMARY;

				// The thumbnail ID
				buildProjection[3] = Contacts._ID;
			}

			/*
			 * App needs a comparison column to use in its sort order; older versions compare display names
			 */
			if (LenaliUtils.hasHoneycomb()) {

				buildProjection[4] = Contacts.SORT_KEY_PRIMARY;
			} else {
				buildProjection[4] = Contacts.DISPLAY_NAME;
			}
			buildProjection[5] = Phone.NUMBER;

			return buildProjection;
		}

		// The column index for the _ID column
		final static int ID = 0;

		// The column index for the LOOKUP_KEY column
		final static int LOOKUP_KEY = 1;

		/**
		 * Matches projection index 2, which is DISPLAY_NAME_PRIMARY.
		 */
		final static int DISPLAY_NAME = 2;

		final static int PHOTO_THUMBNAIL_DATA = 3;

		final static int SORT_KEY = 4;

		/**
		 * Matches projection index 5, Phone.NUMBER.
		 */
		final static int PHONE_NUMBER = 5;

	}
}
