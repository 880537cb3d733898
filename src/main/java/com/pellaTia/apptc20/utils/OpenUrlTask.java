/*
 * Holds one link and opens it when execute is called. Subclasses supply goToWebPageFragment for
 * the in-app case. setBarcode may be called before execute; it replaces the [BARCODE] placeholder
 * and changes the URL that both getUrl and execute use from then on. The activity is exposed to
 * subclasses for starting screens and reading preferences.
 */
package com.pellaTia.apptc20.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Opens a URL: in the app through goToWebPageFragment when stringaLink is "0", else in an external
 * viewer. A URL with [BARCODE] waits for the scanner's text (setBarcode) before execute.
 */
public abstract class OpenUrlTask {

    protected final Activity activity;
    private String url;
    private final String stringaLink;
    private final String fRememberBarcode;

    public OpenUrlTask(Activity activity, String url, String stringaLink, String idEvento, String titolo,
                       String fRememberBarcode, String msgBarcode) {
        this.activity = activity;
        this.url = url;
        this.stringaLink = stringaLink;
        this.fRememberBarcode = fRememberBarcode;
    }

    protected abstract void goToWebPageFragment();

    public String getUrl() {
        return url;
    }

    /**
     * [BARCODE] becomes the scanned text. With fRememberBarcode "1" the result is kept under the
     * URL before the scan, the key ClickAppMultiExecutor reads on the next tap.
     */
    public void setBarcode(String barcode) {
        // The URL is saved so that the preference key keeps the placeholder. For example,
        // "...?c=[BARCODE]" scanned as "A B" becomes "...?c=A+B", stored under a key ending in
        // "...?c=[BARCODE]".
        String urlPrimaDellaScansione = url;
        try {
            url = url.replace("[BARCODE]", URLEncoder.encode(barcode, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        if ("1".equals(fRememberBarcode)) {
            // commit writes synchronously, so the remembered URL is stored before execute opens
            // the link.
            activity.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit()
                    .putString("com.pellaTia.apptc20.BARCODE.0." + urlPrimaDellaScansione, url).commit();
        }
    }

    public void execute() {
        // Any other value, including null, opens the URL with ACTION_VIEW in whichever app handles
        // it.
        if ("0".equals(stringaLink)) {
            goToWebPageFragment();
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
