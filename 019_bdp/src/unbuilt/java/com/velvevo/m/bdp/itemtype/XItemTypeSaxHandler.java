/*
 * Reads the XML definition of an item type through SAX and fills the HItemType given at
 * construction. A parent tag makes the parent type load itself into this one. The parent is found
 * through the workspace, or, when there is none (a repository read), through the version on the
 * matching system parent attribute. The bdp tag sets the type signature and opens the section
 * whose save, identification, rename and creation tags give module codes. A module tag builds the
 * loader class named in its type attribute, or skips the whole element by counting depth.
 */
package com.velvevo.m.bdp.itemtype;

import com.velvevo.m.bdp.item.IHAttr;
import com.velvevo.m.bdp.module.IHModuleLoader;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implémentation du ContentHandler de la lecture d'un item xml représentant une définition de type d'item.
 */

public class XItemTypeSaxHandler extends DefaultHandler {
  
  public static final String TAG_PARENT = "fsParent";
  public static final String TAG_BDP = "bdp";
  public static final String TAG_BDP_ATT_HISTO = "historisation";
  public static final String TAG_BDP_ATT_SIGNATURE = "classSignature";
  public static final String TAG_SAVE = "enregistrement";
  public static final String TAG_IDENTIF = "identification";
  public static final String TAG_RENAME = "renommage";
  public static final String TAG_CREATE = "creation";
  public static final String TAG_PARENT_ATT_SPACE = "espace";
  public static final String TAG_PARENT_ATT_CODE = "code";
  public static final String TAG_XXX_ATT_CODEMODULE = "codeModule";
  public static final String HISTO_MODE_AUTO = "auto";
  public static final String HISTO_MODE_ALWAYS = "toujours";
  public static final String HISTO_MODE_NETHER = "jamais";
  
  /** Référence vers la source */
  protected XMLReader fXmlReader = null;
  
  /**
   * Item type receiving everything read; a null workspace on it marks a repository read.
   */
  protected HItemType fItemType = null;
  protected IHTransaction fTrans = null;

  /** Fais passer les items s'il y a une profondeur supérieur à 0 jusqu'à revenir à 0. */
  protected int fDepthPass = -1;
  
  /**
   * Set to the TAG_BDP constant itself when a bdp tag opens and never reset here. The module-code
   * tags below compare against it by identity, which matches because the same constant is
   * assigned.
   */
  protected String fCurrentCateg = null;
  
  
	public XItemTypeSaxHandler(XMLReader pXmlReader, HItemType pItemType,  IHTransaction pTrans) {
    fItemType = pItemType;
    fXmlReader = pXmlReader;
    fTrans = pTrans;
	}

	/**
	 * <b>classSignature</b><br/>
	 */
  public void startElement(String uri, String localname, String pNomBalise, Attributes attributes) throws SAXException {
    try {
      // While a skipped module element is open, each nested start only deepens the count and
      // nothing is read.
      if (fDepthPass >= 0) {
        fDepthPass++;
        return;
      }
      
      if (TAG_PARENT.equals(localname)) {                                       // PAR
        String space = attributes.getValue(TAG_PARENT_ATT_SPACE);
        String code = attributes.getValue(TAG_PARENT_ATT_CODE);
        if(fItemType.hGetWorkspace() == null){  // en lecture repository
          // Dans une lecture repository on identifie directement le type d'item parent et on charge en sax sans passer par 
          // une transaction
          for (Iterator it = fItemType.hGetAttrs(); it.hasNext();) {
            IHAttr attr =  (IHAttr)it.next();
            // Only the system parent reference pointing at this space and code gives the parent's
            // version; if none matches, no parent is loaded.
            if(attr.hGetTypeAttr() == "Ref" && attr.hGetSpace().equals("system") && attr.hGetName().equals("parent")
                && attr.hGetSpaceItemRel().equals(space)&&attr.hGetCodeItemRel().equals(code)){
              int refParent = attr.hGetVersionItemRef();
              HItemType parent = (HItemType)fItemType.hGetRepository().hGetItemType(space, code, refParent);
              parent.xLoadItemTypeParse(fItemType, fTrans);
              
              break;
            }
            
          }
          
        } else { // Dans un mode catalogue, on passe par le workspace pour identifier le type d'item.
          HItemType parent = (HItemType)fItemType.hGetWorkspace().hGetItemType(space, code);
          parent.xLoadItemTypeParse(fItemType, fTrans);
        }
      } else if (TAG_BDP.equals(localname)) {                                    // BDP (SgnType)
          fCurrentCateg = TAG_BDP;
          fItemType.xSetItemTypeSgn(attributes.getValue(TAG_BDP_ATT_SIGNATURE)); // SgnType
      } else if (fCurrentCateg == TAG_BDP && TAG_SAVE.equals(localname)) {
        fItemType.fCdModuleSave = attributes.getValue(TAG_XXX_ATT_CODEMODULE);
      } else if (fCurrentCateg == TAG_BDP && TAG_IDENTIF.equals(localname)) {
        fItemType.fCdModuleIdentif= attributes.getValue(TAG_XXX_ATT_CODEMODULE);
      } else if (fCurrentCateg == TAG_BDP && TAG_RENAME.equals(localname)) {
        fItemType.fCdModuleRename= attributes.getValue(TAG_XXX_ATT_CODEMODULE);
      } else if (fCurrentCateg == TAG_BDP && TAG_CREATE.equals(localname)) {
        fItemType.fCdModuleCreate= attributes.getValue(TAG_XXX_ATT_CODEMODULE);
      } else if (IHModuleLoader.TAG_MODULE.equals(localname)) {
          // The type attribute names a class built through its no-argument constructor; a missing
          // class or failed construction ends in the SAXException below.
          IHModuleLoader loader = (IHModuleLoader)Class.forName(attributes.getValue(IHModuleLoader.TAG_MODULE_ATT_TYPE)).newInstance();
          // With a workspace every loader runs; without one, only loaders that declare themselves
          // active for repository reads.
          if(fItemType.hGetWorkspace() != null || loader.hIsActiveForRepository()){
            loader.hSetItemType(fItemType);
            loader.hSetXmlReader(fXmlReader);
            loader.startElement(uri, localname, pNomBalise, attributes);
          }                        // Chargement d'un module
          else fDepthPass = 0;        
      }
    } catch (Exception e) {
      // Any failure, including a parent load or loader error, is rethrown as a SAXException naming
      // the tag, with the cause's message attached.
      throw (SAXException) HLogMgr.hAddMessage(new SAXException("Echec au parsing \u00e0 l'ouverture du tag '" + localname+"'."),HLogMgr.hGetMessage(e));
    }
  }
  
  /**
   * Only tracks the skip depth; ends of other elements need no action here.
   */
  public void endElement(String uri, String localname, String pNomBalise) throws SAXException {
    if (fDepthPass >= 0) {
      fDepthPass--;
    } 
  }

  

}
