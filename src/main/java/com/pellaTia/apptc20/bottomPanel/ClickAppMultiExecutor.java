/*
 * Runs the action behind a menu item that a WauXMLDomParser describes. invoke stores the item,
 * parser, context and callback in fields, then downloads the advertising list. If an ad remains
 * for the item it opens AdsActivity and leaves the click waiting; otherwise it clears the waiting
 * flag and calls clicca at once. clicca dispatches on the item's _TIPO: some types start another
 * activity or an external viewer, some build a fragment that openFrag logs and hands to the
 * MenuDinamicoSceltaSelezionata callback, and photos, videos, PDFs and web pages go through
 * helpers or background tasks that open their own screens. The casts require the context to be an
 * Activity, and for tap logging a TecnoConferenceActivity.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.fragments.EventiMultiFragment;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.MULTISchedaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.VersionNumberFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.utils.OpenUrlTask;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public abstract class ClickAppMultiExecutor {

    /**
     * Holds the task built by the most recent WEB click; each WEB click replaces it.
     */
    public static OpenUrlTask urlTask;
    private Context context;
    private MenuDinamicoSceltaSelezionata onSceltoElemento;
    private WauXMLDomParser itemParser;
    private Node scelto;
    /**
     * While true, clicca does nothing. In this class only invoke clears it and nothing sets it
     * back, so once cleared, later clicca calls on the same instance run at once.
     */
    private boolean aspettaUtente = true;

    public void invoke(WauXMLDomParser itemParser, Context context, Fragment fragment, MenuDinamicoSceltaSelezionata onSceltoElemento, Node scelto) {
        this.context = context;
        this.itemParser = itemParser;
        this.onSceltoElemento = onSceltoElemento;
        this.scelto = scelto;
        try {
            // Read before the download starts and kept final, so the callback below can filter the
            // ads by this item.
            final String item = itemParser.getDirectChild("_ID_ITEM").getTextContent();
            new OnlineFinder(context) {
                @Override
                protected void onPostExecute(File file) {
                    super.onPostExecute(file);
                    if (file != null) {
                        try {
                            WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(file));
                            // The filter is given the _D_INIZIO and _D_FINE field names and this
                            // item's _ID_ITEM; the count left afterwards decides whether an ad is
                            // shown.
                            parser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", item);

                            //carico la pubblicità
                            if (parser.getItemsLength() > 0) {

                                Intent intent = new Intent(context, AdsActivity.class);

                                intent.putExtra("item", item);
                                intent.putExtra("tipo", "ADVERTISING_APP");
                                // Started from the fragment with request code 0. aspettaUtente
                                // stays true, so clicca stays inert until a caller clears it and
                                // calls it again.
                                fragment.startActivityForResult(intent, 0);

                            } else {

                                setAspettaUtente(false);
                                try {
                                    clicca();
                                } catch (Exception e) {
                                    // the ads file is sound: only the click failed
                                    ContainerActivity.handleException(e);
                                }
                            }

                        } catch (final Exception e) {
                            file.delete();
                            ContainerActivity.handleException(e);
                        }
                    } else {
                        // Without an ads file only an OK dialog appears; clicca is not called, so
                        // the item's own action does not run.
                        new AlertDialog.Builder(context).setNeutralButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).setMessage(context.getString(R.string.errore_download)).create().show();
                    }
                }
            }.execute("ADVERTISING_APP");
        } catch (Exception e) {
            ContainerActivity.handleException(e);
        }

    }

    public boolean isAspettaUtente() {
        return aspettaUtente;
    }

    public void setAspettaUtente(boolean aspettaUtente) {
        this.aspettaUtente = aspettaUtente;
    }

    public void clicca() throws IOException, SAXException, ParserConfigurationException {
        if (!isAspettaUtente()) {


            // Both fields are read for every type; Id goes into args as ID_QUESTO_ITEM and is the
            // key used when the tap is logged.
            String tipo = itemParser.getDirectChild("_TIPO").getTextContent();
            String id = itemParser.getDirectChild("Id").getTextContent();
            Fragment frammento = null;
            Bundle args = new Bundle();
            args.putString("ID_QUESTO_ITEM", id);

            if (tipo.equals("EVENTO")) {
                String idEvento = itemParser.getDirectChild("_CONTENUTO").getTextContent();
                Intent i = new Intent(context, PreLoginActivity.class);
                i.putExtra("idEvento", idEvento);
                // NO_HISTORY keeps the pre-login screen off the back stack. The result comes back
                // with request code 15, and the return skips openFrag, so this type is logged only
                // by the logEvent call with "APP"/"EVENTO".
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                ((TecnoConferenceActivity) context).logEvent(idEvento, "APP", "EVENTO", 1);
                ((AppActivity) context).startActivityForResult(i, 15);
                return;
            } else if (tipo.equals("LUOGHI")) {
                frammento = new LuoghiListaFragment();
            } else if (tipo.equals("VIDEO")) {
                String tipoCaricamento = itemParser.getDirectChild("TipoCaricamento").getTextContent();
                // With TipoCaricamento "0", Src is appended to the indirizzo address and played in
                // PlayerFragment. With any other value, Src is used as a full address in a
                // WebPageFragment.
                if ("0".equals(tipoCaricamento)) {
                    startVideo(itemParser);
                } else {
                    startYouTubeVideo(itemParser, args);
                }
            } else if (tipo.equals("EVENTI")) {

                frammento = new EventiMultiFragment();
                String idCat = itemParser.getDirectChild("_CONTENUTO").getTextContent();
                args.putString("idCat", idCat);
                // For EVENTI the _F_LINK_ESTERNI field is passed to the fragment as "ordinamento".
                String ordinamento = itemParser.getDirectChild("_F_LINK_ESTERNI").getTextContent();
                args.putString("ordinamento", ordinamento);
            } else if (tipo.equals("WEB")) {
                String url = Html.fromHtml(itemParser.getDirectChild("_CONTENUTO").getTextContent()).toString();
                final String fRememberBarcode;
                final String msgBarcode;
                // stringaLink "0" means the remembered-barcode URL opens inside the app; any other
                // value opens it in an external ACTION_VIEW activity.
                String stringaLink = Html.fromHtml(itemParser.getDirectChild("_F_LINK_ESTERNI").getTextContent()).toString();
                // The barcode fields are optional; when absent, remembering is off ("0") and the
                // scan message is empty.
                if (itemParser.getDirectChild("_F_CACHE_BARCODE") != null) {
                    fRememberBarcode = Html.fromHtml(itemParser.getDirectChild("_F_CACHE_BARCODE").getTextContent()).toString();
                } else {
                    fRememberBarcode = "0";
                }
                if (itemParser.getDirectChild("_TESTO_SCANSIONE") != null) {
                    msgBarcode = Html.fromHtml(itemParser.getDirectChild("_TESTO_SCANSIONE").getTextContent()).toString();
                } else {
                    msgBarcode = "";
                }
                try {
                    SharedPreferences settings = context.getSharedPreferences(
                            "com.pellaTia.apptc20", Context.MODE_PRIVATE);
                    // Each placeholder is replaced by its URL-encoded value, so a stored COD_APP
                    // of "A B" turns "cod=[COD_APP]" into "cod=A+B".
                    url = url.replace("[COD_APP]", URLEncoder.encode(settings.getString("com.pellaTia.apptc20.COD_APP", ""), "utf-8"));
                    String idEvento = StringUtils.getIdEvento(settings);
                    url = url.replace("[ID_EVENTO]", URLEncoder.encode(idEvento, "utf-8"));
                    File fileSottoscrizione = null;
                    try {
                        fileSottoscrizione = GenericUtils.getFileUtente(context, idEvento);
                    }catch(NullPointerException e){}
                    if (fileSottoscrizione != null && fileSottoscrizione.exists()) {
                        try {
                            WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(fileSottoscrizione));
                            // Surname, name and email all come from the first item of the user
                            // file.
                            url = url.replace("[COGNOME]", URLEncoder.encode(Html.fromHtml(parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(0)), "_COGNOME").getTextContent()).toString(), "utf-8"));
                            url = url.replace("[NOME]", URLEncoder.encode(Html.fromHtml(parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(0)), "_NOME").getTextContent()).toString(), "utf-8"));
                            url = url.replace("[USERNAME]", URLEncoder.encode(Html.fromHtml(parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(0)), "_EMAIL").getTextContent()).toString(), "utf-8"));
                        } catch (Exception e) {
                            ContainerActivity.handleException(e);
                        }
                    } else {
                        // Without a user file, [COGNOME] and [NOME] are emptied and [USERNAME]
                        // becomes NO_LOGIN, so "u=[USERNAME]" turns into "u=NO_LOGIN".
                        url = url.replace("[COGNOME]", URLEncoder.encode("", "utf-8"));
                        url = url.replace("[NOME]", URLEncoder.encode("", "utf-8"));
                        url = url.replace("[USERNAME]", URLEncoder.encode("NO_LOGIN", "utf-8"));
                    }


                } catch (UnsupportedEncodingException e) {
                    ContainerActivity.handleException(e);
                }

                // urlTask is static, so the scanner's result reaches it; goToWebPageFragment reads
                // its own task's URL, which a later click does not replace.
                urlTask = new OpenUrlTask((Activity) context, url, stringaLink, "0", null, fRememberBarcode, msgBarcode) {
                    @Override
                    protected void goToWebPageFragment() {
                        WebPageFragment fr = new WebPageFragment(getUrl());
                        fr.fRememberBarcode = fRememberBarcode;
                        WebPageFragment.barcodeMessage = msgBarcode;
                        // shown here without openFrag: the tap's row is logged once, at the end of clicca
                        fr.setArguments(args);
                        // The web page is delivered with a null title.
                        onSceltoElemento.onSceltoFrammento(fr, null);
                    }
                };

                if ((url.contains("[BARCODE]")) && ("1".equals(fRememberBarcode))) {
                    //se ho memorizzato un valore valido
                    SharedPreferences prefs =
                            context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                    // The key is built from the substituted URL, which still contains [BARCODE]:
                    // for "scan?c=[BARCODE]" it is
                    // "com.pellaTia.apptc20.BARCODE.0.scan?c=[BARCODE]". A non-empty stored value
                    // replaces the whole URL.
                    String memorizedBarcodeValue = prefs.getString("com.pellaTia.apptc20.BARCODE.0." +
                            url, "");
                    if (!"".equals(memorizedBarcodeValue)) {
                        url = memorizedBarcodeValue;
                        // The in-app case falls through to openFrag and is logged there. The
                        // external case returns here, so that tap is not logged.
                        if ("0".equals(stringaLink)) {
                            frammento = new WebPageFragment(url);
                            ((WebPageFragment) frammento).fRememberBarcode = fRememberBarcode;
                            WebPageFragment.barcodeMessage = msgBarcode;
                        } else {

                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(i);
                            return;
                        }
                    } else {
                        // No remembered value, so the scanner is launched with the scan message.
                        // frammento stays null, so openFrag below only logs the tap.
                        GenericUtils.getBarcodeActivity((Activity) context, msgBarcode);
                    }
                } else if (url.contains("[BARCODE]")) {
                    GenericUtils.getBarcodeActivity((Activity) context, msgBarcode);
                } else {
                    // With no [BARCODE] placeholder the task runs at once and decides how to open
                    // the URL.
                    urlTask.execute();
                }
            } else if (tipo.equals("FOTO")) {
                apriSlideFoto(itemParser);
            } else if (tipo.equals("PDF")) {
                showPdf(itemParser);
            } else if (tipo.equals("LISTA")) {
                // The list is built from the "item" children of the scelto node that invoke
                // stored.
                WauXMLDomParser parser = new WauXMLDomParser(itemParser.getAllChildsWithName(scelto, "item"), null, null, null);
                frammento = new MULTIListaFragment();
                ((MULTIListaFragment) frammento).setDomParser(parser);
            } else if (tipo.equals("SCHEDA")) {
                frammento = new MULTISchedaFragment();
                // _TITOLO and FotoURL are required here; a missing _CONTENUTO becomes an empty
                // string.
                args.putString("Titolo", itemParser.getDirectChild("_TITOLO").getTextContent());
                if (itemParser.getDirectChild("_CONTENUTO") != null) {
                    args.putString("Contenuto", itemParser.getDirectChild("_CONTENUTO").getTextContent());
                } else {
                    args.putString("Contenuto", "");
                }
                args.putString("url", itemParser.getDirectChild("FotoURL").getTextContent());
            } else if (tipo.equals("INFORMAZIONI")) {
                frammento = new InformazioniCategorieFragment();
            } else if (tipo.equals("NEWS_APP")) {
                frammento = new NewsFragment();
            } else if (tipo.equals("CONTROLLO_VERSIONE")) {
                frammento = new VersionNumberFragment();
            }
            // Reached by every type except EVENTO and the external barcode case. For VIDEO, FOTO,
            // PDF, WEB without a remembered barcode, and any unmatched _TIPO, frammento is null,
            // so openFrag only logs the tap.
            openFrag(frammento, args, tipo, id, null);
        }

    }


    /**
     * Logs the tap, unless it is a LISTA, then hands a non-null fragment to the callback. clicca
     * always passes a null titolo.
     */
    private void openFrag(Fragment frammento, Bundle args, String tipo, String id, String titolo) {

        // Chiamo le statistiche
        if (!"LISTA".equals(tipo)) {
            SharedPreferences settings = context.getSharedPreferences("com.pellaTia.apptc20",
                    Context.MODE_PRIVATE);
            String idEvento = settings
                    .getString("com.pellaTia.apptc20.ID_EVENTO",
                            "noIdEvento");

            // The class test is exact, so subclasses take the last case. AppActivity logs
            // "APP"/"MENU", ContainerActivity logs the stored event id with "INFO", and any other
            // context logs "cat"/"action".
            String locazione = context.getClass().equals(AppActivity.class) ? "APP" : (context.getClass()
                    .equals(ContainerActivity.class) ? idEvento : "cat");
            String tipoAzioneScelto = context.getClass().equals(AppActivity.class) ? "MENU" :
                    (context.getClass().equals(ContainerActivity.class) ? "INFO" : "action");
            ((TecnoConferenceActivity) context).logEvent(id, locazione, tipoAzioneScelto, 1);
        }
        //attivo il nuovo frammento
        if (frammento != null) {
            if (args != null) {
                frammento.setArguments(args);
            }

            //Se è una LISTA rimango con la lista, se il frammento è medio vai a schermo intero
            if (!"LISTA".equals(tipo)) {
                // When the activity's layout has sliding_layout, the title "schermo intero" is
                // passed instead of null; LISTA keeps its null title.
                if (((Activity) context).findViewById(R.id.sliding_layout) != null) {
                    titolo = "schermo intero";
                }
            }
            onSceltoElemento.onSceltoFrammento(frammento, titolo);

        }
    }

    private void apriSlideFoto(WauXMLDomParser fotoParser) {
        // FotoURL is appended to the indirizzo base address after its HTML entities are decoded.
        String url = context.getResources().getString(R.string.indirizzo) + Html.fromHtml(fotoParser.getDirectChild("FotoURL").getTextContent()).toString();

        new UrlConnectionTask<String>(context) {
            @Override
            protected String processResponse(InputStream inputStream) {
                try {
                    WauXMLDomParser fotoParser = new WauXMLDomParser(inputStream);
                    PhotoPager2 pager = new PhotoPager2();
                    pager.setParser(fotoParser);
                    Bundle bundle = new Bundle();
                    // The pager receives the response's photo list, a base path for loading each
                    // image, and start position 0.
                    bundle.putString("url", "menu_foto.do?fun=getImg&_ID_FOTO=");
                    bundle.putInt("position", 0);
                    pager.setArguments(bundle);
                    onSceltoElemento.onSceltoFrammento(pager, null);

                } catch (Exception e) {
                    ContainerActivity.handleException(e);
                }

                // The result is unused; the pager has already been handed to the callback inside
                // processResponse.
                return null;
            }
        }.execute(url);

    }

    private void startVideo(WauXMLDomParser itemParser) {
        PlayerFragment playerFragment = new PlayerFragment();
        String indirizzo = context.getResources().getString(R.string.indirizzo) + Html.fromHtml(itemParser.getDirectChild("Src").getTextContent()).toString();
        Bundle bundle = new Bundle();
        bundle.putString("indirizzo", indirizzo);
        playerFragment.setArguments(bundle);
        onSceltoElemento.onSceltoFrammento(playerFragment, null);
    }

    private void startYouTubeVideo(WauXMLDomParser itemParser, Bundle bundle) {

        // Src is used as a full address, and the bundle is clicca's args, which carry
        // ID_QUESTO_ITEM.
        String indirizzo = Html.fromHtml(itemParser.getDirectChild("Src").getTextContent()).toString();
        WebPageFragment frammento = new WebPageFragment(indirizzo);
        frammento.setArguments(bundle);

        onSceltoElemento.onSceltoFrammento(frammento, null);
    }

    private void showPdf(WauXMLDomParser pdfParser) {
        String codice = pdfParser.getDirectChild("_ID_ITEM").getTextContent();
        String url = context.getResources().getString(R.string.indirizzo) + Html.fromHtml(pdfParser.getDirectChild("Src").getTextContent()).toString();
        // The name comes from the item id, so _ID_ITEM 42 gives pdf_42.pdf in the pdf folder of
        // the external cache directory.
        String nomeFile = "pdf_" + codice + ".pdf";
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        // Shown before the download and dismissed in doWithFile once the file exists.
        dialog.show();

        //transferisco dinamicamente e a runtime il pdf

        new HttpToFileTask(context.getExternalCacheDir().getAbsolutePath() + File.separator + "pdf", nomeFile,
                context, false) {

            @Override
            protected void doWithFile(File file) throws Exception {
                // The authority is the package name plus ".activities" and has to match a
                // FileProvider declared with that authority.
                Uri path = FileProvider.getUriForFile(context, context.getPackageName() + ".activities", file);

                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                pdfIntent.setDataAndType(path, "application/pdf");
                pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Read permission lets the external viewer open the content URI that FileProvider
                // returned.
                pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                dialog.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        // Calls the StrictMode method by reflection from API 24 on; if the call
                        // fails, the stack trace is printed and the viewer is still launched.
                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                        m.invoke(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    context.startActivity(pdfIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "No Application Available to View PDF",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(url);
    }
}
