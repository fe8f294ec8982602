/*
 * Builds and sends an SMS through an HTTP gateway, and keeps drafts, templates and recipient lists
 * in the local database and UserPrefs. onCreate wires the widgets. The message watcher and the
 * type switch keep a live count of characters and messages, and fill the shared unicodeText and
 * charCount fields. The send button checks the inputs and calls sendMessage, which checks or
 * rewrites the numbers and then calls sendBatch once per 15 numbers. onResume pulls the picked
 * contacts back in from UserPrefs, and onDestroy stores any unsent text as a draft.
 */
package application.com.SMS1s2u;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One screen for writing a message, choosing recipients, switching between Text and Unicode mode,
 * and sending. An open draft arrives as the "SMS" bundle in the intent.
 */
public class SendActivity extends AppCompatActivity {

    private Switch typeSwitch;
    private EditText recipientsInput;
    private EditText senderInput;
    private EditText messageInput;
    private TextView counterView;
    /**
     * Not found in onCreate; it is the action view of the balance menu item, so it is set only
     * once onCreateOptionsMenu has run.
     */
    private TextView balanceView;
    private CheckBox saveDraftCheckBox;
    private Button sendButton;
    private ImageView contactsButton;
    private FloatingActionButton templateButton;
    private Context context = this;
    private ProgressDialog progressDialog;
    private View rootView;
    /**
     * The "SMS" bundle from the launching intent. It holds to, from, message, type and id, and it
     * stays null when the screen opens without a draft. Send and destroy use it to replace or
     * delete that stored draft row.
     */
    private Bundle smsExtras;
    /**
     * The picked recipients, each a map with a "name" and a "num" key. It is mirrored into
     * UserPrefs so that onResume can tell whether the picked list changed.
     */
    private ArrayList<HashMap<String, String>> recipients;

    /**
     * The hex form of the message from toHex. It is refreshed only while Unicode mode is on, and
     * sendMessage sends it, upper-cased, in place of the plain text.
     */
    private String unicodeText;
    /**
     * The count shown in the counter. In Unicode mode it counts hex digits, four per character. In
     * Text mode it counts characters, with the characters listed in the watcher counted twice.
     */
    private int charCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs LoginCheckTask only when a connection is present.
        if (new ConnectionChecker(context).isConnected())
            new LoginCheckTask(context).execute();

        typeSwitch = (Switch) findViewById(R.id.switch_smstype);
        recipientsInput = (EditText) findViewById(R.id.edt_sendsms_to);
        senderInput = (EditText) findViewById(R.id.edt_sendsms_from);
        messageInput = (EditText) findViewById(R.id.edt_sendsms_message);
        counterView = (TextView) findViewById(R.id.tv_sendsms_counter);
        saveDraftCheckBox = (CheckBox) findViewById(R.id.checkbox_sendsms);
        sendButton = (Button) findViewById(R.id.btn_sendsms);
        contactsButton = (ImageView) findViewById(R.id.img_sendsms_contacts);
        templateButton = (FloatingActionButton) findViewById(R.id.btn_sendsms_template);
        rootView = getWindow().getDecorView();
        recipients = new ArrayList<>();

