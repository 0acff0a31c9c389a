/*
 * Turns an XML event log into StatEntry values for a StatBuilder. On a `log` element the `ts`
 * attribute becomes the entry's timestamp. Each direct child element becomes a field named by its
 * local name, holding the text read inside it. On the closing `log` tag the entry is passed to
 * xTreatStatEntry. The same StatEntry instance is reused for every log and is reset right after
 * each handover. Elements and text outside a `log` are ignored.
 */
package com.velvevo.m.eventlog.stat.core;

import com.velvevo.m.eventlog.stat.StatBuilder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EventLog2StatEntry extends DefaultHandler {

  protected StatBuilder fStatBuilder;

  /**
   * Single entry reused for every log; its content is only valid until the next closing `log` tag.
   */
  protected StatEntry fCurrentStatEntry = new StatEntry();

  protected boolean fInLog = false;
  
  /**
   * Local name of the child element being read, or null between fields; null also tells endElement
   * that a closing tag ends the log itself.
   */
  protected String fCdField = null;
  protected String fVal = null;
  
  public EventLog2StatEntry(StatBuilder pBuilder) {
    fStatBuilder = pBuilder;
  }
  
  /** Each parse starts outside any log: an entry cut off by the end of an unfinished log is dropped. */
  public void startDocument() throws SAXException {
    fInLog = false;
    fCdField = null;
    fVal = null;
    fCurrentStatEntry.reset();
  }

  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    if (!fInLog){
      if (pLocalName.equals("log")){
        fInLog = true;
        fCurrentStatEntry.setTimeStamp(pAttributes.getValue("ts"));
      }
    } else {
      // Clears fVal so text from the previous field does not carry over into this one.
      fCdField = pLocalName;
      fVal = null;
    }
  }

  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    if (fInLog){
      if (fCdField != null){
        // A field element with no text is still added, with a null value.
        fCurrentStatEntry.addField(fCdField, fVal);
        fCdField = null;
        fVal = null;
      } else {
        // With no open field, this closing tag is the `log` element, so the finished entry is
        // handed over.
        fStatBuilder.xTreatStatEntry(fCurrentStatEntry);
        fCurrentStatEntry.reset();
        fInLog = false;
      }
    }
  }

  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    // Text between fields or outside a log is dropped here.
    if (fCdField != null){
      if (fVal == null){
        fVal = new String (pCh, pStart, pLength);
      } else {
        // SAX may deliver one text node in several chunks, so each chunk is appended to what was
        // already read.
        fVal = new StringBuffer (fVal.length() + pLength).append(fVal).append(pCh, pStart, pLength).toString();
      }
    }
  }

  
  // PUBLIC METHOD 
  public StatEntry getCurrentStatEntry() {
    return fCurrentStatEntry;
  }
}
