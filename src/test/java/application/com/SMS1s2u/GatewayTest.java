/*
 * Runs the app against TestEnv.gateway, a local HTTP gateway that records each sent request per
 * account. The tests cover the login check that stores credit and public IP, the send form's
 * checks and every error answer, batching and cleanup after a successful send, and paging through
 * the sent-message report. Most steps wait on TestEnv.until or the main looper, because gateway
 * answers come back on other threads. sendActivity waits for the IP before returning, since sends
 * read it.
 */
package application.com.SMS1s2u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {

    private static void offline(Context context) {
        // With no active network, ConnectionChecker reports offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Builds count numbers that differ only in their last two digits; for example, numbers(2)
     * gives "447700900001,447700900002".
     */
    private static String numbers(int count) {
        List<String> numbers = new ArrayList<>();
        for (int i = 1; i <= count; i++)
            numbers.add(String.format("4477009000%02d", i));
        return String.join(",", numbers);
    }

    private static void fill(SendActivity send, String to, String from, String message) {
        ((EditText) send.findViewById(R.id.edt_sendsms_to)).setText(to);
        ((EditText) send.findViewById(R.id.edt_sendsms_from)).setText(from);
        ((EditText) send.findViewById(R.id.edt_sendsms_message)).setText(message);
    }

    private static SendActivity sendActivity(Context context, Intent intent) {
        SendActivity send = Robolectric.buildActivity(SendActivity.class, intent).setup().get();
        TestEnv.until(() -> UserPrefs.getIpAddress(context) != null);
        return send;
    }

    @Test
    public void loginCheckStoresCreditThenPublicIpAndKeepsCreditOnWrongPassword() throws Exception {
        Context context = TestEnv.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Starting MainActivity runs the login check, which stores the credit and then the IP;
        // waiting on the IP therefore covers both values.
        TestEnv.until(() -> UserPrefs.getIpAddress(context) != null);
        assertEquals("127.0.0.1", UserPrefs.getIpAddress(context));
        assertEquals(100, UserPrefs.getCredit(context));

        // The IP is cleared so that the wait inside sendActivity tracks a new login check, started
        // by SendActivity.
        UserPrefs.setIpAddress(context, null);
        UserPrefs.setUserPassword(context, "wrong");
        UserPrefs.setCredit(context, 7);
        sendActivity(context, null);
        // A login check with the wrong password leaves the stored credit of 7 untouched.
        assertEquals(7, UserPrefs.getCredit(context));
    }

    @Test
    public void sendChecksTheFormAndNumbersAndShowsEachAnswer() throws Exception {
        Context context = TestEnv.start();
        // bob has 0 credit, which is used later to get the insufficient-credit answer.
        TestEnv.gateway.addAccount("bob", "pw", 0);
        SendActivity send = sendActivity(context, null);
        android.view.View sendButton = send.findViewById(R.id.btn_sendsms);

        // Each row holds a form with one field empty and the message expected for it.
        String[][] incomplete = {{"", "Me", "Hi", "Please enter contact numbers."},
                {"447700900001", "", "Hi", "Please enter sender's name."},
                {"447700900001", "Me", "", "Please enter some message."}};
        for (String[] form : incomplete) {
            fill(send, form[0], form[1], form[2]);
            sendButton.performClick();
            TestEnv.snackbar(send, form[3]);
        }

        // A leading 0 and a leading 00 are stripped from the numbers, as the next line checks.
        fill(send, "07700900123,12345,00447700900789", "Me", "Hi");
        sendButton.performClick();
        assertEquals("7700900123,12345,447700900789", ((EditText) send.findViewById(R.id.edt_sendsms_to)).getText().toString());
        TestEnv.snackbar(send, "Updating numbers.");
        // Two dialogs are expected: the country-code prompt second to last and the invalid-number
        // notice last, so the prompt is picked by its position.
        List<android.app.Dialog> dialogs = ShadowAlertDialog.getShownDialogs();
        AlertDialog countryCode = (AlertDialog) dialogs.get(dialogs.size() - 2);
        assertEquals("Add the country code", shadowOf(countryCode).getMessage().toString());
        assertEquals("Enter valid mobile number with country code",
                shadowOf((AlertDialog) dialogs.get(dialogs.size() - 1)).getMessage().toString());
        ((EditText) shadowOf(countryCode).getView()).setText("447700900123");
        // The number typed into the prompt replaces the first number only; 12345 and the third
        // number stay as they were.
        countryCode.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.idle();
        assertEquals("447700900123,12345,447700900789", ((EditText) send.findViewById(R.id.edt_sendsms_to)).getText().toString());

        // Answer codes computed by the gateway stand-in from each request.
        fill(send, "447700900001", "Me!", "Hi");
        sendButton.performClick();
        TestEnv.snackbar(send, "Message couldn't be sent. Invalid sender's ID.");
        // 16 digits are expected to be rejected as an invalid number.
        fill(send, "4477009000010000", "Me", "Hi");
        sendButton.performClick();
        TestEnv.snackbar(send, "Message couldn't be sent. Invalid mobile number.");
        // An empty IP fails the request and gives the generic retry message.
        UserPrefs.setIpAddress(context, "");
        fill(send, "447700900001", "Me", "Hi");
        sendButton.performClick();
        TestEnv.snackbar(send, "Message couldn't be sent. Please try again.");
        UserPrefs.setIpAddress(context, "127.0.0.1");
        // bob's request is accepted as a login but has 0 credit.
        UserPrefs.setUserName(context, "bob");
        UserPrefs.setUserPassword(context, "pw");
        sendButton.performClick();
        TestEnv.snackbar(send, "Message couldn't be sent due to insufficient credit.");
        UserPrefs.setUserPassword(context, "wrong");
        sendButton.performClick();
        TestEnv.snackbar(send, "Message couldn't be sent. Invalid Username or Password.");
        // With no user name the gateway answers that it is missing.
        UserPrefs.setUserName(context, "");
        sendButton.performClick();
        TestEnv.snackbar(send, "Message couldn't be sent. Username is not provided.");
        // None of the failed sends is recorded for alice, the account TestEnv uses.
        assertTrue(TestEnv.gateway.requests("alice").isEmpty());

        // Offline, the send is refused before any request is made.
        offline(context);
        sendButton.performClick();
        TestEnv.snackbar(send, "Please connect with Internet.");
    }

    @Test
    public void successSendsInBatchesClearsTheFormDeletesTheDraftAndShowsTheBalance() throws Exception {
        Context context = TestEnv.start();
        DatabaseHelper db = new DatabaseHelper(context);
        // The draft row is saved first so that its id, 1, can be passed in the "SMS" bundle, the
        // same form the draft list uses when opening a draft.
        db.saveDraft(db, "447700900001", "Me", "Text", "0", "Draft text");
        Bundle draft = new Bundle();
        draft.putInt("id", 1);
        draft.putString("to", "447700900001");
        draft.putString("from", "Me");
        draft.putString("message", "Draft text");
        draft.putString("type", "Text");
        SendActivity send = sendActivity(context, new Intent(context, SendActivity.class).putExtra("SMS", draft));

        // 16 recipients with the checkbox ticked, which the test expects to save the message as a
        // template.
        fill(send, numbers(16), "Me", "See you at 9");
        ((CheckBox) send.findViewById(R.id.checkbox_sendsms)).setChecked(true);
        send.findViewById(R.id.btn_sendsms).performClick();
        // Waits for two recorded requests and a credit of 84, that is 100 minus one per recipient,
        // 16 in all.
        TestEnv.until(() -> TestEnv.gateway.requests("alice").size() == 2 && UserPrefs.getCredit(context) == 84);
        // The recipients are sent in batches of at most 15: one request with the first 15 numbers
        // and one with the 16th.
        assertTrue(TestEnv.gateway.requests("alice").containsAll(List.of(numbers(15), "447700900016")));
        TestEnv.snackbar(send, "Message is sent successfully.");

        // After success the message and To fields are cleared.
        assertEquals("", ((EditText) send.findViewById(R.id.edt_sendsms_message)).getText().toString());
        assertEquals("", ((EditText) send.findViewById(R.id.edt_sendsms_to)).getText().toString());
        Cursor drafts = db.getSmsBySentStatus(db, "0");
        // The opened draft is deleted once it has been sent.
        assertEquals(0, drafts.getCount());
        Cursor templates = db.getTemplates(db);
        assertTrue(templates.moveToFirst());
        // The ticked checkbox stored the sent message as a template.
        assertEquals("See you at 9", templates.getString(1));
        // The window now shows the new balance.
        assertTrue(TestEnv.shows(send.getWindow().getDecorView(), "Balance: 84"));
    }

    @Test
    public void sentSmsLoadsPageByPageFiltersOpensAndRequestsNothingOffline() throws Exception {
        Context context = TestEnv.start();
        SendActivity send = sendActivity(context, null);
        // The first 11 numbers use a different prefix, so every recipient across the three sends
        // is distinct.
        fill(send, numbers(11).replace("4477009000", "4479461234"), "Me", "Older");
        send.findViewById(R.id.btn_sendsms).performClick();
        TestEnv.until(() -> TestEnv.gateway.requests("alice").size() == 1);
        fill(send, numbers(11), "Me", "50% off & more");
        send.findViewById(R.id.btn_sendsms).performClick();
        TestEnv.until(() -> TestEnv.gateway.requests("alice").size() == 2);
        // Waiting more than a second gives the third send a later time than the first two, which
        // the newest-first check below relies on.
        Thread.sleep(1100);
        fill(send, "447700900012", "Me", "50% off & more");
        send.findViewById(R.id.btn_sendsms).performClick();
        TestEnv.until(() -> TestEnv.gateway.requests("alice").size() == 3);

        AtomicInteger pages = new AtomicInteger();
        // Counts each finished report request, so the test can tell when all pages have arrived.
        RequestManager.getInstance(context).getRequestQueue().addRequestFinishedListener(request -> {
            if (request.getUrl().contains("sms_report"))
                pages.incrementAndGet();
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.rl_sent_sms).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        ListView list = (ListView) activity.findViewById(R.id.lv_sent_sms);
        EditText search = (EditText) activity.findViewById(R.id.edt_sms_search);
        // The first page to arrive shows; a search typed at once stays while the others arrive.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The main looper is run one task at a time until the first rows appear beyond the loading
        // footer, so that the search below is typed while other pages are still arriving.
        for (int i = 0; i < 1000 && list.getCount() == list.getFooterViewsCount(); i++)
            if (looper.isIdle())
                Thread.sleep(10);
            else
                looper.runOneTask();
        String first = ((SentSms) list.getItemAtPosition(0)).recipient;
        search.setText(first);
        // Waits until at least 4 report pages have finished and the footer is gone.
        TestEnv.until(() -> pages.get() >= 4 && list.getFooterViewsCount() == 0);
        // The filter typed early still holds after later pages arrive: the one matching row stays.
        assertEquals(first, ((SentSms) list.getItemAtPosition(0)).recipient);
        assertEquals(1, list.getCount());
        search.setText("");
        // Clearing the search shows all 23 recipients: 11 plus 11 plus 1.
        assertEquals(23, list.getCount());
        List<String> recipients = new ArrayList<>();
        for (int i = 0; i < 23; i++)
            recipients.add(((SentSms) list.getItemAtPosition(i)).recipient);
        assertEquals(23, recipients.stream().distinct().count());
        // The newest send is listed first.
        assertEquals("447700900012", recipients.get(0));
        assertEquals("50% off & more", TestEnv.text(TestEnv.row(list, 0), R.id.tv_sent_sms_message));

        // One recipient from each page.
        search.setText("00001");
        assertEquals(1, list.getCount());
        search.setText("");
        assertEquals(23, list.getCount());
        search.setText("00011");
        assertEquals(1, list.getCount());
        // Opening a row starts SentSMSActivity with that row's SentSms in the "SMS" extra.
        list.performItemClick(TestEnv.row(list, 0), 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SentSMSActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("447700900011", ((SentSms) opened.getSerializableExtra("SMS")).recipient);

        activity.onBackPressed();
        // Offline from here, the sent list should request and show nothing.
        offline(context);
        activity.findViewById(R.id.rl_sent_sms).performClick();
        TestEnv.idle();
        ListView offlineList = (ListView) activity.findViewById(R.id.lv_sent_sms);
        // The first row is asked for repeatedly while the looper is idled, giving any paging
        // request a chance to start.
        for (int i = 0; i < 20; i++) {
            TestEnv.row(offlineList, 0);
            TestEnv.idle();
            Thread.sleep(20);
        }
        // With no connection, nothing is loaded into the list.
        assertEquals(0, offlineList.getCount());
    }
}
