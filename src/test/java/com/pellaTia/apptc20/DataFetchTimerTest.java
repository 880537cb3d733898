/*
 * Drives the sync that the screens' DataFetchTimer runs against section files written under the
 * server's data folder. Each test starts an AppActivity or event 5's ContainerActivity and waits
 * for the first load. It then rewrites a section with a later modification time through cambia,
 * and moves the main looper 30 s with prossimoGiro so that one timer tick runs. Finally it waits
 * until the screen, the database, the cached files or the server's logs show the result. Helpers
 * build XML items, read back texts, programme rows and analytics rows, and reach the activity's
 * private timer through reflection.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.AnalyticsBean;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.DataFetchTimer;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The sync run by the screens' DataFetchTimer: every 30 s of the main looper's clock it fetches the
 * sections changed on the server and applies them; it uploads the logged statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class DataFetchTimerTest extends ProvaConServer {

    /**
     * Builds one item. The id goes both in the id attribute and in an Id child, and campi is read
     * as name/value pairs. So item("1", "_TITOLO", "Uno") gives <item
     * id="1"><Id>1</Id><_TITOLO>Uno</_TITOLO></item>. An odd count of campi throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    static String item(String id, String... campi) {
        String s = "<item id=\"" + id + "\"><Id>" + id + "</Id>";
        for (int i = 0; i < campi.length; i += 2) s += "<" + campi[i] + ">" + campi[i + 1] + "</" + campi[i] + ">";
        return s + "</item>";
    }

    static String evento(String id, String sede) {
        // Reuses item for the two id-based fields, then strips the closing tag so the ten further
        // fields, each set to 1, can be appended before it is closed again.
        String s = item(id, "_ID_EVENTO", id, "_V_SEDE_EVENTO", sede).replace("</item>", "");
        for (String c : "_D_INIZIO _D_FINE _TITOLO_EVENTO LogoURL _V_F_FOTO _V_F_PROGRAMMA _V_F_WEBCAST _V_F_ATTOONLINE _V_F_VIDEO _V_F_ABSTRACT".split(" "))
            s += "<" + c + ">1</" + c + ">";
        return s + "</item>";
    }

    /** Writes a changed section: its time moves on, as a later edit on the server. */
    File cambia(String percorso, String items) throws Exception {
        File f = scrivi(percorso, items);
        // The later time is what marks the section as changed: the reset case below rewrites a
        // file but puts its old time back, and that file's new content is then not applied as an
        // edit.
        f.setLastModified(System.currentTimeMillis() + 5000);
        return f;
    }

    static void prossimoGiro() throws InterruptedException {
        // One tick of the timer: the main looper's clock goes forward by the 30 s period of the
        // sync.
        avanza(Duration.ofSeconds(30));
    }

    static String testi(Activity a, int id) {
        // Collects every text under the view with the given id through AppActivityTest.testi and
        // joins them with |, so a whole list can be matched as one string.
        ArrayList<String> t = new ArrayList<>();
        AppActivityTest.testi(a.findViewById(id), t);
        return String.join("|", t);
    }

    static DataFetchTimer timer(Activity a) throws Exception {
        // The timer is a private field of the activity, so it is read through reflection;
        // getDeclaredField looks only at the runtime class itself, not at its superclasses.
        Field f = a.getClass().getDeclaredField("dataFetchTimer");
        f.setAccessible(true);
        return (DataFetchTimer) f.get(a);
    }

    static AppActivity app() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** The event 5's screen, as opened after the sign-in. */
    static ContainerActivity evento5() {
        // With an email saved for event 5, the event's screen opens on its content instead of
        // asking for access, as after the sign-in.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", 0).edit()
                .putString("com.pellaTia.apptc20.EMAIL5", "a@b.it").commit();
        return Robolectric.buildActivity(ContainerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ContainerActivity.class).putExtra("idEvento", "5")).setup().get();
    }

    @Test
    public void leNotizieDelServerSiUnisconoAllaListaMostrata() throws Exception {
        // An empty advertising section means that no ad screen is asked for before a tapped item
        // opens.
        scrivi("0/ADVERTISING_APP.xml", "");
        scrivi("0/MENU_APP.xml", item("1", "_ID_ITEM", "1", "_TITOLO", "Notizie", "_TIPO", "NEWS_APP"));
        scrivi("0/NEWS_APP.xml", item("1", "_TITOLO", "Uno") + item("2", "_TITOLO", "Due"));
        AppActivity a = app();
        aspetta(() -> testi(a, R.id.contenitore).equals("Notizie"));
        // The entry's tag is the item id; the click goes to its first child, which handles the
        // tap.
        View voce = a.findViewById(R.id.contenitore).findViewWithTag("1");
        ((android.view.ViewGroup) voce).getChildAt(0).performClick();
        // (?s) lets .* cross line breaks, since each news entry has more lines after its title.
        aspetta(() -> testi(a, R.id.contenitore).matches("(?s)Uno .*\\|Due .*"));
        cambia("0/NEWS_APP.xml", item("1", "_TITOLO", "Uno bis") + item("3", "_TITOLO", "Tre"));
        prossimoGiro();
        aspetta(() -> testi(a, R.id.contenitore).matches("(?s)Uno bis .*\\|Tre .*"));
        // Only two rows remain in the database after the tick: item 1 is updated, item 3 is added
        // and item 2 is gone, so the section replaced the news rather than adding to them.
        assertEquals(2, TCDBHelper.getInstance(a).getDatas(new NewsBean()).size());
    }

    static String sessione(String id, String titolo) {
        // Every session shares times, room, flags and tags; only id and title vary, so the
        // programme checks compare just those.
        return item(id, "_TITOLO", titolo, "_ORA_INIZIO", "09:00", "_ORA_FINE", "10:00", "_SALA", "A", "_FLAGS", "10", "_TAGS", "#E53935,#1E88E5");
    }

    static String sessioni(Activity a) {
        String s = "";
        // Concatenates the first two columns of each programme row of event 5, followed by a
        // space: sessions 1 "A" and 2 "B" read "1A 2B ".
        for (String[] r : TCDBHelper.getInstance(a).getProgramma("5")) s += r[0] + r[1] + " ";
        return s;
    }

    @Test
    public void ilProgrammaSiCaricaDalloZipSiAggiornaESiAzzera() throws Exception {
        scrivi("5/MENU_EVENTO.xml", item("1", "_TITOLO", "Programma", "_SEZIONE", "PROGRAMMA_CARTACEO"));
        File programma = scrivi("5/PROGRAMMA_CARTACEO.xml", sessione("1", "A") + sessione("2", "B"));
        ContainerActivity c = evento5();
        aspetta(() -> sessioni(c).equals("1A 2B "));
        // Session 1 is retitled, 2 is dropped and 3 is added, which after one tick reads "1A bis
        // 3C ".
        cambia("5/PROGRAMMA_CARTACEO.xml", sessione("1", "A bis") + sessione("3", "C"));
        prossimoGiro();
        aspetta(() -> sessioni(c).equals("1A bis 3C "));
        // Only the reset is new: the programme, rewritten under its old time, comes from the ZIP.
        long prima = programma.lastModified();
        scrivi("5/PROGRAMMA_CARTACEO.xml", sessione("4", "D"));
        programma.setLastModified(prima);
        cambia("5/RESET_PROGRAMMA_CARTACEO.xml", "");
        prossimoGiro();
        // The earlier rows 1 and 3 are gone and only 4D is left, so the reset cleared the
        // programme before loading rather than merging into it.
        aspetta(() -> sessioni(c).equals("4D "));
    }

    @Test
    public void ilMenuDellAppCambiatoSiRicarica() throws Exception {
        scrivi("0/MENU_APP.xml", item("1", "_ID_ITEM", "1", "_TITOLO", "Uno", "_TIPO", "SCHEDA"));
        AppActivity a = app();
        aspetta(() -> testi(a, R.id.contenitore).equals("Uno"));
        cambia("0/MENU_APP.xml", item("1", "_ID_ITEM", "1", "_TITOLO", "Due", "_TIPO", "SCHEDA"));
        prossimoGiro();
        aspetta(() -> testi(a, R.id.contenitore).equals("Due"));
    }

    @Test
    public void homeEDatiAppTolgonoIFileInCache() throws Exception {
        AppActivity a = app();
        // An image cached in the app's folder 0. A tick that finds DATI_APP and HOME on the server
        // must remove the whole immaginiEvento folder, and it must leave no DATI_APP copy in
        // appMULTI.
        File immagini = new File(a.getFilesDir(), "0/immaginiEvento/1.png");
        immagini.getParentFile().mkdirs();
        assertTrue(immagini.createNewFile());
        scrivi("0/DATI_APP.xml", item("1"));
        scrivi("0/HOME.xml", item("1"));
        prossimoGiro();
        aspetta(() -> !immagini.getParentFile().exists());
        assertFalse(new File(a.getFilesDir(), "appMULTI/DATI_APP.xml").exists());
    }

    /** Each ITEM_EVENTO goes to its own entry, even when both downloads end before either is handled. */
    @Test
    public void itemEventoVaNellaVoceDelSuoEvento() throws Exception {
        // Both events start in the list with an empty venue. Each event's own ITEM_EVENTO then
        // writes its venue into the list kept in appMULTI.
        scrivi("0/LISTA_EVENTI.xml", evento("5", "") + evento("6", ""));
        scrivi("5/ITEM_EVENTO.xml", evento("5", "Bologna"));
        scrivi("6/ITEM_EVENTO.xml", evento("6", "Bologna"));
        AppActivity a = app();
        File lista = new File(a.getFilesDir(), "appMULTI/LISTA_EVENTI.xml");
        aspetta(() -> sede(lista, "5").equals("Bologna") && sede(lista, "6").equals("Bologna"));
        cambia("5/ITEM_EVENTO.xml", evento("5", "Roma"));
        cambia("6/ITEM_EVENTO.xml", evento("6", "Milano"));
        prossimoGiro();
        // Three rounds of a short real sleep and a looper idle give both downloads time to end
        // before either result is handled, which is the case this test guards.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        aspetta(() -> sede(lista, "6").equals("Milano"));
        // Event 5 keeps its own venue after event 6's entry was written, so one result did not
        // overwrite the other's entry.
        assertEquals("Roma", sede(lista, "5"));
    }

    static String sede(File lista, String id) {
        // Any failure, such as a list not yet written or an item without the field, reads as an
        // empty venue, so the waits above just try again.
        try {
            WauXMLDomParser p = new WauXMLDomParser(new FileInputStream(lista));
            return p.getChildWithName(p.getItem(id), "_V_SEDE_EVENTO").getTextContent();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void listaEventiRegistraIlPushEUnaSezioneInvariataNonSiRiscarica() throws Exception {
        scrivi("0/LISTA_EVENTI.xml", evento("5", "Bologna"));
        scrivi("0/NEWS_APP.xml", item("1", "_TITOLO", "Uno"));
        AppActivity a = app();
        // The server writes push.log under its data folder when the app registers for push; the
        // list is the local copy of LISTA_EVENTI.
        File push = new File(dati, "push.log"), lista = new File(a.getFilesDir(), "appMULTI/LISTA_EVENTI.xml");
        aspetta(() -> push.exists() && TCDBHelper.getInstance(a).getDatas(new NewsBean()).size() == 1);
        // One tab-separated line: two non-space fields, then 0, an empty field, one more field and
        // the package name.
        assertTrue(Files.readString(push.toPath()).matches("\\S+ \\S+\t0\t\t\\S+\tcom.pellaTia.apptc20\n"));
        // The local list is deleted, retrying until it succeeds. If the next tick downloaded the
        // unchanged LISTA_EVENTI again, the file would be back and the check below would fail.
        aspetta(lista::delete);
        cambia("0/NEWS_APP.xml", item("1", "_TITOLO", "Uno") + item("2", "_TITOLO", "Due"));
        prossimoGiro();
        aspetta(() -> TCDBHelper.getInstance(a).getDatas(new NewsBean()).size() == 2);
        assertFalse(lista.exists());
        // Still one line, so the push registration is not repeated on later ticks.
        assertEquals(1, Files.readAllLines(push.toPath()).size());
    }

    static int righe(Activity a) {
        return TCDBHelper.getInstance(a).getDatasFromQuery(new AnalyticsBean(), new AnalyticsBean().createSelect()).size();
    }

    @Test
    public void leStatisticheVannoAlServerESiTolgonoSoloSeInserite() throws Exception {
        scrivi("0/MENU_APP.xml", "");
        AppActivity a = app();
        DataFetchTimer timer = timer(a);
        // Each logEvent adds one row to the analytics table; the tick uploads the rows and deletes
        // them once they are accepted.
        a.logEvent("101", "APP", "MENU", 1);
        a.logEvent("5", "APP", "EVENTO", 1);
        prossimoGiro();
        aspetta(() -> righe(a) == 0);
        String log = Files.readString(new File(dati, "analytics.log").toPath());
        // The server's log shows each row as comma-separated NAME=value fields after the package
        // name, in the order the events were logged.
        assertTrue(log, log.matches("(?s).*\tcom.pellaTia.apptc20\t_LABEL=101,_CATEGORY=APP,_ACTION=MENU,_N_VALUE=1,_D_ACTION=\\d\\d-.*"
                + "\t_LABEL=5,_CATEGORY=APP,_ACTION=EVENTO,_N_VALUE=1,_D_ACTION=.*"));
        // A comma in a value makes the server answer error: the row stays for the next tick.
        a.logEvent("1,2", "APP", "MENU", 1);
        prossimoGiro();
        // Right after the tick, the upload is still in flight; the flag clears only once the
        // server's answer is handled.
        assertTrue(timer.analyticsRequestIsRunning);
        aspetta(() -> !timer.analyticsRequestIsRunning);
        // The row with the comma stays, and the server's log is unchanged, ready for the next
        // tick.
        assertEquals(1, righe(a));
        assertEquals(log, Files.readString(new File(dati, "analytics.log").toPath()));
    }

    @Test
    public void justDataFetcherScaricaNellaCartellaDellEvento() throws Exception {
        scrivi("file/pagina.html", "x");
        ContainerActivity c = evento5();
        // Constructing the fetcher starts the download; the file lands in the event's folder 5
        // under the given name.
        timer(c).new JustDataFetcher("http://localhost:8642/file/pagina.html", c, "pagina.html");
        aspetta(() -> new File(c.getFilesDir(), "5/pagina.html").exists());
    }
}
