/*
 * Base list screen: any WauXMLDomParser given through setDomParser becomes a scrolling column of
 * rounded buttons, one per item, titled from _TITOLO. The parser may arrive before or after the
 * view exists; riempi runs whenever both are present. A tap builds a ClickAppMultiExecutor for
 * that item and keeps it. A later result with request code 0 makes the kept executor repeat the
 * click without waiting for the user.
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

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.bottomPanel.ButtonWithDrawable;
import com.pellaTia.apptc20.bottomPanel.ClickAppMultiExecutor;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

/**
 * A list of menu items, one ButtonWithDrawable each; a tap goes through ClickAppMultiExecutor.
 */
public class MULTIListaFragment extends Fragment {

    /**
     * Protected so that subclasses can read it, but it should be set through setDomParser, which
     * also redraws.
     */
    protected WauXMLDomParser domParser;
    /**
     * Non-null only between onCreateView and onDestroyView; riempi must not run while it is null.
     */
    private LinearLayout lista;
    /**
     * Holds the executor of the last tap so that onActivityResult can finish that click.
     */
    private ClickAppMultiExecutor esecutore;

    public void setDomParser(WauXMLDomParser domParser) {
        this.domParser = domParser;
        // Redraws only while a view exists; otherwise onCreateView draws from the stored parser.
        if (lista != null) riempi();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        lista = new LinearLayout(getActivity());
        lista.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(lista);
        riempi();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a parser arriving after the view is gone is only stored, not drawn into
        // a detached layout.
        lista = null;
    }

    private void riempi() {
        // Cleared first so a new parser replaces the buttons instead of adding to them.
        lista.removeAllViews();
        if (domParser == null) return;
        int altezza = (int) (80 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < domParser.getItemsLength(); i++) {
            final Node itemNode = domParser.getItems().item(i);
            ButtonWithDrawable bottone = new ButtonWithDrawable(getActivity(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clicca(itemNode);
                }
            }, false, null);
            Node titolo = domParser.getChildWithName(itemNode, "_TITOLO");
            // An item without _TITOLO gets a blank button; otherwise tags are stripped by fromHtml
            // and toString.
            bottone.setText(titolo == null ? "" : Html.fromHtml(titolo.getTextContent()).toString());
            bottone.setTextColor(Color.WHITE);
            // mutate keeps this button's color changes off the drawable shared with the other
            // buttons.
            GradientDrawable sfondo = (GradientDrawable) getResources().getDrawable(R.drawable.rounded_corners).mutate();
            bottone.setBackgroundResource(sfondo, Color.WHITE, Color.RED);
            bottone.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, altezza));
            // The tag holds the item's id, read by index from the parser.
            bottone.setTag(domParser.getItemIdByIndex(i));
            lista.addView(bottone.getLayout());
        }
    }

    private void clicca(Node itemNode) {
        try {
            // A new executor for every tap replaces the previous one, so only the latest click can
            // be continued.
            esecutore = new ClickAppMultiExecutor() {
            };
            // The activity must implement MenuDinamicoSceltaSelezionata; if it does not, the
            // ClassCastException is caught and reported below.
            esecutore.invoke(new WauXMLDomParser(itemNode), getActivity(), this,
                    (MenuDinamicoSceltaSelezionata) getActivity(), itemNode);
        } catch (Exception e) {
            ContainerActivity.handleException(e);
        }
    }

    /**
     * Request 0: the item's ad was closed, so the item opens now.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled result, or a result with no earlier tap are ignored.
        if (requestCode == 0 && resultCode == android.app.Activity.RESULT_OK && esecutore != null) {
            // The wait flag is cleared first, then clicca repeats the kept click.
            esecutore.setAspettaUtente(false);
            try {
                esecutore.clicca();
            } catch (Exception e) {
                ContainerActivity.handleException(e);
            }
        }
    }
}
