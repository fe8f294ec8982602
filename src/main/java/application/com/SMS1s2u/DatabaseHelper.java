/*
 * Creates and queries the app's local SQLite store of four tables: contacts, groups, message
 * templates and SMS records. Each helper method takes a DatabaseHelper argument and opens the
 * database through it rather than through this, so callers pass the helper itself. Insert and
 * delete methods write straight away; query methods return open cursors that the caller must
 * close, except getGroupContactCount, which closes its own. A group has no row of its own: it
 * exists as one group_tbl row per member, all sharing the same name.
 */
package application.com.SMS1s2u;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {

    private Context context;
    /**
     * num is the key, so there is one row per phone number; insertContact with CONFLICT_REPLACE
     * overwrites the row whose number matches, while id is plain text and may repeat.
     */
    public String createContactTable = "CREATE TABLE contact_tbl ( id TEXT ,name TEXT, num TEXT PRIMARY KEY" +
            " );";

    public String createGroupTable = "CREATE TABLE group_tbl ( id INTEGER PRIMARY KEY AUTOINCREMENT ,name TEXT, contact_name TEXT, num TEXT" +
            " );";

    /**
     * message is UNIQUE, so inserting an existing text through insertTemplate replaces that row,
     * which then gets a new id.
     */
    public String createTemplateTable = "CREATE TABLE template_tbl ( id INTEGER PRIMARY KEY AUTOINCREMENT  ,message TEXT UNIQUE" +
            ");";

    /**
     * Readers that fetch by index depend on this column order: id 0, to_Contact 1, from_sender 2,
     * sms_type 3, sent_status 4, message 5, sms_date 6.
     */
    public String createSmsTable = "CREATE TABLE SMS_tbl ( id INTEGER PRIMARY KEY AUTOINCREMENT " +
            ", to_Contact TEXT, from_sender TEXT, sms_type TEXT, sent_status TEXT, message TEXT, sms_date TEXT" +
            ");";


    public DatabaseHelper(Context context) {


        // Database version 1; onCreate runs only when the database file does not exist yet and
        // onUpgrade does nothing, so a schema change here reaches only new installs unless the
        // version and onUpgrade change together.
        super(context, "SMS1s2u_db", null, 1);
        this.context = context;
        Log.d("Database Operations", "Database Created Successfully!");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(createContactTable);
        db.execSQL(createTemplateTable);
        db.execSQL(createSmsTable);
        db.execSQL(createGroupTable);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    public void insertContact(DatabaseHelper db, String  id, String name, String num) {

        SQLiteDatabase SQ = db.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("id", id);
        contentValues.put("name", name);
        contentValues.put("num", num);

        SQ.insertWithOnConflict("contact_tbl", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

    }

    public void insertGroup(DatabaseHelper db, String name, String contact_name, String num) {

        SQLiteDatabase SQ = db.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("contact_name", contact_name);
        contentValues.put("name", name);
        contentValues.put("num", num);

        // Plain insert with no conflict rule, so calling it twice for the same group and number
        // stores two member rows.
        SQ.insert("group_tbl", null, contentValues);

    }

    public void deleteContact(DatabaseHelper db, String id) {

        SQLiteDatabase SQ = db.getWritableDatabase();
        // Matches on id, not on the num key, so every row sharing this id is removed.
        SQ.delete("contact_tbl", "id = ?", new String[]{id});

    }

    public void insertTemplate(DatabaseHelper db, String message) {

        SQLiteDatabase SQ = db.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("message", message);

        SQ.insertWithOnConflict("template_tbl", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

    }

    public void saveDraft(DatabaseHelper db, String to, String from, String smsType, String status, String message) {

        SQLiteDatabase SQ = db.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("to_Contact", to);
        contentValues.put("from_sender", from);

        contentValues.put("sms_type", smsType);
        contentValues.put("sent_status", status);

        contentValues.put("message", message);
        contentValues.put("sms_date", currentDate());

        SQ.insert("SMS_tbl", null, contentValues);
        Log.d("HPHP", "draft saved");
    }

    private String currentDate() {

        // Hours use a 12-hour clock with no AM/PM marker, so 14:05 and 02:05 both format as 02:05
        // after the month/day/year part.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy hh:mm");

        Date currentTimeZone = new Date();

        return sdf.format(currentTimeZone);

    }


    public Cursor getContacts(DatabaseHelper db) {

        SQLiteDatabase SQ = db.getReadableDatabase();
        String query = "Select * from contact_tbl order by name " + ";";

        return SQ.rawQuery(query, null);

    }

    public Cursor getGroupContacts(DatabaseHelper db, String name) {

        SQLiteDatabase SQ = db.getReadableDatabase();
        // Returns contact_name at column 0 and num at column 1, the order GroupFragment reads them
        // in.
        String query = "Select contact_name,num from group_tbl " + "where name=? order by contact_name " + ";";

        return SQ.rawQuery(query, new String[]{String.valueOf(name)});

    }
    public int getGroupContactCount(DatabaseHelper db, String name) {

        SQLiteDatabase SQ = db.getReadableDatabase();
        String query = "Select contact_name,num from group_tbl " + "where name=? order by contact_name " + ";";

        Cursor cursor = SQ.rawQuery(query, new String[]{String.valueOf(name)});
        // Counts by running the full member query and reading its row count, then closes the
        // cursor itself.
        int count = cursor.getCount();
        cursor.close();
        return count;

    }

    public Cursor getGroupNames(DatabaseHelper db) {

        SQLiteDatabase SQ = db.getReadableDatabase();
        String query = "Select distinct name from group_tbl order by id" + " ;";

        return SQ.rawQuery(query, null);

    }

    public Cursor getContactsByNumber(DatabaseHelper db, String num) {

        SQLiteDatabase SQ = db.getReadableDatabase();
        String query = "Select * from contact_tbl " + "where num=? ;";

        return SQ.rawQuery(query, new String[]{String.valueOf(num)});

    }


    public Cursor getTemplates(DatabaseHelper db) {

        SQLiteDatabase SQ = db.getReadableDatabase();
        String query = "Select * from template_tbl ;";

        return SQ.rawQuery(query, null);

    }

    public Cursor getSmsBySentStatus(DatabaseHelper db, String sentStatus) {

        SQLiteDatabase SQ = db.getReadableDatabase();
        // Newest records come first, because AUTOINCREMENT ids grow with each insert.
        String query = "Select * from SMS_tbl " + "where sent_status=? order by id desc" +";";

        return SQ.rawQuery(query, new String[]{String.valueOf(sentStatus)});

    }


    /**
     * Runs the delete through rawQuery and hands the cursor back; the caller owns it and must
     * close it.
     */
    public Cursor deleteTemplate(DatabaseHelper db, String message) {

        SQLiteDatabase SQ = db.getReadableDatabase();
        String query = "Delete from template_tbl where message=? ;";

        return SQ.rawQuery(query, new String[]{String.valueOf(message)});

    }

    public Cursor deleteSms(DatabaseHelper db, int num) {

        SQLiteDatabase SQ = db.getReadableDatabase();
        // num is the SMS_tbl row id, which DraftAdapter passes from a draft's count field.
        String query = "Delete from SMS_tbl where id=" + num + " ;";

        return SQ.rawQuery(query, null);

    }

    public Cursor deleteGroup(DatabaseHelper db, String name) {

        SQLiteDatabase SQ = db.getReadableDatabase();
        // Removes every member row of the named group, which also drops that name from
        // getGroupNames.
        String query = "Delete from group_tbl where name=? ;";

        return SQ.rawQuery(query, new String[]{String.valueOf(name)});

    }

}
