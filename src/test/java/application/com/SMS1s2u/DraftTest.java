/*
 * Follows a draft's life under Robolectric. leave() types a form and closes SendActivity, which
 * should store an unsent message as a row with sent status "0". drafts() counts those rows. The
 * test checks what MainActivity's draft list shows, how reopening a draft and changing it replaces
 * the opened row, and how drafts are removed and sent.
 */
package application.com.SMS1s2u;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DraftTest {

    /** Types into SendActivity, switches away and back, then leaves it. */
    private static void leave(ActivityController<SendActivity> controller, String to, String message) {
        SendActivity send = controller.get();
        ((EditText) send.findViewById(R.id.edt_sendsms_to)).setText(to);
        ((EditText) send.findViewById(R.id.edt_sendsms_from)).setText("Me");
        ((EditText) send.findViewById(R.id.edt_sendsms_message)).setText(message);
        // A pause and resume before the final close also exercises the pause path; the draft
        // counts below expect it to add no extra row.
        controller.pause().resume();
        controller.pause().stop().destroy();
    }

    private static int drafts(Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        // Drafts are the rows whose sent status is "0"; sent messages are not counted.
        Cursor cursor = db.getSmsBySentStatus(db, "0");
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void leavingSendSavesDraftsThatAreListedReopenedReplacedAndRemoved() throws Exception {
        Context context = TestEnv.start();
        DatabaseHelper db = new DatabaseHelper(context);
        // The contact stored here lets the draft list show the name "Bob" in place of
        // 447700900001.
        db.insertContact(db, "7", "Bob", "447700900001");

        leave(Robolectric.buildActivity(SendActivity.class).setup(), "447700900001", "first");
        leave(Robolectric.buildActivity(SendActivity.class).setup(), "447700900002", "second");
        // A draft with an empty message is not stored, so three leaves give only 2 drafts.
        leave(Robolectric.buildActivity(SendActivity.class).setup(), "447700900003", "");
        assertEquals(2, drafts(context));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.rl_draft).performClick();
        TestEnv.idle();
        ListView list = (ListView) activity.findViewById(R.id.lv_draft);
        assertEquals(2, list.getCount());
        // The newest draft is listed first: "second" is row 0 and "first" is row 1.
        assertEquals("second", TestEnv.text(TestEnv.row(list, 0), R.id.tv_draft_message));
        assertEquals("447700900002", TestEnv.text(TestEnv.row(list, 0), R.id.tv_draft_to));
        assertEquals("Bob", TestEnv.text(TestEnv.row(list, 1), R.id.tv_draft_to));

        // Tapping opens SendActivity filled from the draft; leaving unchanged keeps one draft.
        TestEnv.row(list, 1).performClick();
        // The draft list's tap starts SendActivity with an intent that is captured here and reused
        // to build the activity by hand.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        ActivityController<SendActivity> controller = Robolectric.buildActivity(SendActivity.class, opened).setup();
        assertEquals("447700900001", TestEnv.text(controller.get().findViewById(android.R.id.content), R.id.edt_sendsms_to));
        assertEquals("first", TestEnv.text(controller.get().findViewById(android.R.id.content), R.id.edt_sendsms_message));
        // Closing without any change leaves the count at 2, so an untouched draft is not stored
        // twice.
        controller.pause().stop().destroy();
        assertEquals(2, drafts(context));

        // Changed, it takes the opened draft's place.
        controller = Robolectric.buildActivity(SendActivity.class, opened).setup();
        leave(controller, "447700900001", "first, edited");
        assertEquals(2, drafts(context));
        // onResume is called directly on the shown fragment to make it reload the list from the
        // database.
        activity.getSupportFragmentManager().findFragmentById(R.id.main_container).onResume();
        // The edited draft now counts as the newest and moves to row 0.
        assertEquals("first, edited", TestEnv.text(TestEnv.row(list, 0), R.id.tv_draft_message));

        // Only its To changed: the draft keeps the numbers that the field shows.
        TestEnv.row(list, 0).performClick();
        leave(Robolectric.buildActivity(SendActivity.class, shadowOf(activity).getNextStartedActivity()).setup(),
                "447700900999,447700900997", "first, edited");
        activity.getSupportFragmentManager().findFragmentById(R.id.main_container).onResume();
        TestEnv.row(list, 0).performClick();
        // The reopened intent carries the draft in the "SMS" bundle, and its "to" holds the
        // numbers typed, not a contact name.
        assertEquals("447700900999,447700900997", shadowOf(activity).getNextStartedActivity().getBundleExtra("SMS").getString("to"));

        View remove = TestEnv.row(list, 1).findViewById(R.id.img_draft_remove);
        // The remove icon stays hidden until a long click.
        assertEquals(View.GONE, remove.getVisibility());
        TestEnv.row(list, 0).performLongClick();
        // The icon taken from row 1 is expected visible after a long click on row 0.
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        // Removing takes the row off the list at once and out of the database.
        assertEquals(1, list.getCount());
        assertEquals(1, drafts(context));

        // The last draft, sent: back on the list, none is left.
        TestEnv.row(list, 0).performClick();
        SendActivity send = Robolectric.buildActivity(SendActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Sending needs the public IP that the login check stores, so the test waits for it before
        // tapping send.
        TestEnv.until(() -> UserPrefs.getIpAddress(context) != null);
        send.findViewById(R.id.btn_sendsms).performClick();
        TestEnv.snackbar(send, "Message is sent successfully.");
        activity.getSupportFragmentManager().findFragmentById(R.id.main_container).onResume();
        // A successful send deletes the draft that was opened, so the refreshed list is empty.
        assertEquals(0, list.getCount());
    }
}
