/*
 * Backs a ListView with one conversation, read from GestoreMessaggi into two parallel lists. ids
 * holds the message ids in the order getIdOrdinati gives them, and messaggi holds, at the same
 * index, each message as a list of strings. carica rebuilds both lists whenever
 * notifyDataSetChanged is called, so the adapter shows a snapshot: changes to stored messages
 * appear only after that call.
 */
package com.pellaTia.apptc20.social;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The conversation with one interlocutor, oldest first: own messages on the right on green,
 * received ones on the left, each with its state ("I", "R", "L"). The rows are taken from
 * GestoreMessaggi at each notifyDataSetChanged.
 */
public class MessaggiAdapter extends BaseAdapter {

    private final Context context;
    private final String interlocutore;
    private ArrayList<String> ids = new ArrayList<String>();
    private ArrayList<ArrayList<String>> messaggi = new ArrayList<ArrayList<String>>();

    public MessaggiAdapter(Context context, String interlocutore) {
        this.context = context;
        this.interlocutore = interlocutore;
        carica();
    }

    private void carica() {
        GestoreMessaggi gm = GestoreMessaggi.getNewInstance(context.getApplicationContext());
        ids = gm.getIdOrdinati(interlocutore);
        messaggi = new ArrayList<ArrayList<String>>();
        // After this loop, index i of messaggi always belongs to index i of ids, which getItem and
        // getView rely on.
        for (String id : ids)
            messaggi.add(gm.getMessaggio(interlocutore, id));
    }

    @Override
    public void notifyDataSetChanged() {
        carica();
        // The data is reloaded before the list is told to redraw, so getCount and getView already
        // see the new rows.
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ids.size();
    }

    /**
     * The message id: the temporary one while the message is only local.
     */
    @Override
    public Object getItem(int i) {
        return ids.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the row id, so row ids are not tied to messages across reloads.
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup p) {
        // A recycled row is reused only if it is a TextView. Every attribute is then set again, so
        // no style from the row's previous message carries over.
        TextView riga = v instanceof TextView ? (TextView) v : new TextView(context);
        ArrayList<String> messaggio = messaggi.get(i);
        // Field 1 equal to "1" marks an own message; fields 0 and 2 are the text and its state.
        // For example, text "ciao" with state "R" shows as "ciao\nR".
        boolean mio = "1".equals(messaggio.get(1));
        riga.setText(messaggio.get(0) + "\n" + messaggio.get(2));
        riga.setGravity(mio ? Gravity.RIGHT : Gravity.LEFT);
        riga.setTextColor(Color.BLACK);
        riga.setBackgroundColor(mio ? 0xFFDCF8C6 : Color.WHITE);
        riga.setPadding(20, 12, 20, 12);
        return riga;
    }
}
