// Stand-in for the maker's helper library com.pellaTia.androidAppUtils (not served anywhere):
// downloads one section of the current event into its cached file.
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;

import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OnlineFinder extends AsyncTask<String, Void, File> {

    protected Context context;

    public OnlineFinder(Context context) {
        this.context = context;
    }

    /**
     * Hook run off the UI thread once the file is there.
     */
    protected void doWhenFileExists(File file) {
    }

    /**
     * params[0] is the section code; the other strings go into the request as _PARAM1, _PARAM2...
     * A failed download hands on the cached copy; null when there is none.
     */
    @Override
    protected File doInBackground(String... params) {
        XmlUrlCreator creator = new XmlUrlCreator(context);
        String url = creator.getRemoteUrl(params[0]);
        try {
            for (int i = 1; i < params.length; i++) {
                url += "&_PARAM" + i + "=" + URLEncoder.encode(params[i], "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        File file = creator.getFileForSezione(params[0]);
        if (!HttpToFileTask.scarica(url, file) && !file.exists()) return null;
        doWhenFileExists(file);
        return file;
    }
}
