package app.cytelin.com.bluedanble.jobs;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.Charset;

/**
 * Holds the one Volley request queue of the app and builds the upload requests for measurements.
 */
public class Networker {

    private static final String TAG = Networker.class.getSimpleName();

    /**
     * Created on first use; the context of that first call is the only one kept.
     */
    private static Networker instance;

    private Context context;
    private RequestQueue requestQueue;

    private Networker(Context context) {
        // The application context lives as long as the queue; an activity context would leak.
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    /**
     * synchronized so two threads cannot create two instances. Later ctx arguments are ignored, so
     * a null first context means no queue for good.
     */
    public static synchronized Networker getInstance(Context ctx) {
        if (instance == null) {
            instance = new Networker(ctx);
        }
        return instance;
    }

    /**
     * The queue is created on first use. Without a context there is no queue, and requests are
     * dropped.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null && context != null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        RequestQueue queue = getRequestQueue();
        if (queue != null) {
            queue.add(request);
        } else {
            Log.w(TAG, "No context, request dropped: " + request.getUrl());
        }
    }

    /**
     * A POST of jsonBody to url. The answer and any error are only logged.
     */
    public static StringRequest createUploadRequest(String url, final String jsonBody) {
        // Volley delivers both listeners on the main thread.
        return new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Upload answered: " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Upload failed: " + error);
                    }
                }) {
            @Override
            public String getBodyContentType() {
                // Must match getBody: the declared charset is the one the bytes are encoded in.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // jsonBody must not be null; it is encoded anew on every call, retries included.
                return jsonBody.getBytes(Charset.forName("UTF-8"));
            }
        };
    }
}
