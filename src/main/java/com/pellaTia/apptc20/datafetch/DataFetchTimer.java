/*
 * Polls the server every 30 seconds for a list of changed sections, compares each item's
 * modification stamp with a stored copy of the previous list, and downloads and applies each
 * section that is new or changed. The Runnable posted on a Handler builds the list URL from the
 * stored event id and email, an HttpToFileTask fetches the list, and each updateSection instance
 * downloads one section file and applies its effects on caches, the database or news rows.
 * Rescheduling is shared between the list loop and postUpdate of the last section, coordinated
 * through the rinviato flag. Each run also posts pending analytics rows when no post is in flight.
 * Nothing runs until resume() is called; pause() stops the cycle and setEmail restarts it.
 */
package com.pellaTia.apptc20.datafetch;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.PostConnectionTask;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.AnalyticsBean;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.GenericDbTableBean;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSinistra;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

/**
 * The owner drives the timer through resume, pause and setEmail; the Handler is created with new
 * Handler(), so it binds to the constructing thread's Looper and every run executes on that
 * thread.
 */
public class DataFetchTimer {
    /**
     * Base address from resources; paths such as modifiche.do and model.do are appended to it with
     * no separator in between.
     */
    private final String SERVER_URL;

    /**
     * 30000 ms, i.e. 30 seconds, between polls; the same delay is used when retrying an
     * unconfigured timer and after a stored list fails to parse.
     */
    private static final long INTERVALLO_REFRESH = 30000;
    /**
     * Read once in the constructor and changed only by setEmail; it only gates the runs through
     * sonoConfigurato, while the URL itself uses the email read again from preferences on each
     * run.
     */
    private String email;
    private Handler timerHandler;
    private Runnable timerRunnable;
    private SharedPreferences prefs;
    /**
     * Stored event id with APP_MULTI mapped to "0"; it is used as a folder name, as a suffix of
     * file names and preference keys, and to choose the URL form.
     */
    private String idEvento;
    /**
     * Set by postUpdate when the last section has already rescheduled the timer; each run clears
     * it, and the list loop skips its own rescheduling when it finds it set.
     */
    private boolean rinviato = false;
    /**
     * Stays null until setSezioneCambiataListener is called; segnalaSezioneAggiornata does nothing
     * while it is null.
     */
    private SezioneCambiataListener sezioneCambiataListener = null;
    /**
     * Stored event id for the multi-event mode; it is mapped to "0" for preference keys and URLs,
     * yet used as the folder name for event "0" in updateSection.
     */
    public static final String APP_MULTI="appMULTI";

