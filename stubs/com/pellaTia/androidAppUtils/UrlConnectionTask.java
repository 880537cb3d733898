// Stand-in for the maker's helper library com.pellaTia.androidAppUtils (not served anywhere):
// fetches a URL off the UI thread and hands the body to the caller.
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class UrlConnectionTask<T> extends AsyncTask<String, Void, T> {

    protected Context context;

    public UrlConnectionTask(Context context) {
        this.context = context;
    }

    /**
     * Reads the answer's body; runs off the UI thread.
     */
    protected abstract T processResponse(InputStream inputStream);

    /**
     * GET of params[0]; subclasses change how the request is sent.
     */
    protected HttpURLConnection connetti(String... params) throws Exception {
        return (HttpURLConnection) new URL(params[0]).openConnection();
    }

    @Override
    protected T doInBackground(String... params) {
        HttpURLConnection connessione = null;
        try {
            connessione = connetti(params);
            if (connessione.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w("UrlConnectionTask", params[0] + " -> " + connessione.getResponseCode());
                return null;
            }
            InputStream is = connessione.getInputStream();
            try {
                return processResponse(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            Log.w("UrlConnectionTask", params[0], e);
            return null;
        } finally {
            if (connessione != null) connessione.disconnect();
        }
    }
}
