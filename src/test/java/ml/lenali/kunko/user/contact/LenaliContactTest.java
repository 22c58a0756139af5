package ml.lenali.kunko.user.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ml.lenali.kunko.HostContacts;
import ml.lenali.kunko.user.LenaliUserPreference;

@RunWith(RobolectricTestRunner.class)
public class LenaliContactTest {

    private Application mApp;
    private HostContacts mContacts;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        LenaliUserPreference.getInstance().clearAll();
        mContacts = Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void formatsNumbersToInternationalDigits() {
        // Written in international form ("+" or "00"): the prefix and separators go
        assertEquals("22370112233", new LenaliNumber("+223 70-11.22.33").getFormattedValue());
        assertEquals("+22370112233", new LenaliNumber("00 223 70 11 22 33").getInternationalValue());

        // A local number takes the user's country (trunk 0 dropped), else the SIM's
        LenaliUserPreference.getInstance().save("lena_country_zip", "fr");
        assertEquals("33612345678", new LenaliNumber("06 12 34 56 78").getFormattedValue());
        LenaliUserPreference.getInstance().delete("lena_country_zip");
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setSimCountryIso("ml");
        assertEquals("22370112233", new LenaliNumber("70 11 22 33").getFormattedValue());

        // No country validates it: no formatted or international form
        LenaliNumber invalid = new LenaliNumber("06 12 34 56 78");
        assertNull(invalid.getFormattedValue());
        assertNull(invalid.getInternationalValue());
    }

    @Test
    public void tagsContactWithAppRawContactAndUserNumbers() {
        String awa = mContacts.add("Awa", "+223 70 11 22 33");
        LenaliContact contact = load(awa);
        assertFalse(contact.isLenaliAccountTagged());

        // The tag: a raw contact of the app's account in the same contact, holding the number
        contact.createLenaliContactTag();
        LenaliContact tagged = load(awa);
        assertTrue(tagged.isLenaliAccountTagged());
        assertFalse(tagged.hasLenaliUserNumber());
        assertEquals(1, tagged.getNumbersList().size());
        assertEquals("Awa", tagged.getFullName());
        assertArrayEquals(new String[]{"+223 70 11 22 33", "0", "Kunko", "+22370112233", null}, appRows(awa).get(0));

        // A user's number: the uid goes on the tag's row of that number
        LenaliNumber number = tagged.getFirstLenaliCandidateNumber();
        number.setFaceUid("uid-awa");
        tagged.addLenaliUserNumber(number);
        tagged.save();
        assertTrue(load(awa).hasLenaliUserNumber());
        assertEquals(1, appRows(awa).size());
        assertEquals("uid-awa", appRows(awa).get(0)[4]);

        // Saving on an untagged contact tags it first; a number other than the tag's gets its own row
        String bakary = mContacts.add("Bakary", "+223 76 44 55 66", "+223 66 77 88 99");
        LenaliContact second = load(bakary);
        LenaliNumber other = second.getNumbersList().get(1);
        other.setFaceUid("uid-bakary");
        second.addLenaliUserNumber(other);
        second.save();
        List<String[]> rows = appRows(bakary);
        assertEquals(2, rows.size());
        assertArrayEquals(new String[]{"+22376445566", null}, new String[]{rows.get(0)[3], rows.get(0)[4]});
        assertArrayEquals(new String[]{"+22366778899", "uid-bakary"}, new String[]{rows.get(1)[3], rows.get(1)[4]});
        assertTrue(load(bakary).isLenaliAccountTagged());
    }

    private static LenaliContact load(String contactId) {
        LenaliContact contact = new LenaliContact();
        contact.setAndroidId(contactId);
        contact.refresh();
        return contact;
    }

    /**
     * The app's phone rows of the contact: number, type, label, DATA4, DATA5.
     */
    private List<String[]> appRows(String contactId) {
        List<String[]> rows = new ArrayList<>();
        try (Cursor cursor = mApp.getContentResolver().query(Data.CONTENT_URI,
                new String[]{Phone.NUMBER, Phone.TYPE, Phone.LABEL, Data.DATA4, Data.DATA5},
                Data.CONTACT_ID + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ? AND " + Data.MIMETYPE + " = ?",
                new String[]{contactId, "ml.lenali.kunko", Phone.CONTENT_ITEM_TYPE}, Data._ID)) {
            while (cursor.moveToNext()) {
                rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4)});
            }
        }
        return rows;
    }
}
