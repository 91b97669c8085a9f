/*
 * Keeps name and number pairs in a static map that keeps the order they were added, and serves
 * them as phone rows through a content provider registered under the contacts authority, so app
 * code that queries contacts in a Robolectric test reads these rows. add fills the map and then
 * registers the provider; query builds a fresh cursor from the current map on each call, filtering
 * names with a LIKE-style match when a selection is given. Inserts, deletes and updates throw.
 * Nothing shown here clears the map between tests.
 */
package air.mobi.xy3d.comics;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.LinkedHashMap;
import java.util.Map;

/** Test support: the phone's contacts (name and number), served as the contacts provider serves its phone rows. */
public class PhoneContacts extends ContentProvider {
    /**
     * Keyed by name, so adding a name again replaces its number but keeps its first position;
     * being static, it is shared by every provider instance and every add call.
     */
    private static final Map<String, String> contacts = new LinkedHashMap<String, String>();

    /** Puts these contacts (name, number, name, number, ...) on the phone. */
    static void add(String... namesAndNumbers) {
        // Steps through the arguments in pairs; an odd count makes the last name read past the end
        // of the array and throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            contacts.put(namesAndNumbers[i], namesAndNumbers[i + 1]);
        }
        // Registers a provider instance after the map is filled; it reads the static map, so every
        // registered instance sees the same rows.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Phone rows, each with the asked columns (display name, number); "display_name like ?" filters by name. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<String, String> contact : contacts.entrySet()) {
            String name = contact.getKey();
            // The selection text itself is never parsed: any non-null selection filters by name
            // using only selectionArgs[0], so such a query must pass at least one argument.
            if (selection != null && !like(name, selectionArgs[0])) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Only the Phone.NUMBER column gets the number and every other asked column gets
                // the name, so a projection of display name then number yields a row like ["Ann",
                // "555"].
                row[i] = Phone.NUMBER.equals(projection[i]) ? contact.getValue() : name;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static boolean like(String value, String pattern) {
        // Compares case-insensitively and only turns % into .*, while matches needs the whole name
        // to fit; for example "%ann%" becomes ".*ann.*" and matches "Joanna".
        return value.toLowerCase().matches(pattern.toLowerCase().replace("%", ".*"));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
