/*
 * Fills an HItemType from the SAX events of its XML description. startElement reads the local name
 * of each opened element and copies values into the item type: the class signature and content
 * status from bdp, and the save, identification and rename module codes from elements nested after
 * bdp. A ssParent element parses another item type's description into the same target. A module
 * element builds a loader by class name and registers the module it returns. While fDepthPass is
 * non-negative, start and end events only move that counter, so a whole subtree is passed over.
 */
package com.velvevo.m.bdp.itemtype;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.IHModuleLoader;
import com.velvevo.m.bdp.transaction.IHTransaction;

import eu.velvevo.fw.log.LogMgr;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XItemTypeSaxHandler extends DefaultHandler {

  public static final String TAG_SSPARENT = "ssParent";
  public static final String TAG_SSPARENT_ATT_REFURI = "refUri";
  public static final String TAG_BDP = "bdp";
  public static final String TAG_BDP_ATT_SIGNATURE = "classSignature";
  public static final String TAG_BDP_ATT_CONTENTSTATUS = "contentStatus";
  public static final String TAG_SAVE = "enregistrement";
  public static final String TAG_IDENTIF = "identification";
  public static final String TAG_RENAME = "renommage";
  
  public static final String TAG_XXX_ATT_CODEMODULE = "codeModule";
  
  /**
   * Handed to each module loader together with the current element, so the loader can handle the
   * module element.
   */
  protected XMLReader fXmlReader = null;
  protected HItemType fItemType = null;
  protected IHTransaction fTrans = null;
  /**
   * Profondeur de traversée d'éléments non parsé, si >=0, on n'effectue
   * qu'un simple passage et on ne réactive le parsing que lorsque la profondeur redevient négative.
   */
  protected int fDepthPass = -1;
  
  /**
   * Catégorie courante : la première catégorie trouvée ayant rentré le parsing
   */
  protected String fCurrentCateg = null;

  public XItemTypeSaxHandler(XMLReader pXmlReader, HItemType pItemType, IHTransaction pTrans) {
    fItemType = pItemType;
    fXmlReader = pXmlReader;
    fTrans = pTrans;
  }

  /** Reçevoir notification : ouverture d'un élément. */
  @Override
  public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    try {
      // While skipping, an opening only deepens the counter and nothing is read from it.
      if (fDepthPass >= 0) {
        fDepthPass++;
      } else {
        // Comparaisons par référence : les noms locaux sont internés par le parser
        if (TAG_SSPARENT == pLocalName) {
          String vRefUri = pAtts.getValue("http://www.utc.fr/ics/scenari/v3/core", TAG_SSPARENT_ATT_REFURI);
          // The workspace is used when the item type has one; otherwise the lookup goes to the
          // repository. A failed lookup or cast lands in the catch below.
          HItemType vRefItemType = (HItemType) ((fItemType.hGetWorkspace() != null) ? fItemType.hGetWorkspace().hGetItemType(vRefUri) : fItemType.hGetRepository().hGetItemType(vRefUri));
          // Parses the parent's description with this item type as the target, so the parent's
          // values are set here and later elements can overwrite them.
          vRefItemType.xLoadItemTypeParse(fItemType, fTrans);      
        } else if (TAG_BDP == pLocalName){
          // No branch clears this, so once a bdp element is seen the module-code branches stay
          // open for the rest of the parse.
          fCurrentCateg = TAG_BDP;
          // Classe
          fItemType.xSetItemTypeSgn(pAtts.getValue(TAG_BDP_ATT_SIGNATURE));  
          String vContentStatus = pAtts.getValue(TAG_BDP_ATT_CONTENTSTATUS);
          // contentStatus="folder" gives 2. A missing attribute or any other value gives 1.
          fItemType.setContentStatus((vContentStatus != null && vContentStatus.equals("folder")) ? 2 : 1);
        } else if (fCurrentCateg == TAG_BDP && TAG_SAVE == pLocalName) {
          fItemType.fCdModuleSave = pAtts.getValue(TAG_XXX_ATT_CODEMODULE);  
        } else if (fCurrentCateg == TAG_BDP && TAG_IDENTIF == pLocalName) {
          fItemType.fCdModuleIdentif = pAtts.getValue(TAG_XXX_ATT_CODEMODULE);  
        } else if (fCurrentCateg == TAG_BDP && TAG_RENAME == pLocalName) {
          fItemType.fCdModuleRename = pAtts.getValue(TAG_XXX_ATT_CODEMODULE);  
        } else if ("module" == pLocalName) {
          String vType = pAtts.getValue("type");
          // The type attribute must name a class with a no-argument constructor that implements
          // IHModuleLoader. Otherwise the exception is wrapped below.
          Class vClass = Class.forName(vType);
          IHModuleLoader vLoader = (IHModuleLoader) vClass.newInstance();
          vLoader.hSetItemType(fItemType);
          vLoader.initSaxHandlerForElement(fXmlReader, pNamespaceURI, pLocalName, pQName, pAtts);          
          // Les chargeurs récents rendent leur module au lieu de le déclarer eux-mêmes au type.
          IHModule vModule = vLoader.getLoadedObject();
          // A null result is skipped. The module is stored under its own code.
          if (vModule != null) fItemType.wSetModule(vModule.hGetCodeModule(), vModule);
        }
        
      }
    } catch (Exception e) {
      // Every failure, including a SAXException thrown by a loader, is rethrown as a new
      // SAXException that names the tag, with the cause's message attached through LogMgr.
      throw (SAXException) LogMgr.addMessage(new SAXException("Echec au parsing à l'ouverture du tag '" + pLocalName + "'."), LogMgr.getMessage(e));
    }
  }

  /** Reçevoir notification : fermeture d'un élément. */
  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    // Trace starting at 0 on the skipped element: a child opens (1), the child closes (0), the
    // skipped element closes (-1), and parsing resumes.
    if (fDepthPass >= 0)
      fDepthPass--;
  }
  
}
