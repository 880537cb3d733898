/*
 * Shows one photo of a parser's items at a time, with a "n / total" counter above it. It starts at
 * the "position" argument and moves on with each tap on the photo. Each page loads
 * R.string.indirizzo plus the "url" argument plus the item's id by index. setParser must be called
 * before the view is created, because onCreateView already shows the first page.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.CaricaImmagine;
import com.pellaTia.apptc20.xml.WauXMLDomParser;


/**
 * The photos of a list, one page at a time from "position": each page loads indirizzo + "url" +
 * the photo's id; a tap turns to the next one.
 */
public class PhotoPager2 extends Fragment {

    private WauXMLDomParser parser;
    private int posizione;
    private ImageView foto;
    private TextView contatore;

    /**
     * Must be set before onCreateView; mostra and the tap handler read it without a null check.
     */
    public void setParser(WauXMLDomParser parser) {
        this.parser = parser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        contatore = new TextView(getActivity());
        contatore.setGravity(Gravity.CENTER);
        layout.addView(contatore);
        foto = new ImageView(getActivity());
        layout.addView(foto, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        foto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps around: with 5 photos, a tap on index 4 gives (4 + 1) % 5 = 0, the first
                // one.
                mostra((posizione + 1) % parser.getItemsLength());
            }
        });
        mostra(getArguments().getInt("position"));
        return layout;
    }

    private void mostra(int posizione) {
        this.posizione = posizione;
        // The index is stored even when the list is empty, but nothing is shown.
        if (parser.getItemsLength() == 0) return;
        // The counter is 1-based: index 0 of 5 reads "1 / 5".
        contatore.setText((posizione + 1) + " / " + parser.getItemsLength());
        // The previous photo is cleared so it does not stay on screen while the next one loads.
        foto.setImageDrawable(null);
        new CaricaImmagine(getActivity(), foto).execute(getResources().getString(R.string.indirizzo) + getArguments().getString("url")
                + parser.getItemIdByIndex(posizione));
    }
}
