/*
 * Builds a prescription either from a declaration source node or from functional and coordinated
 * set URIs plus a root type pattern, and exposes its sorted components. wInit parses the
 * declaration with a pooled SAX parser, then asks the content manager for the coordinated set,
 * takes its components and picks a root component code. hCheckUpdate re-parses the declaration
 * only when its source changed or its date is unknown, and re-reads the components on every call.
 * Alias resolution delegates to the content manager's hResolveUrl.
 */
package com.velvevo.m.co.univers.dyn;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.HUpdates;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WPrescription implements IWPrescription, ISrcAliasResolver {
  
  /**
   * Parser pool shared by all instances, locked on the list itself; xGetXmlReader takes from the
   * end and xFreeXmlReader resets and appends.
   */
  protected static ArrayList sPoolSaxParsers = new ArrayList(); 

  /** ContenuMgr utilisé.*/
  protected WContenuMgrDyn fContenuMgr = null;
  /** ID.*/
  protected String fID = null;
  /** Source de la déclaration de la prescription.*/
  protected ISrcNode fDocSourceDeclaration = null;
  /** Date de la déclaration à sa lecture (-1 inconnue). */
  protected long fDocSourceDeclarationLastModif = -1;
  /** Intitulé */
  protected String fIntitule = null;
  /** Uri de jeu fonctionnel utilisé. */
  protected String fUriJeuFc = null;
  /** Uri de jeu coordonné utilisé. */
  protected String fUriJeuCo = null;
  /** Code composant racine.*/
  protected String fCodeCompRoot = null;
  /** Code type de composant racine.*/
  protected Pattern fCodeCompTypeRoot = null;

  /** Liste de composants déclarés. */
  protected IWComposant[] fComps = null;
  
  /**
   * The set URIs and type pattern stay null here, so wGetJeuCo in wInit gets whatever the
   * declaration parse leaves in them.
   */
  public WPrescription(WContenuMgrDyn pContenuMgr,String pID, ISrcNode pDocSourceDeclaration) {
    fContenuMgr = pContenuMgr;
    fID = pID;
    fDocSourceDeclaration = pDocSourceDeclaration;
  }
  
  public WPrescription(WContenuMgrDyn pContenuMgr,String pID,  String pUriJeuFc, String pUriJeuCo, String pCodeCompTypeRoot, String pIntitule) {
    fContenuMgr = pContenuMgr;
    fID = pID;
    fUriJeuFc = pUriJeuFc;
    fUriJeuCo = pUriJeuCo;
    fIntitule = pIntitule;
    // A null pattern makes wInit skip the root search, so hGetIdNoeudDepart then returns null.
    if(pCodeCompTypeRoot != null)
      fCodeCompTypeRoot = Pattern.compile(pCodeCompTypeRoot);
  }
  
  public final void hAddService(IWService pService) throws Exception {
    throw HLogMgr.hNewException("Fonction de la prescription non implémentée");
  }

  public final void hCheckUpdate(HUpdates pUpdates) throws Exception {
    if(fDocSourceDeclaration != null){
      // fDocSourceDeclarationLastModif starts at -1, so the first check counts as unknown and
      // reloads.
      if(SrcFeatureRefresh.isUpdatedOrUnknown(fDocSourceDeclaration, fDocSourceDeclarationLastModif))
        wLoadDeclaration();
    }
    HJeuCo jeuCo = fContenuMgr.wGetJeuCo(fUriJeuFc, fUriJeuCo);
    // hGetComposantPrincParCode binary-searches this array by code, so it must stay sorted by
    // code.
    fComps = jeuCo.hGetComposants(true);
  }

  public final String hGetDescriptionIntitule() {
    return fIntitule;
  }

  public final int hGetEtat() {
    // Fixed value 3, whatever the load result.
    return 3;
  }

  public final String hGetID() {
    return fID;
  }

  public final String hGetIdNoeudDepart() throws Exception {
    return fCodeCompRoot;
  }

  public final IWService hGetService(String pId) throws Exception {
    throw HLogMgr.hNewException("Fonction de la prescription non implémentée");
  }

  public final IWUnivers hGetUnivers() {
    return fContenuMgr.fUnivers;
  }

  public final boolean hHaveService(String pId) throws Exception {
    throw HLogMgr.hNewException("Fonction de la prescription non implémentée");
  }

  public final Object wGetContenuMgrInfo() {
    return null;
  }

  public final void wSetContenuMgrInfo(Object pInfo) {
  }

  public final String resolveAlias(String pAlias) throws Exception {
    // The prescription itself is the context, so alias prefixes depend on how hResolveUrl treats
    // this type.
    return fContenuMgr.hResolveUrl(pAlias, this);
  }
  
  // Fonctions locales au ContenuMgr.
  /** Chargement des infos et appel à l'enregistrement des composants.*/
  protected final void wInit() throws Exception {
    wLoadDeclaration();
    HJeuCo jeuCo = fContenuMgr.wGetJeuCo(fUriJeuFc, fUriJeuCo);
    fComps = jeuCo.hGetComposants(true);
    // Picks the first type in fCurrentCompTypes whose whole code matches (matches, not find), then
    // the first component of that type in fComps. With pattern "ab.*" and types "x", "abc", the
    // root is the first component of type "abc".
    if(fCodeCompTypeRoot != null){
      // Recuperer le premier compTypeNoeudRacine qui correspond à la rgx. 
      IHComposantType[] compTypes = jeuCo.fCurrentCompTypes;
      for(int i = 0; i < compTypes.length; i++){
        if(fCodeCompTypeRoot.matcher(compTypes[i].hGetCode()).matches()){
          IHComposantType compTypeRoot = compTypes[i];
          // Recuperer le premier code de composant de ce type.
          for(int j = 0; j < fComps.length; j++){
            if(fComps[j].hGetComposantType() == compTypeRoot){
              fCodeCompRoot = fComps[j].hGetCode();
              // On sort de tout.
              j = fComps.length;
              i = compTypes.length;
            }
          }
        }
      }
    }

  }
  
  protected final void wLoadDeclaration() throws Exception {
    // Cas de l'ID fixé sans fichier à charger.
    if(fDocSourceDeclaration == null)
      return;
    // Taken before the try so the outer finally always returns it to the pool, even when opening
    // the stream fails.
    XMLReader xmlReader = xGetXmlReader();
    InputSource inputSource = null;
    try {
      // Read before parsing, so an edit during the parse leaves an older date and triggers a
      // reload on the next check.
      long lastModif = fDocSourceDeclaration.getLastModifWithChildren();
      inputSource = new InputSource(fDocSourceDeclaration.newInputStream(false));
      try {
        inputSource.setSystemId(SrcFeaturePaths.getXmlSystemId(fDocSourceDeclaration));
        // Le handler pour du sax
        XDeclPrecrSaxHandler saxHandler = new XDeclPrecrSaxHandler();
        // Contexte.
        saxHandler.hSetPrescription(this);
        saxHandler.hSetDocSource(fDocSourceDeclaration);
        xmlReader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(fDocSourceDeclaration, this));
        // Le handler
        xmlReader.setContentHandler(saxHandler);
        saxHandler.hSetXmlReader(xmlReader);
        // Parse.
        xmlReader.parse(inputSource);
      } finally {
        inputSource.getByteStream().close();
      }
      // Stored only after a successful parse; on failure the old date stays and hCheckUpdate tries
      // again.
      fDocSourceDeclarationLastModif = lastModif;
    } catch (Exception e) {
      if (inputSource != null && inputSource.getByteStream() != null)
        inputSource.getByteStream().close();
      // Rethrows the same exception with the source and prescription ID added.
      throw (Exception)HLogMgr.hAddMessage(e, "Le chargement du fichier de déclaration '" + fDocSourceDeclaration
          + "' de la prescription '" + hGetID() + "' à partir de l'espace source a échoué.");
    } finally {
      xFreeXmlReader(xmlReader);
    }
  }
  
  protected final static XMLReader xGetXmlReader() throws Exception {
    synchronized (sPoolSaxParsers) {
      int size = sPoolSaxParsers.size();
      if (size > 0) {
        return (SAXParser) sPoolSaxParsers.remove(size - 1);
      } else {
        SAXParser xmlReader = new SAXParser();
        // Only freshly created parsers get this feature; pooled ones are reused as they come back.
        xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return xmlReader;
      }
    }
  }

  protected final static void xFreeXmlReader(XMLReader pXmlReader) {
    synchronized (sPoolSaxParsers) {
      ((SAXParser) pXmlReader).reset();
      sPoolSaxParsers.add(pXmlReader);
    }
  }

}
