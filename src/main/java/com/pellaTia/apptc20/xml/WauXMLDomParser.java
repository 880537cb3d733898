/*
 * Wraps a DOM document whose root's direct "item" children make up a working list, held in a
 * ListaNodi so it can be filtered and sorted without touching the tree. There are three ways to
 * build it: from a stream, from a copy of one node, or from copies of a NodeList with optional
 * filtering and sorting. Items are then looked up by index, by id attribute or by child name.
 * filterTwoDates narrows the list in place, so later calls to getItems, getItemsLength and getItem
 * see only the items it kept.
 */
package com.pellaTia.apptc20.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * DOM over the server's XML: <data><item id="ID"><FIELD>value</FIELD>...</item>...</data>. The
 * items are the root's direct "item" children.
 */
public class WauXMLDomParser {

    private Document dom;
    private Element radice;
    /**
     * This list can differ from the root's children. Sorting and filterTwoDates change only the
     * list, so getDom still returns every item in document order.
     */
    private ListaNodi items;

    public WauXMLDomParser(InputStream is) throws IOException, SAXException, ParserConfigurationException {
        try {
            // The stream is closed even when parsing throws, so it cannot be reused after the
            // constructor.
            dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        } finally {
            is.close();
        }
        radice = dom.getDocumentElement();
        items = getAllChildsWithName(radice, "item");
    }

    /**
     * A parser whose root is a copy of the given node, e.g. one menu item.
     */
    public WauXMLDomParser(Node nodo) throws ParserConfigurationException {
        dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // importNode makes a deep copy in this document and leaves the source tree unchanged. The
        // given node must be an Element, or the cast fails.
        radice = (Element) dom.importNode(nodo, true);
        dom.appendChild(radice);
        items = getAllChildsWithName(radice, "item");
    }

    /**
     * A parser over copies of the given items. With campoFiltro, only the items whose field equals
     * valoreFiltro stay; with campoOrdinamento, they are sorted by that field's text.
     */
    public WauXMLDomParser(NodeList nodi, final String campoOrdinamento, String campoFiltro, String valoreFiltro) throws ParserConfigurationException {
        dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        radice = dom.createElement("data");
        dom.appendChild(radice);
        items = new ListaNodi();
        for (int i = 0; i < nodi.getLength(); i++) {
            // Each item is copied before the filter test, so the caller's nodes stay in their own
            // document.
            Node item = dom.importNode(nodi.item(i), true);
            Node campo = campoFiltro == null ? null : getChildWithName(item, campoFiltro);
            // An item without the filter field is dropped. The match is an exact, case-sensitive
            // comparison of the field's text content.
            if (campoFiltro == null || (campo != null && campo.getTextContent().equals(valoreFiltro))) {
                radice.appendChild(item);
                items.nodi.add(item);
            }
        }
        // Sorting uses string order, so "10" comes before "9", and an item without the field
        // counts as "" and so comes first. Collections.sort is stable, so equal keys keep their
        // input order.
        if (campoOrdinamento != null) {
            Collections.sort(items.nodi, new Comparator<Node>() {
                @Override
                public int compare(Node n1, Node n2) {
                    return testo(n1, campoOrdinamento).compareTo(testo(n2, campoOrdinamento));
                }
            });
        }
    }

    private String testo(Node item, String campo) {
        Node n = getChildWithName(item, campo);
        // A missing field yields "" instead of null, so the sort comparator and filterTwoDates
        // never compare null.
        return n == null ? "" : n.getTextContent();
    }

    public Document getDom() {
        return dom;
    }

    public int getItemsLength() {
        return items.getLength();
    }

    public NodeList getItems() {
        return items;
    }

    public String getItemIdByIndex(int i) {
        // An item without an id attribute gives "". An index past the end makes item return null,
        // and the getAttribute call then throws.
        return ((Element) items.item(i)).getAttribute("id");
    }

    public Node getItem(String id) {
        // The search is linear; with duplicate ids, the first item in list order wins.
        for (Node item : items.nodi) {
            if (((Element) item).getAttribute("id").equals(id)) return item;
        }
        return null;
    }

    public Node getDirectChild(String nome) {
        return getChildWithName(radice, nome);
    }

    public Node getDirectChildAttribute(String figlio, String attributo) {
        // The named child must exist under the root; otherwise the cast value is null and the call
        // throws a NullPointerException.
        return ((Element) getDirectChild(figlio)).getAttributeNode(attributo);
    }

    public Node getChildWithName(Node nodo, String nome) {
        // Only direct children are searched, text and comment nodes are skipped, and the first
        // match in document order is returned.
        for (Node n = nodo.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && nome.equals(n.getNodeName())) return n;
        }
        return null;
    }

    public ListaNodi getAllChildsWithName(Node nodo, String nome) {
        ListaNodi lista = new ListaNodi();
        for (Node n = nodo.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && nome.equals(n.getNodeName())) lista.nodi.add(n);
        }
        return lista;
    }

    /**
     * Keeps the items whose campo equals valore and whose dates (dd-MM-yyyy HH:mm:ss) hold now.
     */
    public void filterTwoDates(String campoInizio, String campoFine, String campo, String valore) {
        // A new formatter is made on each call. By default it is lenient, so an out-of-range day
        // such as 32 rolls over into the next month instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date adesso = new Date();
        ListaNodi validi = new ListaNodi();
        for (Node item : items.nodi) {
            try {
                // valore must not be null. An item without campo reads as "", so it matches only
                // an empty valore. Both date bounds are inclusive: an item that starts or ends
                // exactly now is kept.
                if (valore.equals(testo(item, campo))
                        && !sdf.parse(testo(item, campoInizio)).after(adesso)
                        && !sdf.parse(testo(item, campoFine)).before(adesso)) {
                    validi.nodi.add(item);
                }
            } catch (java.text.ParseException e) {
                // an item without valid dates is not valid now
            }
        }
        // Only the working list is replaced; the DOM still holds every item.
        items = validi;
    }

    public static class ListaNodi implements NodeList {
        private final ArrayList<Node> nodi = new ArrayList<Node>();

        @Override
        public Node item(int index) {
            // An index past the end returns null, as the NodeList contract requires, while a
            // negative index throws from the ArrayList.
            return index < nodi.size() ? nodi.get(index) : null;
        }

        @Override
        public int getLength() {
            return nodi.size();
        }
    }
}
