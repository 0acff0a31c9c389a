/*
 * Builds one aggregated dictionary while a SAX parser walks a dictionary XML file. Each
 * autoTransformDictionary or simpleDictionary element appends a new dictionary to fDictionary.
 * Each unit element adds a source/target pair to the dictionary appended last, so units must
 * follow their simpleDictionary in document order.
 */
package com.velvevo.l10n.dictionaries;

import com.velvevo.l10n.IL10nDictionary;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ScDicBuilder extends DefaultHandler {
  
  protected AgregatedDictionary fDictionary = new AgregatedDictionary();
  
  public ScDicBuilder() {
  }
  
  public IL10nDictionary getDictionary() {
    return fDictionary;
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pName, Attributes pAttributes) throws SAXException {
    // Elements are matched on their local name only, and any other element is ignored.
    if(pLocalName.equals("autoTransformDictionary")) {
      final AutoTransformDictionary vDictionary = new AutoTransformDictionary();
      String vFilterOnUri = pAttributes.getValue("filterOnUri");
      if(vFilterOnUri != null) vDictionary.setFilterOnUri(Pattern.compile(vFilterOnUri));
      String vValueRegexp = pAttributes.getValue("valueRegExp");
      // valueRegExp is required: without it, Pattern.compile receives null and throws.
      vDictionary.setValueRegExp(Pattern.compile(vValueRegexp));
      String vValueReplacement = pAttributes.getValue("valueRegexpReplacement");
      vDictionary.setValueReplacement(vValueReplacement);
      fDictionary.add(vDictionary);
    } else if(pLocalName.equals("simpleDictionary")) {
      final SimpleDictionary vDictionary = new SimpleDictionary();
      String vFilterOnUri = pAttributes.getValue("filterOnUri");
      if(vFilterOnUri != null) vDictionary.setFilterOnUri(Pattern.compile(vFilterOnUri));
      fDictionary.add(vDictionary);
    } else if(pLocalName.equals("unit")) {
      // The last dictionary added must be a SimpleDictionary, so a unit placed after an
      // autoTransformDictionary fails on this cast.
      final SimpleDictionary vDictionary = (SimpleDictionary)fDictionary.get(fDictionary.size() - 1);
      vDictionary.put(pAttributes.getValue("source"), pAttributes.getValue("target"));
    }
  }

}
