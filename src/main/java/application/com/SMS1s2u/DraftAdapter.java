/*
 * Turns a list of ContactGroup objects, each holding one saved SMS row, into list rows showing
 * recipients, timestamp and message text. ContactGroup fields are reused for SMS data: count is
 * the row id, title the raw recipient text, description the sender, date the message and time the
 * stored timestamp. Each row's remove icon deletes the record from SMS_tbl and from the shared
 * list; tapping the row opens SendActivity with the record bundled under the "SMS" extra.
 */
package application.com.SMS1s2u;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DraftAdapter extends BaseAdapter {

    private android.support.v4.app.FragmentActivity activity = null;
    private ArrayList<ContactGroup> items;

    /**
     * A separate helper, opened from the application context and used only by the remove icon.
     */
    private DatabaseHelper dbHelper;

    public DraftAdapter(android.support.v4.app.FragmentActivity activity, ArrayList<ContactGroup> drafts) {

        super();
        this.activity = activity;
        this.items = drafts;

        this.dbHelper = new DatabaseHelper(activity.getApplicationContext());

    }


    @Override
    public int getCount() {

        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    private class DraftViewHolder {


        TextView toView, dateView, messageView;
        ImageView removeButton;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        final DraftViewHolder holder;

        if (convertView == null) {

            if (activity != null) {

                convertView = activity.getLayoutInflater().inflate(R.layout.sub_draft, null);
            }

            holder = new DraftViewHolder();
            holder.toView = (TextView) convertView.findViewById(R.id.tv_draft_to);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_draft_date);
            holder.messageView = (TextView) convertView.findViewById(R.id.tv_draft_message);
            holder.removeButton = (ImageView) convertView.findViewById(R.id.img_draft_remove);

            convertView.setTag(holder);
            convertView.setLongClickable(true);
            convertView.setClickable(true);
        } else {

            holder = (DraftViewHolder) convertView.getTag();
        }


        final ContactGroup draft = items.get(position);


        // Field names do not match their content: time holds the stored timestamp and date holds
        // the message text, as DraftFragment fills them in.
        holder.dateView.setText( draft.time);
        holder.messageView.setText( draft.date);
        String str = "";
        for (int i = 0; i < draft.contactNames.length; i++) {

            str = str + (draft.contactNames[i]) + ", ";

        }

        // Joins names with a trailing comma and space, then drops the last two characters: names A
        // and B give "A, B, " and then "A, B".
        holder.toView.setText(str.substring(0, str.length()-2) );

        // A null name concatenates as the text null, so any such name makes the row fall back to
        // the raw recipient text in title, or to blank when title is empty.
        if(holder.toView.getText().toString().contains("null"))
        {

            holder.toView.setText("");
            if(draft.title.length()>0)
                holder.toView.setText(draft.title);
        }


        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Cursor c = dbHelper.deleteSms(dbHelper, draft.count);
                Log.d("APAP", c.getCount() + "");
                // Removes by object rather than by index, so it still finds the draft if positions
                // have shifted since this listener was bound.
                items.remove(draft);
                notifyDataSetChanged();
                c.close();

            }
        });


        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Carries the record's id, raw recipients, sender, message text and type, so
                // SendActivity receives the whole record.
                Bundle b = new Bundle();
                b.putInt("id", draft.count);
                b.putString("to", draft.title);
                b.putString("from", draft.description);
                b.putString("message", draft.date);
                b.putString("type", draft.type);

                activity.startActivity(new Intent(activity.getApplicationContext() , SendActivity.class).putExtra("SMS",b));

            }

        });

        return convertView;
    }

}
