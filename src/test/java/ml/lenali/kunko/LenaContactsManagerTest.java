package ml.lenali.kunko;

import static ml.lenali.kunko.Host.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.quickblox.auth.session.QBSettings;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import ml.lenali.kunko.services.LenaContactsService;
import ml.lenali.kunko.user.LenaliUserPreference;
import ml.lenali.kunko.user.contact.LenaliContact;
import ml.lenali.kunko.user.contact.LenaliNumber;

@RunWith(RobolectricTestRunner.class)
public class LenaContactsManagerTest {

    private static final String ME = "22365000001";
    private static final String MY_UID = "uid-me";
    private static final String AWA = "22370112233";
    private static final String AWA_UID = "uid-awa";
    private static final String BAKARY = "22376445566";

    private Application mApp;
    private HostContacts mContacts;
    private LenaliUserPreference mPreference;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Host.setUpCleanPhone(mApp);
        mPreference = LenaliUserPreference.getInstance();
        // A manager left by an earlier test would keep that test's user
        LenaContactsManager.getInstance(null).destroy();
        mContacts = Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void matchesPhoneContactsWithAppUsers() throws Exception {
        // Signed in as the app does, its uid and username kept
        mPreference.save("lena_uid", MY_UID);
        mPreference.save("lena_username", ME);
        Host.signIn("+" + ME);
        // Awa uses the app: her call account was made as CallService.qbSignUp makes one
        QBSettings.getInstance().init(mApp, "1", "key", "secret");
        QBUser awa = new QBUser(AWA_UID, "password");
        awa.setPhone("+" + AWA);
        awa.setCustomData(AWA_UID);
        QBUsers.signUp(awa).performAsync(null);
        // and signed up as the app does: her profile under people/, her uid under her number
        FirebaseUtil.getPeopleRef().child(AWA_UID).setValue(Host.person(AWA_UID, AWA, "Awa Traore"));
        FirebaseUtil.getUsernameRef().child(AWA).setValue(AWA_UID);
        String awaId = mContacts.add("Awa", "+223 70 11 22 33");
        String bakaryId = mContacts.add("Bakary", "+223 76 44 55 66");
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);

        ActivityController<LenaliActivity> controller = Robolectric.buildActivity(LenaliActivity.class).setup();
        Host.waitFor(() -> mPreference.has("lena_contacts_post_prepared"), Duration.ZERO, 10);
        assertEquals(1, AccountManager.get(mApp).getAccountsByType("ml.lenali.kunko").length);

        // My entry under each contact's number, and Awa's under mine
        assertEquals(MY_UID, read("contacts/" + AWA + "/" + ME + "/uid"));
        assertEquals(ME, read("contacts/" + BAKARY + "/" + ME + "/username"));
        assertEquals(AWA_UID, read("users/" + MY_UID + "/contacts/" + AWA_UID + "/uid"));
        assertEquals(true, read("users/" + MY_UID + "/following/" + AWA_UID));
        assertTrue(mPreference.has("lena_contacts_first_prepared"));
        // Both contacts tagged; Awa's number carries her uid
        assertEquals(AWA_UID, appNumberUid(awaId));
        assertEquals("", appNumberUid(bakaryId));

        // The contacts tab loaded the phone's contacts and handed them to the service
        Intent service = Host.nextStartedService(mApp, LenaContactsService.class);
        Robolectric.buildService(LenaContactsService.class, service).create().startCommand(0, 1);
        Host.waitFor(() -> AWA_UID.equals(uploadedContact("Awa").get("uid")), Duration.ZERO, 10);
        assertTrue(mPreference.has("lena_contacts_formatted"));
        assertEquals("Awa Traore", uploadedContact("Awa").get("name"));
        assertEquals(2, uploadedContacts().size());
        assertNull(uploadedContact("Bakary").get("uid"));
        Cursor firstCursor = LenaContactsService.sCursor;
        controller.pause().stop().destroy();

        // A contact added to the phone reaches the uploaded map on the next start
        mContacts.add("Coumba", "+223 66 77 88 99");
        controller = Robolectric.buildActivity(LenaliActivity.class).setup();
        Host.waitFor(() -> LenaContactsService.sCursor != firstCursor, Duration.ZERO, 10);
        Robolectric.buildService(LenaContactsService.class, Host.nextStartedService(mApp, LenaContactsService.class))
                .create().startCommand(0, 1);
        Host.waitFor(() -> uploadedContacts().containsKey("Coumba"), Duration.ZERO, 10);
        assertEquals(AWA_UID, uploadedContact("Awa").get("uid"));
        controller.pause().stop().destroy();
    }

    @Test
    public void isLenaliNumberOnlyForTaggedUserNumbers() {
        LenaliContact awa = load(mContacts.add("Awa", "+223 70 11 22 33"));
        LenaliNumber number = awa.getFirstLenaliCandidateNumber();
        number.setFaceUid(AWA_UID);
        awa.addLenaliUserNumber(number);
        awa.save();
        load(mContacts.add("Bakary", "+223 76 44 55 66")).createLenaliContactTag();
        mContacts.add("Coumba", "+223 66 77 88 99");

        assertTrue(LenaContactsManager.isLenaliNumber("+" + AWA));
        assertFalse(LenaContactsManager.isLenaliNumber(AWA));
        assertFalse(LenaContactsManager.isLenaliNumber("+" + BAKARY));
        assertFalse(LenaContactsManager.isLenaliNumber("+22366778899"));
        assertFalse(LenaContactsManager.isLenaliNumber(""));
        assertFalse(LenaContactsManager.isLenaliNumber(null));
    }

    /**
     * The contacts map the service uploaded under the phone's key: each entry, by name.
     */
    private static Map<Object, Map<?, ?>> uploadedContacts() {
        Map<Object, Map<?, ?>> entries = new HashMap<>();
        Object contactsMap = read("users/" + MY_UID + "/contacts/356938035643809/contactsMap");
        if (contactsMap != null) {
            for (Object entry : ((Map<?, ?>) contactsMap).values()) {
                entries.put(((Map<?, ?>) entry).get("phoneName"), (Map<?, ?>) entry);
            }
        }
        return entries;
    }

    private static Map<?, ?> uploadedContact(String phoneName) {
        return uploadedContacts().getOrDefault(phoneName, new HashMap<>());
    }

    private static LenaliContact load(String contactId) {
        LenaliContact contact = new LenaliContact();
        contact.setAndroidId(contactId);
        contact.refresh();
        return contact;
    }

    /**
     * DATA5 of the app's phone row in the contact ("" for none), or null when it is not tagged.
     */
    private String appNumberUid(String contactId) {
        try (Cursor cursor = mApp.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.DATA5},
                Data.CONTACT_ID + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ? AND " + Data.MIMETYPE + " = ?",
                new String[]{contactId, "ml.lenali.kunko", Phone.CONTENT_ITEM_TYPE}, null)) {
            return cursor.moveToNext() ? (cursor.isNull(0) ? "" : cursor.getString(0)) : null;
        }
    }
}
