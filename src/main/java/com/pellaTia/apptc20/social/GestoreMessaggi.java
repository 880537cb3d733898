/*
 * Keeps per-interlocutor message maps for the current event, polls the server every 5 seconds for
 * new messages, and stores each conversation in its own serialized file. getNewInstance hands out
 * one shared instance, whose constructor starts the polling runnable. Each poll asks for messages
 * newer than a stored comparison timestamp, merges them into the maps, saves the conversations it
 * touched, records those interlocutors as contacted and moves the timestamp forward. A message is
 * a four-element list: its text, "1" or "0" for whether it is the user's own, a state ("I", "R",
 * "L" or empty) and its send date-time text. addMsg shows a placeholder under a temporary id until
 * a later poll replaces it, and notificaLettura marks incoming messages read both locally and on
 * the server.
 */
package com.pellaTia.apptc20.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.w3c.dom.Node;

public class GestoreMessaggi {

	public static final String RICEVI_MESSAGGI = "RICEVI_MESSAGGI";
	public static final String INVIA_MESSAGGIO = "INVIA_MESSAGGIO";
	public static final String LETTO_MESSAGGIO = "LETTO_MESSAGGIO";
	private String idEvento, mail;
	private SharedPreferences prefs;
	/**
	 * Interlocutor email to (message id to four-element message list). getMessaggi fills it lazily
	 * from disk.
	 */
	private HashMap<String, HashMap<String, ArrayList<String>>> mappaMessaggiPerUtente;
	private static final long INTERVALLO_REFRESH = 5000L;

	private Handler timerHandler;
	private Runnable timerRunnable;
	private NovitaMessaggiListener mListener, cListener;
	private Context context;
	/**
	 * Shared instance. pulisci only clears this reference and leaves the old instance's timer
	 * untouched.
	 */
	private static GestoreMessaggi myGm;
	private Set<String> partecipantiContattati;
	/**
	 * Set by pause and cleared when the runnable runs. onPostExecute reposts only while it is
	 * false and resume posts only while it is true, so the two paths do not both schedule a run.
	 */
	private boolean handlerStopped=false;

	public GestoreMessaggi(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		// Read once here and may be empty; aggiungiAContattati reads it again while it is empty.
		mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
		mappaMessaggiPerUtente = new HashMap<String, HashMap<String, ArrayList<String>>>();

		timerHandler = new Handler();
		timerRunnable = new Runnable() {

			@Override
			public void run() {
				Log.i("SCARICA NOVITA MESSAGGI","RUN");
				handlerStopped=false;
				scaricaNovitaMessaggi(context);
			}
		};
		timerHandler.postDelayed(timerRunnable,1);
	}

	/**
	 * Returns the existing instance when there is one; the context is used only when the instance
	 * is first created.
	 */
	public static synchronized GestoreMessaggi getNewInstance(Context context) {
		if (myGm == null)
			myGm = new GestoreMessaggi(context);
		return myGm;
	}

