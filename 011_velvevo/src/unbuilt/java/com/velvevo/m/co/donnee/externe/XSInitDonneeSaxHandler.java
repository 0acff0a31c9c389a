/*
 * Parses the XML description of a WSDonneeExterne rooted at sourceexterne. A source element
 * creates the data that feeds it, either by reference through href or inline through its type. A
 * transformationxsl element adds a stylesheet, either from href or from its inline XML content.
 * Inline content that the new object does not read itself is captured by a text or XML capture
 * handler at start and handed over in xEndElement. The end of the root calls xInitEnd on the data.
 */
package com.velvevo.m.co.donnee.externe;

import com.velvevo.m.co.donnee.HSDonneeMgr;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToText;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToXml;

import org.xml.sax.Attributes;

public class XSInitDonneeSaxHandler extends HExtraitSaxHandler {
  public static final String TAG_ROOT_DONNEE       = "sourceexterne";
  public static final String TAG_SOURCE            = "source";
  public static final String TAG_TRANSFORMATIONXSL = "transformationxsl";
  public static final String TAG_XXX_ATT_TYPE      = "type";
  public static final String TAG_XXX_ATT_HREF      = "href";
  /**
   * Document the description came from; relative hrefs and inline content resolve against it.
   */
  protected IHSource         fCurrentDocSource     = null;
  protected IWService        fService              = null;
  protected WSDonneeExterne  fDonnee               = null;
  /**
   * Inline data waiting for its captured text. It is set in xNewDonnee and cleared in xEndElement
   * after the text is assigned.
   */
  protected IServiceData     fCurrentDonnee        = null;
  /**
   * True while an inline stylesheet's XML is being captured into fSaxHandlerToXml.
   */
  protected boolean          fCurrentTransform    = false;
  /**
   * Capture handlers are created on first use and reused, with their buffers emptied before each
   * capture.
   */
  protected HExtraitSaxHandlerToText fSaxHandlerToText = null;
  protected HExtraitSaxHandlerToXml fSaxHandlerToXml   = null;

  public XSInitDonneeSaxHandler(WSDonneeExterne pDonnee, IWService pSpecific, IHSource pXmlBaseRef) {
    super();
    fDonnee = pDonnee;
    fService = pSpecific;
    fCurrentDocSource = pXmlBaseRef;
  }

  protected void xEndElement(String pUri, String pLocalName, String pName) throws Exception {
    // Pending data is handled before a pending stylesheet. Only when neither is pending does the
    // end of the root tag trigger xInitEnd.
    if (fCurrentDonnee != null) {
      // An empty capture still assigns the empty string, so the data receives a value either way.
      if (fSaxHandlerToText.hGetStringBuffer().length() > 0) {
        try {
          fCurrentDonnee.wSetValue(fService, fSaxHandlerToText.hGetStringBuffer().substring(0), fCurrentDocSource);
        } catch (Exception e) {
          // Failures are published, not rethrown, so parsing continues.
          HLogMgr.hPublishException(e, "Echec lors de l'affectation du contenu d'une donnée de type " + fCurrentDonnee.getClass().getName());
        }
      } else {
        try {
          fCurrentDonnee.wSetValue(fService, "", fCurrentDocSource);
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Echec lors de l'affectation d'une chaine vide ('') dans une donnée de type " + fCurrentDonnee.getClass().getName());
        }
      }
      fCurrentDonnee = null;
    } else if (fCurrentTransform) {
      // An inline transformationxsl with empty content adds no stylesheet.
      if (fSaxHandlerToXml.hGetStringBuffer().length()>0) {
        fDonnee.xAddTransformXsl(fSaxHandlerToXml.hGetStringBuffer().substring(0), false, fCurrentDocSource);
      }
      fCurrentTransform = false;
    } else  {
      if (hGetTagRoot().equals(pLocalName)) {
        fDonnee.xInitEnd();
      }
    }
  }

  /**
   * Creates the data for a source element. A non-empty href loads it by reference from a file
   * resolved against fCurrentDocSource. Otherwise the data is built from its type and first
   * offered the parser through wSetValueParSaxHandler; only if that returns false does this
   * handler capture the element's text for xEndElement. Failures are rethrown with the type and
   * href added to the message.
   */
  public IServiceData xNewDonnee(String pType, Attributes pAttList) throws Exception {
    IHSource lRef = null;
    IServiceData lDonnee = null;
    String lHrefParRef = pAttList.getValue(TAG_XXX_ATT_HREF);
    if (lHrefParRef != null && !lHrefParRef.equals("")) {
      try {
        lRef = fCurrentDocSource.hFindSourceFromFile(lHrefParRef);
        lDonnee = HSDonneeMgr.hNewDonneeParRef(pType, fService, lRef);
      } catch (Exception e) {
        throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'ajout d'une donnée de type '" + pType + "' et de ref externe '" + lHrefParRef + "'.");
      }
    } else {
      try {
        lDonnee = HSDonneeMgr.hNewDonnee(pType, fService, fCurrentDocSource);
        if (!lDonnee.wSetValueParSaxHandler(fService, this, fCurrentDocSource)) {
          fCurrentDonnee = lDonnee;
          if (fSaxHandlerToText == null) {
            fSaxHandlerToText = new HExtraitSaxHandlerToText();
            fSaxHandlerToText.hSetStringBuffer(new StringBuffer(256));
          }
          // The buffer is emptied so text from an earlier element is not carried into this one.
          fSaxHandlerToText.hGetStringBuffer().setLength(0);
          fSaxHandlerToText.hSetXmlReader(fXMLReader);
        }
      } catch (Exception e) {
        throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'ajout d'une donnée de type '" + pType + "'.");
      }
    }
    return lDonnee;
  }

  public IServiceData xNewDonnee(Attributes pAttList) throws Exception {
    return xNewDonnee(pAttList.getValue(TAG_XXX_ATT_TYPE), pAttList);
  }

  protected boolean xStartElement(String pUri, String pLocalName, String pName, Attributes pAttList) throws Exception {
    if (TAG_SOURCE.equals(pLocalName)) {
      // A later source element replaces the data set by an earlier one.
      fDonnee.fSource = xNewDonnee(pAttList);
    } else  if (TAG_TRANSFORMATIONXSL.equals(pLocalName)) {
      String lHref = pAttList.getValue(TAG_XXX_ATT_HREF);
      // An empty href counts as absent; the stylesheet is then read from the element's content.
      if (lHref != null && !"".equals(lHref)) {
        fDonnee.xAddTransformXsl(lHref, true, fCurrentDocSource);
      } else {
        if (fSaxHandlerToXml == null) {
          fSaxHandlerToXml = new HExtraitSaxHandlerToXml();
          fSaxHandlerToXml.hSetStringBuffer(new StringBuffer(256));
        }
        fSaxHandlerToXml.hGetStringBuffer().setLength(0);
        fSaxHandlerToXml.hSetXmlReader(fXMLReader);
        // The stylesheet is compiled only at the end element, once the whole of it has been
        // captured.
        fCurrentTransform = true;
      }
    }
    return true;
  }
}
