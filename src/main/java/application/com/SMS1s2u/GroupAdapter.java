/*
 * Binds a list of Group objects to rows that show each group's name and member count, reusing row
 * views through a holder kept in the view's tag. The adapter keeps the caller's list by reference,
 * so GroupFragment refills that list and calls notifyDataSetChanged instead of building a new
 * adapter.
 */
package application.com.SMS1s2u;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class GroupAdapter extends BaseAdapter {

    private android.support.v4.app.FragmentActivity activity = null;
    private ArrayList<Group> groups;

    public GroupAdapter(android.support.v4.app.FragmentActivity activity, ArrayList<Group> groups) {

        super();
        this.activity = activity;
        this.groups = groups;

    }


    @Override
    public int getCount() {

        return this.groups.size();
    }

    @Override
    public Object getItem(int i) {
        return this.groups.get(i);
    }

    @Override
    public long getItemId(int i) {
        // All rows share id 0, so GroupFragment looks groups up by position when an item is
        // clicked.
        return 0;
    }


    private class GroupViewHolder {


        TextView nameView, countView;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        final GroupViewHolder holder;

        if (convertView == null) {

            if (activity != null) {

                convertView = activity.getLayoutInflater().inflate(R.layout.sub_group_layout, null);
            }

            holder = new GroupViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_subgroup_name);
            holder.countView = (TextView) convertView.findViewById(R.id.tv_subgroup_count);

            convertView.setTag(holder);

        } else {

            holder = (GroupViewHolder) convertView.getTag();
        }


        final Group group = groups.get(position);

        holder.nameView.setText(group.groupName);
        // The count comes from the members list loaded with the group and is shown in parentheses:
        // three members display as (3).
        holder.countView.setText("(" + group.members.size() + ")");

        return convertView;
    }
}