	public void scaricaNovitaMessaggi(final Context context) {
		// With no stored value, a fixed early default is sent, so the first poll asks for all
		// messages.
		final String dConfronto = prefs.getString("com.pellaTia.apptc20.D_CONFRONTO" + idEvento, "1958-12-30 00:00:00.000");
		Log.i("SCARICA NOVITA MESSAGGI","SCARICO");
				new OnlineFinder(context) {
					protected void doWhenFileExists(File file) {
						super.doWhenFileExists(file);

						try {
							WauXMLDomParser p = new WauXMLDomParser(new FileInputStream(file));
							
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
							
							// Starts from the stored date and ends as the latest _V_D_CONFRONTO
							// seen. For example, a stored "…00:00.000" and items at "…00:05.000"
							// and "…00:03.000" leave "…00:05.000".
							Date newDConfronto = sdf.parse(dConfronto);
							
							ArrayList<String> daSalvare = new ArrayList<String>();
							ArrayList<String> daNotificareSeAperti = new ArrayList<String>();
							for (int i = 0; i < p.getItemsLength(); i++) {
								Node item = p.getItems().item(i);
								Node emailInterlocutoreNode = p.getChildWithName(item, "_V_EMAIL_INTERLOCUTORE");
								String emailInterlocutore = "";
								if (emailInterlocutoreNode != null)
									emailInterlocutore = emailInterlocutoreNode.getTextContent();
								
								// Items with no interlocutor are skipped entirely, and their dates
								// do not move the timestamp.
								if (!"".equals(emailInterlocutore)){
									if (!daSalvare.contains(emailInterlocutore))
										daSalvare.add(emailInterlocutore);
									
									HashMap<String, ArrayList<String>> mappaInternaADestinatario = getMessaggi(emailInterlocutore);
									
									if (mappaInternaADestinatario == null)
										mappaInternaADestinatario = new HashMap<String, ArrayList<String>>();
									
									
									Node idMessaggioNode = p.getChildWithName(item, "Id");
									String idMessaggio = "";
									if (idMessaggioNode != null)
										idMessaggio = idMessaggioNode.getTextContent();
									if (!"".equals(idMessaggio)) {
										Node dConfrontoNode = p.getChildWithName(item, "_V_D_CONFRONTO");
										String dC = "";
										if (dConfrontoNode != null)
											dC = dConfrontoNode.getTextContent();
										if (!"".equals(dC)) {
											Date dData = sdf.parse(dC);
											if (dData.after(newDConfronto)){
												newDConfronto = dData;
											}
										}
										//se non c'è già un messaggio con quell'id posso provare a cambiare il messaggio temporaneo
										if (mappaInternaADestinatario.get(idMessaggio)==null){
											Node idTemporaneoNode = p.getChildWithName(item, "_ID_TEMPORANEO");
											String idTemporaneo = "";
											if (idTemporaneoNode!=null)
												idTemporaneo = idTemporaneoNode.getTextContent();
											if (!"".equals(idTemporaneo)){
												// Example: addMsg stored a placeholder under
												// "12345". A server item with Id "88" and
												// _ID_TEMPORANEO "12345" removes "12345" before "88"
												// is added, so the message shows once.
												mappaInternaADestinatario.remove(idTemporaneo);
											}
										}
										
										// mio is false here, so the own-message flag comes from
										// comparing the sender with the owner.
										aggiungiMessaggioAllaMappa(p, item, mappaInternaADestinatario, idMessaggio,
												false);
										
										mappaMessaggiPerUtente.put(emailInterlocutore, mappaInternaADestinatario);
									}
								}
							}
							// Each conversation is written once per poll, after all items are
							// merged; aggiungiAContattati commits preferences for every email.
							for (String email : daSalvare){
								salvaMessaggi(email);
								aggiungiAContattati(email);
							}

							SharedPreferences.Editor pEditor = prefs.edit();
							// Reached only when the whole parse succeeds. After an exception the
							// old timestamp stays, so the next poll asks for the same range again.
							pEditor.putString("com.pellaTia.apptc20.D_CONFRONTO"+idEvento, sdf.format(newDConfronto));
							pEditor.commit();

							
						} catch (Exception e) {
							ContainerActivity.handleException(e);
						}

					}

					// Listeners are notified even when parsing failed.
					protected void onPostExecute(File file){
						super.onPostExecute(file);
						// Rescheduled on every completion until pause; after a pause, resume
						// posts the next run.
						if (!handlerStopped)
							timerHandler.postDelayed(timerRunnable,INTERVALLO_REFRESH);
						Log.i("SCARICA NOVITA MESSAGGI", "RINVIATO");
						if (mListener!=null)
							mListener.onNovitaMessaggi();
						if (cListener!=null)
							cListener.onNovitaMessaggi();
					}
					

					
				}.execute(RICEVI_MESSAGGI, dConfronto);
			
	}

	/**
	 * Builds files/<idEvento>/messaggi_<email>.ext. The canonical parent must be the event folder,
	 * so an email such as "a/b" gives parent "messaggi_a", fails the check and throws IOException.
	 */
	private File fileMessaggi(String emailInterlocutore) throws IOException {
		File cartella = new File(context.getFilesDir().getAbsolutePath()+File.separator+idEvento);
		File file = new File(cartella, "messaggi_"+emailInterlocutore+".ext");
		File parent = file.getCanonicalFile().getParentFile();
		if (parent == null || !parent.equals(cartella.getCanonicalFile()))
			throw new IOException("Percorso non valido per " + emailInterlocutore);
		return file;
	}

