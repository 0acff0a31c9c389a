/*
 * Reads a sourceexterne definition into a WSDonneeExterne through SAX callbacks. A source element
 * creates the inner datum through HSDonneeMgr, either from an href reference or inline; an inline
 * datum that cannot read its own children has its text captured and assigned when the element
 * ends. A transformationxsl element with an href compiles that file at once; without one, its
 * content is captured as XML and compiled at the element's end. fCurrentDonnee and
 * fCurrentTransform record which capture xEndElement must finish, and closing the root calls
 * xInitEnd.
 */
package com.velvevo.m.co.donnee.externe;

import com.velvevo.m.co.donnee.HSDonneeMgr;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToText;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToXml;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;

public class XSInitDonneeSaxHandler extends FragmentSaxHandlerBase{
  public static final String TAG_ROOT_DONNEE = "sourceexterne";
  public static final String TAG_TRANSFORMATIONXSL = "transformationxsl";
  public static final String TAG_XXX_ATT_HREF = "href";
  public static final String TAG_SOURCE = "source";
  protected ISrcNode fCurrentDocSource = null;
  protected IWService fService = null;
  protected WSDonneeExterne fDonnee = null;
  protected IServiceData fCurrentDonnee = null;
  protected boolean fCurrentTransform = false;
  
  /** Objet permettant de lire le contenu sous forme textuel de la donnée. */
  protected HExtraitSaxHandlerToText fSaxHandlerToText = null;
  
  /** Objet permettant de lire la définition xsl d'une transformation. */
  protected HExtraitSaxHandlerToXml fSaxHandlerToXml = null;
  
  public XSInitDonneeSaxHandler(WSDonneeExterne pDonnee, IWService pService, ISrcNode pCurrentrDocSource){
    fDonnee = pDonnee;
    fService = pService;
    fCurrentDocSource = pCurrentrDocSource;    
  }
  

  /** @see eu.velvevo.fw.util.xml.FragmentSaxHandlerBase#xStartElement(java.lang.String, java.lang.String, java.lang.String, Attributes) */
  protected boolean xStartElement(String uri, String localName, String pName, Attributes pAttributes) throws Exception{
    // Identity comparison with the literal constants, so a tag matches only when the reader
    // supplies interned local names.
    if(TAG_SOURCE == localName){
      fDonnee.fSource = xNewDonnee(pAttributes);
    }else if(TAG_TRANSFORMATIONXSL == localName){
      String href = pAttributes.getValue(TAG_XXX_ATT_HREF);
      // An empty href is treated like a missing one, so the stylesheet is read from the element's
      // content.
      if(href != null && ! "".equals(href)){
        fDonnee.xAddTransformXsl(href, true, fCurrentDocSource);
      }else{
        if(fSaxHandlerToXml == null){
          fSaxHandlerToXml = new HExtraitSaxHandlerToXml();
          fSaxHandlerToXml.hSetStringBuilder(new StringBuilder(256));
        }
        // The extractor is reused across transformationxsl elements, so its buffer is cleared
        // before each capture.
        fSaxHandlerToXml.hGetStringBuilder().setLength(0);
        fSaxHandlerToXml.hSetXmlReader(fXMLReader, false);
        fCurrentTransform = true;
      }
    }
    return true;
  }

  /** @see eu.velvevo.fw.util.xml.FragmentSaxHandlerBase#xEndElement(java.lang.String, java.lang.String, java.lang.String) */
  protected void xEndElement(String uri, String localName, String pName) throws Exception{
    // A pending datum is checked first, then a pending inline stylesheet, then the end of the root
    // element.
    if(fCurrentDonnee != null){
      if(fSaxHandlerToText.hGetStringBuilder().length() > 0){
        try{
          fCurrentDonnee.wSetValue(fService, fSaxHandlerToText.hGetStringBuilder().substring(0), fCurrentDocSource);
        }catch(Exception pE){
          // A failed assignment is logged and parsing of the rest of the definition continues.
          LogMgr.publishException(pE, "Echec lors de l'affectation du contenu d'une donnée de type " + fCurrentDonnee.getClass().getName());
        }
      }else{
        // na présencé sous forme d'élément vide, on génère tout de meme le value pour les types complexes qui pourrait
        //  réagir à un element vide
        try{
          fCurrentDonnee.wSetValue(fService, "", fCurrentDocSource);
        }catch(Exception pE){
          LogMgr.publishException(pE, "Echec lors de l'affectation d'une chaine vide ('') dans une donnée de type " + fCurrentDonnee.getClass().getName());
        }
      }
      // Cleared so that later end events are not taken as the end of this datum's content.
      fCurrentDonnee = null;
    }else if(fCurrentTransform){
      // An empty inline stylesheet is skipped and nothing is compiled.
      if(fSaxHandlerToXml.hGetStringBuilder().length() > 0){
        fDonnee.xAddTransformXsl(fSaxHandlerToXml.hGetStringBuilder().substring(0), false, fCurrentDocSource);
      }
      fCurrentTransform = false;
    }else if(isRootElt()){
      fDonnee.xInitEnd();
    }
  }
  

  public IServiceData xNewDonnee(Attributes pAttributes) throws Exception{
    // The type attribute chooses the kind of datum; a missing attribute is passed on as null.
    return xNewDonnee(pAttributes.getValue("type"), pAttributes);
  }
  
  /**
   * Ajout d'une nouvelle donnée du service.
   *
   * @param pType le type de donnée
   * @param pAttributes les valeurs de la donnée.
   * @return la donnée créée
   * @throws Exception
   */
  public IServiceData xNewDonnee(String pType, Attributes pAttributes) throws Exception{
    IServiceData donnee = null;
    String href = pAttributes.getValue(TAG_XXX_ATT_HREF);
    // With a non-empty href the datum is loaded from the node found relative to the current
    // document; otherwise it is defined inline.
    if(href != null && ! "".equals(href)){
      try{
        ISrcNode insSrcData = SrcFeaturePaths.findNodeByPath(fCurrentDocSource, href, true);
        donnee = HSDonneeMgr.hNewDonneeParRef(pType, fService, insSrcData);
      }catch(Exception e){
        throw (Exception)LogMgr.addMessage(e, "Echec à l'ajout d'une donnée de type '"+pType+"' et de ref externe '"+href+"'.");
      } 
    }else{
      // donnée définie en ligne : on la crée
      try{
        donnee = HSDonneeMgr.hNewDonnee(pType, fService, fCurrentDocSource);
        // A false return means the datum cannot read its children itself, so its text is captured
        // here and handed to wSetValue in xEndElement.
        if(! donnee.wSetValueParSaxHandler(fService, this, fCurrentDocSource)){
          fCurrentDonnee = donnee;
          if(fSaxHandlerToText == null){
            fSaxHandlerToText = new HExtraitSaxHandlerToText();
            fSaxHandlerToText.hSetStringBuilder(new StringBuilder(256));
          }
          fSaxHandlerToText.hGetStringBuilder().setLength(0);
          fSaxHandlerToText.hSetXmlReader(fXMLReader, false);
        }
      }catch(Exception e){
        throw (Exception)LogMgr.addMessage(e, "Echec à l'ajout d'une donnée de type '"+pType+"'.");
      } 
    }
    return donnee;
  }
}
