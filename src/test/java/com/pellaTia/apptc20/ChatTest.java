/*
 * Drives event 5's participant list and chat in ContainerActivity, signed in as A, while B and C
 * act only through plain HTTP GETs to the local server on port 8642. Before each test, @Before
 * writes the event menu and contacts, then calls pause and pulisci on GestoreMessaggi. The tests
 * open screens with apriPartecipanti and apriChat. vedo moves the main looper's clock while it
 * waits, so timer-driven polls run, whereas aspetta on its own does not move the clock. Screen
 * state is read through schermo as one flat list of texts and compared in full.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.social.GestoreMessaggi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Participants and chat of event 5 for Anna (A), signed in on the app; Bruno (B) and Carla answer
 * through direct requests to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ProvaConServer {

    /**
     * Emails of the three users: A is the one signed in on the app, and B and C appear only in
     * server requests.
     */
    static final String A = "anna.rossi@x.it", B = "bruno.bianchi@x.it", C = "carla.verdi@x.it";
    ActivityController<ContainerActivity> controller;

    @Before
    public void evento() throws Exception {
        scrivi("5/MENU_EVENTO.xml", "<item id=\"1\"><Id>1</Id><_TITOLO>Info</_TITOLO><_SEZIONE>INFORMAZIONI</_SEZIONE></item>"
                + "<item id=\"2\"><Id>2</Id><_TITOLO>Partecipanti</_TITOLO><_SEZIONE>CONTATTI</_SEZIONE></item>");
        // The file lists the contacts as Rossi, Verdi, Bianchi. The first test expects them on
        // screen sorted by surname, as Bianchi, Rossi, Verdi.
        scrivi("5/CONTATTI.xml", contatto(1, "Rossi", "Anna", A) + contatto(2, "Verdi", "Carla", C) + contatto(3, "Bianchi", "Bruno", B));
        GestoreMessaggi gm = GestoreMessaggi.getNewInstance(RuntimeEnvironment.getApplication());
        gm.pause();
        gm.pulisci();
    }

    static String contatto(int id, String cognome, String nome, String mail) {
        return "<item id=\"" + id + "\"><Id>" + id + "</Id><_V_COGNOME>" + cognome + "</_V_COGNOME><_V_NOME>" + nome
                + "</_V_NOME><_EMAIL>" + mail + "</_EMAIL></item>";
    }

    /** A GET of the stand-in as the other user. */
    static String server(String sezione, String email, String altro) {
        // Parameters are appended without encoding, so callers pass text already in URL form; for
        // example, a "+" in _TESTO reads as a space.
        try (InputStream in = new URL("http://localhost:8642/sezione.do?_ID_EVENTO=5&_SEZIONE=" + sezione
                + "&_V_EMAIL=" + email + "&" + altro).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as a refused connection, becomes an AssertionError carrying the
            // cause.
            throw new AssertionError(e);
        }
    }

    /** Starts the event screen signed in as A and opens the participants from the left menu. */
    void apriPartecipanti() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        // The email is stored under the per-event key, ending in 5, before the activity starts, so
        // the app opens already signed in as A.
        prefs.edit().putString("com.pellaTia.apptc20.EMAIL5", A).commit();
        controller = Robolectric.buildActivity(ContainerActivity.class, new Intent().putExtra("idEvento", "5")).setup();
        ViewGroup menu = controller.get().findViewById(R.id.menu_sinistra);
        aspetta(() -> menu.getChildCount() == 2);
        // Child 1 is the second menu item, the CONTATTI section.
        menu.getChildAt(1).performClick();
        // Six texts means three participants, each name followed by its unread count.
        vedo(() -> schermo().size() == 6);
        // the first poll is over: no download is running when a chat opens
        aspetta(() -> prefs.contains("com.pellaTia.apptc20.D_CONFRONTO5"));
    }

    ViewGroup contenuto() {
        return (ViewGroup) controller.get().getFragmentManager().findFragmentById(R.id.contenitore).getView();
    }

    /** The texts on screen: the participant rows, or the chat's rows then the send box. */
    ArrayList<String> schermo() {
        ArrayList<String> testi = new ArrayList<>();
        if (contenuto() != null) AppActivityTest.testi(contenuto(), testi);
        return testi;
    }

    void apriChat(int riga) throws Exception {
        ((ViewGroup) contenuto().getChildAt(0)).getChildAt(riga).performClick();
        // Only the chat screen has a ListView as its first child, which tells it apart from the
        // participant list.
        vedo(() -> contenuto() != null && contenuto().getChildAt(0) instanceof ListView);
    }

    void invia(String testo) {
        // The chat's second child is the send box: its first child is the EditText and its second
        // is the send button.
        ViewGroup box = (ViewGroup) contenuto().getChildAt(1);
        ((EditText) box.getChildAt(0)).setText(testo);
        box.getChildAt(1).performClick();
    }

    /** As aspetta, moving the clock 100 ms each round: the timers (first runs after 1 ms, polls every 5 s) go on. */
    void vedo(java.util.function.BooleanSupplier condizione) throws InterruptedException {
        try {
            aspetta(() -> {
                // Each round moves the clock 100 ms, so about fifty rounds cover one 5 s poll.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return condizione.getAsBoolean();
            });
        } catch (AssertionError e) {
            // On timeout, the error shows what was on screen rather than only that the condition
            // never held.
            throw new AssertionError("sullo schermo: " + schermo());
        }
    }

    @Test
    public void partecipantiPerCognomeConINonLetti() throws Exception {
        server("INVIA_MESSAGGIO", B, "_EMAIL_DESTINATARIO=" + A + "&_TESTO=uno");
        server("INVIA_MESSAGGIO", B, "_EMAIL_DESTINATARIO=" + A + "&_TESTO=due");
        server("INVIA_MESSAGGIO", C, "_EMAIL_DESTINATARIO=" + A + "&_TESTO=da+Carla");
        apriPartecipanti();
        // The unread counts are 2 from B, an empty count on A's own row, and 1 from C.
        vedo(() -> schermo().equals(Arrays.asList("Bianchi Bruno", "2", "Rossi Anna", "", "Verdi Carla", "1")));
        apriChat(2);
        // C's one message appears as read (L), followed by the empty input box and the button's
        // text.
        vedo(() -> schermo().equals(Arrays.asList("da Carla\nL", "", "Invia")));
    }

    @Test
    public void iMessaggiInviatiPrendonoIlLoroIdEPoiDiventanoLetti() throws Exception {
        apriPartecipanti();
        apriChat(0);
        invia("ciao Bruno");
        // Right after sending, the message shows state I.
        vedo(() -> schermo().equals(Arrays.asList("ciao Bruno\nI", "", "Invia")));
        // Waits until B's fetch from the server contains the first message before the second is
        // sent.
        aspetta(() -> server("RICEVI_MESSAGGI", B, "_PARAM1=2000").contains("ciao Bruno"));
        invia("ci sei?");
        // the first placeholder stays beside the second one
        vedo(() -> schermo().equals(Arrays.asList("ciao Bruno\nI", "ci sei?\nI", "", "Invia")));
        ListView lista = (ListView) contenuto().getChildAt(0);
        // At this point the first row's item is still not the server id "1".
        assertNotEquals("1", lista.getItemAtPosition(0));
        aspetta(() -> server("RICEVI_MESSAGGI", B, "_PARAM1=2000").contains("ci sei?"));
        vedo(() -> schermo().equals(Arrays.asList("ciao Bruno\nR", "ci sei?\nR", "", "Invia")));
        // Once both messages are confirmed, the rows' items become the server ids 1 and 2, in
        // sending order.
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(lista.getItemAtPosition(0), lista.getItemAtPosition(1)));
        // B marks A's messages as read, and both rows then move to state L.
        server("LETTO_MESSAGGIO", B, "_EMAIL=" + A);
        vedo(() -> schermo().equals(Arrays.asList("ciao Bruno\nL", "ci sei?\nL", "", "Invia")));
    }

    @Test
    public void ricevutoEntroUnPollELettoAllApertura() throws Exception {
        apriPartecipanti();
        long inviato = SystemClock.uptimeMillis();
        server("INVIA_MESSAGGIO", B, "_EMAIL_DESTINATARIO=" + A + "&_TESTO=ciao+Anna");
        // B's row comes first, with one unread message.
        vedo(() -> schermo().subList(0, 2).equals(Arrays.asList("Bianchi Bruno", "1")));
        // Less than 6 s of clock time covers one 5 s poll plus the 100 ms steps.
        assertTrue(SystemClock.uptimeMillis() - inviato < 6000);
        // The server still holds an empty _D_LETTURA for the message, so it is unread there.
        assertTrue(server("RICEVI_MESSAGGI", B, "_PARAM1=2000").contains("<_D_LETTURA/>"));
        apriChat(0);
        vedo(() -> schermo().equals(Arrays.asList("ciao Anna\nL", "", "Invia")));
        // After the chat is opened, the server no longer holds an empty _D_LETTURA for B's
        // message.
        aspetta(() -> !server("RICEVI_MESSAGGI", B, "_PARAM1=2000").contains("<_D_LETTURA/>"));
    }

    @Test
    public void laConversazioneRestaDopoIlRiavvio() throws Exception {
        apriPartecipanti();
        apriChat(0);
        invia("ciao Bruno");
        aspetta(() -> server("RICEVI_MESSAGGI", B, "_PARAM1=2000").contains("ciao Bruno"));
        server("INVIA_MESSAGGIO", B, "_EMAIL_DESTINATARIO=" + A + "&_TESTO=ciao+Anna");
        vedo(() -> schermo().equals(Arrays.asList("ciao Bruno\nR", "ciao Anna\nR", "", "Invia")));
        // The app ends and starts again with no server: the conversation comes from its file.
        controller.pause().stop().destroy();
        GestoreMessaggi.getNewInstance(RuntimeEnvironment.getApplication()).pulisci();
        // server here is the HttpServer field inherited from ProvaConServer, not the server(...)
        // helper, which has the same name. After this line, the HTTP helper calls can no longer
        // reach a running server.
        server.stop(0);
        apriPartecipanti();
        apriChat(0);
        // The conversation comes back in sending order. The received message now shows L after the
        // chat has been opened again.
        vedo(() -> schermo().equals(Arrays.asList("ciao Bruno\nR", "ciao Anna\nL", "", "Invia")));
        // a person first written to after the restart is saved among the contacted too
        controller.get().onBackPressed();
        apriChat(2);
        invia("ciao Carla");
        // This is the preferences file Android writes to disk; the test reads it raw to check the
        // saved keys.
        File salvate = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/com.pellaTia.apptc20.xml");
        // Waits until the key built as C's email, the event id and A's email, joined with "#", is
        // on disk, which first happens after the first message to C.
        aspetta(() -> leggi(salvate).contains(C + "#5#" + A));
        // B's entry from before the restart is still in the file.
        assertTrue(leggi(salvate).contains(B + "#5#" + A));
    }

    static String leggi(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void laPausaDuranteUnoScaricamentoFermaIlPollingFinoAlResume() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        // Event 5 and A's email are set directly and no activity is started, so only
        // GestoreMessaggi is running.
        prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", "5").putString("com.pellaTia.apptc20.EMAIL5", A).commit();
        GestoreMessaggi gm = GestoreMessaggi.getNewInstance(RuntimeEnvironment.getApplication());
        // 10 ms of clock time lets the timer's first run start, since it is due after 1 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // the first poll is under way
        gm.pause();
        // The poll already under way still completes and stores D_CONFRONTO5 even though the
        // manager is paused.
        aspetta(() -> prefs.contains("com.pellaTia.apptc20.D_CONFRONTO5"));
        server("INVIA_MESSAGGIO", B, "_EMAIL_DESTINATARIO=" + A + "&_TESTO=ciao");
        // 20 s would cover four polls if polling were on.
        avanza(Duration.ofSeconds(20));
        avanza(Duration.ZERO);
        // Nothing from B was fetched while the manager was paused.
        assertEquals(0, gm.contaMessaggiNonLetti(B));
        gm.resume();
        // Within 6 s of resuming, one poll picks up B's message.
        avanza(Duration.ofSeconds(6));
        aspetta(() -> gm.contaMessaggiNonLetti(B) == 1);
    }
}
