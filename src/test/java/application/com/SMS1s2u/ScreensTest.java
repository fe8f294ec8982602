/*
 * Robolectric tests of three screens: picking recipients for SendActivity from the contact list,
 * showing one sent message in SentSMSActivity, and the buy-credit fragment's balance and browser
 * link. The first and last call TestEnv.start, so the app talks to the local Gateway with alice's
 * account of 100 credits. The sent-message test needs no server and builds its SentSms by hand. As
 * in the other tests, an activity started by a tap is not run: the caller is paused,
 * ContactListActivity is driven by TestEnv.pick, and the caller is resumed to take the result.
 */
package application.com.SMS1s2u;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void pickingTwoContactsAndDroppingOnePutsTheOtherIntoRecipients() throws Exception {
        Context context = TestEnv.start();
        // Zoe is inserted before Ann, yet row 0 of the contact list is Ann, so the list is in name
        // order and pick(0, 1) picks Ann, then Zoe.
        TestEnv.contacts(context, "Zoe", "447700900009", "Ann", "447700900001");
        ActivityController<SendActivity> controller = Robolectric.buildActivity(SendActivity.class).setup();
        SendActivity send = controller.get();
        send.findViewById(R.id.img_sendsms_contacts).performClick();
        // The contacts icon opens a chooser dialog; item 0 is the one that starts
        // ContactListActivity.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(ContactListActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
        controller.pause();

        ContactListActivity contacts = TestEnv.pick(0, 1);
        ListView all = (ListView) contacts.findViewById(R.id.lv_contact_list);
        assertEquals("Ann", TestEnv.text(TestEnv.row(all, 0), R.id.tv_sub_member_name));
        ListView picked = (ListView) contacts.findViewById(R.id.lv_contact_picked);
        assertEquals(2, picked.getCount());
        // Removing picked row 0 drops Ann, so only Zoe's number reaches the To field on resume.
        TestEnv.row(picked, 0).findViewById(R.id.img_sub_member_remove).performClick();
        assertEquals(1, picked.getCount());

        controller.resume();
        assertEquals("447700900009", ((EditText) send.findViewById(R.id.edt_sendsms_to)).getText().toString());
        DatabaseHelper db = new DatabaseHelper(context);
        // Two rows although only one pick was kept: the database holds both contacts read from the
        // provider, not just the picks.
        assertEquals(2, db.getContacts(db).getCount());
    }

    @Test
    public void sentMessageScreenShowsItsFieldsAndHtmlMessage() {
        SentSms sms = new SentSms();
        sms.recipient = "447700900001";
        sms.date = "2026/12/15 10:00:00";
        sms.status = "Sent";
        sms.cost = "2";
        sms.messageType = "Text";
        sms.reference = "R000001";
        // With isHtml "1" the message is rendered as HTML: the bold tag is dropped and the &#10;
        // entity becomes a newline, giving "Hello\nthere".
        sms.isHtml = "1";
        sms.message = "<b>Hello</b>&#10;there";
        // The SentSms object travels in the intent under the "SMS" key, which needs it to be
        // Serializable or Parcelable.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SentSMSActivity.class).putExtra("SMS", sms);
        SentSMSActivity activity = Robolectric.buildActivity(SentSMSActivity.class, intent).setup().get();

        assertEquals("To: 447700900001", ((TextView) activity.findViewById(R.id.tv_sms_to)).getText().toString());
        assertEquals("Date: 2026/12/15 10:00:00", ((TextView) activity.findViewById(R.id.tv_sms_date)).getText().toString());
        assertEquals("Status: Sent", ((TextView) activity.findViewById(R.id.tv_sms_status)).getText().toString());
        assertEquals("Cost: 2", ((TextView) activity.findViewById(R.id.tv_sms_cost)).getText().toString());
        assertEquals("Type: Text", ((TextView) activity.findViewById(R.id.tv_sms_type)).getText().toString());
        assertEquals("Reference: R000001", ((TextView) activity.findViewById(R.id.tv_sms_reference)).getText().toString());
        assertEquals("Hello\nthere", ((TextView) activity.findViewById(R.id.tv_sms_message)).getText().toString());
    }

    @Test
    public void buyCreditShowsTheBalanceAndOpensTheBrowser() throws Exception {
        Context context = TestEnv.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's start-up requests are answered on other threads; the test waits until an
        // IP address is stored in UserPrefs before it opens the buy-credit tile.
        TestEnv.until(() -> UserPrefs.getIpAddress(context) != null);
        activity.findViewById(R.id.rl_buy_credit).performClick();
        TestEnv.idle();
        // 100 is the credit that TestEnv.start gave alice in the Gateway.
        assertEquals("Balance: 100", ((TextView) activity.findViewById(R.id.tv_buy_credit_balance)).getText().toString());

        activity.findViewById(R.id.btn_buy_credit).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // The buy button leaves the app: it starts an ACTION_VIEW intent on an http link rather
        // than a screen of its own.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());
    }
}
