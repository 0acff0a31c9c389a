/*
 * Holds the results of one statistic for a period and a base, feeds log entries to them and keeps
 * them in an XML file. The constructor builds one result per result type of the StatDef. If the
 * file exists, load reads it back through StatContentHandler, restoring startLogs and passing
 * saved elements to the results via initResult. treatEntry passes each entry to every top-level
 * result, and save rewrites the whole file with writeResult. writeResult, treatEntry and the
 * loader all walk the fResults array, so setResults changes what all three see.
 */
package com.velvevo.m.eventlog.stat.core;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Stat {
 
  public static final String TAG_STAT = "stat";
  public static final String TAG_STAT_ATT_CODE = "code";
  public static final String TAG_STAT_ATT_FROM = "from";
  public static final String TAG_STAT_ATT_TO = "to";
  public static final String TAG_STAT_ATT_STARTLOGS = "startLogs";
  public static final String TAG_STAT_ATT_BASE = "base";
  public static final String TAG_STAT_ATT_RESULTS = "results";

  protected StatDef fStatDef = null;
  protected Period fPeriod = null;
  protected BaseDef fBaseDef = null;
  protected File fFileStat = null;
  protected String fStartLogs = null;
  protected String[] fBaseValues = null;
  protected IResult[] fResults = null;

  /**
   * Walks a saved file and matches each element under `results` to the result tree by type code;
   * elements with no matching result are skipped along with everything inside them.
   */
  public class StatContentHandler extends DefaultHandler {
    /**
     * Stays -1 until the `results` element is reached; before that only `stat` and `results` are
     * looked at.
     */
    int fDeep = -1;
    IResult fCurrentResult = null;
    int fSkip = 0;
    
    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
      // Example: with a top-level result of code "a", `<results><a><x/></a></results>` gives
      // results→fDeep 0, `<a>`→match and current = initResult, `<x>` with no matching child→fSkip
      // 1, `</x>`→fSkip 0, `</a>`→current = its getParent().
      if (fDeep >= 0){
        IResult[] vResults;
        fDeep++;
        // Inside a skipped subtree each nested start only raises the skip count, so the matching
        // end tags unwind it.
        if (fSkip > 0) {
          fSkip++;
          return;
        }
        // With no current node the candidates are the stat's own top-level results, otherwise the
        // current node's children.
        vResults = (fCurrentResult != null) ? fCurrentResult.getChilds() : fResults;
        for (int i = 0; i < vResults.length; i++) {
          IResult vResult = vResults[i];
          // The first result whose type code equals the local name is taken.
          if (vResult.getResultType().getCode().equals(pLocalName)){
            fCurrentResult = vResult.initResult(pLocalName, pAttributes);
            return;
          }
        }
        fSkip++;
      } else {
        if (pLocalName.equals(TAG_STAT)){
          // Restored so that a later save writes the same startLogs attribute back.
          setStartLogs(pAttributes.getValue(TAG_STAT_ATT_STARTLOGS));
        } else if (pLocalName.equals(TAG_STAT_ATT_RESULTS)){
          fDeep = 0;
        }
      }
    }
    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      if (fDeep >= 0){
        fDeep--;
        // End tags mirror start tags: they either unwind one skip level or move back to the parent
        // node.
        if (fSkip > 0) {
          fSkip--;
        } else if (fCurrentResult != null) {
          fCurrentResult = fCurrentResult.getParent();
        }
      }
    }
  }

  // =====================================================
  // CONSTRUCTOR
  // =====================================================
  public Stat(StatDef pModel, Period pPeriod, BaseDef pBase, String[] pBaseValues, File pFileStat) {
    fStatDef = pModel;
    fBaseDef = pBase; fPeriod = pPeriod; fBaseValues = pBaseValues;
    fFileStat = pFileStat;
    // One result per result type, in the StatDef's order; this array is also the loader's
    // top-level candidate list.
    fResults = new IResult[fStatDef.fResTypes.size()];
    for (int i = 0; i < fResults.length; i++) {
      IResType vResType = (IResType) fStatDef.fResTypes.get(i);
      // Top-level results are created with a null parent.
      fResults[i] = vResType.createResult(this, null);
    }
  }
  
  // PUBLIC METHOD
  // =====================================================
  public void treatEntry(StatEntry pEntry) throws Exception {
    for (int i = 0; i < fResults.length; i++) {
      // An exception from one result stops the entry from reaching the results after it.
      fResults[i].treatEntry(pEntry);
    }
  }
  
  // =====================================================
  public void writeResult(IXmlWriter pWriter) throws Exception{
    // Ouverture de la stat
    pWriter.writeStartTag(TAG_STAT);
    pWriter.writeAttribute(TAG_STAT_ATT_CODE, fStatDef.fCode);
    // from and to are written only when the period has a start string.
    if (fPeriod.fStartString != null){
      pWriter.writeAttribute(TAG_STAT_ATT_FROM, fPeriod.fStartString);
      pWriter.writeAttribute(TAG_STAT_ATT_TO, fPeriod.fEndString);
    }
    if (fStartLogs != null) {
      pWriter.writeAttribute(TAG_STAT_ATT_STARTLOGS, fStartLogs);
    }
    pWriter.writeEndOpenTag();
    // Ecriture des values de la base
    if (fBaseValues != null){
     pWriter.writeStartTag(TAG_STAT_ATT_BASE);
     BaseDef vCurrentBaseDef = fBaseDef;
     // Values are written from the last index back while climbing the BaseDef parent chain: with
     // values [v0, v1] and a base B whose parent is A, v1 goes under B's code and v0 under A's
     // code.
     for (int i = fBaseValues.length-1 ; i >= 0; i--) {
       pWriter.writeAttribute(vCurrentBaseDef.getCode(),fBaseValues[i]);
       vCurrentBaseDef = vCurrentBaseDef.getParentBase();
     }
     pWriter.writeEndEmptyTag();
    }

    pWriter.writeOpenTag(TAG_STAT_ATT_RESULTS);
    for (int i = 0; i < fResults.length; i++) {
      fResults[i].writeResult (pWriter);
    }
    pWriter.writeCloseTag(TAG_STAT_ATT_RESULTS);
    pWriter.writeCloseTag(TAG_STAT);
  }

  // =====================================================
  public void load() throws Exception {
    // With no file, nothing is read and the results keep their constructed state.
    if (fFileStat.exists()){
      XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
      vReader.setContentHandler(new StatContentHandler());
      vReader.parse(new InputSource(fFileStat.getAbsolutePath()));
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
  }

  // =====================================================
  public void save() throws Exception {
    if (!fFileStat.exists()){
      // Creates the parent directories and the file on the first save.
      fFileStat.getParentFile().mkdirs();
      fFileStat.createNewFile();
    }
    // FileOutputStream truncates the file, so each save replaces the whole content.
    IXmlWriter vXmlWriter = new XmlWriterAppendable(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream (fFileStat)), "UTF-8"));
    try {
      vXmlWriter.writeHeaderXml("UTF-8");
      writeResult(vXmlWriter);
    } finally {
      // Closed in finally so the stream is released even if writing fails.
      vXmlWriter.close();
    }
  }

  // =====================================================
  // GETTERS & SETTERS
  // =====================================================
  public File getFileStat() {
    return fFileStat;
  }
  public Period getPeriod() {
    return fPeriod;
  }
  public IResult[] getResults() {
    return fResults;
  }
  public String getStartLogs() {
    return fStartLogs;
  }
  public StatDef getStatDef() {
    return fStatDef;
  }
  public void setFileStat(File pFile) {
    fFileStat = pFile;
  }
  public void setPeriod(Period pPeriod) {
    fPeriod = pPeriod;
  }
  public void setResults(IResult[] pResults) {
    fResults = pResults;
  }
  public void setStartLogs(String pString) {
    fStartLogs = pString;
  }
  public void setStatDef(StatDef pDef) {
    fStatDef = pDef;
  }

  public BaseDef getBaseDef() {
    return fBaseDef;
  }

  public String[] getBaseValues() {
    return fBaseValues;
  }
}
