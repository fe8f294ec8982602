/*
 * Shows a single group that arrives as a serialized Group in the "group" extra, listing
 * group.members through a ContactAdapter. The delete button removes the group from the database by
 * its name and closes the screen.
 */
package application.com.SMS1s2u;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * One group, passed whole as the "group" extra by GroupFragment: its name, its members and a
 * button that deletes it.
 */
public class GroupActivity extends AppCompatActivity {

    private Group group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        // The extra is required; without it group is null and the next line throws.
        group = (Group) getIntent().getSerializableExtra("group");

        ((TextView) findViewById(R.id.tv_group_name)).setText(group.groupName);
        ((ListView) findViewById(R.id.lv_group_members)).setAdapter(new ContactAdapter(this, group.members, true));

        ((Button) findViewById(R.id.btn_group_delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatabaseHelper databaseHelper = new DatabaseHelper(GroupActivity.this);
                // The delete runs only when the cursor is read.
                Cursor cursor = databaseHelper.deleteGroup(databaseHelper, group.groupName);
                cursor.getCount();
                cursor.close();
                databaseHelper.close();
                // Closing returns to the screen that opened this one, which must reload its own
                // list to drop the deleted group.
                finish();
            }
        });
    }
}
