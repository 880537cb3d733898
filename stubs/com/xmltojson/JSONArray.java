// Stand-in for an XML-to-JSON library: Android's JSONArray, holding this package's JSONObjects.
package com.xmltojson;

public class JSONArray extends org.json.JSONArray {
}
