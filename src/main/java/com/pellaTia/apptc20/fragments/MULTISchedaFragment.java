/*
 * Builds a scrolling card from the "Titolo" and "Contenuto" arguments, both rendered as HTML, with
 * an image view between them. The image view is filled in the background only when a "url"
 * argument is present.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.CaricaImmagine;


/**
 * A card: title, HTML content and, when there is one, its photo from the server.
 */
public class MULTISchedaFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(layout);
        TextView titolo = new TextView(getActivity());
        titolo.setTextSize(24);
        titolo.setText(Html.fromHtml(getArguments().getString("Titolo")));
        layout.addView(titolo);
        // Placed between title and content even when there is no photo; it then stays empty.
        final ImageView foto = new ImageView(getActivity());
        layout.addView(foto);
        TextView contenuto = new TextView(getActivity());
        contenuto.setText(Html.fromHtml(getArguments().getString("Contenuto")));
        layout.addView(contenuto);
        String url = getArguments().getString("url");
        // A null or empty url skips the download.
        if (url != null && !"".equals(url)) {
            // The url is relative: it is appended to the server address in R.string.indirizzo
            // before CaricaImmagine loads it into foto.
            new CaricaImmagine(getActivity(), foto).execute(getResources().getString(R.string.indirizzo) + url);
        }
        return scroll;
    }
}
