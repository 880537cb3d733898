/*
 * Describes the NEWS table for TCDBHelper: its five columns and a fresh instance for each row.
 * set_ID_EVENTO limits a query bean to one event, or to the multi-event app when given
 * GenericDbTableBean.NULL, before getDatas runs.
 */
package com.pellaTia.apptc20.beans;

/**
 * A news row of the multi-event app (_ID_EVENTO NULL) or of one event.
 */
public class NewsBean extends GenericDbTableBean {

    public static final String TABELLA = "NEWS";
    private static final String[] COLONNE = {"Id", "_ID_EVENTO", "_TITOLO", "_TESTO", "_D_NEWS"};

    @Override
    public String getTableName() {
        return TABELLA;
    }

    @Override
    public String[] getColonne() {
        return COLONNE;
    }

    @Override
    public BeanInterface nuovaIstanza() {
        return new NewsBean();
    }

    public void set_ID_EVENTO(String idEvento) {
        set("_ID_EVENTO", idEvento);
    }

    public String get_TITOLO() {
        return get("_TITOLO");
    }

    public String get_TESTO() {
        return get("_TESTO");
    }

    public String get_D_NEWS() {
        return get("_D_NEWS");
    }
}
