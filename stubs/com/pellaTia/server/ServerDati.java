// Stand-in for the app's server (which cannot be had): a small HTTP server serving a data folder.
// Usage: ServerDati [cartellaDati (default "dati")] [porta (default 8642)]. Only the JDK is used.
package com.pellaTia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.*;

public class ServerDati {

    /** Message dates: UTC, compared by the app as strings. */
    private static final DateTimeFormatter FORMATO_MESSAGGI = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /** Change list dates (file mtimes, UTC). */
    private static final DateTimeFormatter FORMATO_MODIFICHE = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    private static final List<String> CAMPI_ANALYTICS = Arrays.asList("_LABEL", "_CATEGORY", "_ACTION", "_N_VALUE", "_D_ACTION");
    /** Fields stored per message, in this order, in messaggi.xml. */
    private static final List<String> CAMPI_MESSAGGIO = Arrays.asList("Id", "_EMAIL_MITTENTE", "_EMAIL_DESTINATARIO",
            "_ID_EVENTO", "_TESTO", "_D_INVIO", "_D_RICEZIONE", "_D_LETTURA", "_V_D_CONFRONTO", "_ID_TEMPORANEO");

    private final File cartella;
    private final File fileMessaggi;
    /** The message store; every access holds its lock. */
    private final List<Map<String, String>> messaggi = new ArrayList<>();
    private int ultimoId = 0;
    private long ultimoIstante = 0;

    private ServerDati(File cartella) throws Exception {
        this.cartella = cartella.getCanonicalFile();
        this.fileMessaggi = new File(this.cartella, "messaggi.xml");
        caricaMessaggi();
    }

    public static void main(String[] args) throws Exception {
        File cartella = new File(args.length > 0 ? args[0] : "dati");
        int porta = args.length > 1 ? Integer.parseInt(args[1]) : 8642;
        HttpServer server = avvia(cartella, porta);
        System.out.println("ServerDati: " + cartella.getAbsolutePath() + " su http://localhost:"
                + server.getAddress().getPort() + "/");
    }

