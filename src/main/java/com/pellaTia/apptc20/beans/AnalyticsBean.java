/*
 * Describes an analytics row for TCDBHelper: the table name, the five columns that insert copies,
 * and a fresh instance for each row read back. createSelect returns every row in insertion order.
 * The getters read the same names that TecnoConferenceActivity.logEvent sets.
 */
package com.pellaTia.apptc20.beans;

/**
 * One logged user action, kept until DataFetchTimer has sent it to the server.
 */
public class AnalyticsBean extends GenericDbTableBean {

    public static final String TABELLA = "ANALYTICS_LOG";
    private static final String[] COLONNE = {"_LABEL", "_CATEGORY", "_ACTION", "_N_VALUE", "_D_ACTION"};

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
        return new AnalyticsBean();
    }

    public String createSelect() {
        return "SELECT * FROM " + TABELLA + " ORDER BY rowid";
    }

    public String get_LABEL() {
        return get("_LABEL");
    }

    public String get_CATEGORY() {
        return get("_CATEGORY");
    }

    public String get_ACTION() {
        return get("_ACTION");
    }

    public String get_N_VALUE() {
        return get("_N_VALUE");
    }

    public String get_D_ACTION() {
        return get("_D_ACTION");
    }
}
