/*
 * Lists saved message templates, each with a remove button that deletes the template from the
 * database and from the list. The list is the fragment's own, held by reference, so removals here
 * also change what the fragment sees.
 */
package application.com.SMS1s2u;

import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class TemplateAdapter extends BaseAdapter {

    private android.support.v4.app.FragmentActivity activity = null;
    private ArrayList<String> templates;
    private DatabaseHelper database;

    public TemplateAdapter(android.support.v4.app.FragmentActivity activity, ArrayList<String> items) {
        this.activity = activity;
        this.templates = items;
    }

    @Override
    public int getCount() {
        return templates.size();
    }

    @Override
    public Object getItem(int position) {
        return templates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Always 0; rows are told apart by position.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            if (this.activity != null) {
                LayoutInflater inflater = this.activity.getLayoutInflater();
                view = inflater.inflate(R.layout.sub_template, null);
            }
            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView)view.findViewById(R.id.tv_subTemp_msg);
            viewHolder.removeButton = (ImageView)view.findViewById(R.id.img_subTemp_remove);
            // Set only when a row is created; recycled rows keep the button visible.
            viewHolder.removeButton.setVisibility(View.VISIBLE);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.textView.setText(this.templates.get(position));
        // The listener is replaced on every bind, so a recycled row's button always acts on the
        // position that row now shows.
        viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A helper is opened and closed on each click, so nothing stays open between
                // removals.
                database = new DatabaseHelper(activity.getApplicationContext());
                // Deletes by the template text, not by a row id.
                Cursor res = database.deleteTemplate(database, templates.get(position));
                Log.d("HPHP", "Deleting " + res.getCount());
                res.close();
                database.close();
                // remove(Object) drops the first entry equal to the text. The fragment never adds
                // duplicates, so that entry is the tapped one.
                templates.remove(templates.get(position));
                notifyDataSetChanged();
            }
        });
        return view;
    }

    private class ViewHolder {
        TextView textView;
        ImageView removeButton;
    }
}
