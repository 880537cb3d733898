/*
 * Builds the event's left drawer as plain TextViews inside R.id.menu_sinistra, one for each item
 * of the menu XML, where each item gives a title and a section code. A tap maps the section to a
 * new fragment, passes it to the activity as MenuDinamicoSceltaSelezionata, and hides
 * R.id.cassetto. A single static instance remembers which activity the menu belongs to, so a
 * rebuild can reuse that activity and ContainerActivity can clear the instance on destroy.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.PartecipantiFragment;
import com.pellaTia.apptc20.fragments.ProgrammaFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;

/**
 * The event's left menu, one entry per item of the MENU_EVENTO file; an entry opens its section's
 * screen through the activity's onSceltoFrammento.
 */
public class MenuDinamicoSinistra {

    /**
     * The last menu built; its activity is reused when getNewInstance receives null, and rimuovi
     * resets it.
     */
    private static MenuDinamicoSinistra istanza;
    private final Activity activity;

    private MenuDinamicoSinistra(Activity activity) {
        this.activity = activity;
    }

    /**
     * Rebuilds the menu of the given activity, or of the one on screen when it is null (a
     * NullPointerException when there is none). With apriPrimaVoce the first entry opens at once.
     */
    public static MenuDinamicoSinistra getNewInstance(boolean apriPrimaVoce, Activity activity, File file) throws Exception {
        // Read before istanza is replaced, since the new instance takes over the old one's
        // activity.
        if (activity == null) activity = istanza.activity;
        istanza = new MenuDinamicoSinistra(activity);
        istanza.costruisci(new WauXMLDomParser(new FileInputStream(file)), apriPrimaVoce);
        return istanza;
    }

    /**
     * The activity's menu leaves the screen.
     */
    public static void rimuovi(Activity activity) {
        if (istanza != null && istanza.activity == activity) istanza = null;
    }

    private void costruisci(WauXMLDomParser parser, boolean apriPrimaVoce) {
        LinearLayout menu = (LinearLayout) activity.findViewById(R.id.menu_sinistra);
        // Old entries are removed first, so a rebuild replaces the menu instead of adding to it.
        menu.removeAllViews();
        for (int i = 0; i < parser.getItemsLength(); i++) {
            Node item = parser.getItems().item(i);
            // Titles arrive as HTML and are shown as plain text.
            final String titolo = Html.fromHtml(parser.getChildWithName(item, "_TITOLO").getTextContent()).toString();
            final Sezione.TipoSezione tipo = Sezione.getTipoSezionePerCodice(parser.getChildWithName(item, "_SEZIONE").getTextContent());
            TextView voce = new TextView(activity);
            voce.setText(titolo);
            voce.setTextColor(Color.WHITE);
            voce.setPadding(16, 24, 16, 24);
            voce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    apri(tipo, titolo);
                }
            });
            menu.addView(voce);
            // The first entry opens during the first pass of the loop, before the later entries
            // are added.
            if (apriPrimaVoce && i == 0) apri(tipo, titolo);
        }
    }

    private void apri(Sezione.TipoSezione tipo, String titolo) {
        // Sections with no screen here leave frammento null: nothing opens, but the drawer still
        // closes.
        Fragment frammento = null;
        if (tipo == Sezione.TipoSezione.PROGRAMMA_CARTACEO) frammento = new ProgrammaFragment();
        else if (tipo == Sezione.TipoSezione.CONTATTI) frammento = new PartecipantiFragment();
        else if (tipo == Sezione.TipoSezione.NEWS_EVENTO) frammento = new NewsFragment();
        else if (tipo == Sezione.TipoSezione.INFORMAZIONI) frammento = new InformazioniCategorieFragment();
        // The activity must implement MenuDinamicoSceltaSelezionata, or this cast throws
        // ClassCastException.
        if (frammento != null) ((MenuDinamicoSceltaSelezionata) activity).onSceltoFrammento(frammento, titolo);
        activity.findViewById(R.id.cassetto).setVisibility(View.GONE);
    }
}
