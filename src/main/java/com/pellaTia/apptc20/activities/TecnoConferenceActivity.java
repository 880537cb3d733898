/*
 * Shared base of the app and event screens. It swaps fragments into R.id.contenitore with a back
 * stack and hands scanner results to ClickAppMultiExecutor's pending task. It also prepares a
 * DataFetchTimer with the current event and that event's email, and writes statistics rows to the
 * local database. Subclasses call avviaTimer from onResume after storing the current event id.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;

import com.pellaTia.apptc20.beans.AnalyticsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.bottomPanel.ClickAppMultiExecutor;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.DataFetchTimer;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.utils.GenericUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the app's screens: the chosen fragment is shown in R.id.contenitore, back returns.
 */
public abstract class TecnoConferenceActivity extends Activity implements MenuDinamicoSceltaSelezionata {

    /**
     * May be called off the UI thread (the photo list is shown from its download).
     */
    @Override
    public void onSceltoFrammento(final Fragment frammento, String titolo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction transazione = getFragmentManager().beginTransaction().replace(R.id.contenitore, frammento);
                // The first screen shown is not stacked: back from it leaves the activity.
                if (getFragmentManager().findFragmentById(R.id.contenitore) != null) transazione.addToBackStack(null);
                transazione.commit();
            }
        });
    }

    /**
     * Back returns to the previous fragment before the screen closes.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            // Pops synchronously, so quick repeated presses each see the updated back-stack count.
            getFragmentManager().popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The scanner's text completes the pending URL of ClickAppMultiExecutor, which then opens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The null check covers a scan result that arrives when no URL is pending; data is read
        // only once RESULT_OK is seen.
        if (requestCode == GenericUtils.RICHIESTA_BARCODE && resultCode == RESULT_OK
                && ClickAppMultiExecutor.urlTask != null) {
            ClickAppMultiExecutor.urlTask.setBarcode(data.getStringExtra(GenericUtils.RISULTATO_SCANSIONE));
            ClickAppMultiExecutor.urlTask.execute();
        }
    }

    /**
     * Points the timer at the current event and runs it with that event's email; before any
     * sign-in the email is NO_LOGIN, so sync and statistics run all the same.
     */
    protected void avviaTimer(DataFetchTimer timer) {
        // This must come first, because the email key below is built from the event id the timer
        // holds after this call.
        timer.renewIdEvento();
        String email = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE)
                .getString("com.pellaTia.apptc20.EMAIL" + timer.getIdEvento(), "");
        timer.setEmail("".equals(email) ? "NO_LOGIN" : email);
    }

    /**
     * Stores one statistics row; DataFetchTimer sends the stored rows to the server.
     */
    public void logEvent(String label, String category, String action, int value) {
        AnalyticsBean bean = new AnalyticsBean();
        bean.set("_LABEL", label);
        bean.set("_CATEGORY", category);
        bean.set("_ACTION", action);
        // The table declares this column INTEGER, so SQLite's type affinity stores the numeric
        // text as a number.
        bean.set("_N_VALUE", Integer.toString(value));
        // Uses local time as day-month-year hours:minutes:seconds and is stored as text, so SQL
        // ordering on it is by string, not by time.
        bean.set("_D_ACTION", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
        TCDBHelper.getInstance(this).insert(bean);
    }
}
