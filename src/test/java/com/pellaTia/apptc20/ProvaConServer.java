/*
 * Base class for Robolectric tests that start the data server on a temporary folder before each
 * test and stop it after. Tests write section files with scrivi, then drive the main looper with
 * avanza or aspetta so that downloads on real threads can post their results back.
 */
package com.pellaTia.apptc20;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.server.ServerDati;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app against the server stand-in, on the port of
 * R.string.indirizzo, serving a data folder that each test writes.
 */
public abstract class ProvaConServer {

    @Rule
    public TemporaryFolder cartella = new TemporaryFolder();
    protected File dati;
    protected HttpServer server;

    /**
     * Also drops the database helper kept from an earlier test's application.
     */
    @Before
    public void avviaServer() throws Exception {
        // Reads the static field by reflection and closes the helper before clearing the field, so
        // the earlier test's helper is not left open.
        Field f = TCDBHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) ((TCDBHelper) f.get(null)).close();
        f.set(null, null);
        dati = cartella.newFolder("dati");
        // The port is fixed rather than 0 (any free port), so the app finds the server at a known
        // address. A second server bound to 8642 at the same time would fail to start.
        server = ServerDati.avvia(dati, 8642);
    }

    @After
    public void fermaServer() {
        // A delay of 0 stops the server without waiting for exchanges still under way.
        server.stop(0);
    }

    /**
     * Writes dati/percorso, e.g. "0/MENU_APP.xml", with the given items inside <data>.
     */
    protected File scrivi(String percorso, String items) throws Exception {
        File file = new File(dati, percorso);
        file.getParentFile().mkdirs();
        // Each call replaces the whole file. items goes in as raw XML without escaping, so it must
        // already be well-formed, e.g. "<item id=\"1\"><Id>1</Id></item>".
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data>" + items + "</data>")
                .getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Lets the downloads under way end (the main looper's next task stays the same for a while),
     * then moves the main looper's clock on by tempo, as a timer's wait passes.
     */
    protected static void avanza(Duration tempo) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Duration prima = null;
        // Stops after 10 rounds in a row with the same next-task time, or after 300 rounds (about
        // 9 s of sleeps). The first round compares against null, so it always resets stabile.
        for (int i = 0, stabile = 0; i < 300 && stabile < 10; i++) {
            looper.idle();
            Thread.sleep(30);
            Duration prossimo = looper.getNextScheduledTaskTime();
            stabile = prossimo.equals(prima) ? stabile + 1 : 0;
            prima = prossimo;
        }
        // Runs the tasks that fall due within tempo, in order.
        looper.idleFor(tempo);
    }

    /**
     * Runs the main looper until the condition holds (background downloads end on real threads).
     */
    protected static void aspetta(BooleanSupplier condizione) throws InterruptedException {
        // Idles before each check so results already posted are delivered. Gives up after 300
        // rounds, about 6 s of sleeps.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condizione mai vera");
    }
}
