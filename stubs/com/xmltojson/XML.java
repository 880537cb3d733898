// Stand-in for an XML-to-JSON library (Android's org.json has no XML class), parsing with the
// JDK's DOM.
package com.xmltojson;

import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class XML {

    /**
     * The root element becomes a key of the result. An element's attributes and children become
     * keys, a repeated name becomes a JSONArray, and an element with text only becomes its text.
     */
    public static JSONObject toJSONObject(String string) throws Exception {
        Element radice = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        JSONObject o = new JSONObject();
        o.put(radice.getTagName(), valore(radice));
        return o;
    }

    private static Object valore(Element e) throws JSONException {
        NamedNodeMap attributi = e.getAttributes();
        boolean figli = false;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) figli = true;
        }
        if (!figli && attributi.getLength() == 0) return e.getTextContent();
        JSONObject o = new JSONObject();
        for (int i = 0; i < attributi.getLength(); i++) {
            o.put(attributi.item(i).getNodeName(), attributi.item(i).getNodeValue());
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            String nome = n.getNodeName();
            Object v = valore((Element) n);
            Object prima = o.opt(nome);
            if (prima == null) {
                o.put(nome, v);
            } else if (prima instanceof JSONArray) {
                ((JSONArray) prima).put(v);
            } else {
                JSONArray lista = new JSONArray();
                lista.put(prima);
                lista.put(v);
                o.put(nome, lista);
            }
        }
        return o;
    }
}
