// Stand-in for the maker's helper library com.pellaTia.utils (not served anywhere). The barcode
// scanner is another app on the device: it is asked for with a plain intent.
package com.pellaTia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.File;

public class GenericUtils {

    public static final int RICHIESTA_BARCODE = 49374;
    public static final String AZIONE_SCANSIONE = "com.google.zxing.client.android.SCAN";
    public static final String RISULTATO_SCANSIONE = "SCAN_RESULT";

    /**
     * The signed-in user's subscription file for the event, as PreLoginActivity saves it.
     */
    public static File getFileUtente(Context context, String idEvento) {
        return new XmlUrlCreator(context, null, idEvento).getFileForSezione("UTENTE");
    }

    /**
     * The scanned text comes back to the activity's onActivityResult under RISULTATO_SCANSIONE.
     */
    public static void getBarcodeActivity(Activity activity, String message) {
        Intent intent = new Intent(AZIONE_SCANSIONE);
        intent.putExtra("PROMPT_MESSAGE", message);
        activity.startActivityForResult(intent, RICHIESTA_BARCODE);
    }
}
