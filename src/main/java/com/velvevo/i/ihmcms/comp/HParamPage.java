/*
 * Answers a parameter-page request with an XML document built under a contentpageparam root. When
 * the dialog has page content, the root first holds four resolver entries that map alias prefixes
 * to resolved paths, then a content element in the XHTML namespace. The stored content is parsed
 * with SAX and streamed through XContentPageSaxHandler. The handler copies ordinary markup as it
 * is and replaces recognised input elements with elements enriched from the parameter-entry dialog
 * each one points to. It writes into the same XML writer as xService, so its output lands between
 * the content tags.
 */
package com.velvevo.i.ihmcms.comp;

import com.velvevo.i.ihmcms.HServletBase;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.agent.param.HAgentParamPage;
import com.velvevo.m.ge.agent.param.HDialogParamEntry;
import com.velvevo.m.ge.agent.param.HDialogParamPage;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.io.StringReader;
import java.io.Writer;
import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class HParamPage extends HServletBase {

  public void xService(HttpServletRequest pRequete, HttpServletResponse pReponse, IHDialog pDialogue) throws Exception {
    HDialogParamPage lDialog = (HDialogParamPage) pDialogue;
    HAgentParamPage lAgent = (HAgentParamPage) lDialog.hGetAgent();

    // The header is added before the writer is obtained and before anything is written.
    hSetContentType(pReponse, CONTENTTYPE_XML_UTF8);
    Writer lOut = hGetWriterUTF8(pReponse);
    HXmlWriterIO lXmlWriter = new HXmlWriterIO(lOut);

    try {
      lXmlWriter.hWriteStartTag("contentpageparam");
      lXmlWriter.hWriteEndOpenTag();

      String lContent = lDialog.hGetContent();
      // Empty content yields an empty contentpageparam element; hGetContent must not return null.
      if (lContent.length() > 0) {
        // Each resolver pairs a prefix with the path the agent resolves for that prefix's root,
        // all using the same cdsource.
        lXmlWriter.hWriteStartTag("resolver");
        lXmlWriter.hWriteAttribut("prefix", "reun:");
        lXmlWriter.hWriteAttribut("cdsource", "source");
        lXmlWriter.hWriteAttribut("path", lAgent.hResolveAlias("reun:/"));
        lXmlWriter.hWriteEndEmptyTag();
        lXmlWriter.hWriteStartTag("resolver");
        lXmlWriter.hWriteAttribut("prefix", "refo:");
        lXmlWriter.hWriteAttribut("cdsource", "source");
        lXmlWriter.hWriteAttribut("path", lAgent.hResolveAlias("refo:/"));
        lXmlWriter.hWriteEndEmptyTag();
        lXmlWriter.hWriteStartTag("resolver");
        lXmlWriter.hWriteAttribut("prefix", "refc:");
        lXmlWriter.hWriteAttribut("cdsource", "source");
        lXmlWriter.hWriteAttribut("path", lAgent.hResolveAlias("refc:/"));
        lXmlWriter.hWriteEndEmptyTag();
        lXmlWriter.hWriteStartTag("resolver");
        lXmlWriter.hWriteAttribut("prefix", "reco:");
        lXmlWriter.hWriteAttribut("cdsource", "source");
        lXmlWriter.hWriteAttribut("path", lAgent.hResolveAlias("reco:/"));
        lXmlWriter.hWriteEndEmptyTag();

        lXmlWriter.hWriteStartTag("content");
        lXmlWriter.hWriteAttribut("xmlns", "http://www.w3.org/1999/xhtml");
        lXmlWriter.hWriteEndOpenTag();

        // A new parser and handler are made per request, because the handler keeps per-document
        // state.
        XMLReader lXMLReader = new SAXParser();
        // pas de résolution des entités externes
        lXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        lXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        lXMLReader.setContentHandler(new XContentPageSaxHandler(lDialog, lXmlWriter));
        // Malformed content throws out of xService, so the content and contentpageparam close tags
        // are not written; service then logs the exception.
        lXMLReader.parse(new InputSource(new StringReader(lContent)));

        lXmlWriter.hWriteCloseTag("content");
      }
      lXmlWriter.hWriteCloseTag("contentpageparam");
    } finally {
      // The writer is closed even when parsing fails.
      lXmlWriter.hClose();
    }

  }

  /**
   * fOpened holds one flag per source element still open, telling endElement whether a matching
   * close tag is owed.
   */
  protected static class XContentPageSaxHandler extends DefaultHandler {
    HDialogParamPage fDialogPage = null;
    IHXmlWriter fWriter = null;
    LinkedList fOpened = new LinkedList();

    public XContentPageSaxHandler(HDialogParamPage pDialogParamPage, IHXmlWriter pWriter) {
      fDialogPage = pDialogParamPage;
      fWriter = pWriter;
    }

    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
      boolean lWritten = false;
      try {
        // Only these seven element names are enriched; their agent attribute is resolved through
        // the page dialog's hGoTo.
        if (pLocalName.equals("inputText") || pLocalName.equals("inputTextArea") || pLocalName.equals("inputColor") || pLocalName.equals("inputCheckBox") || pLocalName.equals("inputCheckBoxImg") || pLocalName.equals("inputEnum") || pLocalName.equals("inputFile")) {
          String lUri = pAttributes.getValue("agent");
          IHDialog lDialogParamPage = fDialogPage.hGoTo(lUri);
          // A dialog of another type is logged and a null one is ignored. In both cases the
          // element itself is dropped, while its children and text still pass through.
          if (lDialogParamPage != null && lDialogParamPage instanceof HDialogParamEntry) {
            HDialogParamEntry lConf = (HDialogParamEntry) lDialogParamPage;
            if (lConf != null) {
              fWriter.hWriteStartTag(pLocalName);
              lWritten = true;
              fWriter.hWriteAttribut("uriagt", lConf.hGetAgent().hGetAgentPath());
              fWriter.hWriteAttribut("title", lConf.hGetAgent().hGetIntitule(fDialogPage));
              // The default value is always written. The value is written only for a personalised
              // entry, and the error only when it is non-empty.
              fWriter.hWriteAttribut("def", lConf.hGetParamDefaultValue());
              if (lConf.hIsPersonnalized()) {
                fWriter.hWriteAttribut("value", lConf.hGetParamValue());
              }
              if (lConf.hGetParamError().length() > 0) {
                fWriter.hWriteAttribut("error", lConf.hGetParamError());
              }
              // Source attributes, agent included, are copied after the computed ones.
              for (int i = 0; i < pAttributes.getLength(); i++) {
                String lAttName = pAttributes.getLocalName(i);
                fWriter.hWriteAttribut(lAttName, pAttributes.getValue(i));
              }
              fWriter.hWriteEndOpenTag();
            }
          } else if (lDialogParamPage != null) {
            HLogMgr.hPublishException("Un noeud " + pLocalName + " pointe sur un agent '" + lUri + "' qui n'est pas du type paramètre de support.");
          }
        } else {
          // Set before writing, so that if writing fails part way the end tag is still emitted.
          lWritten = true;
          // Elements without attributes use hWriteOpenTag; with attributes the start tag is
          // written piece by piece.
          if (pAttributes.getLength() > 0) {
            fWriter.hWriteStartTag(pLocalName);
            for (int i = 0; i < pAttributes.getLength(); i++) {
              String lAttName = pAttributes.getLocalName(i);
              fWriter.hWriteAttribut(lAttName, pAttributes.getValue(i));
            }
            fWriter.hWriteEndOpenTag();
          } else {
            fWriter.hWriteOpenTag(pLocalName);
          }
        }
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      } finally {
        // Pushed in finally, so every startElement adds exactly one flag even when it fails,
        // keeping the stack aligned with the nesting.
        fOpened.addLast(Boolean.valueOf(lWritten));
      }
    }

    public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
      try {
        // Text is copied for every element, including inside dropped input elements; write
        // failures are logged and parsing continues.
        fWriter.hWriteText(pCh, pStart, pLength);
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
    }

    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      try {
        // SAX ends elements in reverse order of their starts, so the last flag belongs to this
        // element. Example: <p><inputText agent="x"/></p> with x unresolved pushes true, then
        // false. The first pop gives false, so no tag is written; the second gives true and closes
        // p.
        if (((Boolean) fOpened.removeLast()).booleanValue()) {
          fWriter.hWriteCloseTag(pLocalName);
        }
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
    }

  }

}
