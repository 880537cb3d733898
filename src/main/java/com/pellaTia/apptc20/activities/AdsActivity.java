/*
 * Builds a simple vertical screen in code with a text, an image and a close button, then fills it
 * from the cached XML of the section named by the "tipo" extra. The entries are filtered on
 * _D_INIZIO and _D_FINE and on an _ID_ITEM equal to the "item" extra, and the screen shows the
 * first entry left. The image arrives later through CaricaImmagine. The close button is the only
 * place a result is set.
 */
package com.pellaTia.apptc20.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.CaricaImmagine;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.io.FileInputStream;

/**
 * The ad valid now for the menu item "item", from the cached section "tipo"; closing it returns
 * RESULT_OK, so the item then opens.
 */
public class AdsActivity extends android.app.Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView testo = new TextView(this);
        testo.setTextSize(20);
        layout.addView(testo);
        final ImageView foto = new ImageView(this);
        layout.addView(foto);
        Button chiudi = new Button(this);
        chiudi.setText(R.string.chiudi);
        chiudi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result must be set before finish(), or the caller gets RESULT_CANCELED
                // instead.
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(chiudi);
        // The layout is shown before the file is read, so a read error or an empty filter still
        // leaves the close button usable.
        setContentView(layout);
        try {
            WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(
                    new XmlUrlCreator(this).getFileForSezione(getIntent().getStringExtra("tipo"))));
            parser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", getIntent().getStringExtra("item"));
            // When no ad matches, the text and image stay empty and only the close button does
            // anything.
            if (parser.getItemsLength() == 0) return;
            Node ad = parser.getItems().item(0);
            Node testoAd = parser.getChildWithName(ad, "_TESTO");
            // A missing _TESTO child shows no text; otherwise the content is rendered as HTML.
            testo.setText(testoAd == null ? "" : Html.fromHtml(testoAd.getTextContent()));
            Node fotoAd = parser.getChildWithName(ad, "FotoURL");
            if (fotoAd != null && !"".equals(fotoAd.getTextContent())) {
                // FotoURL is appended to the R.string.indirizzo base; an empty value skips the
                // download entirely.
                new CaricaImmagine(this, foto).execute(getResources().getString(R.string.indirizzo) + fotoAd.getTextContent());
            }
        } catch (Exception e) {
            ContainerActivity.handleException(e);
        }
    }
}
