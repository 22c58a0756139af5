package ml.lenali.kunko.user.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ml.lenali.kunko.LenaliApplication;
import ml.lenali.kunko.R;
import ml.lenali.kunko.core.utils.ResourceUtils;

/**
 * One contact of the device address book (ContactsContract) and its phone numbers.
 *
 * A contact matched with the app is tagged with a raw contact of the app's account type
 * (sync_account_type), joined to the contact. That raw contact holds Phone rows of type
 * sync_international_numer labelled addressbook_label, whose DATA4 is the number in E.164 form
 * ("+number") and, for the number of a Lenali user, DATA5 the user's uid: the rows that
 * LenaContactsManager's queries and isLenaliNumber read.
 */
public class LenaliContact {

    private static final String TAG = "LenaliContact";

    private String mAndroidId;
    private String mFullName;
    /**
     * The contact's own numbers, the app's rows left out.
     */
    private ArrayList<LenaliNumber> mNumbersList = new ArrayList<>();
    /**
     * Numbers saved (DATA5 set) or added as Lenali user numbers.
     */
    private ArrayList<LenaliNumber> mLenaliUserNumbers = new ArrayList<>();
    private ArrayList<LenaliNumber> mUnsavedUserNumbers = new ArrayList<>();
    /**
     * Data row id of each of the app's rows, by DATA4.
     */
    private Map<String, Long> mLenaliRowIds = new HashMap<>();
    private long mLenaliRawContactId = -1;
    private long mOtherRawContactId = -1;

    public void setAndroidId(String androidId) {
        mAndroidId = androidId;
    }

    /**
     * Reads the name, the numbers, whether the contact is tagged and its Lenali user numbers.
     */
    public void refresh() {
        load(true);
    }

    /**
     * Reads the name, the numbers and whether the contact is tagged.
     */
    public void minimalLenaliRefresh() {
        load(false);
    }

