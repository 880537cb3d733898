/*
 * Stores column values in the order they were set, which TCDBHelper.getDatas follows to build its
 * WHERE clause, and builds the Id lookup with or without the event.
 */
package com.pellaTia.apptc20.beans;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Base of the table beans: the values set so far, by column. A row is found by its Id and, when
 * asked, by its _ID_EVENTO (NULL for the multi-event app).
 */
public abstract class GenericDbTableBean implements BeanInterface {

    /**
     * This sentinel, like an unset value, stands for SQL NULL in the event lookup; in getDatas it
     * becomes IS NULL and adds no argument.
     */
    public static final String NULL = "_#NULL#_";

    protected final LinkedHashMap<String, String> valori = new LinkedHashMap<String, String>();

    @Override
    public String get(String colonna) {
        return valori.get(colonna);
    }

    @Override
    public void set(String colonna, String valore) {
        valori.put(colonna, valore);
    }

    public LinkedHashMap<String, String> getValori() {
        return valori;
    }

    @Override
    public String getSelectFromIdWhere(boolean conEvento) {
        String where = "Id=?";
        // For an event E this gives "Id=? AND _ID_EVENTO=?"; with no event or NULL it gives "Id=?
        // AND _ID_EVENTO IS NULL", which has only one placeholder.
        if (conEvento) {
            String evento = get("_ID_EVENTO");
            where += evento == null || NULL.equals(evento) ? " AND _ID_EVENTO IS NULL" : " AND _ID_EVENTO=?";
        }
        return where;
    }

    @Override
    public String[] getSelectFomIdConditions(boolean conEvento) {
        ArrayList<String> condizioni = new ArrayList<String>();
        condizioni.add(get("Id"));
        String evento = get("_ID_EVENTO");
        // The event is added under exactly the conditions in which getSelectFromIdWhere added its
        // ?, so the argument count always equals the placeholder count.
        if (conEvento && evento != null && !NULL.equals(evento)) condizioni.add(evento);
        return condizioni.toArray(new String[0]);
    }
}
