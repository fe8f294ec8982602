/*
 * Robolectric tests of the group screens: groups read from the group table, then the create, show
 * and delete flow started from the home screen's groups tile. Each test first calls TestEnv.start,
 * seeds data through DatabaseHelper or the contacts provider, then opens the group list with
 * groups(). Robolectric does not run an activity that a tap starts, so the tests read the next
 * started intent and build that activity themselves. They pause and resume the caller around
 * TestEnv.pick to play a return from the contact list. After each change the tests call the list
 * fragment's onResume by hand so the list shows it.
 */
package application.com.SMS1s2u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /**
     * Opens the home screen, taps the groups tile and idles the main looper so the fragment
     * transaction runs and lv_groups exists before the caller looks it up.
     */
    private static MainActivity groups() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.rl_manage_groups).performClick();
        TestEnv.idle();
        return activity;
    }

    @Test
    public void groupsAreListedFromGroupTableWithMemberCounts() throws Exception {
        Context context = TestEnv.start();
        DatabaseHelper db = new DatabaseHelper(context);
        // Three rows with two of them named Family give two groups: one row per name with its
        // member count, so Family shows (2) and the second row (1).
        db.insertGroup(db, "Family", "Ann", "447700900001");
        db.insertGroup(db, "Work", "Bob", "447700900002");
        db.insertGroup(db, "Family", "Cid", "447700900003");

        ListView list = (ListView) groups().findViewById(R.id.lv_groups);
        assertEquals(2, list.getCount());
        assertEquals("Family", TestEnv.text(TestEnv.row(list, 0), R.id.tv_subgroup_name));
        assertEquals("(2)", TestEnv.text(TestEnv.row(list, 0), R.id.tv_subgroup_count));
        assertEquals("(1)", TestEnv.text(TestEnv.row(list, 1), R.id.tv_subgroup_count));
    }

    @Test
    public void createdGroupIsListedShownAndDeleted() throws Exception {
        Context context = TestEnv.start();
        // Three contacts in the provider; pick(1) and pick(0, 2) below tap them by position in the
        // contact list.
        TestEnv.contacts(context, "Ann", "447700900001", "Bob", "447700900002", "Cid", "447700900003");
        MainActivity activity = groups();
        ListView list = (ListView) activity.findViewById(R.id.lv_groups);

        activity.findViewById(R.id.tv_grp_fragment_title).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateGroupActivity.class.getName(), intent.getComponent().getClassName());
        // One contact is picked before CreateGroupActivity is built, yet its member list starts
        // empty, so this earlier pick does not carry into the new group.
        TestEnv.pick(1);
        ActivityController<CreateGroupActivity> create = Robolectric.buildActivity(CreateGroupActivity.class, intent).setup();
        assertEquals(0, ((ListView) create.get().findViewById(R.id.lv_group_members)).getCount());
        View save = create.get().findViewById(R.id.btn_group_save);
        // The name is checked before the members: the first save toasts for the name, the second,
        // with a name but no members, toasts for members.
        save.performClick();
        assertEquals("Please enter the group's name.", ShadowToast.getTextOfLatestToast());
        ((EditText) create.get().findViewById(R.id.edt_group_name)).setText("Team");
        save.performClick();
        assertEquals("Please add members.", ShadowToast.getTextOfLatestToast());

        create.get().findViewById(R.id.btn_group_members).performClick();
        assertEquals(ContactListActivity.class.getName(),
                shadowOf(create.get()).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming around pick(0, 2) plays the return from ContactListActivity; after
        // resume the picked Ann and Cid are the members, as the checks in GroupActivity show.
        create.pause();
        TestEnv.pick(0, 2);
        create.resume();
        save.performClick();
        assertTrue(create.get().isFinishing());
        // Saving empties the contacts kept in UserPrefs.
        assertEquals(0, UserPrefs.getContacts(context).size());

        // The fragment in main_container is the group list; calling its onResume here is what
        // brings the new group into the list.
        activity.getSupportFragmentManager().findFragmentById(R.id.main_container).onResume();
        assertEquals(1, list.getCount());
        assertEquals("Team", TestEnv.text(TestEnv.row(list, 0), R.id.tv_subgroup_name));
        assertEquals("(2)", TestEnv.text(TestEnv.row(list, 0), R.id.tv_subgroup_count));

        // The tap starts GroupActivity, which the test builds from that intent.
        list.performItemClick(TestEnv.row(list, 0), 0, 0);
        GroupActivity group = Robolectric.buildActivity(GroupActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Team", ((TextView) group.findViewById(R.id.tv_group_name)).getText().toString());
        ListView members = (ListView) group.findViewById(R.id.lv_group_members);
        assertEquals("Ann", TestEnv.text(TestEnv.row(members, 0), R.id.tv_sub_member_name));
        assertEquals("447700900003", TestEnv.text(TestEnv.row(members, 1), R.id.tv_sub_member_num));
        // Members are shown read-only here: the remove icon on each row is GONE.
        assertEquals(View.GONE, TestEnv.row(members, 0).findViewById(R.id.img_sub_member_remove).getVisibility());

        // Deleting finishes GroupActivity and removes the group from the database too, checked
        // through the refreshed list and through getGroupNames.
        group.findViewById(R.id.btn_group_delete).performClick();
        assertTrue(group.isFinishing());
        activity.getSupportFragmentManager().findFragmentById(R.id.main_container).onResume();
        assertEquals(0, list.getCount());
        DatabaseHelper db = new DatabaseHelper(context);
        Cursor names = db.getGroupNames(db);
        assertEquals(0, names.getCount());
        names.close();
    }
}
