/*
 * Adapts a list of contact maps, each read through its "name" and "num" keys, into list rows,
 * reusing row views through a holder kept in the view's tag. Each row's remove icon deletes its
 * entry from the shared list, refreshes the list and hands the shortened list to
 * UserPrefs.saveContacts; when the adapter is built with hideButton set, the icon is hidden
 * instead.
 */
package application.com.SMS1s2u;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactAdapter extends BaseAdapter {


    Activity activity;
    /**
     * Held by reference, so removals made by the remove icon change the caller's list as well.
     */
    public ArrayList<HashMap<String, String>> items; //data source of list adapter
    boolean hideRemoveButton;

    public ContactAdapter( Activity activity, ArrayList<HashMap<String, String >> items, boolean hideButton ) {

        super();

        this.activity = activity;
        this.items = items;
        this.hideRemoveButton = hideButton;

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
        // Every row reports id 0, so callers cannot tell rows apart by id.
        return 0;
    }


    private class ContactViewHolder {

        TextView nameView, numView;
        ImageView removeButton;

    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);


        final ContactViewHolder holder;

        if (view == null) {

            if (activity != null) {

                view = activity.getLayoutInflater().inflate(R.layout.sub_member_contact_layout, null);
            }

            holder = new ContactViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.tv_sub_member_name);
            holder.numView = (TextView) view.findViewById(R.id.tv_sub_member_num);
            holder.removeButton = (ImageView) view.findViewById(R.id.img_sub_member_remove);


            // Name and number each take a quarter of the screen width, for example 270 pixels on a
            // 1080-pixel-wide display; this is set only when a row is first inflated, and recycled
            // rows keep it.
            holder.nameView.getLayoutParams().width = size.x / 4;
            holder.numView.getLayoutParams().width = size.x / 4;

            if(hideRemoveButton)
                holder.removeButton.setVisibility(View.GONE);

            view.setTag(holder);

        } else {

            holder = (ContactViewHolder) view.getTag();
        }

        final HashMap<String, String> contact = items.get(position);

        holder.nameView.setText(contact.get("name"));
        holder.numView.setText(contact.get("num"));


        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Removes by the position captured when this row was last bound; getView sets a
                // new listener on every call, so after notifyDataSetChanged each visible row
                // points at its current index again.
                items.remove(position);
                notifyDataSetChanged();

                UserPrefs.saveContacts(activity.getApplicationContext(), items);
            }
        });


        return view;
    }
}
