/*
 * Starts ServerDati on port 8642 over the folder named by the system property "dati" (default
 * "dati"), then launches AppActivity. Once the content container has at least one child, it prints
 * every visible non-empty text and renders the whole window to target/schermata.png. Native
 * graphics mode is set so that drawing the view produces real pixels in the bitmap.
 */
package com.pellaTia.apptc20;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.server.ServerDati;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The start (see README): the server stand-in on the data folder "dati", then the app's launcher
 * under Robolectric; prints the first screen's texts and saves it as target/schermata.png.
 * Not part of the test suite (its name ends in neither Test nor Tests).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvvioApp {

    @Test
    public void avvia() throws Exception {
        HttpServer server = ServerDati.avvia(new File(System.getProperty("dati", "dati")), 8642);
        // Everything after the server starts sits in try, so the server is stopped even when
        // waiting, drawing or writing fails.
        try {
            AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
            View schermo = activity.getWindow().getDecorView();
            ArrayList<String> testi = new ArrayList<>();
            ProvaConServer.aspetta(() -> {
                testi.clear();
                raccogli(schermo, testi);
                // Texts are gathered again each round, so the printed list matches the moment the
                // container first gained a child. Only the container's child count decides when
                // the wait ends.
                return ((ViewGroup) activity.findViewById(com.pellaTia.apptc20.commons.R.id.contenitore)).getChildCount() > 0;
            });
            System.out.println("=== Prima schermata ===");
            for (String testo : testi) System.out.println(testo);
            // The bitmap is sized from the decor view, which setup has already laid out. A width
            // or height of zero would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(schermo.getWidth(), schermo.getHeight(), Bitmap.Config.ARGB_8888);
            schermo.draw(new Canvas(bitmap));
            // This is a relative path, resolved against the working directory, and the target
            // folder must already exist or FileOutputStream throws.
            File png = new File("target/schermata.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== Schermata salvata in " + png.getAbsolutePath() + " ===");
        } finally {
            server.stop(0);
        }
    }

    private static void raccogli(View v, ArrayList<String> testi) {
        // Unlike AppActivityTest.testi, this skips hidden views and empty texts. Visibility is
        // checked on each view itself, not on its parents.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            testi.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) raccogli(((ViewGroup) v).getChildAt(i), testi);
        }
    }
}
