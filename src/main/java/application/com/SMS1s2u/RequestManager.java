package application.com.SMS1s2u;

import android.content.Context;

public class RequestManager {
    private static RequestManager instance;
    private static Context appContext;
    private com.android.a.n requestQueue;

    private RequestManager(Context c) {
        appContext = c;
        requestQueue = getRequestQueue();
    }

    public static synchronized RequestManager getInstance(Context context){
        if (instance == null){
            instance = new RequestManager(context);
        }
        return instance;
    }

    public com.android.a.n getRequestQueue() {
        if (requestQueue == null){
            requestQueue = com.android.a.a.j.a(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(com.android.a.m<T> req) {
        getRequestQueue().a(req);
    }
}
