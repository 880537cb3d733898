/*
 * Builds the app menu from a MENU_APP section written by apri and taps each kind of item. For each
 * it checks what follows: the fragment in contenitore, read by schermo as its class name and
 * texts; an activity started through the shadow activity; a page loaded in a WebView; or the
 * analytics rows logged per tap. The @Before method writes an empty advertising section, so no ad
 * screen is asked for unless a test writes its own ads. Helpers find views by text, wait for an
 * expected screen and put photos in the server's foto folder.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.beans.AnalyticsBean;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.bottomPanel.ButtonWithDrawable;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.GenericUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Each kind of menu item tapped on the app menu (AppActivity) against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuAppTest extends ProvaConServer {

    /**
     * Set by apri; every helper that reads the screen needs apri to have run first.
     */
    private AppActivity app;

    @Before
    public void nessunaPubblicita() throws Exception {
        scrivi("0/ADVERTISING_APP.xml", "");
    }

    static String voce(String id, String tipo, String campi) {
        // The title is T followed by the id, so items are found as T1, T2 and so on. Calling
        // replace(">0<", ">1<") on the result sets _F_LINK_ESTERNI to 1, as long as campi holds no
        // other value that is exactly 0.
        return "<item id=\"" + id + "\"><Id>" + id + "</Id><_ID_ITEM>" + id + "</_ID_ITEM><_TITOLO>T" + id
                + "</_TITOLO><_TIPO>" + tipo + "</_TIPO><_F_LINK_ESTERNI>0</_F_LINK_ESTERNI>" + campi + "</item>";
    }

    private void apri(String... voci) throws Exception {
        scrivi("0/MENU_APP.xml", String.join("", voci));
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    static View trova(View v, String testo) {
        // Depth-first search that returns the first TextView whose whole text equals testo, or
        // null.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(testo)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View t = trova(((ViewGroup) v).getChildAt(i), testo);
            if (t != null) return t;
        }
        return null;
    }

    private void tocca(String titolo) throws Exception {
        // Waits for the title to be shown, then clicks its parent, since the row handles the tap
        // and the text does not.
        aspetta(() -> trova(app.findViewById(R.id.contenitore), titolo) != null);
        ((View) trova(app.findViewById(R.id.contenitore), titolo).getParent()).performClick();
    }

    private Fragment mostrato() {
        return app.getFragmentManager().findFragmentById(R.id.contenitore);
    }

    /** The fragment shown: its class and its texts. */
    private String schermo() {
        ArrayList<String> t = new ArrayList<>();
        if (mostrato().getView() != null) AppActivityTest.testi(mostrato().getView(), t);
        // For example "MULTIListaFragment[T1, T2]"; a fragment without a view gives empty
        // brackets.
        return mostrato().getClass().getSimpleName() + t;
    }

    private void vede(String atteso) throws Exception {
        // If the wait runs out, the assertion in finally reports the expected and the actual
        // screen instead of only a timeout.
        try {
            aspetta(() -> atteso.equals(schermo()));
        } finally {
            assertEquals(atteso, schermo());
        }
    }

    private String pagina() throws Exception {
        vede("WebPageFragment[]");
        // The page must be a WebPageFragment with no texts; its WebView's last loaded URL is
        // returned.
        return shadowOf((WebView) mostrato().getView()).getLastLoadedUrl();
    }

    private void indietro() {
        // Pops at once, so the next tocca finds the previous list already shown.
        app.getFragmentManager().popBackStackImmediate();
    }

    private String righe() {
        String r = "";
        for (BeanInterface b : TCDBHelper.getInstance(app).getDatasFromQuery(new AnalyticsBean(), new AnalyticsBean().createSelect())) {
            // One "label category action;" per row, in the order the query returns them, for
            // example "1 APP MENU;".
            r += b.get("_LABEL") + " " + b.get("_CATEGORY") + " " + b.get("_ACTION") + ";";
        }
        return r;
    }

    private IntentForResult chiesta() throws Exception {
        aspetta(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        // The same start is also recorded among plain started activities; taking it off that list
        // leaves later getNextStartedActivity checks to see only new starts.
        shadowOf(app).getNextStartedActivity();
        return shadowOf(app).getNextStartedActivityForResult();
    }

    private void foto(String id) throws Exception {
        new File(dati, "foto").mkdirs();
        // Copies a drawable PNG into the server's foto folder as id.png.
        Files.copy(new File("src/main/res/drawable/sinottico_abstract.png").toPath(), new File(dati, "foto/" + id + ".png").toPath());
    }

    /** The first image of the fragment shown gets the photo from the server. */
    private void conFoto() throws Exception {
        ViewGroup v = (ViewGroup) mostrato().getView();
        // The image may sit one level down when the fragment's first child is a group.
        if (v.getChildAt(0) instanceof ViewGroup) v = (ViewGroup) v.getChildAt(0);
        ImageView img = null;
        for (int i = 0; img == null; i++) if (v.getChildAt(i) instanceof ImageView) img = (ImageView) v.getChildAt(i);
        final ImageView foto = img;
        // A BitmapDrawable means that the photo arrived and was decoded.
        aspetta(() -> foto.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void ogniNotificaTieneIlSuoColore() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Two buttons, each given its own badge colour: the first badge must still be red after
        // the second is set to blue.
        ButtonWithDrawable rossa = new ButtonWithDrawable(a, null, false, "1");
        ButtonWithDrawable blu = new ButtonWithDrawable(a, null, false, "2");
        rossa.setBackgroundResource(null, Color.WHITE, Color.RED);
        blu.setBackgroundResource(null, Color.WHITE, Color.BLUE);
        View notifica = rossa.getLayout().getChildAt(1);
        assertEquals(Color.RED, ((GradientDrawable) notifica.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void laPubblicitaValidaPrecedeLaVoce() throws Exception {
        // Item 1's period runs on into the future, while item 2's has ended, so only Offerta is
        // shown.
        scrivi("0/ADVERTISING_APP.xml",
                "<item id=\"1\"><_ID_ITEM>1</_ID_ITEM><_D_INIZIO>01-01-2020 00:00:00</_D_INIZIO><_D_FINE>31-12-2099 23:59:59</_D_FINE><_TESTO>Offerta</_TESTO></item>"
                + "<item id=\"2\"><_ID_ITEM>2</_ID_ITEM><_D_INIZIO>01-01-2020 00:00:00</_D_INIZIO><_D_FINE>31-12-2020 23:59:59</_D_FINE><_TESTO>Scaduta</_TESTO></item>");
        apri(voce("1", "SCHEDA", "<_CONTENUTO>Ciao</_CONTENUTO><FotoURL></FotoURL>"), voce("2", "CONTROLLO_VERSIONE", ""));
        tocca("T1");
        IntentForResult pubblicita = chiesta();
        // The ad screen is asked for under code 0, and the list stays shown while the ad is open.
        assertEquals(0, pubblicita.requestCode);
        assertEquals("MULTIListaFragment[T1, T2]", schermo());
        AdsActivity ads = Robolectric.buildActivity(AdsActivity.class, pubblicita.intent).setup().get();
        assertNotNull(trova(ads.getWindow().getDecorView(), "Offerta"));
        ((View) trova(ads.getWindow().getDecorView(), "Chiudi")).performClick();
        shadowOf(app).receiveResult(pubblicita.intent, shadowOf(ads).getResultCode(), null);
        vede("MULTISchedaFragment[T1, Ciao]");

        indietro();
        tocca("T2");
        // CONTROLLO_VERSIONE opens its fragment directly, with no ad or other screen started.
        vede("VersionNumberFragment[2.0]");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void senzaPubblicitaScaricataNonSiApreNulla() throws Exception {
        // Without the advertising section on the server, its download fails: the tap shows the
        // download error, stays on the list and logs no row.
        new File(dati, "0/ADVERTISING_APP.xml").delete();
        apri(voce("1", "CONTROLLO_VERSIONE", ""), voce("2", "NEWS_APP", ""));
        vede("MULTIListaFragment[T1, T2]");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tocca("T1");
        aspetta(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.errore_download), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("MULTIListaFragment[T1, T2]", schermo());
        assertEquals("", righe());
    }

    @Test
    public void webApreLaPaginaConIDatiDellUtente() throws Exception {
        // The bracketed names are filled from the event and user data; &amp; in the XML reads as
        // &.
        String url = "<_CONTENUTO>http://localhost:8642/p?e=[ID_EVENTO]&amp;n=[NOME]&amp;c=[COGNOME]&amp;u=[USERNAME]</_CONTENUTO>";
        apri(voce("1", "WEB", url), voce("2", "WEB", url).replace(">0<", ">1<"));
        // T2 has the external-link flag set, so it opens an ACTION_VIEW intent outside the app.
        // With no user file, event 0 gives empty names and the username NO_LOGIN.
        tocca("T2");
        aspetta(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent esterno = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, esterno.getAction());
        assertEquals("http://localhost:8642/p?e=0&n=&c=&u=NO_LOGIN", esterno.getDataString());

        // With a user file for event 0, T1 opens in the app's WebView. The values are
        // form-encoded: the space becomes + and @ becomes %40.
        File utente = GenericUtils.getFileUtente(app, "0");
        utente.getParentFile().mkdirs();
        Files.write(utente.toPath(), ("<data><item id=\"9\"><_COGNOME>Rossi</_COGNOME><_NOME>Anna Maria</_NOME>"
                + "<_EMAIL>anna@esempio.it</_EMAIL></item></data>").getBytes("UTF-8"));
        tocca("T1");
        assertEquals("http://localhost:8642/p?e=0&n=Anna+Maria&c=Rossi&u=anna%40esempio.it", pagina());
        // One row per tap, in the order of the taps.
        assertEquals("2 APP MENU;1 APP MENU;", righe());
    }

    @Test
    public void ilBarcodeScansionatoApreLaPaginaEVieneRicordato() throws Exception {
        apri(voce("1", "WEB", "<_CONTENUTO>http://localhost:8642/p?c=[BARCODE]</_CONTENUTO>"
                + "<_F_CACHE_BARCODE>1</_F_CACHE_BARCODE><_TESTO_SCANSIONE>Inquadra</_TESTO_SCANSIONE>"), voce("2", "LUOGHI", ""));
        tocca("T1");
        // T1 asks for a scan under RICHIESTA_BARCODE, with the prompt taken from _TESTO_SCANSIONE.
        IntentForResult scanner = chiesta();
        assertEquals(GenericUtils.RICHIESTA_BARCODE, scanner.requestCode);
        assertEquals("Inquadra", scanner.intent.getStringExtra("PROMPT_MESSAGE"));
        shadowOf(app).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "AB 1"));
        // The scanned "AB 1" fills [BARCODE] as AB+1.
        assertEquals("http://localhost:8642/p?c=AB+1", pagina());

        indietro();
        // With _F_CACHE_BARCODE set to 1, the second tap reuses the remembered code and starts no
        // scanner.
        tocca("T1");
        assertEquals("http://localhost:8642/p?c=AB+1", pagina());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fotoSfogliateDalServer() throws Exception {
        // The photo list has two items but only 7 has a file; the pager shows 1 / 2 and the first
        // photo loads.
        scrivi("file/foto.xml", "<item id=\"7\"><Id>7</Id></item><item id=\"8\"><Id>8</Id></item>");
        foto("7");
        apri(voce("1", "FOTO", "<FotoURL>file/foto.xml</FotoURL>"), voce("2", "LUOGHI", ""));
        tocca("T1");
        vede("PhotoPager2[1 / 2]");
        conFoto();
    }

    @Test
    public void pdfScaricatoEPassatoAUnLettore() throws Exception {
        new File(dati, "file").mkdirs();
        // The app copies the downloaded PDF to the external cache as pdf_1.pdf, after item id 1,
        // and hands it over as a content URI with read permission granted.
        Files.write(new File(dati, "file/d.pdf").toPath(), "%PDF-1.4 prova".getBytes());
        apri(voce("1", "PDF", "<Src>file/d.pdf</Src>"), voce("2", "LUOGHI", ""));
        tocca("T1");
        aspetta(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent lettore = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, lettore.getAction());
        assertEquals("application/pdf", lettore.getType());
        assertEquals("content://com.pellaTia.apptc20.activities/pdf/pdf_1.pdf", lettore.getDataString());
        assertTrue((lettore.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("%PDF-1.4 prova", new String(Files.readAllBytes(new File(app.getExternalCacheDir(), "pdf/pdf_1.pdf").toPath())));
    }

    @Test
    public void videoNelPlayerONellaPagina() throws Exception {
        // With TipoCaricamento 0, Src is joined to the server's address and played in
        // PlayerFragment. With 1, Src is loaded as given in the WebView.
        apri(voce("1", "VIDEO", "<TipoCaricamento>0</TipoCaricamento><Src>file/v.mp4</Src>"),
                voce("2", "VIDEO", "<TipoCaricamento>1</TipoCaricamento><Src>http://localhost:8642/v</Src>"));
        tocca("T1");
        vede("PlayerFragment[]");
        assertEquals("http://localhost:8642/file/v.mp4", mostrato().getArguments().getString("indirizzo"));
        indietro();
        tocca("T2");
        assertEquals("http://localhost:8642/v", pagina());
    }

    @Test
    public void listaAnnidataConLeSueVoci() throws Exception {
        // T11 has no _CONTENUTO: the card shows an empty text
        apri(voce("1", "LISTA", voce("11", "SCHEDA", "<FotoURL></FotoURL>") + voce("12", "LUOGHI", "")), voce("2", "LUOGHI", ""));
        tocca("T1");
        vede("MULTIListaFragment[T11, T12]");
        tocca("T11");
        vede("MULTISchedaFragment[T11, ]");
        // Opening a LISTA item logs no row; only the nested card opened from it does.
        assertEquals("11 APP MENU;", righe());
        // Back returns to the nested list, not to the app menu.
        app.onBackPressed();
        vede("MULTIListaFragment[T11, T12]");
    }

    @Test
    public void leSchedeMostranoIDati() throws Exception {
        foto("7");
        // The EVENTI item below shows category 1 only, sorted by title: Alfa and Zeta are shown,
        // and Beta, in category 2, is left out.
        scrivi("0/LISTA_EVENTI.xml", "<item id=\"5\"><_ID_EVENTO>5</_ID_EVENTO><_ID_CATEGORIA>1</_ID_CATEGORIA><_TITOLO_EVENTO>Zeta</_TITOLO_EVENTO></item>"
                + "<item id=\"6\"><_ID_EVENTO>6</_ID_EVENTO><_ID_CATEGORIA>2</_ID_CATEGORIA><_TITOLO_EVENTO>Beta</_TITOLO_EVENTO></item>"
                + "<item id=\"7\"><_ID_EVENTO>7</_ID_EVENTO><_ID_CATEGORIA>1</_ID_CATEGORIA><_TITOLO_EVENTO>Alfa</_TITOLO_EVENTO></item>");
        scrivi("0/LUOGHI.xml", "<item id=\"1\"><_TITOLO>Palazzo</_TITOLO><_INDIRIZZO>Via Roma 1</_INDIRIZZO></item>");
        scrivi("0/INFORMAZIONI.xml", voce("9", "LUOGHI", ""));
        scrivi("0/NEWS_APP.xml", "<item id=\"1\"><Id>1</Id><_TITOLO>Nuova</_TITOLO><_TESTO>Testo</_TESTO><_D_NEWS>01-01-2025</_D_NEWS></item>");
        // The escaped HTML renders as the text Ciao, and _ID_FOTO=7 fetches the photo written by
        // foto("7").
        apri(voce("1", "SCHEDA", "<_CONTENUTO>&lt;b&gt;Ciao&lt;/b&gt;</_CONTENUTO><FotoURL>menu_foto.do?fun=getImg&amp;_ID_FOTO=7</FotoURL>"),
                voce("2", "EVENTI", "<_CONTENUTO>1</_CONTENUTO>").replace(">0<", ">1<"), voce("3", "LUOGHI", ""),
                voce("4", "INFORMAZIONI", ""), voce("5", "NEWS_APP", ""));
        tocca("T1");
        vede("MULTISchedaFragment[T1, Ciao]");
        conFoto();
        indietro();
        tocca("T2");
        vede("EventiMultiFragment[Alfa, Zeta]");
        indietro();
        tocca("T3");
        vede("LuoghiListaFragment[Palazzo\nVia Roma 1]");
        indietro();
        tocca("T4");
        vede("InformazioniCategorieFragment[T9]");
        indietro();
        tocca("T5");
        vede("NewsFragment[Nuova 01-01-2025\nTesto]");
        // One row per item opened, in the order of the taps.
        assertEquals("1 APP MENU;2 APP MENU;3 APP MENU;4 APP MENU;5 APP MENU;", righe());
    }
}
