/*
 * Robolectric test of the home screen: the account dialog shown at start, the six tiles, and the
 * screen or fragment each tile opens. It clears the user name so MainActivity asks for the
 * account, then builds MainActivity again to see whether a new dialog appears. Five tiles swap a
 * fragment into main_container and set the header title, and back returns to HomeFragment; the
 * send tile starts SendActivity instead.
 */
package application.com.SMS1s2u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void homeShowsSixTilesAsksForTheAccountOnceAndEachTileOpensItsScreen() throws Exception {
        Context context = TestEnv.start();
        // With no user name saved, the start-up dialog appears.
        UserPrefs.setUserName(context, null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Saved empty, the account is asked for again at the next start.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming with both fields blank stores an empty user name, not null.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", UserPrefs.getUserName(context));
        Robolectric.buildActivity(MainActivity.class).setup();
        // A different latest dialog after the rebuild means the new MainActivity asked again.
        assertNotSame(dialog, ShadowAlertDialog.getLatestDialog());
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's view is a LinearLayout whose first child is the user name field and whose
        // second is the password field, as the checks below confirm.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("alice");
        ((EditText) fields.getChildAt(1)).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alice", UserPrefs.getUserName(context));
        assertEquals("secret", UserPrefs.getUserPassword(context));

        Robolectric.buildActivity(MainActivity.class).setup();
        // With a name saved, the rebuild opens no dialog, so the latest dialog is still the same
        // object.
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());

        // tiles[0] is the send tile; the loop below pairs tiles[i + 1] with screens[i] and
        // titles[i].
        int[] tiles = {R.id.rl_sendsms, R.id.rl_template, R.id.rl_draft, R.id.rl_sent_sms, R.id.rl_manage_groups, R.id.rl_buy_credit};
        for (int tile : tiles)
            assertNotNull(activity.findViewById(tile));

        activity.findViewById(R.id.rl_sendsms).performClick();
        assertEquals(SendActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Class<?>[] screens = {TemplateFragment.class, DraftFragment.class, SentSmsFragment.class, GroupFragment.class, BuyCreditFragment.class};
        String[] titles = {"Template", "Draft", "Sent SMS", "Groups", "Buy Credit"};
        TextView header = (TextView) activity.findViewById(R.id.tv_header_title);
        for (int i = 0; i < screens.length; i++) {
            activity.findViewById(tiles[i + 1]).performClick();
            // Idling lets the fragment transaction that the tap queued run before the check.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
            assertEquals(screens[i], shown.getClass());
            assertEquals(titles[i], header.getText().toString());
            // Back pops the tile's fragment so the next pass starts from HomeFragment again.
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(HomeFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.main_container).getClass());
        }
    }
}
