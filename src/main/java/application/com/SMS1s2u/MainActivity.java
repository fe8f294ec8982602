/*
 * Hosts every screen of the app: HomeFragment and the fragments its tiles open are placed in
 * main_container, and each one calls setHeaderTitle to label the shared header. On start it also
 * asks for the gateway account when no user name is stored. Saving that dialog stores the name and
 * password in UserPrefs and, when ConnectionChecker reports a connection, runs LoginCheckTask to
 * check the account.
 */
package application.com.SMS1s2u;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds the header title and main_container, where HomeFragment and the screens its tiles open
 * are shown.
 */
public class MainActivity extends AppCompatActivity {

    private TextView headerTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        headerTitle = (TextView) findViewById(R.id.tv_header_title);

        // On recreation the fragment manager restores the fragments itself; adding another
        // HomeFragment here would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, new HomeFragment()).commit();

        // Every gateway call reads the account, so it is asked for until a user name is stored.
        if (TextUtils.isEmpty(UserPrefs.getUserName(this)))
            askAccount();
    }

    /**
     * Fragments call this from their onCreateView, which always runs after onCreate has found
     * headerTitle.
     */
    public void setHeaderTitle(String title) {
        headerTitle.setText(title);
    }

    private void askAccount() {
        // The Holo dialog theme is wrapped around this activity's context so the dialog and both
        // input fields are styled alike.
        Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog);
        final EditText userNameInput = new EditText(dialogContext);
        userNameInput.setHint("User name");
        final EditText passwordInput = new EditText(dialogContext);
        passwordInput.setHint("Password");
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout layout = new LinearLayout(dialogContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(userNameInput);
        layout.addView(passwordInput);

        new AlertDialog.Builder(dialogContext)
                .setMessage("Enter your account's user name and password")
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Whatever was typed is stored, even an empty name; an empty name makes
                        // the dialog appear again on the next start.
                        UserPrefs.setUserName(MainActivity.this, userNameInput.getText().toString());
                        UserPrefs.setUserPassword(MainActivity.this, passwordInput.getText().toString());
                        // When offline, the account is stored but not checked, and no credit or IP
                        // address is fetched now.
                        if (new ConnectionChecker(MainActivity.this).isConnected())
                            new LoginCheckTask(MainActivity.this).execute();
                    }
                })
                .create().show();
    }
}
