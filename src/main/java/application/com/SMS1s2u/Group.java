/*
 * Holds a group name and its member maps; it is Serializable so GroupFragment can pass it in an
 * Intent.
 */
package application.com.SMS1s2u;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Group implements Serializable {

    String groupName;
    ArrayList<HashMap<String, String>> members = new ArrayList<>();

    Group() {
    }
}
