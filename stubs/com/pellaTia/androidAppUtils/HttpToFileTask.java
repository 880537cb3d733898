// Stand-in for the maker's helper library com.pellaTia.androidAppUtils (not served anywhere):
// downloads a URL into a file, then hands the file to doWithFile on the UI thread.
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class HttpToFileTask extends AsyncTask<String, Void, File> {

    protected String dirPath;
    protected String fileName;
    protected Context context;
    protected boolean forzaDownload;

    public HttpToFileTask(String dirPath, String fileName, Context context, boolean forzaDownload) {
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.context = context;
        this.forzaDownload = forzaDownload;
    }

    protected abstract void doWithFile(File file) throws Exception;

    /**
     * Without forzaDownload a failed download hands on the copy already on disk, if any.
     */
    @Override
    protected File doInBackground(String... params) {
        File file = new File(dirPath, fileName);
        if (scarica(params[0], file)) return file;
        return !forzaDownload && file.exists() ? file : null;
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) return;
        try {
            doWithFile(file);
        } catch (Exception e) {
            Log.e("HttpToFileTask", "doWithFile " + file, e);
        }
    }

    /**
     * Writes the answer to a temporary file beside dest and renames it, so a failed download
     * leaves the previous copy whole. Makes the folder if missing.
     */
    public static boolean scarica(String url, File dest) {
        File tmp = new File(dest.getParentFile(), dest.getName() + ".tmp");
        HttpURLConnection connessione = null;
        try {
            dest.getParentFile().mkdirs();
            connessione = (HttpURLConnection) new URL(url).openConnection();
            if (connessione.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w("HttpToFileTask", url + " -> " + connessione.getResponseCode());
                return false;
            }
            InputStream in = connessione.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
            return tmp.renameTo(dest);
        } catch (Exception e) {
            Log.w("HttpToFileTask", url, e);
            tmp.delete();
            return false;
        } finally {
            if (connessione != null) connessione.disconnect();
        }
    }
}
