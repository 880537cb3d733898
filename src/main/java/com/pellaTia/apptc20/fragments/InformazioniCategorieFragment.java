/*
 * Downloads the current event's INFORMAZIONI file when the fragment is created and hands its
 * parser to MULTIListaFragment, which draws and handles the items like menu entries.
 */
package com.pellaTia.apptc20.fragments;

import android.os.Bundle;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

/**
 * The current event's INFORMAZIONI items, tapped like the menu.
 */
public class InformazioniCategorieFragment extends MULTIListaFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new OnlineFinder(getActivity()) {
            @Override
            protected void onPostExecute(File file) {
                // With no file the parser stays unset and the inherited list stays empty.
                if (file == null) return;
                try {
                    // setDomParser fills the list at once if the view exists, or onCreateView
                    // fills it later.
                    setDomParser(new WauXMLDomParser(new FileInputStream(file)));
                } catch (Exception e) {
                    ContainerActivity.handleException(e);
                }
            }
        }.execute("INFORMAZIONI");
    }
}
