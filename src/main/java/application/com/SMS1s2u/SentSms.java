/*
 * A serializable record of one sent message, parsed from a report row and passed between screens.
 */
package application.com.SMS1s2u;

import java.io.Serializable;

public class SentSms implements Serializable {
    String smsId;
    String message;
    String recipient;
    String date;
    String messageType;
    String status;
    String cost;
    String reference;
    String isHtml;
}
