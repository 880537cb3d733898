/*
 * Shows the installed app's version name as one large, centred TextView built in code, with no
 * layout resource.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's version.
 */
public class VersionNumberFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView testo = new TextView(getActivity());
        testo.setGravity(Gravity.CENTER);
        testo.setTextSize(22);
        try {
            // The lookup uses this app's own package name with flags 0, so only the basic package
            // record is fetched, and versionName is read from it.
            testo.setText(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the view is still returned, but it shows no text.
            testo.setText("");
        }
        return testo;
    }
}
