package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.ksp.HKsp;
import com.velvevo.s.fw.ksp.HKspMgr;
import com.velvevo.s.fw.ksp.IWKspPage;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a ksp configuration. The root element selects the ksp by its code and the child elements
 * configure that ksp. Child elements are reported unknown until a root element with a non-empty
 * code has selected a ksp.
 */
public class XKspSaxHandler extends HExtraitSaxHandler {

  // ************************* Fields *************************

  protected HKsp fCurrentKsp = null;

  // ************************* Attributs des balises xml ************************* 
  
  /** Balise de la page d'erreur du ksp */
  public static final String TAG_ERROR_PAGE = "errorpage"; 

  /** Attribut 'deverror' de la balise <errorpage> (y/Y/n/N) : indique si la page d'erreur doit afficher la pile d'appel java */
  public static final String TAG_ERROR_PAGE_ATT_DEVERROR = "deverror";

  /** Attribut 'href' de la balise <errorpage> : Chemin du fichier de la page d'erreur */
  public static final String TAG_ERROR_PAGE_ATT_HREF = "href";

  /** Balise du gestionnaire de fichiers du ksp */
  public static final String TAG_FILEMANAGER = "filemanager"; 

  /** Attribut 'autoreload' de la balise <filemanager> (y/Y/n/N) : inddique si un fichier doit etre toujours recharge lorsqu'il est modifie */
  public static final String TAG_FILEMANAGER_ATT_AUTORELOAD = "autoreload";

  /** Attribut 'defaultpath' de la balise <filemanager> : indique le repertoire par defaut des fichiers utilises par la page */
  public static final String TAG_FILEMANAGER_ATT_DEFAULTPATH = "defaultpath";

  /** Attribut 'code' de la balise racine du ksp : code du ksp */
  public static final String TAG_KSP_ATT_CODE = "code";

  /** Balise library du ksp */
  public static final String TAG_LIBRARY = "library"; 

  /** attribut 'defaultobjects' de la balise <library> : indique si les objets par defaut doivent etre ajoute */
  public static final String TAG_LIBRARY_ATT_DEFAULTOBJECTS = "defaultobjects";

  /** Balise des objets de la librairie du ksp */
  public static final String TAG_OBJECT = "object"; 

  /** attribut 'class' de la balise <object> : Classe par defaut a mettre en correspondance avec le code  */
  public static final String TAG_OBJECT_ATT_CLASS = "class";

  /** attribut 'code' de la balise <object> : Code de l'objet dans la librairie */
  public static final String TAG_OBJECT_ATT_CODE = "code";

  /** Balise des pages du ksp */
  public static final String TAG_PAGE = "page"; 

  /** attribut 'class' de la balise <page> : Classe utilisee pour instancier la page de code attribut 'code' */
  public static final String TAG_PAGE_ATT_CLASS = "class";

  /** attribut 'code' des balises <page> : Code utilise pour identifier une page dans un ksp */
  public static final String TAG_PAGE_ATT_CODE = "code";

  /** attribut 'href' des balises <page> et <errorpage> : fichier qui sera associe a la page instanciee */
  public static final String TAG_PAGE_ATT_HREF = "href";


  // ************************* API xml *************************
  
