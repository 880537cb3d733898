/*
 * Downloads the LISTA_EVENTI file in the background, then on completion builds one rounded button
 * per event of category idCat inside a scrolling column. A second parser, built from all items
 * with the category and the optional title ordering, supplies the rows. Each button opens
 * PreLoginActivity for its event through apriEvento, which logs the choice first.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.bottomPanel.ButtonWithDrawable;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;

/**
 * The events of LISTA_EVENTI in the category idCat; "ordinamento" "1" orders them by title,
 * otherwise they keep the server's order. A tap opens the event as an EVENTO item does.
 */
public class EventiMultiFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        final LinearLayout lista = new LinearLayout(getActivity());
        lista.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(lista);
        final String idCat = getArguments().getString("idCat");
        // "1" becomes the ordering column "_TITOLO_EVENTO"; any other value or a missing one gives
        // null, which keeps the server's order.
        final String ordinamento = "1".equals(getArguments().getString("ordinamento")) ? "_TITOLO_EVENTO" : null;
        new OnlineFinder(getActivity()) {
            @Override
            protected void onPostExecute(File file) {
                // A null file means nothing was found. A null activity means the fragment was
                // detached before the download ended, and building views would then fail.
                if (file == null || getActivity() == null) return;
                try {
                    WauXMLDomParser tutti = new WauXMLDomParser(new FileInputStream(file));
                    WauXMLDomParser p = new WauXMLDomParser(tutti.getItems(), ordinamento, "_ID_CATEGORIA", idCat);
                    // 80 dp in pixels: at density 2.0 that gives 160 px per button.
                    int altezza = (int) (80 * getResources().getDisplayMetrics().density);
                    for (int i = 0; i < p.getItemsLength(); i++) {
                        Node item = p.getItems().item(i);
                        // A final copy per item, so each button's listener opens its own event
                        // rather than the last one read.
                        final String idEvento = p.getChildWithName(item, "_ID_EVENTO").getTextContent();
                        ButtonWithDrawable bottone = new ButtonWithDrawable(getActivity(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                apriEvento(idEvento);
                            }
                        }, false, null);
                        // Html.fromHtml followed by toString drops tags and decodes entities, so
                        // "&amp;" shows as "&".
                        bottone.setText(Html.fromHtml(p.getChildWithName(item, "_TITOLO_EVENTO").getTextContent()).toString());
                        bottone.setTextColor(Color.WHITE);
                        // mutate gives each button its own drawable state, so recoloring one
                        // button does not recolor the shared rounded_corners drawable of the
                        // others.
                        bottone.setBackgroundResource(((GradientDrawable) getResources().getDrawable(R.drawable.rounded_corners)).mutate(),
                                Color.WHITE, Color.RED);
                        bottone.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, altezza));
                        // The button's wrapping layout is what goes in the list, not the button
                        // itself.
                        lista.addView(bottone.getLayout());
                    }
                } catch (Exception e) {
                    // A read or parse error is reported, and the list keeps whatever buttons were
                    // added before it.
                    ContainerActivity.handleException(e);
                }
            }
        }.execute("LISTA_EVENTI");
        return scroll;
    }

    private void apriEvento(String idEvento) {
        Intent i = new Intent(getActivity(), PreLoginActivity.class);
        i.putExtra("idEvento", idEvento);
        // NO_HISTORY keeps PreLoginActivity off the back stack once the user leaves it.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        ((TecnoConferenceActivity) getActivity()).logEvent(idEvento, "APP", "EVENTO", 1);
        // Started from the activity, so the result for request 15 goes to the activity, not to
        // this fragment.
        getActivity().startActivityForResult(i, 15);
    }
}
