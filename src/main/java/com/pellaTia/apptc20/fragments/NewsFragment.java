/*
 * Shows the news rows of the current event stored through TCDBHelper, each with a bold title, a
 * small date and the text, and also writes those rows during a sync. Both reading and writing
 * build their NewsBean with beanDellEvento, so both use the same _ID_EVENTO rule: event "0" maps
 * to GenericDbTableBean.NULL. mettiItemInTabella is called once per server item with the rows
 * still unmatched, and it passes the shrinking list along.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.GenericDbTableBean;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.utils.StringUtils;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The news rows of the current event (of the multi-event app for event "0").
 */
public class NewsFragment extends Fragment {

    private LinearLayout lista;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        lista = new LinearLayout(getActivity());
        lista.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(lista);
        aggiorna();
        return scroll;
    }

    public void aggiorna() {
        // Can be called from outside before the view exists, in which case there is nothing to
        // draw.
        if (lista == null) return;
        lista.removeAllViews();
        // The bean is a query template: its _ID_EVENTO selects which stored news rows come back.
        for (BeanInterface bean : TCDBHelper.getInstance(getActivity()).getDatas(beanDellEvento(getActivity()))) {
            // Every row that comes back is expected to be a NewsBean, since the template is one.
            NewsBean news = (NewsBean) bean;
            TextView riga = new TextView(getActivity());
            riga.setPadding(20, 20, 20, 20);
            riga.setText(Html.fromHtml("<b>" + news.get_TITOLO() + "</b> <small>" + news.get_D_NEWS() + "</small><br/>"
                    + news.get_TESTO()));
            lista.addView(riga);
        }
    }

    private static NewsBean beanDellEvento(Context context) {
        String idEvento = StringUtils.getIdEvento(context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE));
        NewsBean bean = new NewsBean();
        // Event "0" stands for the multi-event app and is stored as the NULL marker instead of as
        // "0".
        bean.set_ID_EVENTO("0".equals(idEvento) ? GenericDbTableBean.NULL : idEvento);
        return bean;
    }

    /**
     * Inserts the item's row, or updates it when it is among rows, and returns rows less that one:
     * what is left at the end is what the server dropped.
     */
    public static ArrayList<BeanInterface> mettiItemInTabella(SQLiteDatabase db, JSONObject item, Context context,
                                                            ArrayList<BeanInterface> rows) {
        NewsBean nuova = beanDellEvento(context);
        ContentValues valori = new ContentValues();
        // Every column except _ID_EVENTO is copied from the JSON item, and a missing key is stored
        // as "".
        for (String colonna : nuova.getColonne()) {
            if (!"_ID_EVENTO".equals(colonna)) valori.put(colonna, item.optString(colonna, ""));
        }
        String idEvento = nuova.get("_ID_EVENTO");
        // The NULL marker becomes a real SQL NULL in the column; for event "0" the row is written
        // with _ID_EVENTO null.
        valori.put("_ID_EVENTO", GenericDbTableBean.NULL.equals(idEvento) ? null : idEvento);
        for (BeanInterface riga : rows) {
            // Rows match on "Id"; an item without "Id" gives "" and so matches only a row whose Id
            // is "".
            if (item.optString("Id").equals(riga.get("Id"))) {
                db.update(riga.getTableName(), valori, riga.getSelectFromIdWhere(true), riga.getSelectFomIdConditions(true));
                // The method returns right after removing the row, so the for-each loop never
                // advances over the changed list.
                rows.remove(riga);
                return rows;
            }
        }
        // No stored row had this Id, so the item is new and is inserted.
        db.insert(nuova.getTableName(), null, valori);
        return rows;
    }
}
