/*
 * Checks under Robolectric that the start screen lists the menu items written for the multi-event
 * app, in order and with XML entities decoded. It does so even when the preferences name event 5
 * as the last one open. The menu file is written with scrivi from ProvaConServer, and aspetta
 * polls until the container shows exactly two texts. testi collects every TextView text beneath a
 * view.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest extends ProvaConServer {

    /**
     * The walk is depth-first, each view before its children, so texts come out in the order of
     * the view tree.
     */
    static void testi(View v, ArrayList<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) testi(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void ilMenuMostraITitoliDelServer() throws Exception {
        scrivi("0/MENU_APP.xml", "<item id=\"1\"><Id>1</Id><_ID_ITEM>1</_ID_ITEM><_TITOLO>Benvenuti</_TITOLO><_TIPO>SCHEDA</_TIPO></item>"
                + "<item id=\"2\"><Id>2</Id><_ID_ITEM>2</_ID_ITEM><_TITOLO>Notizie &amp; avvisi</_TITOLO><_TIPO>NEWS_APP</_TIPO></item>");
        // the last screen open was an event's: the start shows the app's menu all the same
        RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", 0).edit()
                .putString("com.pellaTia.apptc20.ID_EVENTO", "5").commit();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ArrayList<String> titoli = new ArrayList<>();
        aspetta(() -> {
            titoli.clear();
            testi(activity.findViewById(R.id.contenitore), titoli);
            // The list is cleared each round because testi only appends. Exactly two texts means
            // both menu rows are in place.
            return titoli.size() == 2;
        });
        assertEquals("Benvenuti", titoli.get(0));
        // The source "&amp;" must appear as a plain "&" on screen.
        assertEquals("Notizie & avvisi", titoli.get(1));
        // Fails if any alert dialog was shown while the screen started.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
