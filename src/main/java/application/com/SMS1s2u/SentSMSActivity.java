/*
 * Fills the detail screen from one SentSms that arrives serialized in the "SMS" extra: six labeled
 * fields, then the message body. The body is rendered as HTML or as plain text, depending on the
 * message's isHtml flag.
 */
package application.com.SMS1s2u;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

/**
 * One sent message, passed whole as the "SMS" extra by SentSmsFragment.
 */
public class SentSMSActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sent_sms);

        SentSms sms = (SentSms) getIntent().getSerializableExtra("SMS");

        ((TextView) findViewById(R.id.tv_sms_to)).setText("To: " + sms.recipient);
        ((TextView) findViewById(R.id.tv_sms_date)).setText("Date: " + sms.date);
        ((TextView) findViewById(R.id.tv_sms_status)).setText("Status: " + sms.status);
        ((TextView) findViewById(R.id.tv_sms_cost)).setText("Cost: " + sms.cost);
        ((TextView) findViewById(R.id.tv_sms_type)).setText("Type: " + sms.messageType);
        ((TextView) findViewById(R.id.tv_sms_reference)).setText("Reference: " + sms.reference);

        TextView messageView = (TextView) findViewById(R.id.tv_sms_message);
        // isHtml is a string flag; only exactly "1" means HTML, and any other value shows the text
        // raw.
        if (sms.isHtml.equals("1")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // HTML rendering treats a newline as whitespace, so each "&#10;" is turned into a
                // line break tag first; FROM_HTML_MODE_LEGACY matches the older one-argument form
                // used below API 24.
                messageView.setText(Html.fromHtml(sms.message.replace("&#10;", "<br />"), Html.FROM_HTML_MODE_LEGACY));
            }
            else {
                //noinspection deprecation
                messageView.setText(Html.fromHtml(sms.message.replace("&#10;", "<br />")));
            }
        }
        else {
            // The plain text is shown as is, so any "&#10;" or tags in it appear literally.
            messageView.setText(sms.message);
        }
    }
}
