// Stand-in for the maker's helper library com.pellaTia.utils (not served anywhere).
package com.pellaTia.utils;

import android.content.SharedPreferences;

public class StringUtils {

    /**
     * The current event id; the multi-event app ("appMULTI", or nothing stored yet on a first start)
     * reads as "0", as DataFetchTimer maps it.
     */
    public static String getIdEvento(SharedPreferences prefs) {
        String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        return "appMULTI".equals(idEvento) || "".equals(idEvento) ? "0" : idEvento;
    }
}
