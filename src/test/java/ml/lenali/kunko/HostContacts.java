package ml.lenali.kunko;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's address book, the host's part: a contacts provider (register it with
 * Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY)) holding the
 * contacts a test adds. It answers queries on the contacts, raw_contacts and data tables (data rows
 * joined with their raw contact and contact, contacts with has_phone_number) whose selections are
 * plain ANDs of comparisons, and takes inserts, updates, deletes and KEEP_TOGETHER aggregation
 * exceptions. Robolectric's SQLite needs a native library not served for every machine, so the
 * selections are read here.
 */
public class HostContacts extends ContentProvider {

    private static final Pattern TERM = Pattern.compile("(\\S+?)\\s*(<>|=|(?i:IS NOT NULL|IS NULL))\\s*(\\S*)");

    private final Map<String, List<Map<String, Object>>> mTables = new HashMap<>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        for (String table : new String[]{"contacts", "raw_contacts", "data"}) {
            mTables.put(table, new ArrayList<>());
        }
        return true;
    }

    /**
     * A contact of the phone's own account with its name and numbers; returns the contact id.
     */
    public synchronized String add(String name, String... numbers) {
        Map<String, Object> contact = newRow("contacts");
        contact.put(Contacts.DISPLAY_NAME_PRIMARY, name);
        contact.put(Contacts.SORT_KEY_PRIMARY, name);
        Map<String, Object> raw = newRow("raw_contacts");
        raw.put(RawContacts.CONTACT_ID, contact.get(Contacts._ID));
        raw.put(RawContacts.ACCOUNT_TYPE, "com.google");
        raw.put(RawContacts.ACCOUNT_NAME, "owner@gmail.com");
        Map<String, Object> nameRow = newRow("data");
        nameRow.put(Data.RAW_CONTACT_ID, raw.get(RawContacts._ID));
        nameRow.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(StructuredName.DISPLAY_NAME, name);
        for (String number : numbers) {
            Map<String, Object> phone = newRow("data");
            phone.put(Data.RAW_CONTACT_ID, raw.get(RawContacts._ID));
            phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        }
        return String.valueOf(contact.get(Contacts._ID));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : view(uri.getLastPathSegment())) {
            if (matches(row, selection, selectionArgs)) {
                rows.add(row);
            }
        }
        if (sortOrder != null) {
            String key = sortOrder.trim().split("\\s+")[0];
            rows.sort((a, b) -> compare(a.get(key), b.get(key)));
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = uri.getLastPathSegment();
        Map<String, Object> row = newRow(table);
        for (String key : values.keySet()) {
            row.put(key, values.get(key));
        }
        // A new raw contact without a contact gets one of its own, as on a phone
        if (table.equals("raw_contacts") && row.get(RawContacts.CONTACT_ID) == null) {
            row.put(RawContacts.CONTACT_ID, newRow("contacts").get(Contacts._ID));
        }
        return ContentUris.withAppendedId(uri, (Long) row.get("_id"));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = uri.getLastPathSegment();
        if (table.equals("aggregation_exceptions")) {
            if (values.getAsInteger(AggregationExceptions.TYPE) != AggregationExceptions.TYPE_KEEP_TOGETHER) {
                return 0;
            }
            // The second raw contact joins the first one's contact, whose own contact goes
            Map<String, Object> first = find("raw_contacts", values.get(AggregationExceptions.RAW_CONTACT_ID1));
            Map<String, Object> second = find("raw_contacts", values.get(AggregationExceptions.RAW_CONTACT_ID2));
            mTables.get("contacts").remove(find("contacts", second.get(RawContacts.CONTACT_ID)));
            second.put(RawContacts.CONTACT_ID, first.get(RawContacts.CONTACT_ID));
            return 1;
        }
        int count = 0;
        for (Map<String, Object> row : mTables.get(table)) {
            if (matches(row, selection, selectionArgs)) {
                for (String key : values.keySet()) {
                    row.put(key, values.get(key));
                }
                count++;
            }
        }
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Map<String, Object>> rows = mTables.get(uri.getLastPathSegment());
        int before = rows.size();
        rows.removeIf(row -> matches(row, selection, selectionArgs));
        return before - rows.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private Map<String, Object> newRow(String table) {
        Map<String, Object> row = new HashMap<>();
        row.put("_id", mNextId++);
        if (table.equals("contacts")) {
            row.put(Contacts.LOOKUP_KEY, "lookup" + row.get("_id"));
            row.put(Contacts.IN_VISIBLE_GROUP, 1);
        }
        mTables.get(table).add(row);
        return row;
    }

    private Map<String, Object> find(String table, Object id) {
        for (Map<String, Object> row : mTables.get(table)) {
            if (String.valueOf(row.get("_id")).equals(String.valueOf(id))) {
                return row;
            }
        }
        return null;
    }

    /**
     * Rows as the provider shows them: data rows with their raw contact's and contact's columns,
     * contacts with has_phone_number.
     */
    private List<Map<String, Object>> view(String table) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> stored : mTables.get(table)) {
            Map<String, Object> row = new HashMap<>(stored);
            if (table.equals("data")) {
                Map<String, Object> raw = find("raw_contacts", stored.get(Data.RAW_CONTACT_ID));
                Map<String, Object> contact = raw == null ? null : find("contacts", raw.get(RawContacts.CONTACT_ID));
                if (contact == null) {
                    continue;
                }
                for (String key : new String[]{RawContacts.CONTACT_ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME}) {
                    row.put(key, raw.get(key));
                }
                for (String key : new String[]{Contacts.DISPLAY_NAME_PRIMARY, Contacts.LOOKUP_KEY,
                        Contacts.PHOTO_THUMBNAIL_URI, Contacts.SORT_KEY_PRIMARY, Contacts.IN_VISIBLE_GROUP}) {
                    row.put(key, contact.get(key));
                }
            } else if (table.equals("contacts")) {
                int hasPhone = 0;
                for (Map<String, Object> data : view("data")) {
                    if (String.valueOf(stored.get("_id")).equals(String.valueOf(data.get(Data.CONTACT_ID)))
                            && Phone.CONTENT_ITEM_TYPE.equals(data.get(Data.MIMETYPE))) {
                        hasPhone = 1;
                    }
                }
                row.put(Contacts.HAS_PHONE_NUMBER, hasPhone);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * SQLite's order: NULL first, numbers by value, text by its characters.
     */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return a.toString().compareTo(b.toString());
    }

    /**
     * Terms joined by AND: "column = ?", "? <> ''", "column IS NULL"... as SQL reads them (a
     * comparison with NULL is false; a "?" is the next argument, a plain word a column).
     */
    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null) {
            return true;
        }
        int arg = 0;
        for (String term : selection.trim().split("(?i)\\s+AND\\s+")) {
            Matcher m = TERM.matcher(term.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("Selection not understood: " + term);
            }
            Object left = m.group(1).equals("?") ? args[arg++] : row.get(m.group(1));
            String op = m.group(2).toUpperCase();
            if (op.startsWith("IS")) {
                if ((left == null) == op.equals("IS NOT NULL")) {
                    return false;
                }
                continue;
            }
            String operand = m.group(3);
            Object right = operand.equals("?") ? args[arg++]
                    : operand.startsWith("'") ? operand.substring(1, operand.length() - 1)
                    : operand.matches("\\d+") ? operand : row.get(operand);
            if (left == null || right == null || String.valueOf(left).equals(String.valueOf(right)) != op.equals("=")) {
                return false;
            }
        }
        return true;
    }
}
