/*
 * Builds, in code, a chat screen with a message list above and a text box with a send button
 * below. The participant's "mail" argument keys both the MessaggiAdapter and every GestoreMessaggi
 * call. onResume registers a listener that refreshes the adapter, marks that participant's
 * messages read and resumes polling. onPause removes the listener and stops polling, except when
 * the fragment now in this container is PartecipantiFragment, which keeps its own polling running.
 * The manager is looked up again on each use instead of being held in a field.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.social.GestoreMessaggi;
import com.pellaTia.apptc20.social.MessaggiAdapter;

/**
 * The conversation with the participant of the "mail" argument and a box to write to them. Opening
 * it marks their messages read; the list follows GestoreMessaggi's polling while on screen.
 */
public class ChatFragment extends Fragment {

    private String interlocutore;
    private MessaggiAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with a "mail" argument, as PartecipantiFragment does.
        interlocutore = getArguments().getString("mail");
        adapter = new MessaggiAdapter(getActivity(), interlocutore);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        ListView lista = new ListView(getActivity());
        // ALWAYS_SCROLL keeps the list at its last row each time the adapter is notified, so new
        // messages stay in view.
        lista.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        lista.setAdapter(adapter);
        // A height of 0 with weight 1 gives the list all the height the send row leaves free.
        layout.addView(lista, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout invio = new LinearLayout(getActivity());
        final EditText testo = new EditText(getActivity());
        invio.addView(testo, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button invia = new Button(getActivity());
        invia.setText(R.string.invia);
        invia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String messaggio = testo.getText().toString().trim();
                // Text that is empty or only spaces is not sent, and a sent message has its outer
                // spaces trimmed.
                if (messaggio.length() == 0) return;
                gestore().addMsg(interlocutore, messaggio, adapter);
                testo.setText("");
            }
        });
        invio.addView(invia);
        layout.addView(invio);
        return layout;
    }

    private GestoreMessaggi gestore() {
        // Taken from the application context on each call, so the manager is never reached through
        // an activity that may have gone.
        return GestoreMessaggi.getNewInstance(getActivity().getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener goes in before polling resumes, so the first results already refresh this
        // adapter.
        gestore().setMListener(new GestoreMessaggi.NovitaMessaggiListener() {
            @Override
            public void onNovitaMessaggi() {
                adapter.notifyDataSetChanged();
            }
        });
        // Marking read happens on every resume, including a return from the background, so
        // messages that arrived meanwhile are also marked read.
        gestore().notificaLettura(interlocutore);
        gestore().resume();
        // Refreshes at once so the stored messages show without waiting for the next poll.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed on every pause so that polling never notifies an adapter that is
        // off screen.
        gestore().removeMListener();
        // Back to the participants, resumed before this pause, the polling goes on.
        if (!(getFragmentManager().findFragmentById(getId()) instanceof PartecipantiFragment))
            gestore().pause();
    }
}
