/*
 * Shared setup and helpers for the Robolectric tests: starting a new local Gateway with alice's
 * account and pointing UserPrefs at it, filling the contacts provider, driving
 * ContactListActivity, stepping the main looper and finding views in laid-out lists. start() must
 * come first in any test that talks to the server, since it also resets RequestManager's singleton
 * for the new application. The waits step the main looper in 50 ms slices and sleep between
 * slices, so that answers from Volley's background threads get delivered and handled.
 */
package application.com.SMS1s2u;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ContactsProvider;
import standin.Gateway;

/** Test helper: the gateway stand-in with alice's account, and waits on the main looper. */
class TestEnv {

    /**
     * Static, so one Gateway outlives a test; the next start() stops it, and each test gets an
     * empty set of accounts on a new port.
     */
    static Gateway gateway;

    /**
     * Starts a new gateway stand-in, points the app at it and stores alice's account, whose
     * password has characters that a URL query must encode.
     */
    static Context start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (gateway != null)
            gateway.stop();
        gateway = new Gateway();
        // The password holds &, +, space and #, which must be percent-encoded in a query string;
        // the Gateway decodes it and compares it exactly.
        gateway.addAccount("alice", "s&c+r t#1", 100);
        // The app's RequestManager is a singleton; a new application needs a new one.
        Field instance = RequestManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null drops the instance built for the previous application.
        instance.set(null, null);
        UserPrefs.setServer(context, gateway.address());
        UserPrefs.setUserName(context, "alice");
        UserPrefs.setUserPassword(context, "s&c+r t#1");
        return context;
    }

    /** Fills the contacts provider stand-in with name, number pairs and lets the app read it. */
    static void contacts(Context context, String... namesAndNumbers) {
        // Registers ContactsProvider under the contacts authority, so the app's queries on
        // ContactsContract URIs reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Arguments must come in name, number pairs: an odd count throws
        // ArrayIndexOutOfBoundsException at the last name. The contact id is the pair's start
        // index, 0, 2, 4, so each contact's id is different.
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, String.valueOf(i));
            values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, namesAndNumbers[i]);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, namesAndNumbers[i + 1]);
            context.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
        }
    }

    /** Taps contacts in ContactListActivity, by position in its name order, then goes back. */
    static ContactListActivity pick(int... positions) {
        // Each call builds a new ContactListActivity; positions index its list as displayed, not
        // the insertion order.
        ActivityController<ContactListActivity> controller = Robolectric.buildActivity(ContactListActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.lv_contact_list);
        for (int position : positions)
            list.performItemClick(row(list, position), position, 0);
        // Pause and stop are what the activity goes through when the user leaves it; the activity
        // is returned so callers can still check its lists.
        controller.pause().stop();
        return controller.get();
    }

    /** Runs what the main looper has due, frames included. */
    static void idle() {
        // Idles 50 ms of looper time rather than only the work due now, so delayed posts and frame
        // callbacks in that window also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds, for answers from Volley's threads. */
    static void until(BooleanSupplier condition) {
        // Gives up after 10 s of wall-clock time; the 20 ms sleep lets background threads progress
        // between checks.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in 10 s");
    }

    /** The row at a list position, laid out. */
    static View row(ListView list, int position) {
        // ListView makes its row views only during layout, so the list is first measured and laid
        // out at 720 by 4000 pixels, tall enough for the rows these tests use; getChildAt is then
        // offset by the first visible position.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Whether a TextView under root shows this text. */
    static boolean shows(View root, String text) {
        // Depth-first search of the view tree that returns true at the first TextView whose text
        // equals this text exactly.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), text))
                    return true;
        return false;
    }

    static String text(View view, int id) {
        // Throws ClassCastException if the view with this id is not a TextView, and
        // NullPointerException if root has no view with this id.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for a Snackbar with this text in the activity's window, then taps its action. */
    static void snackbar(Activity activity, String expected) {
        View decor = activity.getWindow().getDecorView();
        until(() -> {
            // The Snackbar's text and action views use ids from the design support library.
            TextView text = (TextView) decor.findViewById(android.support.design.R.id.snackbar_text);
            return text != null && text.getText().toString().equals(expected);
        });
        decor.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Idles a full second after the tap so the work that the action posts has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
