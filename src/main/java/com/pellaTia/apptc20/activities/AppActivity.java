/*
 * Shows the multi-event app's main menu, built from the downloaded MENU_APP file, in
 * R.id.contenitore and keeps it current. On create and on every resume it writes APP_MULTI as the
 * current event id in shared preferences; the timer is then prepared in onResume and paused in
 * onPause. When the timer reports a changed section, the menu is reloaded or the visible news list
 * is refreshed. A successful request 15 opens ContainerActivity for the event that the preferences
 * now hold.
 */
package com.pellaTia.apptc20.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.DataFetchTimer;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;

/**
 * The multi-event app's start: the MENU_APP items, kept in sync by a DataFetchTimer.
 */
public class AppActivity extends TecnoConferenceActivity {

    public static String bannerLocation;
    public static String locandinaLocation;

    /**
     * Created once in onCreate and reused on every resume; it is paused in onPause so it does not
     * sync while another screen is in front.
     */
    private DataFetchTimer dataFetchTimer;
    private SharedPreferences prefs;
    /**
     * Null until the first successful load; later loads give the new parser to the same fragment
     * instead of adding another one.
     */
    private MULTIListaFragment menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);
        prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        // The menu below is the app's, even when an event's screen was the last one open.
        prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", DataFetchTimer.APP_MULTI).commit();
        dataFetchTimer = new DataFetchTimer(this);
        dataFetchTimer.setSezioneCambiataListener(new SezioneCambiataListener() {
            @Override
            public void onSezioneCambiata(Sezione.TipoSezione sezione) {
                // A MENU_APP change triggers a fresh download and rebuild; a NEWS_APP change
                // refreshes the news list only if that list is the fragment on screen.
                if (sezione == Sezione.TipoSezione.MENU_APP) caricaMenu();
                Fragment mostrato = getFragmentManager().findFragmentById(R.id.contenitore);
                if (sezione == Sezione.TipoSezione.NEWS_APP && mostrato instanceof NewsFragment) {
                    ((NewsFragment) mostrato).aggiorna();
                }
            }
        });
        caricaMenu();
    }

    /**
     * This screen is the multi-event app: it becomes the current event again when it comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", DataFetchTimer.APP_MULTI).commit();
        avviaTimer(dataFetchTimer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dataFetchTimer.pause();
    }

    private void caricaMenu() {
        new OnlineFinder(this) {
            @Override
            protected void onPostExecute(File file) {
                // The download can finish after the activity is gone, and fragment transactions on
                // it would fail, so the result is dropped.
                if (isDestroyed()) return;
                try {
                    // A missing file takes the same path as a parse error: it is logged and the
                    // user sees the download-error dialog.
                    if (file == null) throw new Exception("MENU_APP non scaricato");
                    WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(file));
                    if (menu == null) {
                        menu = new MULTIListaFragment();
                        menu.setDomParser(parser);
                        getFragmentManager().beginTransaction().replace(R.id.contenitore, menu).commit();
                    } else {
                        menu.setDomParser(parser);
                    }
                } catch (Exception e) {
                    ContainerActivity.handleException(e);
                    new AlertDialog.Builder(AppActivity.this).setNeutralButton(R.string.dialog_ok, null)
                            .setMessage(R.string.errore_download).create().show();
                }
            }
        }.execute("MENU_APP");
    }

    /**
     * Request 15: the sign-in to an event is done; the event's screen opens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 15 && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, ContainerActivity.class);
            // The event id is read through StringUtils from the same preferences that
            // PreLoginActivity wrote, not from the returned intent.
            intent.putExtra("idEvento", StringUtils.getIdEvento(prefs));
            startActivity(intent);
        }
    }
}
