// Stand-in for the maker's helper library com.pellaTia.androidAppUtils (not served anywhere):
// POSTs a form body off the UI thread and hands the answer to the caller.
package com.pellaTia.androidAppUtils;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public abstract class PostConnectionTask<T> extends UrlConnectionTask<T> {

    public PostConnectionTask(Context context) {
        super(context);
    }

    /**
     * params[0] is the URL, params[1] the form body.
     */
    @Override
    protected HttpURLConnection connetti(String... params) throws Exception {
        HttpURLConnection connessione = (HttpURLConnection) new URL(params[0]).openConnection();
        connessione.setRequestMethod("POST");
        connessione.setDoOutput(true);
        connessione.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream os = connessione.getOutputStream();
        os.write(params[1].getBytes(StandardCharsets.UTF_8));
        os.close();
        return connessione;
    }
}
