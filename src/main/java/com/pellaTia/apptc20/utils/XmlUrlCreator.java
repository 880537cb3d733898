/*
 * Builds, for one event and user, the server address of a section and the local file where that
 * section is cached. The one-argument constructor takes the event from the preferences and the
 * email stored for that event. After construction, both the URL and the path depend only on the
 * section name.
 */
package com.pellaTia.apptc20.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.DataFetchTimer;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Server URL and cached file of a section of one event. Event "0" (the multi-event app) is cached
 * under the appMULTI folder, as DataFetchTimer stores it.
 */
public class XmlUrlCreator {

    private final Context context;
    private final String idEvento;
    private final String email;

    public XmlUrlCreator(Context context) {
        this(context, null, StringUtils.getIdEvento(context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)));
    }

    /**
     * A null email is read from the preferences for that event; an empty one is sent as NO_LOGIN.
     */
    public XmlUrlCreator(Context context, String email, String idEvento) {
        this.context = context;
        this.idEvento = idEvento;
        SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        if (email == null) email = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
        // From here on the email is never null or empty, so every remote URL carries a _V_EMAIL
        // value.
        this.email = "".equals(email) ? "NO_LOGIN" : email;
    }

    public String getRemoteUrl(String sezione) {
        try {
            // Only the email is encoded; section and event id go in as given. For example, section
            // NEWS of event 5 with nobody signed in gives
            // ...sezione.do?_SEZIONE=NEWS&_ID_EVENTO=5&_V_EMAIL=NO_LOGIN.
            return context.getResources().getString(R.string.indirizzo) + "sezione.do?_SEZIONE=" + sezione
                    + "&_ID_EVENTO=" + idEvento + "&_V_EMAIL=" + URLEncoder.encode(email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getLocalUrl(String sezione) {
        return sezione + ".xml";
    }

    public File getFileForSezione(String sezione) {
        // For example, section NEWS of event 5 maps to <filesDir>/5/NEWS.xml. Event "0" uses the
        // APP_MULTI folder instead of its id.
        return new File(context.getFilesDir().getAbsolutePath() + File.separator
                + ("0".equals(idEvento) ? DataFetchTimer.APP_MULTI : idEvento), getLocalUrl(sezione));
    }
}