	private void salvaMessaggi(String emailInterlocutore) throws FileNotFoundException, IOException {
		// Replaces the whole file with the current map; exceptions reach the caller's catch block.
		FileOutputStream fo = new FileOutputStream(fileMessaggi(emailInterlocutore));
		ObjectOutputStream os = new ObjectOutputStream(fo);
		os.writeObject(mappaMessaggiPerUtente.get(emailInterlocutore));
		os.close();
	}
	
	/**
	 * Any failure (no file, rejected path, unreadable data) returns null, which getMessaggi turns
	 * into an empty map.
	 */
	private HashMap<String, ArrayList<String>> prendiMessaggiSalvati(String emailInterlocutore){
		try {
			FileInputStream fi = new FileInputStream(fileMessaggi(emailInterlocutore));
			ObjectInputStream is = new ObjectInputStream (fi);
			@SuppressWarnings("unchecked")
			HashMap<String, ArrayList<String>> mappa = (HashMap<String, ArrayList<String>>)is.readObject();
			is.close();
			return mappa;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Stores the placeholder [testo, "1", "I", send time], redraws, then sends it. adapter must be
	 * non-null because onPostExecute uses it whether or not mListener is set.
	 */
	public void addMsg(final String interlocutore, final String testo, final MessaggiAdapter adapter) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// UTC milliseconds as text. It keys the placeholder until the server returns the real id.
		final String idTemporaneo = Long.toString(calendar.getTimeInMillis());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// SimpleDateFormat uses the device's default time zone, so this text is local time even
		// though the Calendar is in UTC.
		String dataInvio = sdf.format(calendar.getTime());
		ArrayList<String> messaggio = new ArrayList<String>();
		messaggio.add(testo);
		messaggio.add("1");
		messaggio.add("I");
		messaggio.add(dataInvio);

		HashMap<String, ArrayList<String>> mappa = getMessaggi(interlocutore);
		mappa.put(idTemporaneo, messaggio);
		mappaMessaggiPerUtente.put(interlocutore, mappa);
		if (mListener!=null){
			mListener.onNovitaMessaggi();
			Log.i("MESSAGGIO INVIATO","novità messaggi");
		}
		else{
			adapter.notifyDataSetChanged();
			Log.i("MESSAGGIO INVIATO","notifica all'adapter");
		}
		String web = "";
		try {
			// The temporary id is appended unencoded because it holds only digits.
			web = new XmlUrlCreator(context).getRemoteUrl(INVIA_MESSAGGIO) + "&_EMAIL_DESTINATARIO=" + URLEncoder.encode(interlocutore, "UTF-8") + "&_TESTO="
					+ URLEncoder.encode(testo, "UTF-8") + "&_ID_TEMPORANEO=" + idTemporaneo;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		new UrlConnectionTask<String>(context) {

			@Override
			protected String processResponse(InputStream is) {
				try {
					WauXMLDomParser p = new WauXMLDomParser(is);
					return p.getDirectChildAttribute("action", "type").getTextContent();
				} catch (Exception e) {
					e.printStackTrace();
					return "error";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs whatever the response is, including "error", so the interlocutor is
				// recorded as contacted either way.
				aggiungiAContattati(interlocutore);
				adapter.notifyDataSetChanged();
				super.onPostExecute(result);
			}

		}.execute(web);
	}

	public void notificaLettura(final String interlocutore) {
		Log.i("NOTIFICA LETTURA","segno in locale");
		HashMap<String, ArrayList<String>> mappa = getMessaggi(interlocutore);
		if (mappa!=null){
			for (ArrayList<String> lista : mappa.values()) {
				// Index 1 is the own-message flag: only incoming messages ("0") have their state
				// at index 2 set to "L".
				String letto = lista.get(1);
				if (letto.equals("0"))
					lista.set(2, "L");
			}
			mappaMessaggiPerUtente.put(interlocutore, mappa);
		}
		if (cListener!=null)
			cListener.onNovitaMessaggi();
		String emailParam;
		try {
			emailParam = URLEncoder.encode(interlocutore, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			emailParam = interlocutore;
		}
		// If encoding fails, the raw address is sent.
		String web = new XmlUrlCreator(context).getRemoteUrl(LETTO_MESSAGGIO) + "&_EMAIL=" + emailParam;
		Log.i("NOTIFICA LETTURA","segno in remoto");
		new UrlConnectionTask<String>(context) {

			@Override
			protected String processResponse(InputStream is) {
				try {
					WauXMLDomParser p = new WauXMLDomParser(is);
					return p.getDirectChildAttribute("action", "type").getTextContent();
				} catch (Exception e) {
					e.printStackTrace();
					return "error";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				Log.i("NOTIFICA LETTURA", "segnato in remoto");
				super.onPostExecute(result);
			}

		}.execute(web);
	}

	/**
	 * Never returns null; it loads from disk or caches an empty map. Callers get the cached object
	 * itself, so changes they make show up in later reads.
	 */
	public HashMap<String, ArrayList<String>> getMessaggi(String interlocutore) {
		if (!mappaMessaggiPerUtente.containsKey(interlocutore)){
			HashMap<String, ArrayList<String>> mappa=prendiMessaggiSalvati(interlocutore);
			if (mappa==null)
				mappa = new HashMap<String, ArrayList<String>>();
			mappaMessaggiPerUtente.put(interlocutore, mappa);
		}
		return mappaMessaggiPerUtente.get(interlocutore);
	}

	private void aggiungiMessaggioAllaMappa(WauXMLDomParser p, Node item, HashMap<String, ArrayList<String>> messaggi,
			String idMessaggio, boolean mio) {
		ArrayList<String> messaggioSingolo = new ArrayList<String>();
		Node testoMessaggioNode = p.getChildWithName(item, "_TESTO");
		String testoMessaggio = "";
		if (testoMessaggioNode != null)
			testoMessaggio = testoMessaggioNode.getTextContent();
		messaggioSingolo.add(testoMessaggio);

		Node emailProprietarioNode = p.getChildWithName(item, "_V_EMAIL_PROPRIETARIO");
		String emailProprietario = "";
		if (emailProprietarioNode != null)
			emailProprietario = emailProprietarioNode.getTextContent();
		Node emailMittenteNode = p.getChildWithName(item, "_EMAIL_MITTENTE");
		String emailMittente = "";
		if (emailMittenteNode != null)
			emailMittente = emailMittenteNode.getTextContent();
		// Equal ignoring case gives "1". Two empty emails are also equal, so a message with
		// neither child counts as the user's own.
		int miEInvia = emailMittente.compareToIgnoreCase(emailProprietario);
		messaggioSingolo.add(mio?"1":miEInvia == 0 ? "1" : "0");

		Node dataInvioNode = p.getChildWithName(item, "_D_INVIO");
		//PRENDIAMO LA DATA DI INVIO
		String dataEOra = "";
		if (dataInvioNode != null)
			dataEOra = dataInvioNode.getTextContent();
		
		String stato = "";

		Node dataLetturaNode = p.getChildWithName(item, "_D_LETTURA");
		String dataLettura = "";
		if (dataLetturaNode != null)
			dataLettura = dataLetturaNode.getTextContent();
		// The state is "L" if there is a read date, otherwise "R" if there is a receipt or send
		// date, otherwise empty.
		if (!"".equals(dataLettura))
			stato = "L";
		else {
			Node dataRicezioneNode = p.getChildWithName(item, "_D_RICEZIONE");
			String dataRicezione = "";
			if (dataRicezioneNode != null)
				dataRicezione = dataRicezioneNode.getTextContent();
			if (!"".equals(dataRicezione) || !"".equals(dataEOra))
				stato = "R";
		}
		// Overrides the state with "I" and uses the current time as the date; the poll passes
		// false, so this does not run there.
		if (mio){
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			dataEOra = sdf.format(calendar.getTime());
			stato="I";
		}
		
		messaggioSingolo.add(stato);
		messaggioSingolo.add(dataEOra);

		messaggi.put(idMessaggio, messaggioSingolo);
	}

	public int contaMessaggiNonLetti(String id) {
		int nonLetti = 0;
		String[] splittato = id.split("#");
		if (mappaMessaggiPerUtente != null && mappaMessaggiPerUtente.containsKey(splittato[0])
				&& mappaMessaggiPerUtente.get(splittato[0]) != null) {
			Collection<ArrayList<String>> messaggi = mappaMessaggiPerUtente.get(splittato[0]).values();
			for (ArrayList<String> messaggio : messaggi) {
				if ("0".equals(messaggio.get(1)) && !"L".equals(messaggio.get(2)))
					nonLetti++;
			}
		}
		return nonLetti;
	}

	/**
	 * Sorts ids by send date text in ascending order. With the fixed yyyy-MM-dd HH:mm:ss.SSS
	 * format, text order matches time order, so "…10:00:01.000" comes before "…10:00:02.000".
	 */
	public ArrayList<String> getIdOrdinati(final String interlocutore) {
		HashMap<String, ArrayList<String>> mappa = getMessaggi(interlocutore);
		ArrayList<String> sorted = new ArrayList<String>(mappa.keySet());

		Collections.sort(sorted, new Comparator<String>() {

			@Override
			public int compare(String id1, String id2) {
				String d1 = getMessaggio(interlocutore, id1).get(3);
				String d2 = getMessaggio(interlocutore, id2).get(3);
				return d1.compareTo(d2);
			}
		});

		return sorted;
	}

	public ArrayList<String> getMessaggio(String interlocutore, String id) {
		return getMessaggi(interlocutore).get(id);
	}

	public void setMListener(NovitaMessaggiListener mListener) {
		this.mListener = mListener;
	}
	
	public void removeMListener(){
		mListener = null;
	}

	public void setCListener(NovitaMessaggiListener cListener) {
		this.cListener = cListener;
	}
	
	public void removeCListener(){
		cListener = null;
	}

	public void pause() {
		Log.i("RUNNABLE", "REMOVE CALLBACKS");
		timerHandler.removeCallbacks(timerRunnable);
		// Stops an in-flight poll from rescheduling when it completes.
		handlerStopped=true;
	}

	/**
	 * Posts with the full 5-second delay, and only after pause, because a running cycle
	 * reschedules itself.
	 */
	public void resume() {
		if (handlerStopped){
			Log.i("RUNNABLE", "RESUME");
			timerHandler.postDelayed(timerRunnable,INTERVALLO_REFRESH);
		}
		else
			Log.i("RUNNABLE", "NOT RESUMING, already going");
	}

	/**
	 * Adds "destinatario#idEvento#mail" to a copy of the stored set; adding an entry already there
	 * changes nothing. commit writes synchronously on every call.
	 */
	public void aggiungiAContattati(String destinatario) {
		String stringaPerCaricamento;
		if (mail==null || "".equals(mail))
			mail = prefs.getString("com.pellaTia.apptc20.EMAIL"+idEvento, "");
		stringaPerCaricamento = destinatario+"#"+idEvento+"#"+mail;
		if (partecipantiContattati==null)
			partecipantiContattati = new HashSet<String>(prefs.getStringSet("com.pellaTia.apptc20.CONTATTATI",
					new HashSet<String>()));
		if (!partecipantiContattati.contains(stringaPerCaricamento)){
			partecipantiContattati.add(stringaPerCaricamento);
		}
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putStringSet("com.pellaTia.apptc20.CONTATTATI", partecipantiContattati);
		prefEditor.commit();
	}

	public void pulisci() {
		Log.i("PULISCI","PULISCI");
		myGm = null;
	}

	/**
	 * Loads, from cache or disk, the conversation for the email before the first '#' of each
	 * contacted entry.
	 */
	public void scaricaMessaggi(Set<String> set) {
		for (String id : set){
			String[] splittato = id.split("#");
			mappaMessaggiPerUtente.put(splittato[0], getMessaggi(splittato[0]));
		}
		
	}

	/**
	 * Called after every poll and when a message is marked read or sent.
	 */
	public interface NovitaMessaggiListener {

		void onNovitaMessaggi();

	}

}
