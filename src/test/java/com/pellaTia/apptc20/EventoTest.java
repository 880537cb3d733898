/*
 * Walks through an event: access through PreLoginActivity, then event 5's ContainerActivity with
 * its side menu, the programme grid, news, info cards and the back key. apriEvento writes the
 * event's menu, programme, news and info sections and saves the email for event 5, so the screen
 * opens without asking for access. It then waits until the three menu entries are built. The tests
 * tap views and check the dialogs, texts and analytics rows that follow. Touches on the grid are
 * placed in units computed from the display width.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.beans.AnalyticsBean;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.sinottico.SinotticoView;
import com.pellaTia.apptc20.sinottico.TouchEventView;
import com.pellaTia.utils.GenericUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EventoTest extends ProvaConServer {

    private static String voce(int id, String titolo, String sezione) {
        // One side-menu entry; _SEZIONE names the section whose file the entry opens, such as
        // PROGRAMMA_CARTACEO.
        return "<item id=\"" + id + "\"><Id>" + id + "</Id><_TITOLO>" + titolo + "</_TITOLO><_SEZIONE>" + sezione + "</_SEZIONE></item>";
    }

    private static String sessione(int id, String titolo, String inizio, String fine, String sala) {
        // One programme session; its room becomes the grid column and its times the rows it spans.
        return "<item id=\"" + id + "\"><Id>" + id + "</Id><_TITOLO>" + titolo + "</_TITOLO><_ORA_INIZIO>" + inizio
                + "</_ORA_INIZIO><_ORA_FINE>" + fine + "</_ORA_FINE><_SALA>" + sala + "</_SALA><_FLAGS>10</_FLAGS><_TAGS>#E53935</_TAGS></item>";
    }

    private static ArrayList<String> testi(View v) {
        ArrayList<String> out = new ArrayList<>();
        AppActivityTest.testi(v, out);
        return out;
    }

    /** The event's screen as the sign-in leaves it: email saved, the event's data on the server. */
    private ContainerActivity apriEvento() throws Exception {
        // The entries appear in the side menu in this order, which the tests rely on when they
        // pick children by index.
        scrivi("5/MENU_EVENTO.xml", voce(1, "Programma", "PROGRAMMA_CARTACEO") + voce(2, "Notizie", "NEWS_EVENTO")
                + voce(3, "Informazioni", "INFORMAZIONI"));
        // Two sessions follow each other in Aula Magna, and one in Sala Verde overlaps both, so
        // each touch below hits a different session.
        scrivi("5/PROGRAMMA_CARTACEO.xml", sessione(1, "Apertura", "09:00", "10:00", "Aula Magna")
                + sessione(2, "Tavola rotonda", "10:00", "11:00", "Aula Magna")
                + sessione(3, "Corso pratico", "09:30", "11:00", "Sala Verde"));
        scrivi("5/NEWS_EVENTO.xml", "<item id=\"1\"><Id>1</Id><_TITOLO>Cambio sala</_TITOLO><_TESTO>Il corso va in Sala Blu.</_TESTO><_D_NEWS>14-05-2025</_D_NEWS></item>");
        scrivi("5/INFORMAZIONI.xml", "<item id=\"7\"><Id>7</Id><_ID_ITEM>70</_ID_ITEM><_TITOLO>Sede</_TITOLO><_TIPO>SCHEDA</_TIPO>"
                + "<_CONTENUTO>Palazzo dei Congressi</_CONTENUTO><FotoURL></FotoURL></item>");
        scrivi("5/ADVERTISING_APP.xml", "");
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit()
                .putString("com.pellaTia.apptc20.EMAIL5", "anna@esempio.it").commit();
        ContainerActivity evento = Robolectric.buildActivity(ContainerActivity.class,
                new Intent(ctx, ContainerActivity.class).putExtra("idEvento", "5")).setup().get();
        // Three entries in the side menu means that the menu section was fetched and built.
        aspetta(() -> ((ViewGroup) evento.findViewById(R.id.menu_sinistra)).getChildCount() == 3);
        return evento;
    }

    @Test
    public void accessoAllEvento() throws Exception {
        // An app menu item of type EVENTO whose _CONTENUTO is the event id 5; the view is tagged
        // with the item id 1, not with _ID_ITEM.
        scrivi("0/MENU_APP.xml", "<item id=\"1\"><Id>1</Id><_ID_ITEM>9</_ID_ITEM><_TITOLO>Congresso</_TITOLO><_TIPO>EVENTO</_TIPO><_CONTENUTO>5</_CONTENUTO></item>");
        scrivi("0/ADVERTISING_APP.xml", "");
        // The event's registered people; signing in with an email listed here saves that person's
        // data for event 5.
        scrivi("5/ISCRITTI.xml", "<item id=\"1\"><Id>1</Id><_COGNOME>Neri</_COGNOME><_NOME>Anna</_NOME><_EMAIL>anna@esempio.it</_EMAIL></item>");
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        aspetta(() -> app.findViewById(R.id.contenitore).findViewWithTag("1") != null);
        ((ViewGroup) app.findViewById(R.id.contenitore).findViewWithTag("1")).getChildAt(0).performClick();
        aspetta(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult richiesta = shadowOf(app).getNextStartedActivityForResult();
        // The access screen must be started for a result under code 15; the same intent is
        // answered further down.
        assertEquals(15, richiesta.requestCode);
        assertEquals("5", richiesta.intent.getStringExtra("idEvento"));
        // NO_HISTORY keeps the access screen out of the back stack once it is left.
        assertTrue((richiesta.intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        // The tap alone has already logged a row: label 5, category APP, action EVENTO.
        BeanInterface riga = TCDBHelper.getInstance(app).getDatasFromQuery(new AnalyticsBean(), new AnalyticsBean().createSelect()).get(0);
        assertEquals("5 APP EVENTO", riga.get("_LABEL") + " " + riga.get("_CATEGORY") + " " + riga.get("_ACTION"));

        PreLoginActivity accesso = Robolectric.buildActivity(PreLoginActivity.class, richiesta.intent).setup().get();
        // The form is the content view's first child, with the email field and the button taken by
        // position.
        ViewGroup modulo = (ViewGroup) ((ViewGroup) accesso.findViewById(android.R.id.content)).getChildAt(0);
        EditText email = (EditText) modulo.getChildAt(0);
        Button accedi = (Button) modulo.getChildAt(1);
        // With an empty email, the field shows the error and the screen stays open.
        accedi.performClick();
        assertEquals("Inserisci la tua email", String.valueOf(email.getError()));
        assertFalse(accesso.isFinishing());

        email.setText("anna@esempio.it");
        accedi.performClick();
        // A listed email closes the screen with RESULT_OK, saves the email and event id, and
        // writes the user file for event 5.
        aspetta(accesso::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(accesso).getResultCode());
        assertEquals("anna@esempio.it", accesso.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)
                .getString("com.pellaTia.apptc20.EMAIL5", ""));
        assertEquals("5", accesso.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)
                .getString("com.pellaTia.apptc20.ID_EVENTO", ""));
        String utente = new String(Files.readAllBytes(GenericUtils.getFileUtente(accesso, "5").toPath()), "UTF-8");
        assertTrue(utente, utente.contains("<_NOME>Anna</_NOME>"));

        // Handing the OK result back to the app makes it start the event's ContainerActivity with
        // the same idEvento.
        shadowOf(app).receiveResult(richiesta.intent, Activity.RESULT_OK, null);
        Intent evento = shadowOf(app).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), evento.getComponent().getClassName());
        assertEquals("5", evento.getStringExtra("idEvento"));
    }

    @Test
    public void ilMenuDellEventoVieneDaiDatiESiRifaQuandoCambiano() throws Exception {
        ContainerActivity evento = apriEvento();
        // The home button opens the drawer holding the side menu.
        evento.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(View.VISIBLE, evento.findViewById(R.id.cassetto).getVisibility());
        assertEquals("[Programma, Notizie, Informazioni]", testi(evento.findViewById(R.id.menu_sinistra)).toString());

        // One entry and a modification time a minute ahead mark the menu as changed; a 30 s step
        // then lets the timer tick fetch it and rebuild the menu.
        scrivi("5/MENU_EVENTO.xml", voce(1, "Agenda", "PROGRAMMA_CARTACEO")).setLastModified(System.currentTimeMillis() + 60000);
        avanza(Duration.ofSeconds(30));
        aspetta(() -> testi(evento.findViewById(R.id.menu_sinistra)).toString().equals("[Agenda]"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ilProgrammaMostraLeSessioniPerSalaEOra() throws Exception {
        ContainerActivity evento = apriEvento();
        View[] griglie = new View[1];
        // A one-slot array lets the lambda hand back the grid it found; the wait holds once the
        // first child is a TouchEventView with its data set.
        aspetta(() -> (griglie[0] = ((ViewGroup) evento.findViewById(R.id.contenitore)).getChildAt(0)) instanceof TouchEventView
                && ((TouchEventView) griglie[0]).isDatiSetted());
        View griglia = griglie[0];
        // Robolectric draws no frame by itself: one frame of the screen, as the display would.
        View decor = evento.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        // Rooms are columns of 200 units after an 80-unit hour column, half an hour is 100 units
        // below a 50-unit room bar (a first time on the hour adds half a row): fitted to the width.
        float unita = griglia.getResources().getDisplayMetrics().widthPixels / 480f;
        // With those sizes, 09:00 sits at y 100 and an hour takes 200, so y 250 falls within 09:00
        // to 10:00, and x 180 falls in the first room column, which runs from 80 to 280.
        tocca(griglia, 180 * unita, 250 * unita);
        assertDialogo("Apertura", "09:00 - 10:00\nAula Magna");
        // y 450 is between 10:00 at 300 and 11:00 at 500, in the same column.
        tocca(griglia, 180 * unita, 450 * unita);
        assertDialogo("Tavola rotonda", "10:00 - 11:00\nAula Magna");
        // x 380 is in the second column, from 280 to 480, and y 400 lies within 09:30 to 11:00,
        // which runs from 200 to 500.
        tocca(griglia, 380 * unita, 400 * unita);
        assertDialogo("Corso pratico", "09:30 - 11:00\nSala Verde");
    }

    @Test
    public void leGriglieSenzaDatiSiTrascinanoSenzaErrori() {
        // Both grids are built with no data; a drag on each must not throw, including a drag after
        // reset.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TouchEventView griglia = new TouchEventView(a, null);
        SinotticoView sinottico = new SinotticoView(a, null);
        trascina(griglia);
        trascina(sinottico);
        sinottico.reset();
        trascina(sinottico);
    }

    private static void trascina(View v) {
        long t = SystemClock.uptimeMillis();
        // A press at 100,100 followed by a move to 60,80: a drag of 40 to the left and 20 up.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 80, 0));
    }

    private static void tocca(View v, float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A wait that holds at once, used only to give pending main-looper work, such as showing
        // the dialog, its turn before the check.
        aspetta(() -> true);
    }

    private static void assertDialogo(String titolo, String testo) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(titolo, shadowOf(d).getTitle().toString());
        assertEquals(testo, shadowOf(d).getMessage().toString());
        // Dismissing the dialog means the next touch's dialog is the one checked, not a stale one
        // still showing.
        d.dismiss();
    }

    @Test
    public void notizieEInformazioniMostranoIDati() throws Exception {
        ContainerActivity evento = apriEvento();
        ViewGroup menu = evento.findViewById(R.id.menu_sinistra);
        // Child 1 is Notizie, following the order of the menu section.
        menu.getChildAt(1).performClick();
        // The news title and date share a line, and the text follows on the next line.
        aspetta(() -> testi(evento.findViewById(R.id.contenitore)).toString().contains("Cambio sala 14-05-2025\nIl corso va in Sala Blu."));

        menu.getChildAt(2).performClick();
        aspetta(() -> evento.findViewById(R.id.contenitore).findViewWithTag("7") != null);
        assertEquals("[Sede]", testi(evento.findViewById(R.id.contenitore)).toString());
        ((ViewGroup) evento.findViewById(R.id.contenitore).findViewWithTag("7")).getChildAt(0).performClick();
        aspetta(() -> testi(evento.findViewById(R.id.contenitore)).contains("Palazzo dei Congressi"));
        ArrayList<BeanInterface> righe = TCDBHelper.getInstance(evento).getDatasFromQuery(new AnalyticsBean(), new AnalyticsBean().createSelect());
        BeanInterface riga = righe.get(righe.size() - 1);
        // The last row is the card's opening: label 7 is the item id, not its _ID_ITEM 70, and the
        // category is event 5.
        assertEquals("7 5 INFO", riga.get("_LABEL") + " " + riga.get("_CATEGORY") + " " + riga.get("_ACTION"));
        // back goes through the screens shown, then leaves the event (its first screen is not stacked)
        for (int i = 0; i < 3; i++) evento.onBackPressed();
        assertFalse(evento.isFinishing());
        // Notizie, the info list and the card were stacked over the first screen, so three backs
        // pop them and the fourth closes the activity.
        evento.onBackPressed();
        assertTrue(evento.isFinishing());
    }
}
