package application.com.SMS1s2u;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

public class LoginCheckTask extends AsyncTask<Void, Void, Void> {

    Context context;

    LoginCheckTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String url = "http://app.textgateway.example/checklogin.asp?user="+ UserPrefs.getUserName(context)
                +"&pass="+UserPrefs.getUserPassword(context);
        com.android.a.a.i jsonObjectRequest = new com.android.a.a.i(0, url,
                new com.android.a.o.b<String>() {
                    @Override
                    public void a(String response) {
                        // The response is the remaining credit
                        if (!response.equals("00") && TextUtils.isDigitsOnly(response)) {
                            UserPrefs.setCredit(context, Integer.parseInt(response));
                        }
                        fetchPublicIp();
                    }
                },
                new com.android.a.o.a() {
                    @Override
                    public void a(com.android.a.t error) {
                    }
                });
        RequestManager.getInstance(context).addToRequestQueue(jsonObjectRequest);
        return null;
    }

    private void fetchPublicIp() {
        String url = "https://ipinfo.io/ip";
        com.android.a.a.i jsonObjectRequest = new com.android.a.a.i(0, url,
                new com.android.a.o.b<String>() {
                    @Override
                    public void a(String response) {
                        if (response != null && response.contains(".")) {
                            UserPrefs.setIpAddress(context, response.substring(0, response.length() - 1));
                        }
                    }
                },
                new com.android.a.o.a() {
                    @Override
                    public void a(com.android.a.t error) {
                    }
                });
        RequestManager.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }
}
