/*
 * Implemented by the activities that receive the fragment a left-menu entry opens, along with the
 * entry's title.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.app.Fragment;

public interface MenuDinamicoSceltaSelezionata {
    void onSceltoFrammento(Fragment frammento, String titolo);
}
