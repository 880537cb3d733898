/*
 * Maps a section code string to its TipoSezione constant by exact name, so a code the app does not
 * list yields null rather than the exception Enum.valueOf would throw.
 */
package com.pellaTia.apptc20.drawerLeft;

/**
 * The section codes of the server's change list and of the event's left menu.
 */
public class Sezione {

    public enum TipoSezione {
        MENU_APP, MENU_EVENTO, HOME, DATI_APP, INFORMAZIONI, LISTA_EVENTI, ITEM_EVENTO, ADVERTISING_APP,
        NEWS_APP, NEWS_EVENTO, PROGRAMMA_CARTACEO, CONTATTI
    }

    /**
     * Null for a code the app does not know.
     */
    public static TipoSezione getTipoSezionePerCodice(String codice) {
        for (TipoSezione tipo : TipoSezione.values()) {
            // The match is exact and case-sensitive, and a null codice never matches, so it falls
            // through to null.
            if (tipo.name().equals(codice)) return tipo;
        }
        return null;
    }
}
