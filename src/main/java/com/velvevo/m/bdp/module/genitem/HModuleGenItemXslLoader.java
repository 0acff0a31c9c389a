package com.velvevo.m.bdp.module.genitem;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.HRes;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.base.HProblem;
import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class HModuleGenItemXslLoader extends HModuleLoader implements URIResolver {

  public static final String TAG_XSL = "xsl";

  /**
   * Module being filled, set by the module element; that element must come before any xsl element,
   * since both xsl branches read this field.
   */
  protected HModuleGenItemXsl fModule = null;

  /**
   * Non-null only while an inline stylesheet is being read; every SAX handler below checks it to
   * choose between forwarding to the stylesheet compiler and normal loader handling.
   */
  protected TemplatesHandler fXslParser = null;
  
  /**
   * Nesting depth of elements below the xsl element; the xsl element itself is never forwarded, so
   * at depth zero its end tag closes the stylesheet document.
   */
  protected int fXslDepth = 0;

  /**
   * URIs already read during stylesheet compilation, checked by resolve so that a stylesheet
   * imported twice is read only once.
   */
  protected ArrayList fListAlreadyImported = null;

  @Override
  public boolean hIsActiveForRepository() {
    return false;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // In inline mode every element belongs to the stylesheet and is passed through, even one named
    // module or xsl.
    if (fXslParser != null) {      
      fXslDepth++;
      fXslParser.startElement(pUri, pLocalName, pQName, pAttributes);
    } else {
      if ("module".equals(pLocalName)) {
        String vCodeModule = pAttributes.getValue("code");
        // Reuses an existing module of the right class under this code; any other module under
        // that code is replaced by a new one registered on the item type.
        IHModule vModule = fItemType.hGetModule(vCodeModule);
        if (vModule instanceof HModuleGenItemXsl) {
          fModule = (HModuleGenItemXsl) vModule;
        } else {
          fModule = new HModuleGenItemXsl(fItemType, vCodeModule);
          fItemType.wSetModule(vCodeModule, fModule);
        }
      } else if (TAG_XSL.equals(pLocalName)) {
        // refUri is read only in this namespace; a refUri attribute without it counts as absent
        // and selects the inline branch.
        String vRefUri = pAttributes.getValue("http://www.utc.fr/ics/scenari/v3/core", "refUri");
        if (vRefUri != null && vRefUri.length() > 0) {
          TransformerFactory vTemplatesFact = new TransformerFactoryImpl();
          vTemplatesFact.setURIResolver(this);
          HRes vRes = new HRes();
          vRes.hParseUri(vRefUri);
          // Starts a fresh import list holding the main stylesheet under the intern:/ prefix that
          // resolve compares URIs against.
          fListAlreadyImported = new ArrayList();
          fListAlreadyImported.add("intern:/" + vRefUri);
          IHWorkspace vWsp = fModule.hGetItemType().hGetWorkspace();
          IHItemDef vItemDef = vWsp.hGetItemDef(vRes.hGetSpace(), vRes.hGetCode(), null);
          // Only an existing item def with a positive status is read; otherwise a compile problem
          // is recorded on the item type and fXsl keeps its previous value.
          if (vItemDef != null && vItemDef.hGetStatus() > 0) {
            Source vSource = new StreamSource(vWsp.hGetRepository().hGetContentAccess().
                hReadStream(vItemDef, vRes.hGetUriRes(), null, null));
            fModule.fXsl = vTemplatesFact.newTemplates(vSource);
          } else {
            fItemType.wAddCompilProblem(new HProblem("Error", "system.module.genitem.xslnotfound", 
                "La ressource définissant la XSL '" + vRefUri + "' n'existe pas pour le module '" + fModule.hGetCodeModule() + "'.", null));
          }
        } else {
          // Inline case: a TemplatesHandler builds the Templates from SAX events, and
          // startDocument is sent here because the surrounding document's start was already
          // handled by this loader.
          SAXTransformerFactory vTemplatesFact = new TransformerFactoryImpl();
          vTemplatesFact.setURIResolver(this);
          fXslParser = vTemplatesFact.newTemplatesHandler();
          fXslParser.startDocument();
          fXslDepth = 0;
        }
      }
    }
    return true;
  }

  @Override
  public void characters(char[] pChar, int pStart, int pLength) throws SAXException {
    if (fXslParser != null) {
      fXslParser.characters(pChar, pStart, pLength);
    } else {
      super.characters(pChar, pStart, pLength);
    }
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (fXslDepth > 0) {
      fXslDepth--;
      fXslParser.endElement(pNamespaceURI, pLocalName, pQName);
    } else if (fXslParser != null && TAG_XSL.equals(pLocalName)) {
      // endDocument must come before getTemplates so the handler holds a complete stylesheet;
      // clearing fXslParser then returns all SAX handling to the loader.
      fXslParser.endDocument();
      fModule.fXsl = fXslParser.getTemplates();
      fXslParser = null;
    } else {
      super.xEndElement(pNamespaceURI, pLocalName, pQName);
    }
  }

  @Override
  public void endPrefixMapping(String pPrefix) throws SAXException {
    if (fXslParser != null) {
      fXslParser.endPrefixMapping(pPrefix);
    } else {
      super.endPrefixMapping(pPrefix);
    }
  }

  @Override
  public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
    if (fXslParser != null) {
      fXslParser.ignorableWhitespace(pCh, pStart, pLength);
    } else {
      super.ignorableWhitespace(pCh, pStart, pLength);
    }
  }

  @Override
  public void processingInstruction(String pTarget, String pData) throws SAXException {
    if (fXslParser != null) {
      fXslParser.processingInstruction(pTarget, pData);
    } else {
      super.processingInstruction(pTarget, pData);
    }
  }

  /**
   * Only a locator that arrives while fXslParser is set reaches the stylesheet compiler; one set
   * before that stays with the loader.
   */
  @Override
  public void setDocumentLocator(Locator pLocator) {
    if (fXslParser != null) {
      fXslParser.setDocumentLocator(pLocator);
    } else {
      super.setDocumentLocator(pLocator);
    }
  }

  @Override
  public void skippedEntity(String pName) throws SAXException {
    if (fXslParser != null) {
      fXslParser.skippedEntity(pName);
    } else {
      super.skippedEntity(pName);
    }
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    if (fXslParser != null) {
      fXslParser.startPrefixMapping(pPrefix, pUri);
    } else {
      super.startPrefixMapping(pPrefix, pUri);
    }
  }

  public Source resolve(String pUri, String pBase) throws TransformerException {
    if (pUri != null && pUri.startsWith("intern://")) {
      try {
        if (fListAlreadyImported == null) {
          fListAlreadyImported = new ArrayList();
        } else if (fListAlreadyImported.contains(pUri)) {
          // Already imported: an empty stylesheet avoids a duplicate import.
          Document vDom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
          // An xsl:stylesheet root with version 1.0 and no children is a valid stylesheet that
          // adds no templates.
          Element vRoot = vDom.createElementNS("http://www.w3.org/1999/XSL/Transform", "stylesheet");
          vRoot.setAttribute("version", "1.0");
          vDom.appendChild(vRoot);
          return new DOMSource(vDom);
        }
        fListAlreadyImported.add(pUri);
        pUri = pUri.substring("intern:/".length());
        IHWorkspace vWsp = fModule.hGetItemType().hGetWorkspace();
        IHItemDef vItemDef = vWsp.hGetItemDef(HQCode.hGetSpaceFromUri(pUri), HQCode.hGetCodeFromUri(pUri), null);
        if (vItemDef != null && vItemDef.hGetStatus() > 0) {
          return new StreamSource(vWsp.hGetRepository().hGetContentAccess().hReadStream(vItemDef, null, null, null));
        } else {
          return null;
        }
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
        return null;
      }
    } else {
      return null;
    }
  }
}
