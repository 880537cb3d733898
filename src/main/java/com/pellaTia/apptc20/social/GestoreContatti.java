/*
 * Keeps an in-memory table of participants, keyed by item id, filled by repeatedly downloading and
 * parsing a "CONTATTI" resource through OnlineFinder. The constructor posts a Runnable on a
 * Handler almost at once, and each finished download posts it again 30 seconds later. pause
 * removes the pending post and resume adds one. After each download, the contacted entries saved
 * in preferences go to the shared GestoreMessaggi so it can load their conversations, and the
 * listener is notified. getIdOrdinati reads the same table to build id lists sorted by a chosen
 * field.
 */
package com.pellaTia.apptc20.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;

public class GestoreContatti {

	public static final String STATO_UTENTE = "STATO_UTENTE";
	public static final String CAMBIO_STATO = "CAMBIO_STATO";
	/**
	 * Participant id to field map with the keys _V_COGNOME, _V_NOME, _F_ONLINE, _F_SEDE, mail,
	 * _V_D_ULTIMO and _N_NON_LETTI. A download overwrites entries by id but never removes any, so
	 * ids missing from a later download stay.
	 */
	HashMap<String, HashMap<String, String>> partecipanti = new HashMap<String, HashMap<String, String>>();
	private RiscaricatiContattiListener cListener;
	private static final long INTERVALLO_REFRESH = 30000L; 
	
