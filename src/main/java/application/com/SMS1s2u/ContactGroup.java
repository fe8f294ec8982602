/*
 * Holds a saved group of contacts, with its descriptive fields, the phone numbers of its members
 * and, once loaded, their names. setContactIds must run before loadContactNames, which looks up
 * each number in the local database and fills contactNames at the same index.
 */
package application.com.SMS1s2u;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class ContactGroup implements Serializable {
    String title;
    String type;
    String description;
    String date;
    String time;
    String[] contactIds;
    String[] contactNames;
    int count;

    public void setContactIds(String ids) {
        // Splits on commas, so "a,b" gives two ids and an empty string gives one empty id.
        contactIds = ids.split(",");
    }

    public void loadContactNames(Context context) {
        Cursor cursor;
        if (contactIds.length > 0) {
            contactNames = new String[contactIds.length];
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            for (int i = 0; i < contactIds.length; i++) {
                cursor = databaseHelper.getContactsByNumber(databaseHelper, contactIds[i]);
                if (cursor.moveToFirst()) {
                    // Column 1 of the first matching row is the name. A number with no match
                    // leaves null at that index.
                    contactNames[i] = cursor.getString(1);
                }
                cursor.close();
            }
            databaseHelper.close();
        }
    }
}
