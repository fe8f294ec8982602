/*
 * Shows the user's sent messages, fetched from the gateway report ten at a time and added as the
 * list is scrolled to its end. The scroll listener and the response listener share the paging
 * state. loading blocks a second request while one is pending, and loadedCount is the start offset
 * of the last page requested. totalRecords is replaced by the server's count on every reply, and
 * endReached stops paging once a page comes back empty. Each reply is merged into the shared list
 * through the adapter, sorted newest first and then filtered again by the search box text.
 */
package application.com.SMS1s2u;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SentSmsFragment extends android.support.v4.app.Fragment {

    private View rootView;
    private Context context;
    private ListView listView;
    private SentSmsAdapter adapter;
    private ArrayList<SentSms> smsList;
    private EditText searchBox;
    private View footerView;
    private boolean hasMore;
    /**
     * An upper bound used until the first reply replaces it with iTotalRecords.
     */
    private int totalRecords = 100;
    private int loadedCount;
    private boolean endReached = false;
    private boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sent_sms, container, false);
        context = rootView.getContext();
        ((MainActivity)getActivity()).setHeaderTitle("Sent SMS");
        listView = (ListView)rootView.findViewById(R.id.lv_sent_sms);
        searchBox = (EditText)rootView.findViewById(R.id.edt_sms_search);
        smsList = new ArrayList<>();
        // The adapter shares smsList by reference, so rows added here appear after
        // notifyDataSetChanged.
        adapter = new SentSmsAdapter(getActivity(), smsList);
        listView.setAdapter(adapter);
        hasMore = true;
        loadedCount = 0;
        LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = layoutInflater.inflate(R.layout.list_footer, null, false);
        ConnectionChecker connectionChecker = new ConnectionChecker(context);
        // When offline, no footer is added and no first page is requested. Scrolling the empty
        // list does not start one either, because onScroll needs at least one item.
        if (connectionChecker.isConnected()) {
            listView.addFooterView(footerView);
            loadPage(0);
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page when the end of the list is reached
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount > 0 && !endReached && !loading) {
                    if (loadedCount < totalRecords) {
                        // Pages are requested by offset. The first scroll after the initial page
                        // at 0 requests offset 10 and sets loadedCount to 10, the next requests
                        // 20, and so on while loadedCount is below totalRecords.
                        loadPage(loadedCount + 10);
                        loadedCount += 10;
                    }
                }

                if (loadedCount >= totalRecords && hasMore) {
                    hasMore = false;
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped SentSms is passed to the detail screen as a Serializable extra under
                // "SMS".
                startActivity(new Intent(context, SentSMSActivity.class)
                        .putExtra("SMS", ((SentSms)parent.getItemAtPosition(position))));
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit filters the whole snapshot again; an empty box shows all loaded
                // messages.
                String text = searchBox.getText().toString().toLowerCase(Locale.getDefault());
                adapter.filter(text);
            }
        });
        return rootView;
    }

    private void loadPage(int start) {
        // Set before sending and cleared in both listeners, so the scroll listener never adds a
        // second request while one is pending.
        loading = true;
        // Requests iDisplayLength rows starting at iDisplayStart. The credentials are URL-encoded
        // so that special characters cannot break the query.
        String url = "https://app.textgateway.example/sms_report.asp?username="+Uri.encode(UserPrefs.getUserName(context))
                +"&password="+Uri.encode(UserPrefs.getUserPassword(context))+"&iDisplayStart="+start+"" +
                "&iDisplayLength=10&key=YOUR_API_KEY";
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared first, so a reply that fails JSON parsing still unblocks paging.
                        loading = false;
                        try {
                            String[] smsData;
                            SentSms sms;
                            JSONObject jObj = new JSONObject(response);
                            // Stored before the checks below, so a reply of 0 makes loadedCount >=
                            // totalRecords and stops further requests.
                            totalRecords = jObj.getInt("iTotalRecords");
                            if (jObj.getInt("iTotalRecords") > 0) {
                                // aaData is compared as text: exactly "[]" means this page has no
                                // rows and ends paging.
                                if (!jObj.getString("aaData").equals("[]")) {
                                    // A hidden search box becomes visible once a page with rows
                                    // arrives.
                                    if (searchBox.getVisibility() == View.GONE) {
                                        searchBox.setVisibility(View.VISIBLE);
                                    }
                                    // A page that arrives during a search joins the full list, then the search is shown again
                                    adapter.filter("");
                                    // aaData is an array of string arrays: one row a message
                                    JSONArray rawData = new JSONArray(jObj.getString("aaData"));
                                    for (int r = 0; r < rawData.length(); r++) {
                                        // Columns by index: 0 id, 1 status, 2 date, 3 recipient, 4
                                        // cost, 5 HTML flag, 6 type, 7 message, 8 reference.
                                        JSONArray row = rawData.getJSONArray(r);
                                        smsData = new String[row.length()];
                                        for (int c = 0; c < smsData.length; c++)
                                            smsData[c] = row.getString(c);
                                        sms = new SentSms();
                                        sms.smsId = smsData[0];
                                        sms.status = smsData[1];
                                        sms.date = smsData[2];
                                        sms.recipient = smsData[3];
                                        sms.cost = smsData[4];
                                        sms.isHtml = smsData[5];
                                        sms.messageType = smsData[6];
                                        // HTML messages are kept as sent and rendered by the
                                        // adapter; plain messages are URL-decoded here.
                                        if (sms.isHtml.equals("1")) {
                                            sms.message = smsData[7];
                                        }
                                        else {
                                            sms.message = decodeMessage(smsData[7]);
                                        }
                                        sms.reference = smsData[8];
                                        smsList.add(sms);
                                    }
                                    // Newest first
                                    Collections.sort(smsList, new Comparator<SentSms>() {
                                        @Override
                                        public int compare(SentSms o1, SentSms o2) {
                                            return compareByDate(o1, o2);
                                        }

                                        public int compareByDate(SentSms o1, SentSms o2) {
                                            String a = o1.date;
                                            String b = o2.date;
                                            // Compares the date strings in reverse. The order
                                            // matches time only when the date text sorts the way
                                            // time does, as a year-month-day format does.
                                            return b.compareTo(a);
                                        }
                                    });
                                    // The search term is empty after filter("") above, so this
                                    // call refreshes the snapshot with the new rows before the
                                    // search is applied again.
                                    adapter.notifyDataSetChanged();
                                    // filter lowercases the term itself, so the raw box text is
                                    // passed.
                                    adapter.filter(searchBox.getText().toString());
                                    endReached = false;
                                }
                                else {
                                    // An empty page ends paging and removes the loading footer.
                                    // The footer count check removes the footer only while it is
                                    // attached.
                                    endReached = true;
                                    if (listView.getFooterViewsCount() > 0) {
                                        listView.removeFooterView(footerView);
                                    }
                                    hasMore = false;
                                }
                            }
                            else {
                                // No records at all ends paging the same way an empty page does.
                                endReached = true;
                                if (listView.getFooterViewsCount() > 0) {
                                    listView.removeFooterView(footerView);
                                }
                                hasMore = false;
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        // A failed request only clears the flag; no rows or paging limits change.
                        loading = false;
                    }
                });
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    private String decodeMessage(String encoded) {
        // Starts as the input, so if decoding fails the text is returned unchanged apart from the
        // replacements below.
        String decodedMessage = encoded;
        try {
            // Turns each %XX sequence into its character and each + into a space.
            decodedMessage = URLDecoder.decode(encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Replaces sequences still left as literal text after the first decode, so doubly encoded
        // text comes out plain: "a%2526b" decodes to "a%26b" and then becomes "a&b".
        decodedMessage = decodedMessage.replace("%26", "&");
        decodedMessage = decodedMessage.replace("%2B", "+");
        decodedMessage = decodedMessage.replace("%25", "%");
        decodedMessage = decodedMessage.replace("%23", "#");
        decodedMessage = decodedMessage.replace("%3D", "=");
        decodedMessage = decodedMessage.replace("%0A", "\n");
        return decodedMessage.replace("%5F", "_");
    }
}
