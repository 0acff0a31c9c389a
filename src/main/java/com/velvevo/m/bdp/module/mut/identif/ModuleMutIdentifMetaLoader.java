package com.velvevo.m.bdp.module.mut.identif;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

/** 
 * Chargeur du module de classe ModuleMutIdentifMeta
 * 
 */
@SuppressWarnings("javadoc")
public class ModuleMutIdentifMetaLoader extends HModuleLoader{

  protected ModuleMutIdentifMeta fModule;
  
  public IHModule getLoadedObject() {
    return fModule;
  }

  /**
   * Appelé quand une balise xml ouvrante est détectée lors du parsing<br/>
   * 
   * @param pUri
   *          le nameSpace de la balise
   * @param pLocalName
   *          le nom de la balise, sans le namespace/prefixe
   * @param pQName
   *          le nom de la balise avec le namespace/prefixe (peut etre vide si on utilise les namespaces)
   * @param pAttributes
   *          les attributs de la balise
   * @return pour continuer le parsing (méthode normalement appelé, true est le résultat), ou false si on veut ignorer tout ce qui se trouve dans cette balise (on fera un skip de
   *         toutes les balises sous cette balise).
   * @throws Exception
   *           en cas de problème, sera renvoyé à l'appelant.
   */
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception{
    // Only the root element is read. The module is built from its attributes, and each absent
    // attribute leaves the matching field null.
    if(isRootElt()){
      // Created with an empty code.
      fModule = new ModuleMutIdentifMeta(fType, "");
      fModule.fLocalName = pAttributes.getValue("localName");
      fModule.fNamespace = pAttributes.getValue("namespace");
      fModule.fLocalNameRoot = pAttributes.getValue("localNameRoot");
      return true;
    }
    // False for any child element, so its whole content is skipped.
    return false;
  }
}
