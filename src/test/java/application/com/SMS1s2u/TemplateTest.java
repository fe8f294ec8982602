/*
 * Robolectric tests of the template fragment: its list of stored templates, adding, removing and
 * taking a template back into the input, and the counter of characters and SMS parts under the
 * input. stored() reads the table directly, so each action is checked against the database as well
 * as the list.
 */
package application.com.SMS1s2u;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

    /**
     * Returns column 1 of each template row in cursor order; the tests expect that order to be
     * insertion order.
     */
    private static List<String> stored(Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        Cursor cursor = db.getTemplates(db);
        List<String> messages = new ArrayList<>();
        while (cursor.moveToNext())
            messages.add(cursor.getString(1));
        cursor.close();
        return messages;
    }

    @Test
    public void templatesAreListedAddedRemovedAndEdited() throws Exception {
        Context context = TestEnv.start();
        DatabaseHelper db = new DatabaseHelper(context);
        db.insertTemplate(db, "Hello");
        db.insertTemplate(db, "Bye");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.rl_template).performClick();
        TestEnv.idle();
        ListView list = (ListView) activity.findViewById(R.id.lv_template);
        EditText input = (EditText) activity.findViewById(R.id.edt_template_add);
        View add = activity.findViewById(R.id.img_template_add);
        assertEquals(2, list.getCount());
        assertEquals("Hello", TestEnv.text(TestEnv.row(list, 0), R.id.tv_subTemp_msg));

        // An add with an empty input adds nothing; adding Hello, which is already stored, adds
        // nothing either but still clears the input.
        add.performClick();
        input.setText("Hello");
        add.performClick();
        assertEquals(2, list.getCount());
        assertEquals("", input.getText().toString());
        input.setText("Later");
        add.performClick();
        assertEquals(3, list.getCount());
        assertEquals(List.of("Hello", "Bye", "Later"), stored(context));

        // Each row has its own remove icon, visible in this list.
        View remove = TestEnv.row(list, 0).findViewById(R.id.img_subTemp_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        assertEquals(List.of("Bye", "Later"), stored(context));
        assertEquals(2, list.getCount());

        // Tapping a template moves it: its text goes into the input and it is deleted from both
        // the table and the list.
        list.performItemClick(TestEnv.row(list, 1), 1, 0);
        assertEquals("Later", input.getText().toString());
        assertEquals(List.of("Bye"), stored(context));
        assertEquals(1, list.getCount());
    }

    @Test
    public void counterShowsCharactersAndPartsWithDoubleCountedCharacters() throws Exception {
        TestEnv.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.rl_template).performClick();
        TestEnv.idle();
        EditText input = (EditText) activity.findViewById(R.id.edt_template_add);
        TextView counter = (TextView) activity.findViewById(R.id.tv_template_wordcount);

        // The brackets and the tilde count twice, so the five characters of a[b]~ show 8.
        input.setText("a[b]~");
        assertEquals("8 : 1 SMS Message(s)", counter.getText().toString());
        // The expected counts fit one part up to 160 and ceil(length / 153) above: 159 letters and
        // a newline counted twice make 161 and 2 parts, 306 is still 2 and 307 gives 3.
        input.setText("a".repeat(160));
        assertEquals("160 : 1 SMS Message(s)", counter.getText().toString());
        input.setText("a".repeat(159) + "\n");
        assertEquals("161 : 2 SMS Message(s)", counter.getText().toString());
        input.setText("a".repeat(306));
        assertEquals("306 : 2 SMS Message(s)", counter.getText().toString());
        input.setText("a".repeat(307));
        assertEquals("307 : 3 SMS Message(s)", counter.getText().toString());
        // An empty input hides the counter rather than showing 0.
        input.setText("");
        assertEquals(View.GONE, counter.getVisibility());
    }
}
