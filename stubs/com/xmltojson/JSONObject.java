// Stand-in for an XML-to-JSON library (Android's org.json has no XML class): Android's JSONObject
// whose nested values are this package's types.
package com.xmltojson;

import org.json.JSONException;

public class JSONObject extends org.json.JSONObject {

    @Override
    public JSONObject getJSONObject(String name) throws JSONException {
        return (JSONObject) get(name);
    }
}
