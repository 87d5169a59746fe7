/*
 * Holds the app-wide instance and a Volley queue built on first use. getInstance returns null
 * until onCreate has run. The queue is created by the first addToRequestQueue call, from the
 * application context rather than an activity's.
 */
package ser.game.questions.com.questionshot;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's Application. Both screens send their requests through its one Volley queue.
 */
public class ApplicationLoader extends Application {

    private static ApplicationLoader instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static ApplicationLoader getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }
}
