/*
 * Reads and writes the app's settings in one SharedPreferences file named MyPrefs. It covers the
 * login details, profile fields, credit, public IP, server setting and the recipient list of the
 * message being written. Every method opens the file from the given context, so callers share
 * state only through these keys. Writes use apply, which updates the in-memory values at once and
 * saves them to disk in the background, so a read right after a write sees the new value.
 */
package application.com.SMS1s2u;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class UserPrefs {
    public static void setCheckKey(Context context, boolean key) {
        // MODE_PRIVATE makes the file readable by this app only.
        SharedPreferences userPrefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor userEditor = userPrefs.edit();
        userEditor.putBoolean("check_Key", key);
        userEditor.apply();
    }

    public static boolean getCheckKey(Context context) {
        SharedPreferences userPrefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // False until setCheckKey stores a value.
        return userPrefs.getBoolean("check_Key", false);
    }

    public static String getEmail(Context context) {
        SharedPreferences userPrefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return userPrefs.getString("email", null);
    }

    /**
     * All four fields are written in one edit, so they change together.
     */
    public static void saveUserInfo(Context context, String name, String mobile, String email, String user_id) {
        SharedPreferences.Editor userEditor = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
        userEditor.putString("name", name);
        userEditor.putString("mobile", mobile);
        userEditor.putString("email", email);
        userEditor.putString("user_id", user_id);
        userEditor.apply();
    }

    public static String getMobile(Context context) {
        SharedPreferences userPrefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return userPrefs.getString("mobile", null);
    }

    public static String getUserId(Context context) {
        SharedPreferences userPrefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return userPrefs.getString("user_id", null);
    }

    public static void setUserName(Context context, String userName) {
        SharedPreferences.Editor userEditor = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
        userEditor.putString("user_name", userName);
        userEditor.apply();
    }

    public static String getName(Context context) {
        SharedPreferences userPrefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return userPrefs.getString("name", null);
    }

    public static void setUserPassword(Context context, String pass) {
        SharedPreferences.Editor userEditor = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
        userEditor.putString("user_password", pass);
        userEditor.apply();
    }

    public static String getUserPassword(Context context) {
        SharedPreferences userPrefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return userPrefs.getString("user_password", null);
    }

    public static String getUserName(Context context) {
        SharedPreferences userPrefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return userPrefs.getString("user_name", null);
    }

    public static void setCredit(Context context, int credit) {
        SharedPreferences.Editor userEditor = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
        userEditor.putInt("credit", credit);
        userEditor.apply();
    }

    public static int getCredit(Context context) {
        SharedPreferences userPrefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // 0 until a credit reply has been stored.
        return userPrefs.getInt("credit", 0);
    }

    /**
     * Stores the list as indexed keys plus a count. Entry j goes under contact_name and
     * contact_num with j appended, so two contacts use indexes 0 and 1 and set contact_count to 2.
     * Keys left over from a longer earlier list stay in the file but are not read, because
     * getContacts stops at the count.
     */
    public static void saveContacts(Context context, ArrayList<HashMap<String, String>> contactList) {
        SharedPreferences.Editor contactEditor = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
        for (int j = 0; j < contactList.size(); j++) {
            // Each map is read by its "name" and "num" keys; a missing key stores null, which
            // removes that preference.
            contactEditor.putString("contact_name"+j, contactList.get(j).get("name"));
            contactEditor.putString("contact_num"+j, contactList.get(j).get("num"));
        }
        contactEditor.putInt("contact_count", contactList.size());
        contactEditor.apply();
    }

    public static ArrayList<HashMap<String, String>> getContacts(Context context) {
        ArrayList<HashMap<String, String>> contacts = new ArrayList<>();
        HashMap<String, String> map;
        SharedPreferences contactPrefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Only the first contact_count indexes are read; a missing name or number comes back as
        // null.
        int contactCount = contactPrefs.getInt("contact_count", 0);
        for (int i = 0; i < contactCount; i++) {
            map = new HashMap<>();
            map.put("name", contactPrefs.getString("contact_name"+i, null));
            map.put("num", contactPrefs.getString("contact_num"+i, null));
            contacts.add(map);
        }
        return contacts;
    }

    public static void clearContacts(Context context) {
        SharedPreferences contactPrefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor contactEditor = contactPrefs.edit();
        int contactCount = contactPrefs.getInt("contact_count", 0);
        for (int i = 0; i < contactCount; i++) {
            // A null value removes the key, so every indexed entry up to the stored count is
            // deleted.
            contactEditor.putString("contact_name"+i, null);
            contactEditor.putString("contact_num"+i, null);
        }
        // Written in the same edit as the removals, so the count and the entries change together.
        contactEditor.putInt("contact_count", 0);
        contactEditor.apply();
    }

    public static void setIpAddress(Context context, String ipAddress) {
        SharedPreferences.Editor userPrefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
        userPrefs.putString("ip_address", ipAddress);
        userPrefs.apply();
    }

    public static String getIpAddress(Context context) {
        // Null until a public IP reply has been stored.
        SharedPreferences userPrefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return userPrefs.getString("ip_address", null);
    }

    /**
     * Starts a new message: no recipients are left from an earlier one.
     */
    public static void initialize(Context context) {
        clearContacts(context);
    }

    /**
     * The gateway address (scheme, host and port) that RequestManager sends every request to in
     * place of the ones in the code; null keeps those.
     */
    public static void setServer(Context context, String server) {
        SharedPreferences.Editor userPrefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
        userPrefs.putString("server", server);
        userPrefs.apply();
    }

    public static String getServer(Context context) {
        SharedPreferences userPrefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Null when unset, which makes RequestManager leave URLs as they are.
        return userPrefs.getString("server", null);
    }
}
