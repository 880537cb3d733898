/*
 * Holds one process-wide SQLite helper, created on the application context, whose three tables are
 * made on first open. Beans move rows generically: insert copies a bean's set columns, getDatas
 * builds an equality query from a bean's values, and getDatasFromQuery turns each result row into
 * a new bean. The programme takes a separate path. unzipProgramma extracts the downloaded archive
 * and returns its XML. stringToDB or updateDBProgrammaFromString parse that XML on the calling
 * thread, write it on a background thread while dbFilling is set, and then report
 * PROGRAMMA_CARTACEO to the timer on the main thread.
 */
package com.pellaTia.apptc20.beans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pellaTia.apptc20.datafetch.DataFetchTimer;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's database: the analytics rows waiting to be sent, the news and the events' programme.
 */
public class TCDBHelper extends SQLiteOpenHelper {

    public static final String TABELLA_PROGRAMMA = "PROGRAMMA";
    /**
     * The order matters: getProgramma returns values in this order, and riempiProgramma skips
     * index 0 (Id), which comes from the item id instead.
     */
    private static final String[] COLONNE_PROGRAMMA = {"Id", "_TITOLO", "_ORA_INIZIO", "_ORA_FINE", "_SALA", "_FLAGS", "_TAGS"};

    /**
     * A single instance for the process; getInstance is synchronized so that two threads cannot
     * create two helpers.
     */
    private static TCDBHelper instance;
    /**
     * volatile because the writer thread clears it while other threads read it through
     * isDbFilling.
     */
    private volatile boolean dbFilling = false;

    private TCDBHelper(Context context) {
        super(context, "tecnoconference.db", null, 1);
    }

    public static synchronized TCDBHelper getInstance(Context context) {
        // The application context is kept rather than the caller's, so the singleton never holds
        // an Activity.
        if (instance == null) instance = new TCDBHelper(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + AnalyticsBean.TABELLA + " (_LABEL TEXT, _CATEGORY TEXT, _ACTION TEXT, _N_VALUE INTEGER, _D_ACTION TEXT)");
        db.execSQL("CREATE TABLE " + NewsBean.TABELLA + " (Id TEXT, _ID_EVENTO TEXT, _TITOLO TEXT, _TESTO TEXT, _D_NEWS TEXT)");
        // The (Id, _ID_EVENTO) primary key lets two events share a session Id, and it is what
        // makes CONFLICT_REPLACE in riempiProgramma replace a row instead of duplicating it.
        db.execSQL("CREATE TABLE " + TABELLA_PROGRAMMA + " (Id TEXT, _ID_EVENTO TEXT, _TITOLO TEXT, _ORA_INIZIO TEXT,"
                + " _ORA_FINE TEXT, _SALA TEXT, _FLAGS TEXT, _TAGS TEXT, PRIMARY KEY (Id, _ID_EVENTO))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void deleteRows(String tabella, String where, String[] argomenti) {
        getWritableDatabase().delete(tabella, where, argomenti);
    }

    public void insert(BeanInterface bean) {
        ContentValues valori = new ContentValues();
        // Only the bean's declared columns that have a value are copied, so unset columns stay
        // NULL and any extra keys set on the bean are ignored.
        for (String colonna : bean.getColonne()) {
            if (bean.get(colonna) != null) valori.put(colonna, bean.get(colonna));
        }
        getWritableDatabase().insert(bean.getTableName(), null, valori);
    }

    /**
     * One bean like the given one for each row the query returns.
     */
    public ArrayList<BeanInterface> getDatasFromQuery(BeanInterface bean, String query, String... argomenti) {
        ArrayList<BeanInterface> beans = new ArrayList<BeanInterface>();
        // argomenti must match the query's ? marks in number; getString returns null for NULL
        // columns, and the bean stores that null as is.
        Cursor c = getReadableDatabase().rawQuery(query, argomenti);
        try {
            while (c.moveToNext()) {
                BeanInterface riga = bean.nuovaIstanza();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Every returned column is set under its own name, including columns not in
                    // getColonne, so SELECT * fills all of them.
                    riga.set(c.getColumnName(i), c.getString(i));
                }
                beans.add(riga);
            }
        } finally {
            c.close();
        }
        return beans;
    }

    /**
     * The rows equal to the bean in every field it has set; "_#NULL#_" matches NULL.
     */
    public ArrayList<BeanInterface> getDatas(GenericDbTableBean bean) {
        String where = "";
        ArrayList<String> argomenti = new ArrayList<String>();
        // The map is a LinkedHashMap, so conditions follow the order in which values were set; a
        // bean with nothing set gets no WHERE and returns every row.
        for (String colonna : bean.getValori().keySet()) {
            // For example, set("_ID_EVENTO", NULL) followed by set("Id", "7") gives " WHERE
            // _ID_EVENTO IS NULL AND Id=?" with the single argument "7".
            String valore = bean.get(colonna);
            where += ("".equals(where) ? " WHERE " : " AND ") + colonna
                    + (GenericDbTableBean.NULL.equals(valore) ? " IS NULL" : "=?");
            if (!GenericDbTableBean.NULL.equals(valore)) argomenti.add(valore);
        }
        return getDatasFromQuery(bean, "SELECT * FROM " + bean.getTableName() + where, argomenti.toArray(new String[0]));
    }

    public void resetProgramma() {
        // Empties the programme of every event, not only the current one.
        getWritableDatabase().delete(TABELLA_PROGRAMMA, null, null);
    }

