/*
 * Exercises SendActivity's compose tools under Robolectric: the Text/Unicode switch with its
 * character and part counter, then the template and group pickers. Each test starts from
 * TestEnv.start and reads results straight from the activity's views and from the dialogs that
 * ShadowAlertDialog records.
 */
package application.com.SMS1s2u;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

    @Test
    public void typeSwitchAndCounterCountCharactersAndParts() throws Exception {
        TestEnv.start();
        SendActivity send = Robolectric.buildActivity(SendActivity.class).setup().get();
        Switch type = (Switch) send.findViewById(R.id.switch_smstype);
        EditText message = (EditText) send.findViewById(R.id.edt_sendsms_message);
        TextView counter = (TextView) send.findViewById(R.id.tv_sendsms_counter);

        // The switch starts unchecked, which is Text mode.
        assertEquals("Text", type.getText().toString());
        // The counter is expected to change as soon as the text is set. "Hi {there}\" has 11
        // characters; the braces and the backslash each count twice, giving 14.
        message.setText("Hi {there}\\");
        assertEquals("14 : 1 SMS Message(s)", counter.getText().toString());
        // 154 plain characters plus three that count double make exactly 160, still expected as
        // one part.
        message.setText("a".repeat(154) + "|^~");
        assertEquals("160 : 1 SMS Message(s)", counter.getText().toString());
        // 459 characters, with "]" counting twice, make 460, which the test expects as 4 parts.
        message.setText("a".repeat(458) + "]");
        assertEquals("460 : 4 SMS Message(s)", counter.getText().toString());

        // Switching to Unicode recounts the same text at once: 459 characters, each counted once,
        // expected as 7 parts.
        type.setChecked(true);
        assertEquals("Unicode", type.getText().toString());
        assertEquals("459 : 7 SMS Message(s)", counter.getText().toString());
        message.setText("\u0645\u0631\u062d\u0628\u0627");
        assertEquals("5 : 1 SMS Message(s)", counter.getText().toString());
        // These expectations set the single Unicode part at 70 characters (71 needs 2) and still
        // allow 134 in 2 parts.
        message.setText("a".repeat(71));
        assertEquals("71 : 2 SMS Message(s)", counter.getText().toString());
        message.setText("a".repeat(134));
        assertEquals("134 : 2 SMS Message(s)", counter.getText().toString());

        // Switching back to Text fits the same 134 characters into one part.
        type.setChecked(false);
        assertEquals("Text", type.getText().toString());
        assertEquals("134 : 1 SMS Message(s)", counter.getText().toString());
        message.setText("");
        // An empty message hides the counter entirely rather than showing 0.
        assertEquals(android.view.View.GONE, counter.getVisibility());
    }

    @Test
    public void templateAndGroupPickersFillMessageAndRecipients() throws Exception {
        Context context = TestEnv.start();
        DatabaseHelper db = new DatabaseHelper(context);
        db.insertTemplate(db, "Meeting at 9");
        db.insertGroup(db, "Team", "Ann", "447700900001");
        db.insertGroup(db, "Team", "Bob", "447700900002");
        SendActivity send = Robolectric.buildActivity(SendActivity.class).setup().get();

        send.findViewById(R.id.btn_sendsms_template).performClick();
        // Picking the first template replaces the message text.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("Meeting at 9", ((EditText) send.findViewById(R.id.edt_sendsms_message)).getText().toString());

        send.findViewById(R.id.img_sendsms_contacts).performClick();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The contacts icon first asks for the source; item 1 is Group.
        assertEquals("Group", choice.getListView().getAdapter().getItem(1));
        shadowOf(choice).clickOnItem(1);
        AlertDialog groups = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A group is listed with its member count, taken from the two rows stored under "Team".
        assertEquals("Team (2)", groups.getListView().getAdapter().getItem(0));
        shadowOf(groups).clickOnItem(0);
        // The members' numbers are joined with commas, in the order they were inserted.
        assertEquals("447700900001,447700900002", ((EditText) send.findViewById(R.id.edt_sendsms_to)).getText().toString());
        // The chosen members are also saved as the picked contacts in UserPrefs.
        assertEquals(2, UserPrefs.getContacts(context).size());
    }
}
