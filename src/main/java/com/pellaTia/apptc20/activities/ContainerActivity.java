/*
 * Hosts a single event. The event id from the intent is written as the current event in shared
 * preferences on create and on each resume. MENU_EVENTO is downloaded and turned into the left
 * drawer by MenuDinamicoSinistra, which opens its first entry. The event's DataFetchTimer is
 * prepared in onResume and paused in onPause; when it reports new news or programme data, the
 * fragment on screen is refreshed if it shows that section. onDestroy drops the drawer's static
 * reference to this activity.
 */
package com.pellaTia.apptc20.activities;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.DataFetchTimer;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSinistra;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.ProgrammaFragment;

import java.io.File;

/**
 * The screen of the event of the "idEvento" extra: its left menu (MENU_EVENTO) and what the
 * entries open, kept in sync by the event's own DataFetchTimer.
 */
public class ContainerActivity extends TecnoConferenceActivity {

    private DataFetchTimer dataFetchTimer;
    private SharedPreferences prefs;
    /**
     * Kept so that each resume can restore it as the current event, because other screens
     * overwrite that shared preference.
     */
    private String idEvento;

    /**
     * Logs the message, written as "null" by String.valueOf when absent, together with the stack
     * trace; it does not rethrow, so callers carry on after it.
     */
    public static void handleException(Exception e) {
        Log.e("TecnoConference", String.valueOf(e.getMessage()), e);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = getIntent().getStringExtra("idEvento");
        prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", idEvento).commit();
        dataFetchTimer = new DataFetchTimer(this);
        dataFetchTimer.setSezioneCambiataListener(new SezioneCambiataListener() {
            @Override
            public void onSezioneCambiata(Sezione.TipoSezione sezione) {
                Fragment mostrato = getFragmentManager().findFragmentById(R.id.contenitore);
                if (sezione == Sezione.TipoSezione.NEWS_EVENTO && mostrato instanceof NewsFragment) {
                    ((NewsFragment) mostrato).aggiorna();
                }
                if (sezione == Sezione.TipoSezione.PROGRAMMA_CARTACEO && mostrato instanceof ProgrammaFragment) {
                    ((ProgrammaFragment) mostrato).aggiorna();
                }
            }
        });
        new OnlineFinder(this) {
            @Override
            protected void onPostExecute(File file) {
                // Without a menu file, or after the activity is destroyed, the drawer stays empty
                // and nothing opens.
                if (file == null || isDestroyed()) return;
                try {
                    // Passing true opens the first entry at once, so the event screen has content
                    // without a tap.
                    MenuDinamicoSinistra.getNewInstance(true, ContainerActivity.this, file);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }.execute("MENU_EVENTO");
    }

    /**
     * This event becomes the current one again when its screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", idEvento).commit();
        avviaTimer(dataFetchTimer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dataFetchTimer.pause();
    }

    /**
     * The home button shows or hides the left menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up/home item is handled here; every other item gets the default handling.
        if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
        View cassetto = findViewById(R.id.cassetto);
        cassetto.setVisibility(cassetto.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears MenuDinamicoSinistra's static instance only if it belongs to this activity, so a
        // later rebuild does not reuse a destroyed screen.
        MenuDinamicoSinistra.rimuovi(this);
    }
}