        // UserPrefs is set up here, before the recipient and credit values are read from it later
        // in this method and in onResume.
        UserPrefs.initialize(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Sending SMS. Please wait...");
        progressDialog.setIndeterminate(false);

        // Starts in Text mode with the Text length limit, so the filter and the switch agree
        // before any listener is attached.
        typeSwitch.setChecked(false);
        setMessageLimit(765);

        // Toggling the mode resets the length limit and recounts any text already typed, so the
        // counter matches the new mode at once without waiting for another keystroke.
        typeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // In Unicode mode the text box caps at 335 characters, which is a fixed limit
                    // with no extra-count adjustment.
                    setMessageLimit(335);
                    typeSwitch.setText("Unicode");

                    if (messageInput.length() > 0) {
                        // The counter is derived from the hex form. Each character gives four
                        // digits, so charCount / 4 turns back into the number of characters shown.
                        unicodeText = toHex(messageInput.getText().toString());
                        charCount = unicodeText.length();
                        counterView.setVisibility(View.VISIBLE);

                        // 280 hex digits (70 characters) fit in one message. Above that, each
                        // message holds 268 digits (67 characters), rounded up. For example, 75
                        // characters give 300 digits, and 300 % 268 = 32, so the count is 300 /
                        // 268 + 1 = 2 and the counter shows "75 : 2 SMS Message(s)".
                        if (charCount <= 280)
                            counterView.setText(charCount / 4 + " : 1 SMS Message(s)");
                        else {
                            if (charCount % 268 == 0)
                                counterView.setText(charCount / 4 + " : " + charCount / 268 + " SMS Message(s)");
                            else
                                counterView.setText(charCount / 4 + " : " + (charCount / 268 + 1) + " SMS Message(s)");
                        }
                    }
                } else {
                    typeSwitch.setText("Text");
                    // The base Text limit is set first, then lowered again once the doubled
                    // characters have been counted.
                    setMessageLimit(765);

                    if (messageInput.length() > 0) {
                        charCount = messageInput.length();
                        counterView.setVisibility(View.VISIBLE);

                        String message = messageInput.getText().toString();
                        // Each listed character that is present adds its own count once more. The
                        // contains check comes first, so map.get is read only for keys that exist.
                        Map<Character, Integer> map = countCharacters(message);

                        // these characters count twice
                        if (message.contains("\n"))
                            charCount += Integer.parseInt(map.get('\n').toString());
                        if (message.contains("["))
                            charCount += Integer.parseInt(map.get('[').toString());
                        if (message.contains("]"))
                            charCount += Integer.parseInt(map.get(']').toString());
                        if (message.contains("{"))
                            charCount += Integer.parseInt(map.get('{').toString());
                        if (message.contains("}"))
                            charCount += Integer.parseInt(map.get('}').toString());
                        if (message.contains("|"))
                            charCount += Integer.parseInt(map.get('|').toString());
                        if (message.contains("^"))
                            charCount += Integer.parseInt(map.get('^').toString());
                        if (message.contains("~"))
                            charCount += Integer.parseInt(map.get('~').toString());
                        if (message.contains("\\"))
                            charCount += Integer.parseInt(map.get('\\').toString());

                        // Each doubled character takes one place off the typed-length limit, so
                        // the counted total stays within 765. For example, three newlines make
                        // charCount exceed the length by 3, and the limit becomes 762.
                        setMessageLimit(765 - (charCount - messageInput.length()));

                        // Up to 160 counted characters make one message. Longer text is split into
                        // 153-character parts, rounded up. For example, 170 gives 170 % 153 = 17,
                        // so the count is 170 / 153 + 1 = 2. At exactly 306 the count is 306 / 153
                        // = 2, with no extra part.
                        if (charCount <= 160)
                            counterView.setText(charCount + " : 1 SMS Message(s)");
                        else {
                            if (charCount % 153 == 0)
                                counterView.setText(charCount + " : " + charCount / 153 + " SMS Message(s)");
                            else
                                counterView.setText(charCount + " : " + (charCount / 153 + 1) + " SMS Message(s)");
                        }
                    }
                }
            }
        });

        // The contacts icon offers three choices. Contact opens ContactListActivity, whose picks
        // come back through UserPrefs in onResume. Group appends every member of a stored group to
        // recipients at once.
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] items = {"Contact", "Group", "Cancel"};

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                startActivity(new Intent(rootView.getContext(), ContactListActivity.class));
                                break;
                            case 1:
                                final ArrayList<String> groupNames = new ArrayList<>();

                                // The adapter overrides getView to draw rows in white and centred,
                                // so they show on the Holo dialog background.
                                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, groupNames) {
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        View view = super.getView(position, convertView, parent);
                                        TextView tv = (TextView) view.findViewById(android.R.id.text1);
                                        tv.setTextColor(Color.WHITE);
                                        tv.setGravity(Gravity.CENTER);
                                        return view;
                                    }
                                };

                                DatabaseHelper databaseHelper = new DatabaseHelper(context);
                                Cursor cursor = databaseHelper.getGroupNames(databaseHelper);
                                // Each group row is labelled "name (count)", using
                                // getGroupContactCount for the count. The click handler below
                                // depends on this format to get the name back.
                                if (cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    do {
                                        groupNames.add(cursor.getString(0) + " (" +
                                                databaseHelper.getGroupContactCount(databaseHelper, cursor.getString(0)) + ")");
                                    } while (cursor.moveToNext());
                                    adapter.notifyDataSetChanged();
                                }
                                cursor.close();
                                databaseHelper.close();

                                AlertDialog.Builder builderGroup = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
                                builderGroup.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                                // Picking a group appends its members to any recipients already
                                // chosen. The list is not cleared, so picking a group twice adds
                                // its numbers twice.
                                builderGroup.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        DatabaseHelper databaseHelper = new DatabaseHelper(context);
                                        // Recovers the group name from the label by cutting at the
                                        // first "(" and trimming. For example, "Family (3)"
                                        // becomes "Family".
                                        Cursor cursor = databaseHelper.getGroupContacts(databaseHelper, adapter.getItem(i).substring(0, adapter.getItem(i).indexOf("(")).trim());
                                        if (cursor.getCount() > 0) {
                                            cursor.moveToFirst();
                                            do {
                                                HashMap<String, String> map = new HashMap<>();
                                                map.put("name", cursor.getString(0));
                                                map.put("num", cursor.getString(1));
                                                recipients.add(map);
                                            } while (cursor.moveToNext());
                                            // The new list is saved to UserPrefs before the field
                                            // is refreshed. This keeps onResume from finding a
                                            // difference when the dialog closes and then rewriting
                                            // the field.
                                            UserPrefs.saveContacts(context, recipients);
                                            refreshRecipientField();
                                        }
                                        cursor.close();
                                        databaseHelper.close();
                                    }
                                });
                                builderGroup.show();
                                break;
                            case 2:
                                dialogInterface.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder.create().show();
            }
        });

        // The sender field may hold 12 characters once it contains any digit, and 11 when it has
        // no digit. The filter is swapped after every edit.
        senderInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (senderInput.getText().toString().matches(".*\\d.*"))
                    senderInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
                else
                    senderInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            }
        });

        // This watcher does the same counting as the switch listener, but it runs on every
        // keystroke in the current mode. It also hides the counter when the box is empty.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The plain length is taken first. It also decides whether the counter is shown at
                // all, in either mode.
                charCount = messageInput.length();

                if (charCount > 0) {
                    counterView.setVisibility(View.VISIBLE);

                    if (typeSwitch.isChecked()) {
                        // Recomputing unicodeText here keeps it current for sendMessage, which
                        // sends this field in Unicode mode instead of hex-encoding the text again.
                        unicodeText = toHex(messageInput.getText().toString());
                        charCount = unicodeText.length();

                        if (charCount <= 280)
                            counterView.setText(charCount / 4 + " : 1 SMS Message(s)");
                        else {
                            if (charCount % 268 == 0)
                                counterView.setText(charCount / 4 + " : " + charCount / 268 + " SMS Message(s)");
                            else
                                counterView.setText(charCount / 4 + " : " + (charCount / 268 + 1) + " SMS Message(s)");
                        }
                    } else {
                        // The same doubled-character counting as in the switch listener. Here,
                        // though, the length filter is not adjusted, so the limit stays at
                        // whatever the last toggle set.
                        String message = messageInput.getText().toString();
                        Map<Character, Integer> map = countCharacters(message);
                        if (message.contains("\n"))
                            charCount += Integer.parseInt(map.get('\n').toString());
                        if (message.contains("["))
                            charCount += Integer.parseInt(map.get('[').toString());
                        if (message.contains("]"))
                            charCount += Integer.parseInt(map.get(']').toString());
                        if (message.contains("{"))
                            charCount += Integer.parseInt(map.get('{').toString());
                        if (message.contains("}"))
                            charCount += Integer.parseInt(map.get('}').toString());
                        if (message.contains("|"))
                            charCount += Integer.parseInt(map.get('|').toString());
                        if (message.contains("^"))
                            charCount += Integer.parseInt(map.get('^').toString());
                        if (message.contains("~"))
                            charCount += Integer.parseInt(map.get('~').toString());
                        if (message.contains("\\"))
                            charCount += Integer.parseInt(map.get('\\').toString());

                        if (charCount <= 160)
                            counterView.setText(charCount + " : 1 SMS Message(s)");
                        else {
                            if (charCount % 153 == 0)
                                counterView.setText(charCount + " : " + charCount / 153 + " SMS Message(s)");
                            else
                                counterView.setText(charCount + " : " + (charCount / 153 + 1) + " SMS Message(s)");
                        }
                    }
                } else
                    counterView.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Sending needs a connection and a non-empty recipients, sender and message field, checked
        // in that order. Only the first problem found is shown, as a Snackbar whose Ok button does
        // nothing.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (new ConnectionChecker(context).isConnected()) {
                    if (recipientsInput.getText().toString().isEmpty())
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Please enter contact numbers.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Ok", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    else if (senderInput.getText().toString().isEmpty())
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Please enter sender's name.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Ok", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    else if (messageInput.getText().toString().isEmpty())
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Please enter some message.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Ok", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    else
                        sendMessage();
                } else {
                    Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Please connect with Internet.</font>"), Snackbar.LENGTH_INDEFINITE)
                            .setAction("Ok", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }).show();
                }
            }
        });

        // Fills a dialog with every stored template (column 1 of getTemplates). Picking one
        // replaces the message text, and that fires the message watcher, which recounts.
        templateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter uses the sub_template row layout, putting the text into
                // tv_subTemp_msg.
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.sub_template, R.id.tv_subTemp_msg);
                DatabaseHelper databaseHelper = new DatabaseHelper(context);
                Cursor cursor = databaseHelper.getTemplates(databaseHelper);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        adapter.add(cursor.getString(1));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                databaseHelper.close();

                AlertDialog.Builder builderGroup = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
                builderGroup.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builderGroup.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        messageInput.setText(adapter.getItem(i));
                    }
                });
                builderGroup.show();
            }
        });

        // Opening with an "SMS" bundle reloads a stored draft into the fields. The "type" value is
        // read without a null check, so the bundle is expected to carry it.
        if (getIntent().getExtras() != null) {
            smsExtras = getIntent().getExtras().getBundle("SMS");
            if (smsExtras != null) {

                recipientsInput.setText(smsExtras.getString("to"));
                senderInput.setText(smsExtras.getString("from"));
                messageInput.setText(smsExtras.getString("message"));

                Log.d("MPMP", smsExtras.getString("type"));
                // The switch is set only for Unicode drafts. Setting it fires the switch listener,
                // which recounts the loaded text in Unicode mode.
                if (smsExtras.getString("type").equals("Unicode")) {
                    typeSwitch.setChecked(true);
                    typeSwitch.setText("Unicode");
                }

                // ContactGroup turns the comma-joined numbers into names. contactNames and
                // contactIds are read with the same index, so they are treated as parallel arrays.
                ContactGroup contactGroup = new ContactGroup();
                contactGroup.setContactIds(smsExtras.getString("to"));
                contactGroup.loadContactNames(context);

                for (int i = 0; i < contactGroup.contactNames.length; i++) {
                    final HashMap<String, String> map = new HashMap<>();
                    map.put("name", contactGroup.contactNames[i]);
                    map.put("num", contactGroup.contactIds[i]);
                    recipients.add(map);
                }

                // The draft's recipients are written to UserPrefs. When onResume then runs, it
                // finds the same list and leaves the loaded field untouched.
                if (recipients.size() > 0) {
                    Log.d("WPWP", recipients + "");
                    UserPrefs.saveContacts(context, recipients);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a change to the picked contacts rewrites the field, so typed numbers stay.
        ArrayList<HashMap<String, String>> picked = UserPrefs.getContacts(context);
        // Compares the saved list with recipients by value, since HashMap and ArrayList equality
        // look at content. An unchanged list returns early, which keeps numbers typed by hand.
        if (picked.equals(recipients))
            return;
        recipients.clear();
        recipients.addAll(picked);
        if (recipients.size() > 0)
            refreshRecipientField();
        else
            recipientsInput.setText("");
    }

    /**
     * Writes the field as comma-joined "num" values and cuts the trailing comma. This needs at
     * least one recipient, because with an empty list substring would get an end index of -1.
     * Every caller checks that the list is not empty first.
     */
    private void refreshRecipientField() {
        String str = "";

        for (int i = 0; i < recipients.size(); i++)
            str = str + recipients.get(i).get("num") + ",";

        recipientsInput.setText(str.substring(0, str.length() - 1));
    }

    // four hex digits per character
    static String toHex(String str) {
        // Each UTF-16 char becomes four lower-case hex digits, so a surrogate pair gives eight.
        // For example, "A" becomes "0041". The 200 is only the builder's starting capacity.
        StringBuilder stringBuilder = new StringBuilder(200);
        char[] chars = str.toCharArray();
        for (char aChar : chars)
            stringBuilder.append(String.format("%04x", (int) aChar));
        return stringBuilder.toString();
    }

    /**
     * Inserts the current fields as a new draft row. The type is taken from the switch label,
     * "Text" or "Unicode", which is the same value onCreate compares against "type".
     */
    private void saveDraft() {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        String recipientsList = recipientsInput.getText().toString();

        databaseHelper.saveDraft(databaseHelper, recipientsList, senderInput.getText().toString(),
                typeSwitch.getText().toString(), "0", messageInput.getText().toString());

        Toast.makeText(context, "Draft is Saved", Toast.LENGTH_LONG).show();
        databaseHelper.close();
    }

    /**
     * Updates an open draft by deleting its row through deleteSms and then inserting the current
     * fields as a new row. The Cursor that deleteSms returns is read only for its count in the
     * log.
     */
    private void saveDraftById(int id) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        Cursor draftRow = databaseHelper.deleteSms(databaseHelper, id);
        String recipientsList = recipientsInput.getText().toString();

        databaseHelper.saveDraft(databaseHelper, recipientsList, senderInput.getText().toString(),
                typeSwitch.getText().toString(), "0", messageInput.getText().toString());

        Log.d("HPHP", "added" + draftRow.getCount());
        draftRow.close();
        Toast.makeText(context, "Draft is Saved", Toast.LENGTH_LONG).show();
        databaseHelper.close();
    }

    /**
     * Cleans each comma-separated number and rewrites the field. It strips spaces, dashes and plus
     * signs, and drops a leading "00" or a single leading "0". Numbers of 10 digits or fewer after
     * this open a dialog so the user can correct them. The user must press Send again afterwards.
     */
    private void normalizeNumbers() {
        // Spaces are removed from the field itself before the split, so items like "123, 456"
        // split cleanly.
        recipientsInput.setText(recipientsInput.getText().toString().replace(" ", ""));
        final String[] nums = recipientsInput.getText().toString().split(",");

        for (int i = 0; i < nums.length; i++) {
            nums[i] = nums[i].replace("-", "");
            nums[i] = nums[i].replace("+", "");
            if (nums[i].endsWith(","))
                nums[i] = nums[i].substring(0, nums[i].length() - 1);
            // The "00" check comes first, so "0044..." loses both zeros. With the checks the other
            // way round, only one zero would go, and the "0" check would then leave "044..."
            // behind.
            if (nums[i].startsWith("00"))
                nums[i] = nums[i].substring(2, nums[i].length());
            if (nums[i].startsWith("0"))
                nums[i] = nums[i].substring(1, nums[i].length());

            // A 10-digit result is treated as missing its country code. A dialog opens with that
            // number ready to edit, and Update rebuilds the whole field from nums, skipping empty
            // items.
            if (nums[i].length() == 10) {
                final EditText editText = new EditText(context);
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                editText.setPadding(20, 20, 20, 20);
                editText.setTextColor(context.getResources().getColor(R.color.white));
                editText.setText(nums[i]);
                editText.setBackgroundResource(R.drawable.editboxbg);

                // index holds i for the click handler. Each dialog writes into the shared nums
                // array, so several open dialogs each fix their own item.
                final int index = i;
                new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog))
                        .setMessage("Add the country code")
                        .setView(editText)
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                nums[index] = String.valueOf(editText.getText());
                                String num = "";
                                for (String aNum : nums)
                                    if (aNum.length() > 0)
                                        num = num + aNum + ",";
                                recipientsInput.setText(num.substring(0, num.length() - 1));
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create().show();
            } else if (nums[i].length() < 10) {
                // Numbers shorter than 10 digits get the same edit dialog, but with a prompt
                // asking for a full number with its country code.
                final EditText editText = new EditText(context);
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                editText.setPadding(20, 20, 20, 20);
                editText.setTextColor(context.getResources().getColor(R.color.white));
                editText.setText(nums[i]);
                editText.setBackgroundResource(R.drawable.editboxbg);

                final int index = i;
                new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog))
                        .setMessage("Enter valid mobile number with country code")
                        .setView(editText)
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                nums[index] = String.valueOf(editText.getText());
                                String num = "";
                                for (String aNum : nums)
                                    if (aNum.length() > 0)
                                        num = num + aNum + ",";
                                recipientsInput.setText(num.substring(0, num.length() - 1));
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create().show();
            } else {
                // Numbers that need no dialog are written back straight away. The field is rebuilt
                // from the whole nums array on each such pass, so it holds every cleaned item seen
                // so far, plus the items not yet reached.
                String num = "";
                for (String aNum : nums)
                    if (aNum.length() > 0)
                        num = num + aNum + ",";
                recipientsInput.setText(num.substring(0, num.length() - 1));
            }
        }
    }

    /**
     * Every number must have more than 10 characters and contain no dash, plus or space. It must
     * not start with 0. For example, "12345678901" passes, while "0123456789" fails. An empty
     * field splits to one empty item, and that fails too.
     */
    private boolean allNumbersValid() {
        for (String num : recipientsInput.getText().toString().split(","))
            if (num.contains("-") || num.contains("+") || num.contains(" ") || num.startsWith("0")
                    || num.startsWith("00") || num.length() <= 10 || num.endsWith(","))
                return false;
        return true;
    }

    /**
     * Sends one GET request for one batch of numbers. The query carries the stored credentials, mt
     * (0 for Text, 1 for Unicode), the sender id, the comma-joined numbers, the stored IP and the
     * message.
     */
    private void sendBatch(int messageType, String message, String sender, String numbers) {
        // Every batch shows the same ProgressDialog, and the first response or error to arrive
        // dismisses it.
        progressDialog.show();

        Log.d("SKSK", "IP " + UserPrefs.getIpAddress(context));

        String url = Uri.parse("https://app.sms-gateway.example/sendsms.asp").buildUpon()
                .appendQueryParameter("username", UserPrefs.getUserName(context))
                .appendQueryParameter("password", UserPrefs.getUserPassword(context))
                .appendQueryParameter("mt", messageType + "")
                .appendQueryParameter("fl", 0 + "")
                .appendQueryParameter("sid", sender)
                .appendQueryParameter("mno", numbers)
                .appendQueryParameter("ipcl", UserPrefs.getIpAddress(context))
                .appendQueryParameter("msg", message)
                .build().toString();

        // The body is compared to a fixed set of error strings, and each one maps to its own
        // Snackbar. Any other body counts as success.
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (response != null) {
                    if (response.equals("0"))
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Message couldn't be sent due to insufficient credit.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Try again", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    else if (response.equals("00"))
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Message couldn't be sent. Invalid Username or Password.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Try again", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    else if (response.equals("0000"))
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Message couldn't be sent due to service is not available or down temporary.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Try again", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    else if (response.equals("0005"))
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Message couldn't be sent. Invalid Server.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Try again", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    else if (response.equals("0010"))
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Message couldn't be sent. Username is not provided.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Try again", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    else if (response.equals("0010"))
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Message couldn't be sent. Password is not provided.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Try again", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    else if (response.equals("0020"))
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Message couldn't be sent due to insufficient credit.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Try again", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    else if (response.equals("0030"))
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Message couldn't be sent. Invalid sender's ID.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Try again", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        senderInput.setText("");
                                    }
                                }).show();
                    else if (response.equals("0040"))
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Message couldn't be sent. Mobile number is not provided.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Try again", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    else if (response.equals("0041"))
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Message couldn't be sent. Invalid mobile number.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Try again", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    else if (response.equals("0042") || response.equals("0066"))
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Message couldn't be sent. Network is not supported.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Try again", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    else if (response.equals("0050"))
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Message couldn't be sent. Invalid message.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Try again", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    else if (response.equals("0060"))
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Message couldn't be sent. Invalid quantity specified.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Try again", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    else if (response.equals("user ip not provied"))
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Message couldn't be sent. Please try again.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Try again", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    else {
                        // On success, LoginCheckTask runs again before the confirmation is shown.
                        new LoginCheckTask(context).execute();
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Message is sent successfully.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Ok", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        recipientsInput.setText("");
                                        senderInput.setText("");
                                        messageInput.setText("");
                                        typeSwitch.setChecked(false);
                                        saveDraftCheckBox.setChecked(false);

                                        // If the screen was opened from a draft, that draft row is
                                        // deleted once the user accepts the success Snackbar,
                                        // using the "id" from the bundle.
                                        if (smsExtras != null) {
                                            DatabaseHelper databaseHelper = new DatabaseHelper(context);
                                            Cursor drafts = databaseHelper.deleteSms(databaseHelper, smsExtras.getInt("id"));
                                            Log.d("SKSK", "deleted " + drafts.getCount());
                                            drafts.close();
                                            databaseHelper.close();
                                        }

                                        // The balance label is updated from the credit stored in
                                        // UserPrefs.
                                        balanceView.setText("Balance: " + UserPrefs.getCredit(context));
                                    }
                                }).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Message couldn't be sent due to some issue.</font>"), Snackbar.LENGTH_INDEFINITE)
                        .setAction("Try again", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).show();
            }
        });
        // Allows a 60-second timeout with zero retries, so a slow gateway cannot receive the same
        // batch twice from Volley.
        request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, 1.0F));
        // The request goes onto the shared RequestManager queue, so the callbacks run later on
        // Volley's response delivery and not inside this method.
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Chooses the text to send and the mt code from the switch. Either it checks the numbers,
     * saves the template and sends in batches, or it cleans the numbers and asks the user to send
     * again.
     */
    private void sendMessage() {
        String message;
        int messageType;

        if (typeSwitch.isChecked()) {
            // In Unicode mode the hex from the last count is sent in upper case. Without that it
            // would be the lower-case output of toHex.
            message = unicodeText.toUpperCase();
            messageType = 1;
        } else {
            message = messageInput.getText().toString();
            messageType = 0;
        }

        if (allNumbersValid()) {
            // A ticked checkbox stores the plain message text through insertTemplate. Nothing else
            // from the send is stored here.
            if (saveDraftCheckBox.isChecked()) {
                DatabaseHelper databaseHelper = new DatabaseHelper(context);
                databaseHelper.insertTemplate(databaseHelper, messageInput.getText().toString());
                databaseHelper.close();
            }

            // numbers are sent in batches of 15
            final String[] nums = recipientsInput.getText().toString().split(",");
            // Rounds up so a partial batch still gets sent. For example, 31 numbers give 31 / 15 =
            // 2, plus 1 for the remainder, so 3 batches of 15, 15 and 1.
            int total = (nums.length / 15) + ((nums.length % 15) > 0 ? 1 : 0);

            for (int i = 0; i < total; i++) {
                String numsGroup = "";
                for (int j = 0; j < 15; j++)
                    if ((j + (i * 15)) < nums.length)
                        numsGroup = numsGroup + nums[j + (i * 15)] + ",";
                // Every batch holds at least one number, so there is always a trailing comma to
                // cut.
                numsGroup = numsGroup.substring(0, numsGroup.length() - 1);
                sendBatch(messageType, message, senderInput.getText().toString(), numsGroup);
            }
        } else {
            // The Snackbar's "Send again" calls sendMessage again, which checks the rewritten
            // field once more.
            normalizeNumbers();
            Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Updating numbers.</font>"), Snackbar.LENGTH_INDEFINITE)
                    .setAction("Send again", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendMessage();
                        }
                    }).show();
        }
    }

    /**
     * Replaces every filter on the message box with a single length cap.
     */
    private void setMessageLimit(int limit) {
        messageInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
    }

    /**
     * Counts how often each char occurs in the string. A null string gives an empty map. For
     * example, "a[[b" gives {a=1, [=2, b=1}.
     */
    public static Map<Character, Integer> countCharacters(String str) {
        Map<Character, Integer> map = new HashMap<>();
        if (str != null)
            for (Character c : str.toCharArray())
                map.put(c, (map.get(c) == null) ? 1 : map.get(c) + 1);
        return map;
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        // Unsent text is kept as a draft. An open draft is replaced only when its message,
        // recipients or sender changed; a change of type alone does not replace it. When there is
        // no draft, a new one is inserted.
        if (messageInput.length() > 0) {
            if (smsExtras != null) {
                if (!smsExtras.getString("message").equals(messageInput.getText().toString()))
                    saveDraftById(smsExtras.getInt("id"));
                else if (!smsExtras.getString("to").equals(recipientsInput.getText().toString()))
                    saveDraftById(smsExtras.getInt("id"));
                else if (!smsExtras.getString("from").equals(senderInput.getText().toString()))
                    saveDraftById(smsExtras.getInt("id"));
            } else
                saveDraft();
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        final MenuItem balance = menu.findItem(R.id.action_balance);
        // balanceView comes from the menu item's action view, so it exists only once this method
        // has run, and onCreateOptionsMenu runs after onCreate.
        balanceView = (TextView) balance.getActionView();
        balanceView.setText("Balance: " + UserPrefs.getCredit(context));

        return true;
    }
}