  @Override
  protected boolean xStartElement(String uri, String localName,
      String name, Attributes atts) throws SAXException {
    // Returned to the base handler. It is false for any element this handler does not process.
    boolean lElementKnowed = true;
    String lObjCode = null ;
    // Balise ksp
    if(localName.equals(fTagRoot)) {
      String lCode = atts.getValue(TAG_KSP_ATT_CODE);
      if(lCode != null && !lCode.equals("")) {
        // Every later child element configures this ksp. If the code is missing, fCurrentKsp keeps
        // its previous value, which is null before any root element.
        fCurrentKsp = HKspMgr.hGetKsp(lCode);
      } else {
        HLogMgr.hPublishException("L'attribut 'code' est obligatoire pour l'élément <ksp>.") ;
      }
    } else if(fCurrentKsp != null) {
      // Balise fileManager
      if(localName.equals(TAG_FILEMANAGER)) {
        String lDefaultPath = atts.getValue("defaultpath") ;
        if(lDefaultPath != null && !lDefaultPath.equals("")) {
          // Stored as an absolute path, so a relative value is resolved against the process
          // working directory.
          fCurrentKsp.hSetDefaultPath(new File(lDefaultPath).getAbsolutePath()) ;
        }
        String lJVTRelBase = atts.getValue("autoreload") ;
        // Only "y" or "Y" enables the check. A missing attribute or any other value disables it,
        // so each filemanager element resets the flag.
        if(lJVTRelBase != null && lJVTRelBase.equalsIgnoreCase("y")) {
          fCurrentKsp.hSetControlLastModif(true);
        } else {
          fCurrentKsp.hSetControlLastModif(false);
        }
      }
      // Balise errorPage
      else if(localName.equals(TAG_ERROR_PAGE)) {
        // Chemin de la page d'erreur
        String lHref = atts.getValue("href") ;
        if(lHref != null) {
          File lFile = new File(lHref);
          // The href is first tried as given. If it is not an existing file, it is resolved
          // against the ksp default path, so the filemanager element must come before it for
          // relative paths.
          if(!lFile.isFile()) {
            lFile = new File(fCurrentKsp.hGetDefaultPath(), lHref);
          }
          try {
            // Registered under the fixed code "Admin.Error". A failure is logged and parsing
            // continues.
            fCurrentKsp.hAddPage("Admin.Error", lFile);
          } catch (Exception ex) {
            HLogMgr.hPublishException(ex, "Echec à l'ajout de la page d'erreur avec le chemin '"+lHref+"' dans le Ksp "+fCurrentKsp.hGetCode()+".");
          }
        }
        // Definit si les messages d'erreurs affiches en dev doivent etre afficher 
        String lDevError = atts.getValue("deverror") ;
        // Only "y" or "Y" enables it. Anything else, including a missing attribute, turns it off.
        if(lDevError != null && lDevError.equalsIgnoreCase("y")) {
          fCurrentKsp.hSetErrorPageWithDevError(true);
        } else {
          fCurrentKsp.hSetErrorPageWithDevError(false);
        }
      }
      // Addition d'une page
      else if(localName.equals(TAG_PAGE)) {
        String lPageCode = atts.getValue(TAG_PAGE_ATT_CODE) ;
        String lPageClazz = atts.getValue(TAG_PAGE_ATT_CLASS) ;
        // Instanciation de la classe
        IWKspPage lPage = null ;
        // The class needs a public no-argument constructor and must implement IWKspPage. If
        // instantiation fails, lPage stays null and the page is still added through the overloads
        // without an instance.
        if(lPageClazz != null && !lPageClazz.equals("")) {
          try {
            lPage = (IWKspPage)Class.forName(lPageClazz).newInstance();
          } catch(Exception ce) {
            HLogMgr.hPublishException(ce, "Echec à l'instanciation de la classe '"+lPageClazz+"' pour la page de code '"+lPageCode+" dans le Ksp "+fCurrentKsp.hGetCode()+".");
          }
        }
        // Fichier de la page
        lObjCode = atts.getValue(TAG_PAGE_ATT_HREF) ;
        // One of four hAddPage overloads is chosen, depending on whether an href and a page
        // instance are present. Path resolution works as for errorpage.
        if(lObjCode != null && !lObjCode.equals("")) {
          File lFile = new File(lObjCode);
          if(!lFile.isFile()) {
            lFile = new File(fCurrentKsp.hGetDefaultPath(), lObjCode);
          }
          try {
            if(lPage != null) {
              fCurrentKsp.hAddPage(lPageCode, lFile, lPage);
            } else {
              fCurrentKsp.hAddPage(lPageCode, lFile);
            }
          } catch (Exception ex) {
            HLogMgr.hPublishException(ex, "Echec à l'ajout de la page "+lPageCode+" avec le chemin '"+lObjCode+" dans le Ksp "+fCurrentKsp.hGetCode()+".");
          }
        } else {
          try {
            if(lPage != null) {
              fCurrentKsp.hAddPage(lPageCode, lPage);
            } else {
              fCurrentKsp.hAddPage(lPageCode);
            }
          } catch (Exception ex) {
            HLogMgr.hPublishException(ex, "Echec à l'ajout de la page "+lPageCode+" dans le Ksp "+fCurrentKsp.hGetCode()+".");
          }        
        }
      }
      // Balise library
      else if(localName.equals(TAG_LIBRARY)) {
        // Indique si l'on doit ajouter les objets par defaut
        if("y".equalsIgnoreCase(atts.getValue(TAG_LIBRARY_ATT_DEFAULTOBJECTS))) {
          // Only "y" or "Y" adds the default objects. Any other value leaves the library
          // unchanged.
          fCurrentKsp.hGetLibrary().hAddDefaultsObjects() ;
        }
      }
      // Balise object
      else if(localName.equals(TAG_OBJECT)) {
        String lClassAsString = null ;
        try {
          lObjCode = atts.getValue(TAG_OBJECT_ATT_CODE) ;
          lClassAsString = atts.getValue(TAG_OBJECT_ATT_CLASS) ;
          // A missing or unknown class ends in the catch and is only logged. The element still
          // counts as known.
          fCurrentKsp.hGetLibrary().hAddObjectClass(lObjCode,Class.forName(lClassAsString)) ;        
        } catch(Exception e) {
          HLogMgr.hPublishException(e, "Echec à l'ajout de l'objet "+lObjCode+" de classe '"+lClassAsString+"' dans le Ksp "+fCurrentKsp.hGetCode()+".");
        }
      } 
      // Autres balises ???
      else {
        lElementKnowed = false ;
      }
    } else {
      // Child elements met before any ksp is selected are not processed.
      lElementKnowed = false ;
    }
    return lElementKnowed ;
  }

}
