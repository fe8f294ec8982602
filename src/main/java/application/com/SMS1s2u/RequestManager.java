/*
 * Keeps one Volley request queue for the whole process and lets a saved server setting redirect
 * every request sent through it. getInstance creates the single instance on its first call. The
 * queue is built lazily with the application context and an HTTP stack whose URL rewriter runs on
 * each request.
 */
package application.com.SMS1s2u;

import android.content.Context;
import android.net.Uri;

import com.android.volley.toolbox.HurlStack;

public class RequestManager {
    private static RequestManager instance;
    /**
     * Static and set only by the first caller. Contexts passed to later getInstance calls are
     * ignored.
     */
    private static Context appContext;
    private com.android.volley.RequestQueue requestQueue;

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

    public com.android.volley.RequestQueue getRequestQueue() {
        if (requestQueue == null){
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(appContext.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    // With the server setting, the same path and query go to that address.
                    String server = UserPrefs.getServer(appContext);
                    if (server == null)
                        return originalUrl;
                    Uri uri = Uri.parse(originalUrl);
                    return server + uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
                }
            }));
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(com.android.volley.Request<T> req) {
        getRequestQueue().add(req);
    }
}