    /** Starts the server on the loopback address (porta 0 = any free port) and returns it; stop() ends it. */
    public static HttpServer avvia(File cartella, int porta) throws Exception {
        ServerDati dati = new ServerDati(cartella);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        server.createContext("/", dati::gestisci);
        // Daemon workers: a test that stops the server leaves no thread behind.
        server.setExecutor(Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "ServerDati"); t.setDaemon(true); return t; }));
        server.start();
        return server;
    }

    private void gestisci(HttpExchange ex) throws IOException {
        try {
            String percorso = ex.getRequestURI().getPath();
            Map<String, String> par = leggiParametri(ex.getRequestURI().getRawQuery());
            if (percorso.equals("/sezione.do")) sezione(ex, par);
            else if (percorso.equals("/modifiche.do")) modifiche(ex, par);
            else if (percorso.equals("/model.do")) analytics(ex, par);
            else if (percorso.equals("/registra_push.do")) registraPush(ex, par);
            else if (percorso.equals("/menu_foto.do")) foto(ex, par);
            else if (percorso.startsWith("/file/")) inviaFile(ex, dentro(new File(cartella, "file"), percorso.substring(6)));
            else nonTrovato(ex);
        } catch (Exception e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) rispondi(ex, 500, "text/plain; charset=UTF-8", ("Errore: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void sezione(HttpExchange ex, Map<String, String> par) throws Exception {
        String sezione = par.getOrDefault("_SEZIONE", "");
        String idEvento = par.getOrDefault("_ID_EVENTO", "0");
        String email = par.getOrDefault("_V_EMAIL", "");
        File cartellaEvento = figlio(cartella, idEvento);
        switch (sezione) {
            case "PROGRAMMA_CARTACEO_ZIP": {
                File programma = figlio(cartellaEvento, "PROGRAMMA_CARTACEO.xml");
                if (programma == null || !programma.isFile()) { nonTrovato(ex); return; }
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream zos = new ZipOutputStream(zip)) {
                    zos.putNextEntry(new ZipEntry("PROGRAMMA_CARTACEO.xml"));
                    zos.write(Files.readAllBytes(programma.toPath()));
                    zos.closeEntry();
                }
                rispondi(ex, 200, "application/zip", zip.toByteArray());
                return;
            }
            case "PROGRAMMA_CARTACEO_UPDATE":
                inviaFile(ex, figlio(cartellaEvento, "PROGRAMMA_CARTACEO.xml"));
                return;
            case "UTENTE":
                utente(ex, figlio(cartellaEvento, "ISCRITTI.xml"), email);
                return;
            case "INVIA_MESSAGGIO":
                rispondiXml(ex, inviaMessaggio(idEvento, email, par.getOrDefault("_EMAIL_DESTINATARIO", ""),
                        par.getOrDefault("_TESTO", ""), par.getOrDefault("_ID_TEMPORANEO", "")));
                return;
            case "RICEVI_MESSAGGI":
                rispondiXml(ex, riceviMessaggi(idEvento, email, par.getOrDefault("_PARAM1", "")));
                return;
            case "LETTO_MESSAGGIO":
                rispondiXml(ex, lettoMessaggio(idEvento, email, par.getOrDefault("_EMAIL", "")));
                return;
            case "ISCRITTI": // server only
                nonTrovato(ex);
                return;
            default:
                inviaFile(ex, figlio(cartellaEvento, sezione + ".xml"));
        }
    }

    /** The ISCRITTI items whose _EMAIL equals the asking email, ignoring case. */
    private void utente(HttpExchange ex, File iscritti, String email) throws Exception {
        Document risposta = nuovoDocumento();
        Element data = risposta.getDocumentElement();
        if (iscritti != null && iscritti.isFile())
            for (Element item : items(leggiXml(iscritti)))
                if (testo(item, "_EMAIL").trim().equalsIgnoreCase(email.trim())) data.appendChild(risposta.importNode(item, true));
        rispondiXml(ex, risposta);
    }

    /** One item per section file of the event (ISCRITTI excluded); for "0" also every other event's ITEM_EVENTO. */
    private void modifiche(HttpExchange ex, Map<String, String> par) throws Exception {
        if (!"getAll".equals(par.get("fun"))) { rispondiXml(ex, azione("error", -1)); return; }
        String idEvento = par.getOrDefault("_ID_EVENTO", "");
        if (idEvento.isEmpty()) idEvento = "0";
        Document risposta = nuovoDocumento();
        Element data = risposta.getDocumentElement();
        File cartellaEvento = figlio(cartella, idEvento);
        File[] sezioni = cartellaEvento == null ? null : cartellaEvento.listFiles((d, n) -> n.endsWith(".xml"));
        if (sezioni != null) {
            Arrays.sort(sezioni);
            for (File f : sezioni) {
                String sezione = f.getName().substring(0, f.getName().length() - 4);
                if (f.isFile() && !sezione.equals("ISCRITTI")) aggiungiModifica(data, idEvento, sezione, f);
            }
        }
        File[] eventi = "0".equals(idEvento) ? cartella.listFiles(File::isDirectory) : null;
        if (eventi != null) {
            Arrays.sort(eventi);
            for (File e : eventi) {
                File item = new File(e, "ITEM_EVENTO.xml");
                if (!e.getName().equals("0") && item.isFile()) aggiungiModifica(data, e.getName(), "ITEM_EVENTO", item);
            }
        }
        rispondiXml(ex, risposta);
    }

    private void aggiungiModifica(Element data, String idEvento, String sezione, File f) {
        Element item = aggiungiItem(data, idEvento + "_" + sezione);
        aggiungi(item, "_SEZIONE", sezione);
        aggiungi(item, "_ID_EVENTO", idEvento);
        aggiungi(item, "_D_MODIFICA", FORMATO_MODIFICHE.format(
                LocalDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneOffset.UTC)));
    }

    /** dati/foto/ID.* */
    private void foto(HttpExchange ex, Map<String, String> par) throws IOException {
        String id = par.getOrDefault("_ID_FOTO", "");
        File[] trovate = new File(cartella, "foto").listFiles((d, n) -> n.startsWith(id + ".") && n.indexOf('.') == id.length());
        if (!"getImg".equals(par.get("fun")) || id.isEmpty() || trovate == null || trovate.length == 0) nonTrovato(ex);
        else inviaFile(ex, trovate[0]);
    }

    /** The file as it is; 404 when missing, outside the data folder or a folder. */
    private void inviaFile(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) { nonTrovato(ex); return; }
        String tipo = f.getName().endsWith(".xml") ? "text/xml; charset=UTF-8" : URLConnection.guessContentTypeFromName(f.getName());
        if (tipo == null) tipo = f.getName().endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        else if (tipo.startsWith("text/") && !tipo.contains("charset")) tipo += "; charset=UTF-8";
        rispondi(ex, 200, tipo, Files.readAllBytes(f.toPath()));
    }

    /** POST body "&Rows=k=v,...;k=v,...;": every row exactly the 5 analytics keys, else the whole request is refused. */
    private void analytics(HttpExchange ex, Map<String, String> par) throws Exception {
        String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String> righe = new ArrayList<>();
        boolean valido = "POST".equals(ex.getRequestMethod()) && "ANALYTICS_LOG".equals(par.get("model"))
                && "upd".equals(par.get("fun"));
        String valoreRows = null;
        for (String parte : corpo.split("&"))
            if (parte.startsWith("Rows=")) valoreRows = parte.substring(5);
        if (valoreRows == null) valido = false;
        // The app sends the rows as they are (not URL-encoded), so the body is read raw.
        for (String riga : valido ? valoreRows.split(";") : new String[0]) {
            if (riga.isEmpty()) continue;
            Map<String, String> campi = new LinkedHashMap<>();
            for (String campo : riga.split(",", -1)) {
                int uguale = campo.indexOf('=');
                if (uguale < 0 || campi.put(campo.substring(0, uguale), campo.substring(uguale + 1)) != null) valido = false;
            }
            if (campi.size() != 5 || !campi.keySet().containsAll(CAMPI_ANALYTICS)) valido = false;
            righe.add(riga);
        }
        if (!valido || righe.isEmpty()) { rispondiXml(ex, azione("error", -1)); return; }
        String prefisso = adessoUtc() + "\t" + par.getOrDefault("_ID_ANDROID", "") + "\t";
        List<String> linee = new ArrayList<>();
        for (String riga : righe) linee.add(prefisso + riga);
        aggiungiAlLog("analytics.log", linee);
        rispondiXml(ex, azione("insert", righe.size()));
    }

    private void registraPush(HttpExchange ex, Map<String, String> par) throws Exception {
        String[] campi = {"_ID_EVENTO", "_V_EMAIL", "_ID_PUSH", "_ID_ANDROID"};
        Document risposta = azione("insert", -1);
        Element item = (Element) risposta.getDocumentElement().getFirstChild().appendChild(risposta.createElement("item"));
        StringBuilder linea = new StringBuilder(adessoUtc());
        for (String c : campi) {
            linea.append('\t').append(par.getOrDefault(c, ""));
            aggiungi(item, c, par.getOrDefault(c, ""));
        }
        aggiungiAlLog("push.log", List.of(linea.toString()));
        rispondiXml(ex, risposta);
    }

    private synchronized void aggiungiAlLog(String nome, List<String> linee) throws IOException {
        try (PrintWriter w = new PrintWriter(new FileWriter(new File(cartella, nome), StandardCharsets.UTF_8, true))) {
            for (String l : linee) w.println(l.replace('\n', ' ').replace('\r', ' '));
        }
    }

    private Document inviaMessaggio(String idEvento, String mittente, String destinatario, String testo, String idTemporaneo) throws Exception {
        synchronized (messaggi) {
            if (mittente.isEmpty() || destinatario.isEmpty()) return azione("error", -1);
            Map<String, String> m = new HashMap<>();
            for (String c : CAMPI_MESSAGGIO) m.put(c, "");
            String adesso = nuovaData();
            m.putAll(Map.of("Id", String.valueOf(++ultimoId), "_EMAIL_MITTENTE", mittente, "_EMAIL_DESTINATARIO", destinatario,
                    "_ID_EVENTO", idEvento, "_TESTO", testo, "_ID_TEMPORANEO", idTemporaneo, "_D_INVIO", adesso, "_V_D_CONFRONTO", adesso));
            messaggi.add(m);
            salvaMessaggi();
            Document risposta = azione("insert", -1);
            rendiMessaggio((Element) risposta.getDocumentElement().getFirstChild(), m, mittente);
            return risposta;
        }
    }

    /** Messages of the event involving email, changed after dopo; the recipient's first fetch marks them received. */
    private Document riceviMessaggi(String idEvento, String email, String dopo) throws Exception {
        synchronized (messaggi) {
            Document risposta = nuovoDocumento();
            Element data = risposta.getDocumentElement();
            boolean cambiati = false;
            for (Map<String, String> m : messaggi) {
                boolean destinatario = m.get("_EMAIL_DESTINATARIO").equalsIgnoreCase(email);
                if (!m.get("_ID_EVENTO").equals(idEvento) || email.isEmpty()
                        || !(destinatario || m.get("_EMAIL_MITTENTE").equalsIgnoreCase(email))
                        || m.get("_V_D_CONFRONTO").compareTo(dopo) <= 0) continue;
                if (destinatario && m.get("_D_RICEZIONE").isEmpty()) {
                    String adesso = nuovaData();
                    m.put("_D_RICEZIONE", adesso);
                    m.put("_V_D_CONFRONTO", adesso);
                    cambiati = true;
                }
                rendiMessaggio(data, m, email);
            }
            if (cambiati) salvaMessaggi();
            return risposta;
        }
    }

    /** Marks read the messages from altro to email not read yet. */
    private Document lettoMessaggio(String idEvento, String email, String altro) throws Exception {
        synchronized (messaggi) {
            if (email.isEmpty() || altro.isEmpty()) return azione("error", -1);
            Document risposta = azione("update", 0);
            Element azione = (Element) risposta.getDocumentElement().getFirstChild();
            int righe = 0;
            for (Map<String, String> m : messaggi) {
                if (m.get("_ID_EVENTO").equals(idEvento) && m.get("_EMAIL_DESTINATARIO").equalsIgnoreCase(email)
                        && m.get("_EMAIL_MITTENTE").equalsIgnoreCase(altro) && m.get("_D_LETTURA").isEmpty()) {
                    String adesso = nuovaData();
                    if (m.get("_D_RICEZIONE").isEmpty()) m.put("_D_RICEZIONE", adesso);
                    m.put("_D_LETTURA", adesso);
                    m.put("_V_D_CONFRONTO", adesso);
                    rendiMessaggio(azione, m, email);
                    righe++;
                }
            }
            azione.setAttribute("rows", String.valueOf(righe));
            if (righe > 0) salvaMessaggi();
            return risposta;
        }
    }

    /** The message as seen by proprietario. */
    private void rendiMessaggio(Element padre, Map<String, String> m, String proprietario) {
        Element item = aggiungiItem(padre, m.get("Id"));
        boolean mittente = m.get("_EMAIL_MITTENTE").equalsIgnoreCase(proprietario);
        aggiungi(item, "_V_EMAIL_PROPRIETARIO", proprietario);
        aggiungi(item, "_V_EMAIL_INTERLOCUTORE", m.get(mittente ? "_EMAIL_DESTINATARIO" : "_EMAIL_MITTENTE"));
        for (String c : Arrays.asList("_EMAIL_MITTENTE", "_TESTO", "_D_INVIO", "_D_RICEZIONE", "_D_LETTURA",
                "_V_D_CONFRONTO", "_ID_TEMPORANEO"))
            aggiungi(item, c, m.get(c));
    }

    /** Now in UTC, always strictly after the last date given out (nudged by 1 ms). */
    private String nuovaData() {
        ultimoIstante = Math.max(System.currentTimeMillis(), ultimoIstante + 1);
        return FORMATO_MESSAGGI.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(ultimoIstante), ZoneOffset.UTC));
    }

    private static String adessoUtc() {
        return FORMATO_MESSAGGI.format(LocalDateTime.now(ZoneOffset.UTC));
    }

    private void caricaMessaggi() throws Exception {
        if (!fileMessaggi.isFile()) return;
        for (Element item : items(leggiXml(fileMessaggi))) {
            Map<String, String> m = new HashMap<>();
            for (String c : CAMPI_MESSAGGIO) m.put(c, testo(item, c));
            messaggi.add(m);
            ultimoId = Math.max(ultimoId, Integer.parseInt(m.get("Id")));
            if (!m.get("_V_D_CONFRONTO").isEmpty())
                ultimoIstante = Math.max(ultimoIstante, LocalDateTime.parse(m.get("_V_D_CONFRONTO"), FORMATO_MESSAGGI)
                        .toInstant(ZoneOffset.UTC).toEpochMilli());
        }
    }

    /** Rewrites messaggi.xml (through a temporary file). Called holding the store's lock. */
    private void salvaMessaggi() throws Exception {
        Document doc = nuovoDocumento();
        for (Map<String, String> m : messaggi) {
            Element item = aggiungiItem(doc.getDocumentElement(), m.get("Id"));
            for (String c : CAMPI_MESSAGGIO) if (!c.equals("Id")) aggiungi(item, c, m.get(c));
        }
        File temp = new File(cartella, "messaggi.xml.tmp");
        Files.write(temp.toPath(), serializza(doc));
        Files.move(temp.toPath(), fileMessaggi.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** An empty <data/> document. */
    private static Document nuovoDocumento() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.setXmlStandalone(true);
        doc.appendChild(doc.createElement("data"));
        return doc;
    }

    private static Document leggiXml(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    /** The <item> children of the root. */
    private static List<Element> items(Document doc) {
        List<Element> lista = new ArrayList<>();
        NodeList figli = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < figli.getLength(); i++)
            if (figli.item(i) instanceof Element && figli.item(i).getNodeName().equals("item")) lista.add((Element) figli.item(i));
        return lista;
    }

    private static String testo(Element item, String nome) {
        for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(nome)) return n.getTextContent();
        return "";
    }

    /** <item id="id"><Id>id</Id></item> appended to padre. */
    private static Element aggiungiItem(Element padre, String id) {
        Element item = (Element) padre.appendChild(padre.getOwnerDocument().createElement("item"));
        item.setAttribute("id", id);
        aggiungi(item, "Id", id);
        return item;
    }

    private static void aggiungi(Element padre, String nome, String valore) {
        padre.appendChild(padre.getOwnerDocument().createElement(nome)).setTextContent(valore);
    }

    /** <data><action type="tipo" [rows="righe"]/></data> */
    private static Document azione(String tipo, int righe) throws Exception {
        Document doc = nuovoDocumento();
        Element azione = (Element) doc.getDocumentElement().appendChild(doc.createElement("action"));
        azione.setAttribute("type", tipo);
        if (righe >= 0) azione.setAttribute("rows", String.valueOf(righe));
        return doc;
    }

    private static byte[] serializza(Document doc) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    /** base/nome for a plain name (no folder, not "." or ".."), else null. */
    private static File figlio(File base, String nome) {
        boolean semplice = !nome.isEmpty() && !nome.equals(".") && !nome.equals("..")
                && nome.indexOf('/') < 0 && nome.indexOf('\\') < 0;
        return base != null && semplice ? new File(base, nome) : null;
    }

    /** base/relativo, or null when it leaves base. */
    private static File dentro(File base, String relativo) throws IOException {
        if (base == null) return null;
        File f = new File(base, relativo).getCanonicalFile();
        return f.toPath().startsWith(base.getCanonicalFile().toPath()) ? f : null;
    }

    /** Query parameters, URL-decoded as UTF-8 (the raw text when it does not decode). */
    private static Map<String, String> leggiParametri(String query) {
        Map<String, String> par = new HashMap<>();
        if (query == null) return par;
        for (String coppia : query.split("&")) {
            if (coppia.isEmpty()) continue;
            int uguale = coppia.indexOf('=');
            par.put(decodifica(uguale < 0 ? coppia : coppia.substring(0, uguale)),
                    uguale < 0 ? "" : decodifica(coppia.substring(uguale + 1)));
        }
        return par;
    }

    private static String decodifica(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private static void rispondiXml(HttpExchange ex, Document doc) throws Exception {
        rispondi(ex, 200, "text/xml; charset=UTF-8", serializza(doc));
    }

    private static void nonTrovato(HttpExchange ex) throws IOException {
        rispondi(ex, 404, "text/plain; charset=UTF-8", "Non trovato".getBytes(StandardCharsets.UTF_8));
    }

    private static void rispondi(HttpExchange ex, int codice, String tipo, byte[] corpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codice, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(corpo); }
    }
}
