/*
 * Builds the participants screen as a scrolling column that aggiorna rebuilds from scratch. The
 * rows come from GestoreContatti, ordered by surname, and the unread counts from GestoreMessaggi.
 * onResume starts or resumes both managers and registers listeners that call aggiorna. onPause
 * removes the listeners and pauses the managers, except that message polling keeps running when
 * the fragment now in this container is ChatFragment. The contacts manager is kept across resumes;
 * the message manager is fetched from the application context on each use.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.social.GestoreContatti;
import com.pellaTia.apptc20.social.GestoreMessaggi;

import java.util.HashMap;

/**
 * The event's participants by surname, each with the count of their unread messages; a tap opens
 * the chat with them. The list follows GestoreContatti and GestoreMessaggi while on screen.
 */
public class PartecipantiFragment extends Fragment {

    /**
     * Created on the first resume and kept across pauses, so later resumes only resume it.
     */
    private GestoreContatti gestoreContatti;
    private LinearLayout lista;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        lista = new LinearLayout(getActivity());
        lista.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(lista);
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getActivity().getApplicationContext();
        // The first download starts with the manager itself.
        if (gestoreContatti == null)
            gestoreContatti = new GestoreContatti(context);
        else
            gestoreContatti.resume();
        // Set on every resume and cleared on every pause, so downloads never redraw a list that is
        // off screen.
        gestoreContatti.setcListener(new GestoreContatti.RiscaricatiContattiListener() {
            @Override
            public void onScaricati() {
                aggiorna();
            }

            @Override
            public void onPartecipantiPieno() {
            }
        });
        // This uses the C listener, while ChatFragment uses the M listener, so each screen's
        // listener is added and removed on its own.
        GestoreMessaggi gm = GestoreMessaggi.getNewInstance(context);
        gm.setCListener(new GestoreMessaggi.NovitaMessaggiListener() {
            @Override
            public void onNovitaMessaggi() {
                aggiorna();
            }
        });
        gm.resume();
        // Draws at once from what the managers already hold, before any new download or poll.
        aggiorna();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is cleared before pausing so no callback arrives after the fragment left
        // the screen.
        gestoreContatti.setcListener(null);
        gestoreContatti.pause();
        GestoreMessaggi gm = GestoreMessaggi.getNewInstance(getActivity().getApplicationContext());
        gm.removeCListener();
        // A chat opened from here is resumed before this pause: its polling goes on.
        if (!(getFragmentManager().findFragmentById(getId()) instanceof ChatFragment))
            gm.pause();
    }

    private void aggiorna() {
        // The whole list is rebuilt on each call, so counts and order always match the managers.
        lista.removeAllViews();
        GestoreMessaggi gm = GestoreMessaggi.getNewInstance(getActivity().getApplicationContext());
        for (String id : gestoreContatti.getIdOrdinati("_V_COGNOME", false)) {
            HashMap<String, String> partecipante = gestoreContatti.getPartecipante(id);
            // The mail is the participant key that both the unread count and ChatFragment use.
            final String mail = partecipante.get("mail");
            // The row shows the surname first, then the first name.
            final String nome = partecipante.get("_V_COGNOME") + " " + partecipante.get("_V_NOME");
            LinearLayout riga = new LinearLayout(getActivity());
            riga.setPadding(20, 20, 20, 20);
            TextView nomeView = new TextView(getActivity());
            nomeView.setText(nome);
            nomeView.setTextSize(18);
            riga.addView(nomeView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            int nonLetti = gm.contaMessaggiNonLetti(mail);
            TextView nonLettiView = new TextView(getActivity());
            // A count of 0 shows nothing rather than "0".
            nonLettiView.setText(nonLetti > 0 ? String.valueOf(nonLetti) : "");
            nonLettiView.setTypeface(Typeface.DEFAULT_BOLD);
            riga.addView(nonLettiView);
            riga.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new chat keyed by this mail goes to the activity, which must implement
                    // MenuDinamicoSceltaSelezionata, with the participant's full name as its
                    // title.
                    ChatFragment chat = new ChatFragment();
                    Bundle args = new Bundle();
                    args.putString("mail", mail);
                    chat.setArguments(args);
                    ((MenuDinamicoSceltaSelezionata) getActivity()).onSceltoFrammento(chat, nome);
                }
            });
            lista.addView(riga);
        }
    }
}
