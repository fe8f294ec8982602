/*
 * Shows sent messages in a list and filters them by recipient. The displayed list is the caller's
 * own list, held by reference, so filtering clears and refills that list. allItems keeps an
 * unfiltered snapshot, which is refreshed only when notifyDataSetChanged runs with no search term.
 * filter rebuilds the displayed list from that snapshot.
 */
package application.com.SMS1s2u;

import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class SentSmsAdapter extends BaseAdapter {

    private android.support.v4.app.FragmentActivity activity = null;
    private ArrayList<SentSms> displayed;
    private ArrayList<SentSms> allItems;
    private String searchTerm = "";

    private class ViewHolder {
        TextView toView;
        TextView messageView;
        TextView dateView;
        TextView statusView;
    }

    public SentSmsAdapter(android.support.v4.app.FragmentActivity activity, ArrayList<SentSms> items) {
        this.activity = activity;
        // The list is not copied: changes the caller makes appear here, and filter changes the
        // caller's list.
        this.displayed = items;
        this.allItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return displayed.size();
    }

    @Override
    public Object getItem(int position) {
        return displayed.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Always 0; rows are told apart by position only.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A recycled row is reused with its cached views; only a new row is inflated and has its
        // views looked up.
        if (view == null) {
            if (this.activity != null) {
                LayoutInflater inflater = this.activity.getLayoutInflater();
                view = inflater.inflate(R.layout.sub_sent_sms_layout, null);
            }
            viewHolder = new ViewHolder();
            viewHolder.toView = (TextView)view.findViewById(R.id.tv_sent_sms_to);
            viewHolder.dateView = (TextView)view.findViewById(R.id.tv_sent_sms_date);
            viewHolder.messageView = (TextView)view.findViewById(R.id.tv_sent_sms_message);
            viewHolder.statusView = (TextView)view.findViewById(R.id.tv_sent_sms_status);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) view.getTag();
        }
        SentSms message = this.displayed.get(i);
        viewHolder.dateView.setText(message.date);
        // Only the exact flag "1" is rendered as HTML. Each &#10; entity becomes <br /> so that
        // its line break survives HTML rendering.
        if (message.isHtml.equals("1")) {
            // FROM_HTML_MODE_LEGACY exists only from Android N; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                viewHolder.messageView.setText(Html.fromHtml(message.message.replace(
                        "&#10;", "<br />"), Html.FROM_HTML_MODE_LEGACY));
            }
            else {
                //noinspection deprecation
                viewHolder.messageView.setText(Html.fromHtml(message.message.replace(
                        "&#10;", "<br />")));
            }
        }
        else {
            viewHolder.messageView.setText(message.message);
        }
        viewHolder.toView.setText(message.recipient);
        viewHolder.statusView.setText(message.status);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Keep an unfiltered copy of the items for searching, with each page loaded so far
        if (this.searchTerm.length() == 0) {
            this.allItems.clear();
            this.allItems.addAll(this.displayed);
        }
        super.notifyDataSetChanged();
    }

    public void filter(String searchTerm) {
        // The term is lowercased with the default locale, as each recipient is, so matching
        // ignores case: "Ab" matches the recipient "xaBc".
        searchTerm = searchTerm.toLowerCase(Locale.getDefault());
        this.searchTerm = searchTerm;
        this.displayed.clear();
        // An empty term restores every item from the snapshot.
        if (searchTerm.length() == 0) {
            this.displayed.addAll(this.allItems);
        }
        else {
            for (SentSms sms : this.allItems) {
                if (sms.recipient.toLowerCase(Locale.getDefault()).contains(searchTerm)) {
                    this.displayed.add(sms);
                }
            }
        }
        // Runs after searchTerm is set, so a non-empty term leaves the snapshot unchanged.
        notifyDataSetChanged();
    }
}
