/*
 * Reads a universe's configuration XML through SAX callbacks and fills the WUnivers given by
 * hSetUnivers, acting only on elements inside the univers element whose code equals that
 * universe's code. Spaces, execution frames, content, instance and user managers, and services are
 * each handed to a loader that takes over the same XMLReader from the current element. Component
 * classes are built as a tree with a stack: the top entry receives nested components and readers,
 * dialogs, result pages and params. Roles receive allow and deny permissions, and import parses
 * another file with this same handler. hSetUnivers and hSetDocSource must be called before
 * parsing, because start tags read the universe code and imports resolve against the source.
 */
package com.velvevo.m.co.univers;

import com.velvevo.m.co.classecomp.HClasseComposant;
import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.service.HServicesMgr;
import com.velvevo.m.co.service.IWServiceLoader;
import com.velvevo.m.co.univers.wsp.HContenuMgrWspLoader;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemFactory;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.universe.UniverseSubLoaderBase;
import eu.velvevo.universe.execframe.httpservlet.ExecFrameHttpServletLoader;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XParamUniversSaxHandler extends FragmentSaxHandlerBase {
  public static final String         TAG_UNIVERS            = "univers";
  public static final String         TAG_UNIVERS_ATT_CODE   = "code";
  public static final String         TAG_UNIVERS_ATT_INTITULE = "intitule";
  public static final String         TAG_UNIVERS_ATT_SERVICEACCUEIL = "serviceAccueil";
  
  public static final String         TAG_ESPACE             = "espace";
  public static final String         TAG_ESPACE_ATT_TYPE    = "type";
  public static final String         TAG_ESPACE_ATT_CODE    = "code";
  
  public static final String         TAG_SERVICE            = "service";
  public static final String         TAG_SERVICE_ATT_TYPE   = "type";
  public static final String         TAG_SERVICE_ATT_CODE   = "code";
  
  public static final String         TAG_COMPOSANT          = "composant";
  public static final String         TAG_COMPOSANT_ATT_REF  = "ref";
  
  public static final String         TAG_SPUL               = "spul";
  public static final String         TAG_COMP_LECTEUR       = "lecteur";
  public static final String         TAG_COMP_DIALOGUE      = "dialogue";
  public static final String         TAG_COMP_PARAM         = "param";
  public static final String         TAG_COMP_PAGERESULTAT  = "pageresultat";
  public static final String         TAG_COMP_PAGERESULTAT_ATT_RES = "coderesultat";
  
  public static final String         TAG_EXEC_FRAME         = "executionFrame";
  
  public static final String         TAG_CONTENUMGR            = "contenumgr";
  public static final String         TAG_INSTANCESMGR          = "instancesmgr";
  public static final String         TAG_USERMGR               = "usermgr";
  
  public static final String         TAG_IMPORT             = "import";

  /** Ce qu'un rôle accorde : noms de permissions (séparés par des blancs) en allow, et en deny ce qu'il refuse. */
  public static final String         TAG_ROLE               = "role";
  
  public static final String         TAG_XXX_ATT_HREF             = "href";
  public static final String         TAG_XXX_ATT_CLASSE           = "classe";

  /**
   * Node of the document being parsed; imports resolve their href against it, and it is swapped
   * for the imported node while that file is parsed.
   */
  protected ISrcNode                   fCurrentDocSource     = null;
  /**
   * True only while an imported file is being parsed, so that file's start and end document events
   * do not reach the base class a second time.
   */
  protected boolean                  fSousDocument          = false;
  protected WUniversHandle           fUniversHandle          = null;
  protected WUnivers                 fUnivers               = null;
  /**
   * Set when the matching univers start tag is seen and cleared at its end tag; while false, every
   * element other than univers is ignored.
   */
  protected boolean                  fUniversEnCours        = false;
  /**
   * Set by a param start tag when a component class is open, then consumed by the next end
   * element.
   */
  protected String                   fCurrentParamCode      = null;

  /**
   * Open component classes, innermost last; a spul is always the bottom entry because its start
   * tag clears the stack first.
   */
  protected ArrayList<IWClasseComposant> fStackClasseComposants = new ArrayList<>();

  /** For each open composant element, whether its start tag pushed a class. */
  private final ArrayList<Boolean> fComposantPushed = new ArrayList<>();

  /**
   * Character data gathered since the last end element; it supplies param values.
   */
  protected StringBuilder fBuf = new StringBuilder(64);
  
  @Override
  public void characters(char[] ch, int start, int length)
  throws SAXException {
    // A parser may split one text node over several calls, so chunks are appended rather than
    // replacing the buffer.
    fBuf.append(ch,start, length);
  }
  @Override
  public void endDocument() throws SAXException {
    if(!fSousDocument) super.endDocument();
  }
  /**
   * Also used as the base for resolving import hrefs and passed to space and service loaders.
   */
  public void hSetDocSource(ISrcNode pSourceDocument) {
    fCurrentDocSource = pSourceDocument;
  }
  /**
   * Must be called before parsing, since the univers start tag compares its code attribute with
   * pUnivers.hGetCode().
   */
  public void hSetUnivers(WUniversHandle pPasserelle,WUnivers pUnivers) {
    fUniversHandle = pPasserelle;
    fUnivers = pUnivers;
  }
  @Override
  public void startDocument() throws SAXException {
    if(!fSousDocument) super.startDocument();
  }
  @Override
  protected void xEndElement(String uri,String lName,String name) throws Exception {
    if(fUniversEnCours) {
      if(lName == TAG_UNIVERS){
        // Fin de la définition de l'univers, l'univers peut être prévenu !
        fUniversHandle.wInitEnd(fUnivers);
        fUniversEnCours = false;
      } else if(
          lName == TAG_COMPOSANT
          ||lName == TAG_SPUL
      ) {
        // A spul always pops one entry. A composant pops only if its start tag pushed, so an
        // unresolved ref leaves the stack balanced: a missing ref records false and its end tag
        // pops nothing.
        if(lName != TAG_COMPOSANT || fComposantPushed.remove(fComposantPushed.size()-1)) fStackClasseComposants.remove(fStackClasseComposants.size()-1);
      } else if(fCurrentParamCode != null) {
        xGetCurrentClasseComposant().wAddParam(fCurrentParamCode,fBuf.substring(0));
        fCurrentParamCode = null;
      } 
    }
    // Cleared after every end element, inside the universe or not, so a param value holds only the
    // text after the previous end tag.
    fBuf.setLength(0);
  }
  private void xSetRolePerms(String pRole, String pPerms, boolean pGranted) {
    // Null attributes grant or deny nothing. allow=" read  write " is trimmed and split into read
    // and write, and each is set on the role with pGranted.
    if(pPerms != null) for(String vPerm : pPerms.trim().split("\\s+")) if(!vPerm.isEmpty()) fUnivers.getPermissionMgr().setRolePerm(pRole, vPerm, pGranted);
  }
  private IWClasseComposant xGetCurrentClasseComposant(){
    // Callers check that the stack is non-empty first; on an empty list the get throws.
    return fStackClasseComposants.get(fStackClasseComposants.size()-1);
  }
  /**
   * The loader receives the source definition and owner, then takes over parsing of this element's
   * subtree. The resulting source system is registered under pCode after that, and a failure is
   * logged without stopping the parse.
   */
  private void xNewEspace(String pTypeEspace,String pCode,String uri,String lName,String name, Attributes attributes) {
    try {
      ISrcSystemLoader loader = SrcSystemFactory.getInstanceLoader(pTypeEspace);
      loader.setSourceDefinition(fCurrentDocSource);
      loader.setOwner(fUnivers);
      loader.initSaxHandlerForElement(fXMLReader,uri,lName,name,attributes);
      fUnivers.hSetEspace(pCode,loader.getSrcSystem());
    } catch(Exception e) {
      LogMgr.publishException(e,"Echec à l'installation de l'espace '"+pCode+" de type '"+pTypeEspace+"' à partir de : '"+fCurrentDocSource+"'.");
    }
  }
  @Override
  protected boolean xStartElement(String uri,String lName,String name, Attributes attributes) throws Exception {
    // Before the universe starts, a univers element with another code is skipped, so one file can
    // declare several universes.
    if(!fUniversEnCours){
      // Univers non encore commencé
      if(lName == TAG_UNIVERS) { // Entrée dans l'univers 
        String code = attributes.getValue(TAG_UNIVERS_ATT_CODE);
        // On entre dans la définition de l'univers qui nous concerne
        if(code != null && code.equals(fUnivers.hGetCode())) {
          fUniversEnCours = true;
          // On récupère éventuellement l'intitulé de l'univers :
          String intitule = attributes.getValue(TAG_UNIVERS_ATT_INTITULE);
          // A missing or empty intitule keeps the title the universe already has.
          if(intitule != null && !intitule.equals("")) fUnivers.hSetIntitule(intitule);
          // Set even when the attribute is absent, in which case null is passed.
          fUnivers.hSetCodeServiceAccueil(attributes.getValue(TAG_UNIVERS_ATT_SERVICEACCUEIL));
        }  
      }
    } else if(lName == TAG_ESPACE) { 
      xNewEspace(attributes.getValue(TAG_ESPACE_ATT_TYPE),attributes.getValue(TAG_ESPACE_ATT_CODE),uri,lName,name,attributes);
    } else if(lName == TAG_EXEC_FRAME) { 
      try {
        String type = attributes.getValue(TAG_ESPACE_ATT_TYPE);
        UniverseSubLoaderBase loader = null;
        // The type attribute names a loader class instantiated by reflection; without it the HTTP
        // servlet loader is used.
        if(type != null){
          loader = (UniverseSubLoaderBase)Class.forName(type).newInstance();
        } else {
          loader = new ExecFrameHttpServletLoader();
        }
        loader.setUniverse(fUnivers);
        loader.initSaxHandlerForElement(fXMLReader,uri,lName,name,attributes);
      } catch(Exception e) {
        LogMgr.publishException(e,"Echec à l'initialisation de l'ExceFrame à partir de : '"+fCurrentDocSource+"'.");
      }
    } else if(lName == TAG_SPUL) { 
      // A spul becomes a principal component class and restarts the stack at the root, and an
      // already open stack is logged and cleared.
      HClasseComposant spul = new HClasseComposant(attributes.getValue(TAG_SERVICE_ATT_CODE));
      fUnivers.wAddClasseComposantPrincipal(spul);
      if(!fStackClasseComposants.isEmpty()){
        LogMgr.publishException("Anomalie : Un composant principal (sp / ul) est déclaré en dehors de la racine des classes de composant de l'univers.");
        fStackClasseComposants.clear();
      }
      fStackClasseComposants.add(spul);
    } else if(lName == TAG_COMPOSANT) {
      IWClasseComposant composant = null;
      String refcomposant = attributes.getValue(TAG_COMPOSANT_ATT_REF);
      if(refcomposant != null) {
        // References resolve by URN among the classes already declared, so ref="a/b" looks up
        // "/a/b" and its target must appear earlier in the document.
        composant = fUnivers.hGetClasseComposantByUrn("/"+refcomposant);
        if(composant == null) LogMgr.publishException("Une classe de composant référencée '"+refcomposant+"' est introuvable dans la déclaration des classes de composants de l'univers '"+fUnivers.hGetCode()+"'.");
      } else {
        composant = new HClasseComposant(attributes.getValue(TAG_SERVICE_ATT_CODE));
        // An inline class records the enclosing class as its host.
        if(!fStackClasseComposants.isEmpty()) composant.wSetClasseComposantHebergeur(xGetCurrentClasseComposant());
      }
      if(composant != null) {
        // Both branches register the class on the universe; a nested one is also associated with
        // the enclosing class.
        if(!fStackClasseComposants.isEmpty()){
          xGetCurrentClasseComposant().wAddClasseCompAssoc(composant);
          fUnivers.wAddClasseComposant(composant);
        } else {
          fUnivers.wAddClasseComposant(composant);
        }
        fStackClasseComposants.add(composant);
      }
      // One entry per composant start tag, read back by the matching end tag.
      fComposantPushed.add(composant != null);
    } else if(lName == TAG_COMP_LECTEUR) { 
      // Reader, dialog, result-page and param elements are ignored when no component class is
      // open.
      if(!fStackClasseComposants.isEmpty()){
        try {
          xGetCurrentClasseComposant().wSetLoaderClasse(attributes.getValue(TAG_XXX_ATT_CLASSE));
        } catch(Exception e) {
          LogMgr.publishException(e);
        }
      }
    } else if(lName == TAG_COMP_DIALOGUE) { 
      if(!fStackClasseComposants.isEmpty()){
        try {
          xGetCurrentClasseComposant().wSetDialogClasse(attributes.getValue(TAG_XXX_ATT_CLASSE));
        } catch(Exception e) {
          LogMgr.publishException(e);
        }
      }
    } else if(lName == TAG_COMP_PAGERESULTAT) { 
      if(!fStackClasseComposants.isEmpty()){
        // Links a result page code to its coderesultat on the innermost open class.
        xGetCurrentClasseComposant().wAddPageResultat(attributes.getValue(TAG_SERVICE_ATT_CODE),attributes.getValue(TAG_COMP_PAGERESULTAT_ATT_RES));
      }
    } else if(lName == TAG_COMP_PARAM) { 
      if(!fStackClasseComposants.isEmpty()){
        fCurrentParamCode = attributes.getValue(TAG_SERVICE_ATT_CODE);
      }
    } else if(lName == TAG_CONTENUMGR) { 
      try {
        String type = attributes.getValue(TAG_ESPACE_ATT_TYPE);
        UniverseSubLoaderBase loader = null;
        // Unlike the execution frame, a failed reflective instantiation here is logged and then
        // falls back to the default content manager loader.
        if(type != null){
          try {
            loader = (UniverseSubLoaderBase)Class.forName(type).newInstance();
          } catch(Exception e) {
            LogMgr.publishException(e);
          }
        }
        if(loader == null) {
          loader = new HContenuMgrWspLoader();
        }
        loader.setUniverse(fUnivers);
        loader.initSaxHandlerForElement(fXMLReader,uri,lName,name,attributes);
      } catch(Exception e) {
        LogMgr.publishException(e,"Echec à l'initialisation du ContenuMgr à partir de : '"+fCurrentDocSource+"'.");
      }
    } else if(lName == TAG_INSTANCESMGR) { 
      try {
        // Only the class named by the type attribute is used here, with no default loader;
        // failures are logged and parsing goes on.
        String type = attributes.getValue(TAG_ESPACE_ATT_TYPE);
        UniverseSubLoaderBase loader = null;
        if(type != null){
          loader = (UniverseSubLoaderBase)Class.forName(type).newInstance();
        }
        loader.setUniverse(fUnivers);
        loader.initSaxHandlerForElement(fXMLReader,uri,lName,name,attributes);
      } catch(Exception e) {
        LogMgr.publishException(e,"Echec à l'initialisation de l'InstancesMgr à partir de : '"+fCurrentDocSource+"'.");
      }
    } else if(lName == TAG_USERMGR) { 
        try {
          String type = attributes.getValue(TAG_ESPACE_ATT_TYPE);
          UniverseSubLoaderBase loader = null;
          if(type != null){
            loader = (UniverseSubLoaderBase)Class.forName(type).newInstance();
          }
          loader.setUniverse(fUnivers);
          loader.initSaxHandlerForElement(fXMLReader,uri,lName,name,attributes);
        } catch(Exception e) {
          LogMgr.publishException(e,"Echec à l'initialisation du UserMgr à partir de : '"+fCurrentDocSource+"'.");
        }
    } else if(lName == TAG_SERVICE) { 
      String code = attributes.getValue(TAG_SERVICE_ATT_CODE);
      String type = attributes.getValue(TAG_SERVICE_ATT_TYPE);
      try {
        // The loader is looked up by service type, then given the universe and current source
        // before parsing the service's subtree.
        IWServiceLoader loader = HServicesMgr.hGetLoader(type);
        loader.hSetUnivers(fUnivers);
        loader.hSetDocSource(fCurrentDocSource);
        loader.initSaxHandlerForElement(fXMLReader,uri,lName,name,attributes);
      } catch(Exception e) {
        LogMgr.publishException(e,"Echec à l'installation du service '"+code+" de type '"+type+"' à partir de : '"+fCurrentDocSource+"'.");
      }
    } else if(lName == TAG_ROLE) {
      // The role's code attribute is used for both calls, first granting allow, then denying deny.
      xSetRolePerms(attributes.getValue(TAG_SERVICE_ATT_CODE), attributes.getValue("allow"), true);
      xSetRolePerms(attributes.getValue(TAG_SERVICE_ATT_CODE), attributes.getValue("deny"), false);
    } else if(lName == TAG_IMPORT) { 
      // Ressource externe 
      String href = attributes.getValue(TAG_XXX_ATT_HREF);
      // The outer source, import flag and reader are saved so the finally block restores them and
      // the outer parse resumes on its own reader.
      ISrcNode oldsource = fCurrentDocSource;
      boolean oldSousDocument = fSousDocument;
      XMLReader oldReader = fXMLReader;
      InputSource entry = null;
      try {
        // The href is resolved relative to the document that contains the import.
        fCurrentDocSource = SrcFeaturePaths.findNodeByPath(fCurrentDocSource,href, true);
        entry = new InputSource(fCurrentDocSource.newInputStream(false));
        // The system id lets relative references inside the imported file resolve against its own
        // location.
        entry.setSystemId(SrcFeaturePaths.getXmlSystemId(fCurrentDocSource));
        // A pooled reader is used with this handler as its content handler, so imported elements
        // go through the same logic as if written inline in the current universe.
        fXMLReader = HPoolXmlReader.hGet().hGetXmlReader(true,false);
        fSousDocument = true;    
        fXMLReader.setContentHandler(this);
        // External entities of the imported file are resolved from the imported node.
        fXMLReader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(fCurrentDocSource, null));
        fXMLReader.parse(entry);
        // The reader is handed back to the pool once the imported file has been parsed.
        HPoolXmlReader.hGet().hFreeXmlReader(fXMLReader);
      } catch (Exception e) {
        LogMgr.publishException(e,"Echec à l'import du fichier '"+href+".");
        // Closes the imported file's stream when parsing it fails.
        if(entry != null) entry.getByteStream().close();
      } finally {
        fCurrentDocSource = oldsource;
        fSousDocument = oldSousDocument;
        fXMLReader = oldReader;
      }
    }
    return true;
  }
}
