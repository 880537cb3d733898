/*
 * Registers this device with the server for one event and email, using a single GET to
 * registra_push.do. The push id comes from getIdPush, which creates a random UUID on first use and
 * keeps it in the app's private preferences, so every later registration sends the same id. The
 * request runs on the caller's thread, and any failure is only logged.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pellaTia.apptc20.commons.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Tells the server this device's push id for an event and email. The push service is not part of
 * this build: its token is a stand-in, a random id kept in the preferences.
 */
public class GestoreSottoscrizioni {

    private final Context context;
    private final SharedPreferences prefs;

    public GestoreSottoscrizioni(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
    }

    private String getIdPush() {
        String idPush = prefs.getString("com.pellaTia.apptc20.ID_PUSH", "");
        // A missing key and a stored empty string both mean no id has been created yet.
        if ("".equals(idPush)) {
            idPush = UUID.randomUUID().toString();
            // commit writes synchronously, so the new id is stored before it is first sent.
            prefs.edit().putString("com.pellaTia.apptc20.ID_PUSH", idPush).commit();
        }
        return idPush;
    }

    /**
     * Blocking: call it off the UI thread.
     */
    public void registraIdPush(String idEvento, String email) {
        try {
            // Only event and email are URL-encoded. The push id, made of hex digits and dashes,
            // and the package name are appended as they are.
            String url = context.getResources().getString(R.string.indirizzo) + "registra_push.do?_ID_EVENTO="
                    + URLEncoder.encode(idEvento, "UTF-8") + "&_V_EMAIL=" + URLEncoder.encode(email, "UTF-8")
                    + "&_ID_PUSH=" + getIdPush() + "&_ID_ANDROID=" + context.getPackageName();
            HttpURLConnection connessione = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode is the call that actually performs the request. Only the status code
            // is logged; the body is never read.
            Log.i("PUSH", "registrazione " + idEvento + " " + email + ": " + connessione.getResponseCode());
            connessione.disconnect();
        } catch (Exception e) {
            // Every exception, such as a malformed base URL or a network error, is logged here and
            // goes no further, so callers never learn that registration failed.
            Log.w("PUSH", "registrazione non riuscita", e);
        }
    }
}
