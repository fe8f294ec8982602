/*
 * Copies the phone's contacts into contact_tbl once the READ_CONTACTS permission is held, then
 * fills the upper list from that table rather than straight from the provider. Two ContactAdapters
 * wrap the two in-memory lists and are told to redraw after every change. The permission check in
 * onCreate either loads at once or waits for onRequestPermissionsResult, which calls the same
 * loadContacts.
 */
package application.com.SMS1s2u;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The phone's contacts, stored in contact_tbl and listed from it. A tap adds the contact to the
 * picked list in UserPrefs, which the screen that opened this one reads when it resumes.
 */
public class ContactListActivity extends AppCompatActivity {

    /**
     * contactAdapter holds this very list, so loadContacts refills it in place; assigning a new
     * list would leave the adapter showing the old one.
     */
    private ArrayList<HashMap<String, String>> contacts = new ArrayList<>();
    private ArrayList<HashMap<String, String>> picked = new ArrayList<>();
    private ContactAdapter contactAdapter;
    private ContactAdapter pickedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);

        ListView contactList = (ListView) findViewById(R.id.lv_contact_list);
        contactAdapter = new ContactAdapter(this, contacts, true);
        contactList.setAdapter(contactAdapter);

        // The picked list starts from what UserPrefs already holds, so picks from an earlier visit
        // stay in the list and are saved again with the new ones.
        picked.addAll(UserPrefs.getContacts(this));
        pickedAdapter = new ContactAdapter(this, picked, false);
        ((ListView) findViewById(R.id.lv_contact_picked)).setAdapter(pickedAdapter);

        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked entry is a separate map, so picked and contacts never share an entry
                // object.
                picked.add(new HashMap<>(contacts.get(position)));
                pickedAdapter.notifyDataSetChanged();
                // The whole picked list is written after every tap, so leaving the screen in any
                // way keeps all picks made so far.
                UserPrefs.saveContacts(ContactListActivity.this, picked);
            }
        });

        // If the permission is already granted, the list loads now; otherwise request code 1 is
        // sent and loading waits for the callback below.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
            loadContacts();
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array means the request was cancelled; on a denial or a cancel
        // nothing is loaded, and only the picked list shows.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            loadContacts();
    }

    private void loadContacts() {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        // The projection order makes column 0 the contact id, 1 the name and 2 the number,
        // matching insertContact's argument order.
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        // The resolver can return null instead of a cursor, in which case the table is read as it
        // already stands.
        if (phones != null) {
            while (phones.moveToNext())
                databaseHelper.insertContact(databaseHelper, phones.getString(0), phones.getString(1), phones.getString(2));
            phones.close();
        }

        // Cleared first so that a second load, for example after the permission callback, does not
        // show every row twice.
        contacts.clear();
        // contact_tbl columns: 0 id, 1 name, 2 num.
        Cursor cursor = databaseHelper.getContacts(databaseHelper);
        // Every row in contact_tbl is listed, including rows stored on earlier visits.
        while (cursor.moveToNext()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("name", cursor.getString(1));
            map.put("num", cursor.getString(2));
            contacts.add(map);
        }
        cursor.close();
        databaseHelper.close();
        contactAdapter.notifyDataSetChanged();
    }
}
