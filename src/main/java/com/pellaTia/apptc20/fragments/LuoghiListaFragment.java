/*
 * Downloads the LUOGHI file in the background and, once it arrives, adds one text row per place to
 * a scrolling column, with the name in bold over the address.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;

/**
 * The places of the LUOGHI section: name and address.
 */
public class LuoghiListaFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        final LinearLayout lista = new LinearLayout(getActivity());
        lista.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(lista);
        new OnlineFinder(getActivity()) {
            @Override
            protected void onPostExecute(File file) {
                // Stops when nothing was downloaded or when the fragment has lost its activity
                // before the download finished.
                if (file == null || getActivity() == null) return;
                try {
                    WauXMLDomParser p = new WauXMLDomParser(new FileInputStream(file));
                    for (int i = 0; i < p.getItemsLength(); i++) {
                        Node item = p.getItems().item(i);
                        TextView luogo = new TextView(getActivity());
                        // A text size of 18 in scaled pixels, the unit setTextSize uses by
                        // default.
                        luogo.setTextSize(18);
                        luogo.setPadding(20, 20, 20, 20);
                        // The address is optional: a missing _INDIRIZZO leaves only the name.
                        Node indirizzo = p.getChildWithName(item, "_INDIRIZZO");
                        // _TITOLO is read without a null check; if it is missing, the exception is
                        // reported below and the remaining places are not added.
                        luogo.setText(Html.fromHtml("<b>" + p.getChildWithName(item, "_TITOLO").getTextContent() + "</b><br/>"
                                + (indirizzo == null ? "" : indirizzo.getTextContent())));
                        lista.addView(luogo);
                    }
                } catch (Exception e) {
                    ContainerActivity.handleException(e);
                }
            }
        }.execute("LUOGHI");
        return scroll;
    }
}
