/*
 * Builds component types while an XML prescription is parsed, and hands each recognised element
 * over to a loader. For each start tag, the local name is looked up as a principal component class
 * code in the prescription's universe, and elements with no matching class are ignored. For a
 * match, a component type is created and given a URN and source and publication paths, then
 * registered on the prescription. A fresh loader instance gets the component type, the shared data
 * context and the XML reader. The prescription, the reader and the document source must all be set
 * before parsing starts, because startElement reads each of them.
 */
package com.velvevo.m.co.univers.fs;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IHComposantTypeLoader;
import com.velvevo.m.co.donnee.HContextDonnee;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XFcSaxHandler extends DefaultHandler {


  /**
   * Définition de la prescription en amont.
   */
  protected WPrescription fPrescription = null;
  protected XMLReader fXmlReader = null;
  /**
   * Shared by every loader this handler creates. It starts with no document source, so
   * hSetDocSourceFc must be called before a matching element is reached. Its static prefix
   * resolver is kept in step with the parser's prefix mappings.
   */
  protected HContextDonnee fContextDonnee = new HContextDonnee(null, new PrefixResolverStatic(null));

  public WPrescription hGetPrescrFormation(){
    return fPrescription;
  }
  public void hSetDocSourceFc(SrcFeaturePaths.SrcNodeResolver docsourcefc){
    fContextDonnee.fDocSource = docsourcefc;
  }
  
  public void hSetPrescrFormation(WPrescription prescription){
    fPrescription = prescription;
  }
  public void hSetXmlReader(XMLReader reader){
    fXmlReader = reader;
  }
 
  
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    IWClasseComposant classeComp = null;
    try{
      // A failed lookup is only logged and leaves classeComp null, so the element is skipped
      // rather than ending the parse.
      classeComp = fPrescription.hGetUnivers().hGetClasseComposantPrincByCode(localName);
    }catch(Exception ex){ 
      HLogMgr.hPublishException(ex, new StringBuffer().append("Echec à la récupération de la classe de composant de code '").append(localName).append("'.").toString());
    }
    if(classeComp == null) return;
    String codeComp = atts.getValue("code");
    try{
      // A new loader instance is made for each matched element, through the loader class's
      // no-argument constructor.
      IHComposantTypeLoader saxHandler = (IHComposantTypeLoader)classeComp.hGetLoaderClasse().newInstance();
      Class classe = classeComp.hGetCompTypeClasse();
      // The component class declared on the component class is used first, and the loader's own
      // default type class is used only when that is null.
      if(classe == null) classe = saxHandler.xGetClassComposantType();
      IHComposantType compType = (IHComposantType)classe.newInstance();
      compType.wInit(fPrescription.hGetUnivers(), classeComp, codeComp);
      StringBuffer buffer = new StringBuffer(64);
      XInfoCompType info = new XInfoCompType();
      info.fCodePresc = fPrescription.hGetID();
      compType.wSetContenuMgrInfo(info);
      buffer.setLength(0);
      // The URN is the prescription ID, a slash, then the code attribute: ID "p1" with code "quiz"
      // gives "p1/quiz".
      buffer.append(fPrescription.hGetID());buffer.append("/");buffer.append(codeComp);
      compType.wSetUrn(buffer.substring(0));
      // Path source de la feuille de comportement
      buffer.setLength(0); 
      // All three paths below start from the source URI of the behaviour sheet. With URI "fc/" and
      // code "quiz", the source is "fc/quiz/", the behaviour publication is "fc/requiz/" and the
      // type's publication URL is "fc/ctquiz/".
      buffer.append(fPrescription.wGetUriSourceFC());buffer.append(codeComp);buffer.append("/");
      info.fUrlSourceReFc = buffer.substring(0);
      // Path publication de la feuille de comportement
      buffer.setLength(0); 
      buffer.append(fPrescription.wGetUriSourceFC());buffer.append("re");buffer.append(codeComp);buffer.append("/");
      info.fUrlPublicationReFc = buffer.substring(0);
      // Url de publication du type de composant
      buffer.setLength(0);
      buffer.append(fPrescription.wGetUriSourceFC());buffer.append("ct");buffer.append(codeComp);buffer.append("/");
      compType.wSetUrlPublication(buffer.substring(0));
      // Path de la source de la ressource utilisee
      info.fUrlSourceReFo = fPrescription.wGetUriSourceRE();
      // Path de la publication de la ressource utilisee
      info.fUrlPublicationReFo = fPrescription.wGetUriPublicationRE();
      if(fPrescription.wIsCopyReInPublication()){
        try{
          ISrcNode dirDst = fPrescription.hGetUnivers().hGetEspacePublications().findNodeByUri(info.fUrlPublicationReFc);
          ISrcNode dirSrc = fPrescription.hGetUnivers().hGetEspaceSources().findNodeByUri(info.fUrlSourceReFc);
          // The source folder is copied into the publication space only when its content status is
          // 2.
          if(dirSrc.getContentStatus() == 2) SrcFeatureCopyMove.copy(dirSrc, dirDst);
        }catch(Exception ex){
          // This rethrow is caught by the outer catch, which turns it into a SAXException and
          // stops the parse.
          throw (Exception)HLogMgr.hAddMessage(ex, new StringBuffer().append("Echec à la copie des ressources de la feuille de comportement ").append(codeComp).append(".").toString());
        }
      }
      fPrescription.wAddComposantType(compType);
      // The shared document source now resolves aliases through this component type, so later
      // lookups through the context use the newest type.
      fContextDonnee.fDocSource.setAliasResolver((ISrcAliasResolver)compType);
      saxHandler.hSetCompType(compType);
      saxHandler.hSetContextDonnee(fContextDonnee);
      saxHandler.initSaxHandlerForElement(fXmlReader, namespaceURI, localName, qName, atts);
    }catch(Exception ex){
      // Any failure in building or wiring the type becomes a SAXException that carries the
      // original message, which stops parsing.
      throw (SAXException)HLogMgr.hAddMessage(new SAXException("Echec à l'instanciation du SaxHandler."), HLogMgr.hGetMessage(ex));
    }
  }
  
  /**
   * Removing the prefix here mirrors startPrefixMapping, so loaders see only the prefixes in
   * scope.
   */
  public void endPrefixMapping(String prefix) throws SAXException {
    ((PrefixResolverStatic)fContextDonnee.hGetPrefixResolver()).removePrefix(prefix);
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    ((PrefixResolverStatic)fContextDonnee.hGetPrefixResolver()).addPrefix(prefix, uri);
  } 

}
