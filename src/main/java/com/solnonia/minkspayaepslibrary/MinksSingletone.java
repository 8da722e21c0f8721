/*
 * Keeps a single Volley RequestQueue for the whole process. It is created lazily from the
 * application context on the first getInstance call and then reused by every screen. Its HTTP
 * stack passes each URL through pointAtServer, which reads the server property at request time, so
 * changing the property affects later requests without rebuilding the queue.
 */
package com.solnonia.minkspayaepslibrary;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the process.
 */
public class MinksSingletone {

    /**
     * Java system property naming a server (scheme://host[:port]) that replaces the scheme and host
     * of every request URL. Unset, URLs stay as written.
     */
    public static final String SERVER_PROPERTY = "minks.server";

    private static MinksSingletone mInstance;
    private final RequestQueue mRequestQueue;

    private MinksSingletone(Context context) {
        // The application context is kept instead of the calling activity, so the long-lived queue
        // holds no reference to an activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return pointAtServer(originalUrl, System.getProperty(SERVER_PROPERTY));
            }
        }));
    }

    /**
     * synchronized, so two threads making the first call at the same moment can't create two
     * queues. The context passed to later calls is ignored.
     */
    public static synchronized MinksSingletone getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MinksSingletone(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }

    // "https://host.example/api/x?y=1" with server "http://127.0.0.1:8089" gives "http://127.0.0.1:8089/api/x?y=1"
    static String pointAtServer(String url, String server) {
        if (server == null || server.trim().isEmpty()) {
            return url;
        }
        // Everything from the first '/' after the scheme is kept, including path, query and
        // fragment. A URL with no path keeps nothing, and trailing slashes on the server are
        // stripped so the slash is never doubled.
        int host_start = url.indexOf("://") + 3;
        int path_start = url.indexOf('/', host_start);
        String path = path_start < 0 ? "" : url.substring(path_start);
        return server.trim().replaceAll("/+$", "") + path;
    }
}
