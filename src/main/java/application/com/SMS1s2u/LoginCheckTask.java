/*
 * Checks the stored login with the gateway and stores the credit from the reply, then looks up the
 * device's public IP address and stores that in UserPrefs. doInBackground only builds a Volley
 * request, adds it to the shared RequestManager queue and returns at once. The real work happens
 * in the listeners, which Volley calls on the main thread. The IP lookup starts only from the
 * login reply, so it runs only after a successful response. Any network failure leaves both stored
 * values unchanged.
 */
package application.com.SMS1s2u;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

public class LoginCheckTask extends AsyncTask<Void, Void, Void> {

    Context context;

    LoginCheckTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The credentials are URL-encoded so that characters such as & or spaces cannot break the
        // query.
        String url = "https://app.textgateway.example/checklogin.asp?user="+ Uri.encode(UserPrefs.getUserName(context))
                +"&pass="+Uri.encode(UserPrefs.getUserPassword(context));
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response is the remaining credit
                        if (!response.equals("00") && TextUtils.isDigitsOnly(response)) {
                            try {
                                // An empty reply, or a digit string too large for an int, throws
                                // NumberFormatException here, which is only logged.
                                UserPrefs.setCredit(context, Integer.parseInt(response));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        fetchPublicIp();
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                    }
                });
        RequestManager.getInstance(context).addToRequestQueue(request);
        return null;
    }

    private void fetchPublicIp() {
        String url = "https://ipinfo.io/ip";
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only a body containing a dot is stored.
                        if (response != null && response.contains(".")) {
                            // Drops the final character of the body, so a body that ends in a line
                            // break is stored without it.
                            UserPrefs.setIpAddress(context, response.substring(0, response.length() - 1));
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                    }
                });
        RequestManager.getInstance(context).addToRequestQueue(request);
    }
}
