/*
 * Shows the SMS records whose sent_status is "0" as a list of ContactGroup drafts backed by
 * DraftAdapter, newest first. loadDrafts refills the one shared drafts list in place, so the
 * adapter, built over that same list, sees every reload after notifyDataSetChanged. A long press
 * on any row toggles selectionMode and shows or hides the remove icon on every row currently on
 * screen. The fragment expects MainActivity as its host and sets that activity's header title.
 */
package application.com.SMS1s2u;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.ListViewCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.ArrayList;

public class DraftFragment extends android.support.v4.app.Fragment {

    ListViewCompat listView;
    ArrayList<ContactGroup> drafts;
    Context context;
    DraftAdapter adapter;
    DatabaseHelper dbHelper;
    Cursor cursor;
    ContactGroup draft;
    boolean selectionMode = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_draft, container, false);

        context = view.getContext();
        ((MainActivity) getActivity()).setHeaderTitle("Draft");
        listView = (ListViewCompat) view.findViewById(R.id.lv_draft);

        drafts = new ArrayList<>();

        // The adapter and dbHelper must both exist before loadDrafts runs, since it queries
        // through dbHelper and ends by notifying the adapter.
        adapter = new DraftAdapter(getActivity(), drafts);
        listView.setAdapter(adapter);

        dbHelper = new DatabaseHelper(context);

        // onResume() calls loadDrafts again. Because it clears first, rows are not duplicated.
        loadDrafts();

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            ImageView removeButton;

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                if(!selectionMode){

                    selectionMode = true;
                    // getChildAt counts only the views on screen, starting from the first visible
                    // row, so index j is not the adapter position.
                    for (int j = 0; j != drafts.size(); j++) {

                        View v = listView.getChildAt(j);
                        // rows scrolled off screen have no child view
                        if (v == null)
                            continue;
                        removeButton = (ImageView) v.findViewById(R.id.img_draft_remove);
                        removeButton.setVisibility(View.VISIBLE);

                    }

                } else {

                    selectionMode = false;

                    for (int j = 0; j !=  drafts.size(); j++) {

                        View v = listView.getChildAt(j);
                        if (v == null)
                            continue;
                        removeButton = (ImageView) v.findViewById(R.id.img_draft_remove);
                        removeButton.setVisibility(View.GONE);

                    }
                }

                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });


        return  view;
    }

    private void loadDrafts() {

        drafts.clear();

        cursor  = dbHelper.getSmsBySentStatus( dbHelper, "0" );

        // An empty result skips the loop but still notifies the adapter, so a cleared list is
        // redrawn as empty.
        if(cursor.getCount()>0)
        {

            cursor.moveToFirst();

            do {

                draft = new ContactGroup();

                // Reads by column index in SMS_tbl order: id 0, to_Contact 1, from_sender 2,
                // sms_type 3, message 5, sms_date 6; sent_status at 4 is skipped because the query
                // already fixes it.
                draft.count = cursor.getInt(0);
                draft.title = cursor.getString(1);
                draft.description = cursor.getString(2);
                draft.type = cursor.getString(3);

                draft.date = cursor.getString(5);
                draft.time = cursor.getString(6);

                draft.setContactIds(draft.title);
                draft.loadContactNames(context);
                Log.d("HPHP","msg d: " + draft.date);
                drafts.add(draft);

            }

            while (cursor.moveToNext());
        }
        adapter.notifyDataSetChanged();
        cursor.close();

    }

    @Override
    public void onResume() {
        super.onResume();
        loadDrafts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // loadDrafts closes each cursor; this closes the fragment's helper.
        dbHelper.close();
    }
}