    /**
     * Builds the timer without starting it; the first run happens only after resume() or setEmail
     * with a non-empty email.
     */
    public DataFetchTimer(final Context context) {
        SERVER_URL=context.getResources().getString(R.string.indirizzo);
        prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        // With no stored id the default "" is kept, so the email key becomes plain
        // "com.pellaTia.apptc20.EMAIL"; a stored "appMULTI" becomes "0" and the key
        // "com.pellaTia.apptc20.EMAIL0".
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        if (APP_MULTI.equals(idEvento)) idEvento = "0";
        email = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
        timerHandler = new Handler();
        timerRunnable = new Runnable()  {
            @Override
            public void run() {
                Log.w("TIMER", "RUN");
                // While no email is set, the run only reposts itself, retrying every 30 seconds;
                // removeCallbacks first keeps at most one pending post of this Runnable.
                if (!sonoConfigurato()) {
                    Log.w("TIMER", "Non sono ancora configurato");
                    timerHandler.removeCallbacks(timerRunnable);
                    timerHandler.postDelayed(timerRunnable,
                            INTERVALLO_REFRESH);
                    return;
                }
                // Cleared before a new list is fetched, so only a postUpdate belonging to this run
                // can stop the list loop from rescheduling.
                rinviato = false;
                // Re-read from preferences on every run, so an email stored elsewhere takes effect
                // without recreating the timer.
                String emailAux = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
                Log.i("USERNAME", "modifiche email = " + emailAux);
                // An empty email is sent as NO_LOGIN rather than as an empty parameter.
                if ("".equals(emailAux)) emailAux = "NO_LOGIN";
                String url = null;
                // For idEvento "12" and email "a" the URL ends in
                // modifiche.do?fun=getAll&_ID_EVENTO=12&_V_EMAIL=a&_V_ID_ANDROID= with no value;
                // for "0" the event parameter is omitted and _V_ID_ANDROID carries the package
                // name.
                if (!"0".equals(idEvento) && !APP_MULTI.equals(idEvento))
                    url = SERVER_URL + "modifiche.do?fun=getAll&_ID_EVENTO=" + idEvento + "&_V_EMAIL=" + emailAux
                            + "&_V_ID_ANDROID=";
                else url = SERVER_URL + "modifiche.do?fun=getAll&_V_EMAIL=" + emailAux
                        + "&_V_ID_ANDROID=" + context.getPackageName();
                Log.w("TIMER", "Scarico: " + url);

                // The list is saved as xml_dates<idEvento>.xml in files/<idEvento> and handed to
                // doWithFile.
                new HttpToFileTask(context.getFilesDir().getAbsolutePath() + File.separator
                        + idEvento,
                        "xml_dates" + idEvento + ".xml", context, false) {
                    @Override
                    protected void doWithFile(File file) throws Exception {
                        WauXMLDomParser xd = new WauXMLDomParser(new FileInputStream(file));
                        // Holds the list from the previous run, which the new list is compared
                        // against; it is overwritten by copy at the end of this method.
                        File updateFile = new File(context.getFilesDir().getAbsolutePath() + File.separator
                                + idEvento, "udpate_dates" + idEvento + ".xml");
                        if (updateFile.exists()) {
                            try {
                                WauXMLDomParser updateParser = new WauXMLDomParser(new FileInputStream(updateFile));
                                for (int i = 0; i < xd.getItemsLength(); i++) {
                                    String itemId = xd.getItemIdByIndex(i);
                                    // The stamps are compared as plain text, so any difference in
                                    // the _D_MODIFICA string, formatting included, counts as a
                                    // change.
                                    String modifica = xd.getChildWithName(xd.getItem(itemId), "_D_MODIFICA").getTextContent();
                                    // An item id absent from the stored list is a section not seen
                                    // before, so it is always updated.
                                    Node item = updateParser.getItem(itemId);
                                    if (item != null) {
                                        if (!updateParser.getChildWithName(item, "_D_MODIFICA")
                                                .getTextContent().equals(modifica)) {
                                            // updateSection is abstract, hence the empty anonymous
                                            // subclass; its constructor starts the download
                                            // itself, so the object is not kept.
                                            new updateSection(context, false, xd, idEvento, i) {
                                            };
                                        }
                                    } else {
                                        new updateSection(context, false, xd, idEvento, i) {
                                        };
                                    }
                                    // After the last item the timer is rescheduled here unless a
                                    // postUpdate of this run has already done so and set rinviato.
                                    if (i == xd.getItemsLength() - 1 && !rinviato) {
                                        timerHandler.removeCallbacks(timerRunnable);
                                        timerHandler.postDelayed(timerRunnable,
                                                INTERVALLO_REFRESH);
                                    }
                                }
                                // An empty list has no last item: the next run is scheduled here.
                                if (xd.getItemsLength() == 0) {
                                    timerHandler.removeCallbacks(timerRunnable);
                                    timerHandler.postDelayed(timerRunnable,
                                            INTERVALLO_REFRESH);
                                }
                            } catch (SAXParseException e) {
                                // A malformed stored copy is deleted and the timer rescheduled;
                                // returning here skips the copy below, so the newly fetched list
                                // is not stored.
                                updateFile.delete();
                                timerHandler.removeCallbacks(timerRunnable);
                                timerHandler.postDelayed(timerRunnable,
                                        INTERVALLO_REFRESH);
                                // Without a stored copy the next run refreshes every section.
                                return;
                            }
                        } else {
                            // With no stored copy, as on the first run, every item in the list is
                            // updated.
                            for (int i = 0; i < xd.getItemsLength(); i++) {
                                new updateSection(context, false, xd, idEvento, i) {
                                };
                            }
                            timerHandler.removeCallbacks(timerRunnable);
                            timerHandler.postDelayed(timerRunnable,
                                    INTERVALLO_REFRESH);
                        }
                        // Stored so the next run compares against this list; it is written as soon
                        // as the section objects are created.
                        copy(file, updateFile);
                    }
                }.execute(url);

                // At most one analytics post at a time: the flag is set in onPreExecute and
                // cleared in onPostExecute or by pause().
                if (!analyticsRequestIsRunning) {
                    // Null when the analytics table has no rows, in which case nothing is posted.
                    String data = prepareAnalyticsData(context);
                    if (data != null) {
                        new PostConnectionTask<String>(context) {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                analyticsRequestIsRunning = true;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                // Only the reply "insert" removes the local analytics rows; any
                                // other reply, including "error" from processResponse, keeps them
                                // for the next run's post.
                                if ("insert".equals(result)) {
                                    TCDBHelper.getInstance(context).deleteRows(new AnalyticsBean().getTableName(), null, null);
                                }
                                analyticsRequestIsRunning = false;
                                Log.i(AnalyticsBean.class.getName(), "Invio Analytics a db remoto =" + result);
                            }


                            @Override
                            protected String processResponse(InputStream is) {
                                // The reply is read as the "type" attribute of the "action"
                                // element; any parsing failure is turned into "error".
                                try {
                                    return new WauXMLDomParser(is)
                                            .getDirectChildAttribute("action", "type")
                                            .getTextContent();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return "error";
                                }
                            }
                        }.execute(prepareAnalyticsUrl(context), data);
                    }
                }
            }
        };
    }

    /**
     * Shared by the timer's runs, the post callbacks and pause().
     */
    public boolean analyticsRequestIsRunning = false;

    /**
     * Example: with package p the URL is the base address plus
     * model.do?model=ANALYTICS_LOG&fun=upd&_ID_ANDROID=p&!nativeeditor_status=inserted.
     */
    private String prepareAnalyticsUrl(Context context) {
        return context.getResources().getString(R.string.indirizzo) + "model.do?model=" +
                "ANALYTICS_LOG&fun=upd" +
                "&_ID_ANDROID=" + context.getApplicationContext().getPackageName() +
                "&!nativeeditor_status=inserted";
    }

    /**
     * Concatenates all analytics rows into one string; one row with label A, category B, action C,
     * value 1 and date D gives "&Rows=_LABEL=A,_CATEGORY=B,_ACTION=C,_N_VALUE=1,_D_ACTION=D;", and
     * each further row appends another segment ending in ";".
     */
    private String prepareAnalyticsData(Context context) {
        AnalyticsBean analyticsBean = new AnalyticsBean();
        TCDBHelper dbHelper = TCDBHelper.getInstance(context);
        ArrayList<BeanInterface> beans = dbHelper.getDatasFromQuery(analyticsBean,
                analyticsBean.createSelect());
        String data = "";
        for (BeanInterface bean : beans) {
            AnalyticsBean ab = (AnalyticsBean) bean;
            data += "_LABEL="+ ab.get_LABEL() +
                    ",_CATEGORY="+ ab.get_CATEGORY() +
                    ",_ACTION="+ ab.get_ACTION() +
                    ",_N_VALUE="+ ab.get_N_VALUE() +
                    ",_D_ACTION="+ ab.get_D_ACTION() +
                    ";";
        }
        // No rows means an empty string, reported as null so the caller skips the post.
        if ("".equals(data)) return null;
        return "&Rows=" + data;
    }

    /**
     * Removes the pending run and clears the analytics flag, so the first run after resume can
     * start a new post.
     */
    public void pause() {
        analyticsRequestIsRunning = false;
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Runs at once (delay 0); removeCallbacks first keeps only one pending post of the Runnable.
     */
    public void resume() {
        timerHandler.removeCallbacks(timerRunnable);
        timerHandler.postDelayed(timerRunnable,
                0);
    }
    /**
     * Stops the timer and restarts it only for a non-empty email; with an empty one it stays
     * stopped rather than entering the 30-second retry loop.
     */
    public void setEmail(String email) {
        pause();
        this.email = email;
        if (sonoConfigurato()) {
            resume();
        }
    }

    public String getEmail() {
        return email;
    }

    public String getIdEvento() {
        return idEvento;
    }

    /**
     * True only for a non-null, non-empty email field.
     */
    private boolean sonoConfigurato() {
        return email != null && !email.isEmpty();
    }

    /**
     * Copies the file in 1024-byte chunks until read returns -1 at the end of the stream,
     * overwriting dst.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    public void setSezioneCambiataListener(SezioneCambiataListener sezioneCambiataListener) {
        this.sezioneCambiataListener = sezioneCambiataListener;
    }

    /**
     * Called by postUpdate and, through DataFetchTimer.this, passed to the database helper during
     * programme loads.
     */
    public void segnalaSezioneAggiornata(
            Sezione.TipoSezione sezione) {
        Log.w("TIMER","segnalo sezione aggiornata: "+sezione.name());
        if (sezioneCambiataListener != null) {
            sezioneCambiataListener.onSezioneCambiata(sezione);
        }
    }

    /**
     * Returns a NewsBean for codes starting with "NEWS" and null for all others.
     */
    private GenericDbTableBean getBeanFromSezione(String sezione) {
        if (sezione.startsWith("NEWS")) {
            return new NewsBean();
        }
        return null;
    }

    /**
     * Re-reads the event id with default "0" here instead of "" as in the constructor; the email
     * field is not re-read.
     */
    public void renewIdEvento(){
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO","0");
        if (APP_MULTI.equals(idEvento)) idEvento = "0";
        Log.w("TIMER","Rinnovo ID : url = " + SERVER_URL + "modifiche.do?fun=getAll&_ID_EVENTO=" + idEvento + "&_V_EMAIL=" + email
                + "&_V_ID_ANDROID=");
    }


    /**
     * Each instance handles item i of the change list: the constructor resolves the section code
     * and the item's event id, rewrites programme codes, and starts the download; doWithFile
     * applies the section's effects and ends in postUpdate, which reschedules after the last item
     * and notifies the listener.
     */
    public abstract class updateSection {
        /**
         * Changes over the object's life: RESET_PROGRAMMA_CARTACEO becomes PROGRAMMA_CARTACEO,
         * then _ZIP or _UPDATE, and postUpdate maps it to PROGRAMMA_CARTACEO or a MENU_ code.
         */
        private String sezione;
        /**
         * The timer's event id, used for the HOME and PROGRAMMA folders, as opposed to idAux,
         * which is the item's own event id.
         */
        private String idCartella;
        private WauXMLDomParser parser;

        public updateSection(final Context context, boolean forzaDownload, WauXMLDomParser parser,
                                    final String idEvento, final int i) {
            idCartella = idEvento;
            sezione = parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(i)),"_SEZIONE")
                    .getTextContent();
            Log.w("TIMER", "Aggiorno sezione: " + sezione);
            this.parser = parser;
            String id = parser.getItemIdByIndex(i);
            // The item's own event id picks the URL creator and the download folder.
            final String idAux = this.parser.getChildWithName(parser.getItem(id),"_ID_EVENTO")
                    .getTextContent();
            final XmlUrlCreator creator = new XmlUrlCreator(context,null,idAux);
            // Event "0" maps to the appMULTI folder while the change list itself lives under
            // files/0; an item of event "5" goes to files/5.
            String directory = context.getFilesDir().getAbsolutePath() + File.separator
                    + (idAux.equals("0") ? APP_MULTI : idAux);
            // A reset clears the programme tables, the cached programme file and the stored
            // programme date, then continues as an ordinary programme download.
            if ("RESET_PROGRAMMA_CARTACEO".equals(sezione)) {
                TCDBHelper.getInstance(context).resetProgramma();
                creator.getFileForSezione("PROGRAMMA_CARTACEO").delete();
                prefs.edit().putString("com.pellaTia.apptc20.dProgramma." + idEvento, null).commit();
                sezione = "PROGRAMMA_CARTACEO";
            }
            if ("PROGRAMMA_CARTACEO".equals(sezione)) {
                Log.w("TIMER", "Scarico il programma nuovo");
                // An empty programme database for the timer's event gets the full zip and has its
                // date stored; a filled one gets the incremental update.
                if (!TCDBHelper.getInstance(context).isProgrammFilled(idEvento)) {
                    sezione = "PROGRAMMA_CARTACEO_ZIP";
                    String dProgramma = parser.getChildWithName(parser.getItem(id),"_D_MODIFICA")
                            .getTextContent();
                    // The stamp arrives with dashes and is stored with slashes: day-month-year and
                    // time keep their fields, only the date separators change.
                    SimpleDateFormat formatDProgramma = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    SimpleDateFormat formatProvenienza = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    Date date = null;
                    try {
                        date = formatProvenienza.parse(dProgramma);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    dProgramma = formatDProgramma.format(date);
                    prefs.edit().putString("com.pellaTia.apptc20.dProgramma." + idEvento, dProgramma).commit();
                } else {
                    sezione = "PROGRAMMA_CARTACEO_UPDATE";
                }
            }
            // The remote URL and the local file name both come from the rewritten section code, so
            // ZIP and UPDATE download different resources.
            String url = creator.getRemoteUrl(sezione);
            new HttpToFileTask(directory, creator.getLocalUrl(sezione), context, forzaDownload) {
                        @Override
                        protected void doWithFile(File file) throws Exception {
                            // For ITEM_EVENTO, eleven fields of the first downloaded item are
                            // copied into the entry with the same id in the cached event list
                            // under appMULTI; the list is written back and the cached event logos
                            // are removed. Errors go to ContainerActivity.handleException, and
                            // processing still reaches postUpdate.
                            if ("ITEM_EVENTO".equals(sezione)) {
                                try {
                                    Log.w("TIMER", "Aggiorno ITEM_EVENTO: " + sezione);
                                    WauXMLDomParser wauXMLDomParser = new WauXMLDomParser(new FileInputStream(file));
                                    Node item = wauXMLDomParser.getItems().item(0);
                                    File listaEventi = new File(context.getFilesDir().getAbsolutePath()
                                            + File.separator + APP_MULTI + File.separator
                                            + creator.getLocalUrl("LISTA_EVENTI"));
                                    if (listaEventi.exists()) {
                                        WauXMLDomParser listaEventiParser = new WauXMLDomParser(new FileInputStream(listaEventi));
                                        Node dom = listaEventiParser.getItem(idAux);
                                        listaEventiParser.getChildWithName(dom, "_V_SEDE_EVENTO").setTextContent(wauXMLDomParser.getChildWithName(item, "_V_SEDE_EVENTO").getTextContent());
                                        listaEventiParser.getChildWithName(dom, "_D_INIZIO").setTextContent(wauXMLDomParser.getChildWithName(item, "_D_INIZIO").getTextContent());
                                        listaEventiParser.getChildWithName(dom, "_D_FINE").setTextContent(wauXMLDomParser.getChildWithName(item, "_D_FINE").getTextContent());
                                        listaEventiParser.getChildWithName(dom, "_TITOLO_EVENTO").setTextContent(wauXMLDomParser.getChildWithName(item, "_TITOLO_EVENTO").getTextContent());
                                        listaEventiParser.getChildWithName(dom, "LogoURL").setTextContent(wauXMLDomParser.getChildWithName(item, "LogoURL").getTextContent());
                                        listaEventiParser.getChildWithName(dom, "_V_F_FOTO").setTextContent(wauXMLDomParser.getChildWithName(item, "_V_F_FOTO").getTextContent());
                                        listaEventiParser.getChildWithName(dom, "_V_F_PROGRAMMA").setTextContent(wauXMLDomParser.getChildWithName(item, "_V_F_PROGRAMMA").getTextContent());
                                        listaEventiParser.getChildWithName(dom, "_V_F_WEBCAST").setTextContent(wauXMLDomParser.getChildWithName(item, "_V_F_WEBCAST").getTextContent());
                                        listaEventiParser.getChildWithName(dom, "_V_F_ATTOONLINE").setTextContent(wauXMLDomParser.getChildWithName(item, "_V_F_ATTOONLINE").getTextContent());
                                        listaEventiParser.getChildWithName(dom, "_V_F_VIDEO").setTextContent(wauXMLDomParser.getChildWithName(item, "_V_F_VIDEO").getTextContent());
                                        listaEventiParser.getChildWithName(dom, "_V_F_ABSTRACT").setTextContent(wauXMLDomParser.getChildWithName(item, "_V_F_ABSTRACT").getTextContent());
                                        // A default Transformer serializes the edited DOM back
                                        // over the event list file.
                                        TransformerFactory.newInstance().newTransformer().
                                                transform(new DOMSource(listaEventiParser.getDom()),
                                                        new StreamResult(listaEventi));
                                        Log.w("TIMER", "Fatta trasformazione :" + listaEventiParser.getChildWithName(dom, "_V_F_FOTO").getTextContent());
                                    }
                                    File directoryLoghiEventi = new File(context.getFilesDir().getAbsolutePath()
                                            + File.separator + APP_MULTI + File.separator + "loghiEventi");
                                    // Files are deleted first because File.delete fails on a
                                    // non-empty directory; only one level is cleared.
                                    if (directoryLoghiEventi.isDirectory()) {
                                        File[] files = directoryLoghiEventi.listFiles();
                                        for (File f : files) {
                                            f.delete();
                                        }
                                    }
                                    directoryLoghiEventi.delete();
                                } catch (Exception e) {
                                    ContainerActivity.handleException(e);
                                }
                            }
                            // HOME clears the event's image folder and the cached EVENTI file.
                            if ("HOME".equals(sezione)) {
                                File directoryImmagini = new File(context.getFilesDir().getAbsolutePath()
                                        + File.separator + idCartella + File.separator + "immaginiEvento");
                                if (directoryImmagini.isDirectory()) {
                                    File[] files = directoryImmagini.listFiles();
                                    for (File f : files) {
                                        f.delete();
                                    }
                                }
                                directoryImmagini.delete();
                                new XmlUrlCreator(context).getFileForSezione("EVENTI").delete();
                            }
                            if ("MENU_EVENTO".equals(sezione)) {
                                try {
                                    // Rebuilds the drawer menu from the downloaded file; a
                                    // NullPointerException is taken to mean no drawer is present.
                                    MenuDinamicoSinistra.getNewInstance(false, null, file);
                                } catch (NullPointerException e) {
                                    Log.i("TIMER", "non c'è il drawer");
                                }
                            }
                            // MENU_APP and INFORMAZIONI clear the menu images under appMULTI and
                            // the cached MENU_APP file.
                            if ("MENU_APP".equals(sezione) || "INFORMAZIONI".equals(sezione)) {
                                File directoryImmagini = new File(context.getFilesDir().getAbsolutePath()
                                        + File.separator + APP_MULTI + File.separator + "immaginiMenu");
                                if (directoryImmagini.isDirectory()) {
                                    File[] files = directoryImmagini.listFiles();
                                    for (File f : files) {
                                        f.delete();
                                    }
                                }
                                directoryImmagini.delete();
                                new XmlUrlCreator(context).getFileForSezione("MENU_APP").delete();
                            }

                            // DATI_APP deletes the banner and poster files whose paths AppActivity
                            // holds in static fields, when set, plus the cached DATI_APP file.
                            if ("DATI_APP".equals(sezione)) {
                                if (AppActivity.bannerLocation != null) {
                                    new File(AppActivity.bannerLocation).delete();
                                }
                                if (AppActivity.locandinaLocation != null) {
                                    new File (AppActivity.locandinaLocation).delete();
                                }
                                new XmlUrlCreator(context).getFileForSezione("DATI_APP").delete();
                            }
                            // LISTA_EVENTI re-registers the push id on a background thread using
                            // the event id and email read fresh from preferences, with appMULTI
                            // mapped to "0" as elsewhere.
                            if ("LISTA_EVENTI".equals(sezione)) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        GestoreSottoscrizioni gestoreSottoscrizioni = new GestoreSottoscrizioni(context);
                                        SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                                        String altroIdEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
                                        if (altroIdEvento.equals(APP_MULTI))
                                            altroIdEvento = "0";
                                        String altraMail = prefs.getString("com.pellaTia.apptc20.EMAIL" + altroIdEvento, "");
                                        Log.i("USERNAME", "registra id_push per modifica email = " + altraMail + " con idEvento = " + altroIdEvento
                                                + " altramail = " + email);
                                        gestoreSottoscrizioni.registraIdPush(altroIdEvento, altraMail);
                                    }
                                }).start();
                            }
                            // The zip is loaded only while the programme is still empty and no
                            // fill is in progress, so overlapping downloads do not start a second
                            // fill; the PROGRAMMA folder is then cleared.
                            if ("PROGRAMMA_CARTACEO_ZIP".equals(sezione)) {
                                TCDBHelper dbHelper = TCDBHelper.getInstance(context);
                                if (!dbHelper.isProgrammFilled(idEvento) && !dbHelper.isDbFilling()) {
                                    byte[] bytes = TCDBHelper.unzipProgramma(new FileInputStream(file), dirPath);
                                    String s = new String(bytes);
                                    try {
                                        dbHelper.stringToDB(s, DataFetchTimer.this);
                                    } catch (Exception e) {
                                        ContainerActivity.handleException(e);
                                    }
                                }
                                File directoryProgramma = new File(context.getFilesDir().getAbsolutePath()
                                        + File.separator + idCartella + File.separator + "PROGRAMMA");
                                if (directoryProgramma.isDirectory()) {
                                    File[] files = directoryProgramma.listFiles();
                                    for (File f : files) {
                                        f.delete();
                                    }
                                }
                                directoryProgramma.delete();
                            }
                            if ("PROGRAMMA_CARTACEO_UPDATE".equals(sezione)) {
                                TCDBHelper dbHelper = TCDBHelper.getInstance(context);
                                // The file is read into a string before the PROGRAMMA folder is
                                // cleared, then applied as an incremental update.
                                String s = dbHelper.inputStreamToString(new FileInputStream(file));
                                File directoryProgramma = new File(context.getFilesDir().getAbsolutePath()
                                        + File.separator + idCartella + File.separator + "PROGRAMMA");
                                if (directoryProgramma.isDirectory()) {
                                    File[] files = directoryProgramma.listFiles();
                                    for (File f : files) {
                                        f.delete();
                                    }
                                }
                                directoryProgramma.delete();
                                dbHelper.updateDBProgrammaFromString(s, DataFetchTimer.this);
                            }
                            // News XML is converted to JSON; existing news rows for the event are
                            // loaded (_#NULL#_ for event 0 or multi), each item passes through
                            // mettiItemInTabella, which returns the list again, and the rows still
                            // in that list afterwards are deleted by id.
                            if (sezione != null && sezione.startsWith("NEWS_")) {
                                TCDBHelper dbHelper = TCDBHelper.getInstance(context);
                                SQLiteDatabase db = dbHelper.getWritableDatabase();
                                String string = dbHelper.inputStreamToString(new FileInputStream(file));
                                JSONObject o = null;
                                try {
                                    o = XML.toJSONObject(string);
                                } catch (Exception e) {
                                    // Not news: the rows stay as they are.
                                    e.printStackTrace();
                                    // Returning here also skips postUpdate, so this section
                                    // neither notifies the listener nor reschedules the timer.
                                    return;
                                }
                                NewsBean newsBean = new NewsBean();
                                newsBean.set_ID_EVENTO("0".equals(idEvento)||APP_MULTI.equals(idEvento)?"_#NULL#_":idEvento);
                                ArrayList<BeanInterface> datasFromQuery = dbHelper.getDatas(newsBean);
                                Object data = o.getJSONObject("data").get("item");
                                // org.json yields a JSONArray when item repeats and a single
                                // JSONObject when it occurs once, so both shapes are handled.
                                if (data instanceof JSONArray) {
                                    JSONArray items = (JSONArray) data;
                                    for (int j = 0; j < items.length(); j++) {
                                        datasFromQuery = NewsFragment.mettiItemInTabella(db,
                                                (JSONObject) items.get(j), context, datasFromQuery);
                                    }
                                } else {
                                    datasFromQuery = NewsFragment.mettiItemInTabella(db, (JSONObject) data, context, datasFromQuery);
                                }
                                if (datasFromQuery.size() > 0) {
                                    for (int k = 0; k < datasFromQuery.size(); k++) {
                                        db.delete(datasFromQuery.get(k).getTableName(), datasFromQuery.get(k).getSelectFromIdWhere(true),
                                                datasFromQuery.get(k).getSelectFomIdConditions(true));
                                    }
                                }
                            }
                            Log.w("TIMER", "chiamo postUpdate " + sezione);
                            // Passes the item index so postUpdate can tell whether this was the
                            // last section of the list.
                            postUpdate(i);
                        }
                    }.
                    execute(url);
        }

        /**
         * For the last index it reschedules and sets rinviato, then notifies the listener; every
         * PROGRAMMA_CARTACEO variant is reported as PROGRAMMA_CARTACEO, and NEWS_3 is reported and
         * then MENU_3 as well. Any exception while notifying is only logged.
         */
        protected void postUpdate(int i) {
            Log.w("TIMER","sono in postUpdate"+sezione);
            if (i == parser.getItemsLength() - 1) {
                rinviato = true;
                timerHandler.removeCallbacks(timerRunnable);
                timerHandler.postDelayed(timerRunnable,
                        INTERVALLO_REFRESH);
                Log.w("TIMER", "Rinviato dopo aver scorso tutto");
            }
            Log.w("TIMER","dopo rinvio se c'era"+sezione);
            try {
                Log.w("TIMER", "provo a segnalare aggiornamento " + sezione);
                if (sezione.contains("PROGRAMMA_CARTACEO")) sezione="PROGRAMMA_CARTACEO";
                segnalaSezioneAggiornata(Sezione.getTipoSezionePerCodice(sezione));
                if (sezione.contains("NEWS")) {
                    sezione=sezione.replace("NEWS","MENU");
                    segnalaSezioneAggiornata(Sezione.getTipoSezionePerCodice(sezione));
                }
            } catch (Exception e) {
                Log.e(DataFetchTimer.class.getName(),e.getMessage(),e);
            }
        }
    }

    /**
     * A DataFetcher that stores under files/<idEvento> of the timer at construction and does
     * nothing with the downloaded file.
     */
    public class JustDataFetcher extends DataFetcher{

        public JustDataFetcher(String url, Context context, String nomeCache) {
            super(context.getFilesDir().getAbsolutePath() + File.separator
                    + idEvento, url, context, false,nomeCache);
        }

        @Override
        protected void doWithFile(File file) throws Exception {

        }
    }
}
