/*
 * Lets the user write, save, reuse and delete message templates stored in the local database, and
 * shows a weighted character count and SMS count while typing. One DatabaseHelper and the initial
 * cursor stay open for the fragment's lifetime, because the add and item-click listeners write
 * through that helper; onDestroy closes both. The template list is shared by reference with
 * TemplateAdapter, so both change the same data and then call notifyDataSetChanged.
 */
package application.com.SMS1s2u;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TemplateFragment extends android.support.v4.app.Fragment {

    private ImageView addButton;
    private EditText templateInput;
    private ListView templateList;
    private ArrayList<String> templates;
    private TemplateAdapter adapter;
    private Context context;
    private DatabaseHelper database;
    private Cursor cursor;
    private TextView wordCountView;
    /**
     * The weighted count from the last text change, also used to set the length limit.
     */
    private int charCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_template, container, false);
        ((MainActivity)getActivity()).setHeaderTitle("Template");
        context = view.getContext();
        addButton = (ImageView)view.findViewById(R.id.img_template_add);
        templateInput = (EditText)view.findViewById(R.id.edt_template_add);
        templateList = (ListView)view.findViewById(R.id.lv_template);
        wordCountView = (TextView)view.findViewById(R.id.tv_template_wordcount);
        templates = new ArrayList<>();
        adapter = new TemplateAdapter(getActivity(), templates);
        templateList.setAdapter(adapter);
        database = new DatabaseHelper(context);
        cursor = database.getTemplates(database);
        // Column 1 of each row is the template text; an empty result leaves the list empty.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                templates.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input is ignored. Duplicate text is not saved again, but the input is
                // still cleared.
                if (!templateInput.getText().toString().isEmpty()) {
                    if (!templates.contains(templateInput.getText().toString())) {
                        templates.add(templateInput.getText().toString());
                        database.insertTemplate(database, templateInput.getText().toString());
                        adapter.notifyDataSetChanged();
                    }
                    templateInput.setText("");
                }
            }
        });

        templateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Starts from the raw length; each character counted twice adds one more below.
                charCount = templateInput.length();
                if (charCount > 0) {
                    wordCountView.setVisibility(View.VISIBLE);
                    String full_message = templateInput.getText().toString();
                    Map<Character, Integer> map = countCharacters(full_message);
                    // These characters are counted twice
                    if (full_message.contains("\n")) {
                        // Each contains check ensures the map has that key, so get is never null
                        // here. Example: "a[b]" has length 4 and ends with charCount 6.
                        charCount += Integer.parseInt(map.get('\n').toString());
                    }
                    if (full_message.contains("[")) {
                        charCount += Integer.parseInt(map.get('[').toString());
                    }
                    if (full_message.contains("]")) {
                        charCount += Integer.parseInt(map.get(']').toString());
                    }
                    if (full_message.contains("{")) {
                        charCount += Integer.parseInt(map.get('{').toString());
                    }
                    if (full_message.contains("}")) {
                        charCount += Integer.parseInt(map.get('}').toString());
                    }
                    if (full_message.contains("|")) {
                        charCount += Integer.parseInt(map.get('|').toString());
                    }
                    if (full_message.contains("^")) {
                        charCount += Integer.parseInt(map.get('^').toString());
                    }
                    if (full_message.contains("~")) {
                        charCount += Integer.parseInt(map.get('~').toString());
                    }
                    if (full_message.contains("\\")) {
                        charCount += Integer.parseInt(map.get('\\').toString());
                    }
                    // Caps the weighted count at 765 by subtracting the extra weight from the raw
                    // limit: two brackets give a maximum length of 763. Each change installs a new
                    // filter in place of the previous one.
                    setMaxLength(255 * 3 - (charCount - templateInput.length()));
                    // Up to 160 weighted characters fit in one message. Beyond that, each message
                    // holds 153, rounded up: 161 gives 2, 306 gives 2 and 307 gives 3.
                    if (charCount <= 160) {
                        wordCountView.setText(charCount + " : 1 SMS Message(s)");
                    }
                    else {
                        if (charCount % 153 == 0) {
                            wordCountView.setText(charCount + " : " + (charCount/153) + " SMS Message(s)");
                        }
                        else {
                            wordCountView.setText(charCount + " : " + (charCount/153 + 1) + " SMS Message(s)");
                        }
                    }
                }
                else {
                    wordCountView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a template moves it into the input for editing. It is deleted from the
                // database and the list, and its text is read before remove(position) shifts the
                // list.
                Cursor res = database.deleteTemplate(database, templates.get(position));
                Log.d("HPHP", "Deleting " + res.getCount());
                res.close();
                // Setting the text fires onTextChanged, so the count is shown for the moved
                // template.
                templateInput.setText(templates.get(position));
                templates.remove(position);
                adapter.notifyDataSetChanged();
            }
        });
        return view;
    }

    public static Map<Character, Integer> countCharacters(String str) {
        // Counts each char separately. Null input returns an empty map.
        Map<Character, Integer> map = new HashMap<>();
        if(str != null) {
            for (char ch : str.toCharArray()) {
                Character character = ch;
                Integer count = map.get(character);
                map.put(character, count == null ? 1 : count + 1);
            }
        }
        return map;
    }

    private void setMaxLength(int length) {
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(length);
        templateInput.setFilters(filterArray);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cursor and the helper opened in onCreateView.
        cursor.close();
        database.close();
    }
}
