/*
 * Called with the section whose data changed, so a screen can refresh what it shows.
 */
package com.pellaTia.apptc20.datafetch;

import com.pellaTia.apptc20.drawerLeft.Sezione;

public interface SezioneCambiataListener {
    void onSezioneCambiata(Sezione.TipoSezione sezione);
}
