/*
 * Lists SMS contact groups rebuilt from group_tbl, opens CreateGroupActivity from the title and
 * GroupActivity for a tapped group. Groups load only in onResume, which empties the shared groups
 * list before loadGroups refills it, so returning from either activity shows current data without
 * duplicates. For each distinct group name, loadGroups runs a second query for that group's
 * members and closes the inner cursor before moving on. The fragment expects MainActivity as its
 * host.
 */
package application.com.SMS1s2u;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupFragment extends android.support.v4.app.Fragment {

    ListView groupList;
    ArrayList<Group> groups;
    GroupAdapter adapter;
    DatabaseHelper dbHelper;
    Cursor cursor;
    Context context;
    TextView titleView;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group, container, false);
        context = view.getContext();
        ((MainActivity) getActivity()).setHeaderTitle("Groups");

        titleView = (TextView) view.findViewById(R.id.tv_grp_fragment_title);
        groupList = (ListView) view.findViewById(R.id.lv_groups);

        groups = new ArrayList<>();

        adapter = new GroupAdapter(getActivity(), groups);
        groupList.setAdapter(adapter);

        dbHelper = new DatabaseHelper(view.getContext());


        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(context, CreateGroupActivity.class));

            }
        });


        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Group i = (Group) parent.getItemAtPosition(position);
                // The whole Group, members included, travels as a Serializable extra under
                // "group".
                startActivity(new Intent(context, GroupActivity.class).putExtra("group", i));


            }
        });

        return view;
    }

    private void loadGroups() {

        cursor = dbHelper.getGroupNames(dbHelper);

        // notifyDataSetChanged is reached here only when names exist; the clear and notify in
        // onResume cover the case where every group has been deleted.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {

                // One member query per group name, opened and closed inside each pass, so no inner
                // cursor outlives its group.
                Cursor c1 = dbHelper.getGroupContacts(dbHelper, cursor.getString(0));
                Group group = new Group();

                group.groupName = cursor.getString(0);
                if (c1.getCount() > 0) {
                    c1.moveToFirst();
                    do {

                        HashMap<String, String> map = new HashMap<>();
                        // Member maps use the same name and num keys as contact lists and are read
                        // from columns 0 and 1 of getGroupContacts.
                        map.put("name", c1.getString(0));
                        map.put("num", c1.getString(1));
                        group.members.add(map);

                    }
                    while (c1.moveToNext());
                }

                c1.close();
                groups.add(group);

            }
            while (cursor.moveToNext());

            adapter.notifyDataSetChanged();
        }
        cursor.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        groups.clear();
        adapter.notifyDataSetChanged();

        loadGroups();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // loadGroups closes each names cursor; this closes the fragment's helper.
        dbHelper.close();
    }
}