	private Handler timerHandler;
	private Runnable timerRunnable;
	SharedPreferences prefs;
	/**
	 * Strings of the form destinatario#idEvento#mail, as written by
	 * GestoreMessaggi.aggiungiAContattati, read back from preferences.
	 */
	Set<String> partecipantiContattati;
	
	
	public GestoreContatti(Context context){
		prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		
		timerHandler = new Handler();
		timerRunnable = new Runnable() {

			@Override
			public void run() {
				scaricaPartecipanti(context);
			}
		};
		// The no-argument Handler runs on the constructing thread's Looper; the 1 ms delay starts
		// the first download almost immediately.
		timerHandler.postDelayed(timerRunnable,1L);
	}
	
	
	private void scaricaPartecipanti(final Context context) {
		new OnlineFinder(context){
			// Each missing child becomes an empty string, so every entry has all seven keys; the
			// _EMAIL child is stored under "mail". On an exception, the items parsed before it
			// stay in the table.
			protected void doWhenFileExists(File file){
				super.doWhenFileExists(file);
				try {
					WauXMLDomParser p = new WauXMLDomParser(new FileInputStream(file));
					
					for (int i=0;i<p.getItemsLength();i++){
			    		
						String id = p.getItemIdByIndex(i);
						
			    		Node itemNode = p.getItem(id);
			    		
			    		HashMap<String,String> partecipanteSingolo = new HashMap<String,String>();
			    		Node cognomeNode = p.getChildWithName(itemNode, "_V_COGNOME");
			    		String cognome = "";
			    		if (cognomeNode!=null)
			    			cognome = cognomeNode.getTextContent();
			    		partecipanteSingolo.put("_V_COGNOME", cognome);
			    		
			    		Node nomeNode = p.getChildWithName(itemNode, "_V_NOME");
			    		String nome = "";
			    		if (nomeNode!=null)
			    			nome = nomeNode.getTextContent();
			    		partecipanteSingolo.put("_V_NOME", nome);
			    		
			    		Node onlineNode = p.getChildWithName(itemNode, "_F_ONLINE");
			    		String online = "";
			    		if (onlineNode!=null)
			    			online = onlineNode.getTextContent();
			    		partecipanteSingolo.put("_F_ONLINE", online);
			    		
			    		Node sedeNode = p.getChildWithName(itemNode, "_F_SEDE");
			    		String sede = "";
			    		if (sedeNode!=null)
			    			sede = sedeNode.getTextContent();
			    		partecipanteSingolo.put("_F_SEDE", sede);
			    		
			    		Node mailNode = p.getChildWithName(itemNode, "_EMAIL");
			    		String mail = "";
			    		if (mailNode!=null)
			    			mail = mailNode.getTextContent();
			    		partecipanteSingolo.put("mail", mail);
			    		
			    		Node dUltimoNode = p.getChildWithName(itemNode, "_V_D_ULTIMO");
			    		String dUltimo = "";
			    		if (dUltimoNode!=null)
			    			dUltimo = dUltimoNode.getTextContent();
			    		partecipanteSingolo.put("_V_D_ULTIMO", dUltimo);
			    		
			    		Node nonLettiNode = p.getChildWithName(itemNode, "_N_NON_LETTI");
			    		String nonLetti = "";
			    		if (nonLettiNode!=null)
			    			nonLetti = nonLettiNode.getTextContent();
			    		partecipanteSingolo.put("_N_NON_LETTI", nonLetti);
			    		
			    		partecipanti.put(id, partecipanteSingolo);
					}
					
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
			
			@Override
			protected void onPostExecute(File file){
				super.onPostExecute(file);
				// The preference is null until something has been contacted, and then no
				// conversations are loaded.
				partecipantiContattati = prefs.getStringSet("com.pellaTia.apptc20.CONTATTATI", null);
				if (partecipantiContattati!=null)
					GestoreMessaggi.getNewInstance(context).scaricaMessaggi(partecipantiContattati);
				if (cListener!=null){
					cListener.onScaricati();
					// onScaricati fires after every download, even a failed one;
					// onPartecipantiPieno fires only when the table holds at least one entry.
					if (partecipanti.size()>0)
						cListener.onPartecipantiPieno();
				}
				// Posted whenever a download ends, so a download already running when pause is
				// called still schedules the next one.
				timerHandler.postDelayed(timerRunnable,INTERVALLO_REFRESH);
				
			}
			
		}.execute("CONTATTI");
		
	}


	public HashMap<String, String> getPartecipante(String id) {
		return partecipanti.get(id);
	}
	
	/**
	 * With soloContattati the list holds the contacted strings rather than the table's keys. Ids
	 * with no table entry compare as "a". With campo "_V_D_ULTIMO" the order is reversed, so "b"
	 * comes before "a". A null campo returns the list in set iteration order.
	 */
	public ArrayList<String> getIdOrdinati(final String campo, boolean soloContattati) {
		// Reloads from preferences while the cached set is null or empty; the default keeps it
		// non-null.
		if (partecipantiContattati==null || partecipantiContattati.size()==0)
			partecipantiContattati= prefs.getStringSet("com.pellaTia.apptc20.CONTATTATI", new HashSet<String>());
		ArrayList<String> sorted;
		if (soloContattati)
			sorted = new ArrayList<String>(partecipantiContattati);
		else
			sorted = new ArrayList<String>(partecipanti.keySet());
		if (campo!=null){
			Collections.sort(sorted, new Comparator<String>() {
				
				@Override
				public int compare(String id1, String id2) {
					String p1=partecipanti.get(id1)!=null?partecipanti.get(id1).get(campo):"a";
					String p2=partecipanti.get(id2)!=null?partecipanti.get(id2).get(campo):"a";
					int result = p1.compareToIgnoreCase(p2);
					if (campo.equals("_V_D_ULTIMO"))
						return result*-1;
					return result;
				}
			});
		}
		return sorted;
	}

	public RiscaricatiContattiListener getcListener() {
		return cListener;
	}

	public void setcListener(RiscaricatiContattiListener cListener) {
		this.cListener = cListener;
	}
	
	public void pause(){
		timerHandler.removeCallbacks(timerRunnable);
	}
	
	/**
	 * Does not check whether a run is already pending, so calling it twice without pause queues
	 * two runs.
	 */
	public void resume(){
		timerHandler.postDelayed(timerRunnable,1L);
	}
	
	/**
	 * Callbacks fired on the Handler's thread after each download completes.
	 */
	public interface RiscaricatiContattiListener{
		void onScaricati();
		void onPartecipantiPieno();
	}
	

}
