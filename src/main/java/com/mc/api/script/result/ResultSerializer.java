/*
 * Converts JAXB-annotated objects to XML text, then to org.json values, and then to a simple HTML
 * key/value listing. json goes through the XML form, so the JSON structure is whatever the JAXB
 * marshalling produces. jsonToHtmlKeyValue takes the output of json and flattens arrays into one
 * string.
 */
package com.mc.api.script.result;

import com.mc.common.util.StringUtil;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.bind.JAXB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class ResultSerializer {
  /**
   * JAXB.marshal writes the whole document, XML declaration included, into the StringWriter.
   */
  public static String xml(Object jaxb) {
    StringWriter xml = new StringWriter();
    JAXB.marshal(jaxb, xml);
    return xml.toString();
  }

  public static Object json(Object jaxb) throws JSONException {
    // Each element of a collection is converted on its own and must come back as a JSONObject for
    // the cast to work.
    if (jaxb instanceof Collection) {
      JSONArray jArry = new JSONArray();
      for (Object j : (Collection<?>) jaxb) {
        JSONObject json = (JSONObject) json(j);
        jArry.put(json);
      }
      return jArry;
    }
    else {
      JSONObject jobj = XML.toJSONObject(xml(jaxb));
      Iterator<String> it = jobj.keys();
      // If the result has exactly one top-level key (the root element), its value is returned
      // instead, so {"Condition":{...}} becomes {...}; getJSONObject throws a JSONException if
      // that value is not an object.
      if (it.hasNext()) {
        String key = it.next();
        if (!it.hasNext()) {
          return jobj.getJSONObject(key);
        }
      }
      return jobj;
    }

  }

  public static String jsonToHtmlKeyValue(Object jsonObj) throws JSONException {
    if (jsonObj == null) {
      return "";
    }
    else if (jsonObj instanceof JSONArray) {
      JSONArray jsonArray = (JSONArray) jsonObj;
      StringBuilder htmlBuilder = new StringBuilder();
      for (int arrCnt = 0; arrCnt < jsonArray.length(); arrCnt++) {
        htmlBuilder.append(jsonToHtmlKeyValue(jsonArray.get(arrCnt)));
      }
      return htmlBuilder.toString();
    }
    else if (jsonObj instanceof JSONObject) {
      JSONObject jsonObject = (JSONObject) jsonObj;
      // Each object starts with a line break and then adds one bold key and italic value per key,
      // in sorted key order, with both parts XML-escaped.
      StringBuilder htmlBuilder = new StringBuilder("<br />");
      Iterator<?> keyIter = jsonObject.sortedKeys();
      while (keyIter.hasNext()) {
        String key = String.valueOf(keyIter.next());
        String value = "";
        try {
          // Nested objects or arrays are written as their JSON text; if the lookup fails, the
          // value stays "".
          value = String.valueOf(jsonObject.get(key));
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
        htmlBuilder.append("<b>").append(XML.escape(StringUtil.enumToSentence(key))).append(": </b>").append("<i>")
            .append(XML.escape(value)).append("</i>").append("<br />");
      }
      return htmlBuilder.toString();
    }
    // Plain values such as strings or numbers at the top level give "".
    return "";
  }

}
