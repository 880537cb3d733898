/*
 * Draws the current event's programme from TCDBHelper in a TouchEventView grid, with rooms as
 * columns over a time range. aggiorna rereads the rows, converts their "HH:mm" times to the grid's
 * "h:mm a" form and passes rooms, time range and sessions to the view. Touches are consumed until
 * the grid has data. A tapped session is looked up in the kept rows and shown in a dialog.
 */
package com.pellaTia.apptc20.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.sinottico.TouchEventView;
import com.pellaTia.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The current event's programme grid (rooms by time) from TCDBHelper; a tapped session shows its
 * title, time and room.
 */
public class ProgrammaFragment extends Fragment {

    private TouchEventView griglia;
    /**
     * Rows as read by aggiorna: [0] session id, [1] title, [2] start and [3] end as "HH:mm", [4]
     * room, with [5] and [6] passed on. It starts empty so a tap before any data finds nothing.
     */
    private ArrayList<String[]> righe = new ArrayList<String[]>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        griglia = new TouchEventView(getActivity(), null);
        griglia.setColori(getResources().getColor(R.color.programma_sessione), getResources().getColor(R.color.programma_testo));
        // Without data the view cannot pan: touches are kept from it until the programme is there.
        griglia.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the grid gets no touches until
                // isDatiSetted reports data.
                return !griglia.isDatiSetted();
            }
        });
        griglia.setOnSessioneClick(new TouchEventView.OnSessioneClick() {
            @Override
            public void onSessioneClick(String idSessione) {
                mostraSessione(idSessione);
            }
        });
        aggiorna();
        return griglia;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that aggiorna called after the view is gone does nothing.
        griglia = null;
    }

    /**
     * Rereads the programme (the timer has filled or updated it); an empty one draws nothing yet.
     */
    public void aggiorna() {
        if (griglia == null) return;
        String idEvento = StringUtils.getIdEvento(getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE));
        righe = TCDBHelper.getInstance(getActivity()).getProgramma(idEvento);
        // With no rows, the grid is left without data and keeps consuming touches.
        if (righe.isEmpty()) return;
        try {
            ArrayList<String> sale = new ArrayList<String>();
            ArrayList<String[]> sessioni = new ArrayList<String[]>();
            // The start of the first row is used as the start of the range; the end is widened in
            // the loop.
            String primo = righe.get(0)[2];
            String ultimo = righe.get(0)[3];
            for (String[] riga : righe) {
                // Rooms are kept in first-seen order without duplicates.
                if (!sale.contains(riga[4])) sale.add(riga[4]);
                // Zero-padded "HH:mm" strings sort like times, so "09:30" < "14:00" picks the
                // later end correctly.
                if (riga[3].compareTo(ultimo) > 0) ultimo = riga[3];
                sessioni.add(new String[]{riga[0], riga[1], orario(riga[2]), orario(riga[3]), riga[4], riga[5], riga[6]});
            }
            griglia.setDati(sale, orario(primo), orario(ultimo), sessioni);
        } catch (Exception e) {
            // A time that does not parse as "HH:mm" stops the update here and is reported; the
            // grid keeps its previous data.
            ContainerActivity.handleException(e);
        }
    }

    /**
     * "HH:mm" as the grid reads it: "h:mm AM" or "h:mm PM".
     */
    private static String orario(String ora) throws Exception {
        // "14:05" parses as 14:05 and formats as "2:05 PM"; Locale.US keeps the AM/PM text the
        // same on every device.
        return new SimpleDateFormat("h:mm a", Locale.US).format(new SimpleDateFormat("HH:mm", Locale.US).parse(ora));
    }

    private void mostraSessione(String idSessione) {
        for (String[] riga : righe) {
            // The first row with the tapped id wins; the dialog shows the stored "HH:mm" times and
            // the room.
            if (riga[0].equals(idSessione)) {
                new AlertDialog.Builder(getActivity()).setTitle(Html.fromHtml(riga[1]))
                        .setMessage(riga[2] + " - " + riga[3] + "\n" + riga[4])
                        .setNeutralButton(R.string.dialog_ok, null).create().show();
                return;
            }
        }
    }
}