    public boolean isProgrammFilled(String idEvento) {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABELLA_PROGRAMMA + " WHERE _ID_EVENTO=?",
                new String[]{idEvento});
        try {
            // COUNT(*) always yields one row, so the result is whether that count is above zero;
            // moveToFirst only guards the cursor position.
            return c.moveToFirst() && c.getInt(0) > 0;
        } finally {
            c.close();
        }
    }

    public boolean isDbFilling() {
        return dbFilling;
    }

    /**
     * The event's sessions ordered by start: Id, title, start, end, room, flags, tags.
     */
    public ArrayList<String[]> getProgramma(String idEvento) {
        ArrayList<String[]> sessioni = new ArrayList<String[]>();
        // Sorted by start time and then by room, both compared as text, so the order follows the
        // strings' form.
        Cursor c = getReadableDatabase().query(TABELLA_PROGRAMMA, COLONNE_PROGRAMMA, "_ID_EVENTO=?",
                new String[]{idEvento}, null, null, "_ORA_INIZIO, _SALA");
        try {
            while (c.moveToNext()) {
                String[] sessione = new String[COLONNE_PROGRAMMA.length];
                // Column i is COLONNE_PROGRAMMA[i], so index 0 is Id and index 6 is _TAGS;
                // _ID_EVENTO is not returned.
                for (int i = 0; i < sessione.length; i++) sessione[i] = c.getString(i);
                sessioni.add(sessione);
            }
        } finally {
            c.close();
        }
        return sessioni;
    }

    /**
     * Unpacks the programme ZIP into dirPath/PROGRAMMA and returns the programme file's bytes.
     */
    public static byte[] unzipProgramma(InputStream is, String dirPath) throws IOException {
        File cartella = new File(dirPath, "PROGRAMMA");
        cartella.mkdirs();
        byte[] programma = null;
        ZipInputStream zis = new ZipInputStream(is);
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Only the entry's last path segment is kept, so every file lands flat in
                // PROGRAMMA and a later entry with the same name overwrites an earlier one.
                File file = new File(cartella, new File(entry.getName()).getName());
                // Each entry is buffered whole in memory first, so the same bytes can be written
                // to disk and, for the XML, returned.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int len;
                while ((len = zis.read(buf)) > 0) bos.write(buf, 0, len);
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(bos.toByteArray());
                fos.close();
                // Only the first entry whose name ends in .xml is returned; later .xml files are
                // written to disk but not returned.
                if (programma == null && file.getName().endsWith(".xml")) programma = bos.toByteArray();
            }
        } finally {
            zis.close();
        }
        // An archive with no .xml entry fails here even though its other files have already been
        // written.
        if (programma == null) throw new IOException("Programma assente nello zip");
        return programma;
    }

    /**
     * Fills the empty programme of the timer's event from the programme XML.
     */
    public void stringToDB(String s, DataFetchTimer timer) throws Exception {
        riempiProgramma(s, timer, false);
    }

    /**
     * Applies an update: its sessions are added or replaced, and the event's sessions it no
     * longer holds are deleted.
     */
    public void updateDBProgrammaFromString(String s, DataFetchTimer timer) throws Exception {
        riempiProgramma(s, timer, true);
    }

    /**
     * Parses at once, then writes on a background thread while isDbFilling is true; the timer then
     * reports PROGRAMMA_CARTACEO on the main thread.
     */
    private void riempiProgramma(String s, final DataFetchTimer timer, final boolean aggiornamento) throws Exception {
        // Read now, on the calling thread, so the rows keep this event even if the timer's event
        // changes before the write runs.
        final String idEvento = timer.getIdEvento();
        WauXMLDomParser parser = new WauXMLDomParser(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
        final ArrayList<ContentValues> righe = new ArrayList<ContentValues>();
        for (int i = 0; i < parser.getItemsLength(); i++) {
            Node item = parser.getItems().item(i);
            ContentValues riga = new ContentValues();
            // Id comes from the parser's item id, not from a child element, which is why the loop
            // below starts at index 1.
            riga.put("Id", parser.getItemIdByIndex(i));
            riga.put("_ID_EVENTO", idEvento);
            for (int k = 1; k < COLONNE_PROGRAMMA.length; k++) {
                Node campo = parser.getChildWithName(item, COLONNE_PROGRAMMA[k]);
                // A missing child is stored as empty text rather than NULL, so every row has all
                // seven programme columns set.
                riga.put(COLONNE_PROGRAMMA[k], campo == null ? "" : campo.getTextContent());
            }
            righe.add(riga);
        }
        // Set before the thread starts, so a reader never sees false between this call and the
        // start of the write.
        dbFilling = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();
                try {
                    // In an update the event's old rows are deleted inside the same transaction,
                    // so a failed write rolls back to the old programme instead of leaving it
                    // empty.
                    if (aggiornamento) db.delete(TABELLA_PROGRAMMA, "_ID_EVENTO=?", new String[]{idEvento});
                    for (ContentValues riga : righe) {
                        // The REPLACE applies on the (Id, _ID_EVENTO) key, so when the XML repeats
                        // a session Id only the last item with that Id is kept.
                        db.insertWithOnConflict(TABELLA_PROGRAMMA, null, riga, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.e("TCDBHelper", "programma", e);
                } finally {
                    db.endTransaction();
                    // Cleared in finally, so a failed write still ends the filling state.
                    dbFilling = false;
                }
                // Posted after the transaction ends, failed or not, so listeners run on the main
                // thread and can touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        timer.segnalaSezioneAggiornata(Sezione.TipoSezione.PROGRAMMA_CARTACEO);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the whole stream into memory, always closes it, and decodes it as UTF-8.
     */
    public String inputStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) > 0) bos.write(buf, 0, len);
        } finally {
            is.close();
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}