    private void load(boolean withUserNumbers) {
        mFullName = null;
        mNumbersList.clear();
        mLenaliUserNumbers.clear();
        mUnsavedUserNumbers.clear();
        mLenaliRowIds.clear();
        mLenaliRawContactId = -1;
        mOtherRawContactId = -1;
        if (mAndroidId == null) {
            return;
        }

        String accountType = ResourceUtils.getString(R.string.sync_account_type);
        Cursor cursor = getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data._ID, Data.RAW_CONTACT_ID, RawContacts.ACCOUNT_TYPE, Data.MIMETYPE,
                        Data.DISPLAY_NAME_PRIMARY, Phone.NUMBER, Data.DATA4, Data.DATA5},
                Data.CONTACT_ID + " = ?", new String[]{mAndroidId}, Data._ID);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            if (mFullName == null) {
                mFullName = cursor.getString(4);
            }
            boolean isPhone = Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(3));
            if (accountType.equals(cursor.getString(2))) {
                mLenaliRawContactId = cursor.getLong(1);
                String international = cursor.getString(6);
                if (isPhone && international != null) {
                    mLenaliRowIds.put(international, cursor.getLong(0));
                    String uid = cursor.getString(7);
                    if (withUserNumbers && uid != null && !uid.isEmpty()) {
                        LenaliNumber number = new LenaliNumber(cursor.getString(5));
                        number.setFaceUid(uid);
                        mLenaliUserNumbers.add(number);
                    }
                }
            } else {
                mOtherRawContactId = cursor.getLong(1);
                if (isPhone && cursor.getString(5) != null) {
                    mNumbersList.add(new LenaliNumber(cursor.getString(5)));
                }
            }
        }
        cursor.close();
    }

    public String getFullName() {
        return mFullName;
    }

    public ArrayList<LenaliNumber> getNumbersList() {
        return mNumbersList;
    }

    public String getFirstNumber() {
        return mNumbersList.isEmpty() ? null : mNumbersList.get(0).getValue();
    }

    /**
     * The first number that has a formatted form, or null.
     */
    public LenaliNumber getFirstLenaliCandidateNumber() {
        for (LenaliNumber number : mNumbersList) {
            if (number.getFormattedValue() != null) {
                return number;
            }
        }
        return null;
    }

    public boolean hasFormattedNumber() {
        return getFirstLenaliCandidateNumber() != null;
    }

    public String getFirstFormattedNumber() {
        LenaliNumber number = getFirstLenaliCandidateNumber();
        return number == null ? null : number.getFormattedValue();
    }

    public String getFirstInternationalNumber() {
        LenaliNumber number = getFirstLenaliCandidateNumber();
        return number == null ? null : number.getInternationalValue();
    }

    public boolean isLenaliAccountTagged() {
        return mLenaliRawContactId >= 0;
    }

    public boolean hasLenaliUserNumber() {
        return !mLenaliUserNumbers.isEmpty();
    }

    /**
     * The number (with its uid set) is written by save().
     */
    public void addLenaliUserNumber(LenaliNumber lenaliNumber) {
        if (lenaliNumber != null) {
            mLenaliUserNumbers.add(lenaliNumber);
            mUnsavedUserNumbers.add(lenaliNumber);
        }
    }

    /**
     * Adds a raw contact of the app's account to this contact, kept together with it, holding the
     * name and the first number (row without uid).
     */
    public void createLenaliContactTag() {
        if (mAndroidId == null || isLenaliAccountTagged()) {
            return;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, ResourceUtils.getString(R.string.sync_account_type))
                .withValue(RawContacts.ACCOUNT_NAME, ResourceUtils.getString(R.string.sync_account_name))
                .build());
        if (mFullName != null) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, mFullName)
                    .build());
        }
        LenaliNumber number = getFirstLenaliCandidateNumber();
        if (number == null && !mNumbersList.isEmpty()) {
            number = mNumbersList.get(0);
        }
        int numberOp = -1;
        if (number != null) {
            numberOp = ops.size();
            ops.add(newNumberInsert(number).withValueBackReference(Data.RAW_CONTACT_ID, 0).build());
        }
        if (mOtherRawContactId >= 0) {
            ops.add(ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI)
                    .withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
                    .withValue(AggregationExceptions.RAW_CONTACT_ID1, mOtherRawContactId)
                    .withValueBackReference(AggregationExceptions.RAW_CONTACT_ID2, 0)
                    .build());
        }
        try {
            ContentProviderResult[] results = getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            mLenaliRawContactId = ContentUris.parseId(results[0].uri);
            if (numberOp >= 0 && number.getInternationalValue() != null) {
                mLenaliRowIds.put(number.getInternationalValue(), ContentUris.parseId(results[numberOp].uri));
            }
        } catch (Exception e) {
            Log.e(TAG, "createLenaliContactTag failed", e);
        }
    }

    /**
     * Writes the added Lenali user numbers: DATA5 set to the uid on the app's row of that number,
     * or a new row in the app's raw contact (tagging the contact first if needed).
     */
    public void save() {
        if (mUnsavedUserNumbers.isEmpty()) {
            return;
        }
        if (!isLenaliAccountTagged()) {
            createLenaliContactTag();
            if (!isLenaliAccountTagged()) {
                return;
            }
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (LenaliNumber number : mUnsavedUserNumbers) {
            Long rowId = mLenaliRowIds.get(number.getInternationalValue());
            if (rowId != null) {
                ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                        .withSelection(Data._ID + " = ?", new String[]{String.valueOf(rowId)})
                        .withValue(Data.DATA5, number.getFaceUid())
                        .build());
            } else {
                ops.add(newNumberInsert(number)
                        .withValue(Data.RAW_CONTACT_ID, mLenaliRawContactId)
                        .build());
            }
        }
        try {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            mUnsavedUserNumbers.clear();
        } catch (Exception e) {
            Log.e(TAG, "save failed", e);
        }
    }

    private ContentProviderOperation.Builder newNumberInsert(LenaliNumber number) {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, number.getValue())
                .withValue(Phone.TYPE, Integer.parseInt(ResourceUtils.getString(R.string.sync_international_numer)))
                .withValue(Phone.LABEL, ResourceUtils.getString(R.string.addressbook_label))
                .withValue(Data.DATA4, number.getInternationalValue())
                .withValue(Data.DATA5, number.getFaceUid());
    }

    private static ContentResolver getContentResolver() {
        return LenaliApplication.getInstance().getContentResolver();
    }
}
