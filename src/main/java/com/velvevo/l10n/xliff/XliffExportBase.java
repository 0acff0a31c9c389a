package com.velvevo.l10n.xliff;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nDictionary;
import com.velvevo.l10n.handlers._ChainHandlerBase;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Handler de localisation qui relève les commandes des sources pour les exporter en XLIFF 1.2 : un
 * élément file par uri, une trans-unit par clef (le paramètre key, à défaut le texte naturel), avec
 * le texte naturel en source et, si le dictionnaire cible a une entrée, sa traduction en target.
 * Le document est écrit à la fermeture.
 */
public abstract class XliffExportBase extends _ChainHandlerBase {

  public static final String XLIFF_NS = "urn:oasis:names:tc:xliff:document:1.2";

  protected static class TransUnit {
    protected String fSource;
    protected CharSequence fTarget;
    /**
     * A set: the same note from several commands is written once, in first-seen order.
     */
    protected Set<String> fNotes = new LinkedHashSet<>();
  }

  protected ContentHandler fXliffOutput;

  protected IL10nDictionary fDictionaryForTarget;

  protected boolean fAddNoteForDuplicates = true;

  /** Unités par uri puis par clef, dans l'ordre de rencontre. */
  protected Map<String, Map<String, TransUnit>> fFiles = new LinkedHashMap<>();

  /** Première uri où chaque texte a été rencontré. */
  protected Map<String, String> fFirstUriOfTexts = new LinkedHashMap<>();

  public void setXliffOutput(ContentHandler pXliffOutput) {
    fXliffOutput = pXliffOutput;
  }

  public void setDictionaryForTarget(IL10nDictionary pDictionaryForTarget) {
    fDictionaryForTarget = pDictionaryForTarget;
  }

  /**
   * Ajoute une note donnant l'uri où un texte se trouve déjà quand il est rencontré sous une autre uri.
   */
  public void setAddNoteForDuplicates(boolean pAddNoteForDuplicates) {
    fAddNoteForDuplicates = pAddNoteForDuplicates;
  }

  /**
   * @return l'uri sous laquelle exporter la commande, null pour ne pas l'exporter.
   */
  protected abstract String xGetUri(IL10nCommand pCommand);

  /**
   * Note à ajouter à l'unité de la commande, null pour aucune.
   */
  protected String xGetNote(IL10nCommand pCommand) {
    return null;
  }

  @Override
  protected void xHandleCommand(IL10nCommand pCommand) throws IOException {
    String vText = pCommand.getNaturalText();
    String vUri = xGetUri(pCommand);
    // Commands without natural text, or that the subclass gives no uri, are not exported.
    if (vText == null || vUri == null) return;
    String vKey = (String) pCommand.getParam("key");
    if (vKey == null) vKey = vText;
    Map<String, TransUnit> vUnits = fFiles.computeIfAbsent(vUri, k -> new LinkedHashMap<>());
    TransUnit vUnit = vUnits.get(vKey);
    // Only the first command of a key under a uri sets source and target; later ones only add
    // notes, even if their text differs.
    if (vUnit == null) {
      vUnit = new TransUnit();
      vUnit.fSource = vText;
      // The target is looked up once; without a target dictionary no target is written.
      if (fDictionaryForTarget != null) vUnit.fTarget = fDictionaryForTarget.getStaticLocalizedText(pCommand);
      vUnits.put(vKey, vUnit);
      // Keyed by natural text, not by key. Example: "OK" seen first under a.xml, then under b.xml,
      // gives the b.xml unit the note "Also in a.xml".
      String vFirstUri = fFirstUriOfTexts.putIfAbsent(vText, vUri);
      if (fAddNoteForDuplicates && vFirstUri != null && !vFirstUri.equals(vUri)) vUnit.fNotes.add("Also in " + vFirstUri);
    }
    String vNote = xGetNote(pCommand);
    if (vNote != null) vUnit.fNotes.add(vNote);
  }

  /**
   * Écrit le document XLIFF des commandes relevées.
   */
  public void close() throws IOException {
    // Without output nothing is written and the collected units are kept.
    if (fXliffOutput == null) return;
    try {
      fXliffOutput.startDocument();
      // The default prefix maps XLIFF_NS, so elements are written unprefixed.
      fXliffOutput.startPrefixMapping("", XLIFF_NS);
      AttributesImpl vAtts = new AttributesImpl();
      vAtts.addAttribute("", "version", "version", "CDATA", "1.2");
      fXliffOutput.startElement(XLIFF_NS, "xliff", "xliff", vAtts);
      for (Map.Entry<String, Map<String, TransUnit>> vFile : fFiles.entrySet()) {
        // The attributes object is reused for each file; clear drops the previous file's values.
        vAtts.clear();
        vAtts.addAttribute("", "original", "original", "CDATA", vFile.getKey());
        vAtts.addAttribute("", "datatype", "datatype", "CDATA", "plaintext");
        fXliffOutput.startElement(XLIFF_NS, "file", "file", vAtts);
        xStartElement("body", null);
        for (Map.Entry<String, TransUnit> vEntry : vFile.getValue().entrySet()) {
          TransUnit vUnit = vEntry.getValue();
          xStartElement("trans-unit", vEntry.getKey());
          xTextElement("source", vUnit.fSource);
          if (vUnit.fTarget != null) xTextElement("target", vUnit.fTarget.toString());
          for (String vNote : vUnit.fNotes) xTextElement("note", vNote);
          fXliffOutput.endElement(XLIFF_NS, "trans-unit", "trans-unit");
        }
        fXliffOutput.endElement(XLIFF_NS, "body", "body");
        fXliffOutput.endElement(XLIFF_NS, "file", "file");
      }
      fXliffOutput.endElement(XLIFF_NS, "xliff", "xliff");
      fXliffOutput.endPrefixMapping("");
      fXliffOutput.endDocument();
    } catch (SAXException e) {
      throw new IOException("Xliff export failed: " + e.getMessage(), e);
    } finally {
      // The output is dropped even on failure, so a second close writes nothing.
      fXliffOutput = null;
    }
  }

  protected void xStartElement(String pName, String pId) throws SAXException {
    AttributesImpl vAtts = new AttributesImpl();
    if (pId != null) vAtts.addAttribute("", "id", "id", "CDATA", pId);
    fXliffOutput.startElement(XLIFF_NS, pName, pName, vAtts);
  }

  protected void xTextElement(String pName, String pText) throws SAXException {
    xStartElement(pName, null);
    // pText must not be null; source never is, since commands without text are skipped.
    fXliffOutput.characters(pText.toCharArray(), 0, pText.length());
    fXliffOutput.endElement(XLIFF_NS, pName, pName);
  }

}
