/*
 * Checks three pieces of the i8n code through Cmd, a command backed by a map.
 * MultiUriSourceDictionary looks up texts per source uri and formats their variables,
 * NaturalLanguageDictionary formats the natural text itself, and PublishTextOnErrorHandler writes
 * a failed command's text between a prefix and a suffix.
 */
package com.velvevo.i8n.dictionaries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velvevo.i8n.II8nCommand;
import com.velvevo.i8n.ILocalizer;
import com.velvevo.i8n.handlers.PublishTextOnErrorHandler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MultiUriSourceDictionaryTest {

  /** Commande minimale : un texte naturel et ses paramètres. */
  static class Cmd implements II8nCommand {
    final Map<String, Object> fParams = new HashMap<>();
    String fText;
    /**
     * Parameters come as alternating key and value, so keys must be Strings and the count must be
     * even, or the loop reads past the array.
     */
    Cmd(String pText, Object... pParams) {
      fText = pText;
      for (int i = 0; i < pParams.length; i += 2) fParams.put((String) pParams[i], pParams[i + 1]);
    }
    public String getNaturalText() { return fText; }
    public Map<String, Object> getCommandParams() { return fParams; }
    public Object getParam(String pKey) { return fParams.get(pKey); }
    public ILocalizer getLocalizer() { return null; }
    public void setNaturalText(String pText) { fText = pText; }
    public void putParam(String pKey, Object pValue) { fParams.put(pKey, pValue); }
  }

  @Test
  void translatesPerSourceUriAndFormatsTheVariables() throws Exception {
    MultiUriSourceDictionary vDic = new MultiUriSourceDictionary();
    vDic.setDefaultIsoLanguage("fr-FR");
    vDic.createOrGetDictionary("/a.xul").put("save", "Enregistrer {0} fichier(s) sur {1}");
    vDic.createOrGetDictionary("/b.xul").put("Open", "Ouvrir");

    // The key parameter save selects the entry even though the natural text is Save; with the
    // MessageFormat type, var0 = 3 and var1 = 4 fill {0} and {1}.
    assertEquals("Enregistrer 3 fichier(s) sur 4", vDic.getLocalizedText(new Cmd("Save", "uri", "/a.xul", "key", "save",
        "type", II8nCommand.TYPE_MESSAGEFORMAT, "var0", 3, "var1", 4)).toString());
    // With no key, the natural text Open is looked up as the key in the dictionary of /b.xul.
    assertEquals("Ouvrir", vDic.getLocalizedText(new Cmd("Open", "uri", "/b.xul")).toString());
    // The static lookup returns the stored pattern with its placeholders unformatted.
    assertEquals("Enregistrer {0} fichier(s) sur {1}", vDic.getStaticLocalizedText(new Cmd("x", "uri", "/a.xul", "key", "save")));
    // A key missing from a known uri and an unknown uri both give null.
    assertNull(vDic.getLocalizedText(new Cmd("Open", "uri", "/a.xul")));
    assertNull(vDic.getLocalizedText(new Cmd("Open", "uri", "/c.xul")));
    // The default language fr-FR becomes Locale.FRANCE for a dictionary created under that
    // default.
    assertEquals(Locale.FRANCE, vDic.createOrGetDictionary("/a.xul").getLocale());

    // Le texte naturel, formaté à la française, quand aucun dictionnaire n'a l'entrée.
    NaturalLanguageDictionary vNatural = new NaturalLanguageDictionary();
    vNatural.setDefaultIsoLanguage("fr-FR");
    // The formatter type formats with the French locale, so 1.5 with %.2f becomes 1,50.
    assertEquals("Total : 1,50", vNatural.getLocalizedText(new Cmd("Total : %.2f", "type", II8nCommand.TYPE_FORMATTER, "var0", 1.5)).toString());
  }

  @Test
  void anErrorPublishesTheCommandTextBetweenPrefixAndSuffix() throws Exception {
    PublishTextOnErrorHandler vHandler = new PublishTextOnErrorHandler();
    vHandler.setPrefix("[");
    vHandler.setSuffix("]");
    StringBuilder vOut = new StringBuilder();
    // With a command, its natural text is written; with a null command, the raw text is written
    // instead, giving [Open][{raw] in all.
    vHandler.handleCommandError(null, new StringBuilder("{raw"), new Cmd("Open"), ILocalizer.Stage.parsing, null, vOut);
    vHandler.handleCommandError(null, new StringBuilder("{raw"), null, ILocalizer.Stage.parsing, null, vOut);
    assertEquals("[Open][{raw]", vOut.toString());
  }
}
