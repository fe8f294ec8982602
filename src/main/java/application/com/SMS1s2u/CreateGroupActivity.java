/*
 * Collects a group name and its members, then writes the group to the database. Members are never
 * picked here: a button opens ContactListActivity, which saves its picks to UserPrefs, and
 * onResume copies that saved list into members each time this screen comes back. Because UserPrefs
 * is shared, the picked list is cleared on entry and again after a save.
 */
package application.com.SMS1s2u;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A group name and the members picked through ContactListActivity; saving writes one group_tbl
 * row per member.
 */
public class CreateGroupActivity extends AppCompatActivity {

    private EditText nameInput;
    private ArrayList<HashMap<String, String>> members = new ArrayList<>();
    private ContactAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        nameInput = (EditText) findViewById(R.id.edt_group_name);
        adapter = new ContactAdapter(this, members, false);
        ((ListView) findViewById(R.id.lv_group_members)).setAdapter(adapter);

        // Without this clear, contacts picked for an earlier group or on another screen would
        // appear as members of the new group.
        UserPrefs.clearContacts(this);

        ((Button) findViewById(R.id.btn_group_members)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(CreateGroupActivity.this, ContactListActivity.class));
            }
        });

        ((Button) findViewById(R.id.btn_group_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed first, so a name of only spaces is rejected like an empty one.
                String name = nameInput.getText().toString().trim();
                if (name.isEmpty()) {
                    Toast.makeText(CreateGroupActivity.this, "Please enter the group's name.", Toast.LENGTH_LONG).show();
                } else if (members.isEmpty()) {
                    Toast.makeText(CreateGroupActivity.this, "Please add members.", Toast.LENGTH_LONG).show();
                } else {
                    DatabaseHelper databaseHelper = new DatabaseHelper(CreateGroupActivity.this);
                    // Each member becomes its own row carrying the same group name; for example,
                    // "Team" with Ann and Bob gives two rows, which later show as one group of 2.
                    for (HashMap<String, String> member : members)
                        databaseHelper.insertGroup(databaseHelper, name, member.get("name"), member.get("num"));
                    databaseHelper.close();
                    // Cleared so that the next screen reading the picked list does not start with
                    // these members.
                    UserPrefs.clearContacts(CreateGroupActivity.this);
                    Toast.makeText(CreateGroupActivity.this, "Group is saved", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is replaced rather than appended to, because UserPrefs always holds the
        // complete pick set; this also runs right after onCreate, when that set is empty.
        members.clear();
        members.addAll(UserPrefs.getContacts(this));
        adapter.notifyDataSetChanged();
    }
}
