/*
 * Lets TCDBHelper handle any table the same way: getColonne limits what insert writes and
 * nuovaIstanza gives an empty bean for each row read. The two select methods must be given the
 * same conEvento, so that the ? marks match the arguments.
 */
package com.pellaTia.apptc20.beans;

/**
 * A row of one of TCDBHelper's tables, its columns read and written by name.
 */
public interface BeanInterface {

    String getTableName();

    String[] getColonne();

    /**
     * With conEvento the row is also matched on its event.
     */
    String getSelectFromIdWhere(boolean conEvento);

    String[] getSelectFomIdConditions(boolean conEvento);

    String get(String colonna);

    void set(String colonna, String valore);

    BeanInterface nuovaIstanza();
}
