package com.velvevo.m.bdp.module.create;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.service.viewfiles.HSDialogViewFiles;

import java.io.ByteArrayInputStream;

/**
 * Module de création fonctionnant à l'aide d'un contenu statique dans lequel des variables sont remplacées.<br>
 * <br> 
 * Les paramètres utilisés sont :<br>
 * <ul>
 * <li>{$CodeItem}: pour remplacer la valeur du code de l'item en process</li>   
 * <li>{$SpaceItem}: pour remplacer la valeur de l'espace de l'item en process</li>   
 * <li>{$CodeItemWithoutExtension}: pour remplacer la valeur du code de l'item sans son extension</li>   
 * </ul>   
 *            
 */
public class HModuleCreateBase extends HModule implements IHModuleCreate {

  public static final String VARIABLE_CODEITEM = "{$CodeItem}";
  public static final String VARIABLE_SPACEITEM = "{$SpaceItem}";
  public static final String VARIABLE_CODEITEMNOEXT = "{$CodeItemWithoutExtension}";
  
  /** Description des contraintes sur le code de l'item à créer. */
  protected String fDescCodeConstraint = null;
  
  /**
   * Contenu du fichier pour la création.
   */
  protected String fContent = null;

  /**
   * Encoding  du fichier pour la création.
   */
  protected String fContentEncoding = "ISO-8859-1";
  
  /** Constructeur par défaut. */
  public HModuleCreateBase(IHItemType pItemType, String pCodeModule) {
    super(pItemType, pCodeModule);
  }
  
  /**
   * Crée l'item à partir du contenu modèle après remplacement des variables.
   */
  public int hCreateItem(String pCodeSpaceParent, String pCodeItem, String pCodeUtilisateur, int pSignatureDocument, Object pListeSignatures) throws Exception {
    // The item types of a file workspace are its master's: the workspace to write in is the caller's.
    IHWorkspace ws = pListeSignatures instanceof HSDialogViewFiles ? ((HSDialogViewFiles) pListeSignatures).hGetWorkspace() : fItemType.hGetWorkspace();
    // The code is checked before anything is built. Any non-zero result gives
    // CREATE_NOK_ITEMCODEIMPOSSIBLE and nothing is created.
    int codeRet = HQCode.hValidCode(pCodeItem, false);
    if(codeRet != 0){
      return IHModuleCreate.CREATE_NOK_ITEMCODEIMPOSSIBLE;
    }
    HStreamHandler iStream = null;
    try{
      iStream = wGetStream(pCodeSpaceParent, pCodeItem, pCodeUtilisateur, pListeSignatures);
      // The item type detected from the generated content must be this very instance; otherwise
      // the item is not saved and the code is reported as impossible.
      if (HTreatIdentif.findItemType(ws, HQCode.hGetUri(pCodeSpaceParent, pCodeItem), null, iStream) == fItemType) {
        HItemDef itemDef = new HItemDef(ws, pCodeSpaceParent, pCodeItem);
        fItemType.hGetModuleSave().hSaveItem(itemDef, null, iStream, pCodeUtilisateur, pSignatureDocument, null);
      } else {
        codeRet =  IHModuleCreate.CREATE_NOK_ITEMCODEIMPOSSIBLE;
      }
    } finally {
      if(iStream != null){
        iStream.hCloseAndPurgeCache();
      }
    }
    return codeRet;
  }
  
  protected HStreamHandler wGetStream(String pCodeSpaceParent, String pCodeItem, String pCodeUtilisateur, Object pListeSignatures)  throws Exception {
    HStreamHandler iStream = null;
    // With no content defined, no stream is built and null is returned.
    if(fContent != null){
      StringBuffer sb = new StringBuffer(fContent);
      int indexVar = sb.indexOf(VARIABLE_CODEITEM);
      while (indexVar >= 0 ){
        sb.replace(indexVar, indexVar + VARIABLE_CODEITEM.length(), pCodeItem);
        // The search resumes just past the start of the replacement. For example, "a{$CodeItem}b"
        // with code "x.xml" gives "ax.xmlb".
        indexVar = sb.indexOf(VARIABLE_CODEITEM, indexVar + 1);
      }
      indexVar = sb.indexOf(VARIABLE_SPACEITEM);
      while (indexVar >= 0 ){
        sb.replace(indexVar, indexVar + VARIABLE_SPACEITEM.length(), pCodeSpaceParent);
        indexVar = sb.indexOf(VARIABLE_SPACEITEM, indexVar +1);
      }     
      indexVar = sb.indexOf(VARIABLE_CODEITEMNOEXT);
      if(indexVar >= 0 ){
        // Only a dot after the first character counts: "report.xml" gives "report", "a.b.c" gives
        // "a.b", and ".hidden" stays whole.
        int lastDotIndex = pCodeItem.lastIndexOf(".");
        String codeItemNoExt = pCodeItem;
        if(lastDotIndex > 0){
          codeItemNoExt = pCodeItem.substring(0,lastDotIndex);
        }
        while (indexVar >= 0 ){
          sb.replace(indexVar, indexVar + VARIABLE_CODEITEMNOEXT.length(), codeItemNoExt);
          indexVar = sb.indexOf(VARIABLE_CODEITEMNOEXT, indexVar +1);
        }        
      }
      // String.getBytes throws UnsupportedEncodingException if fContentEncoding names an unknown
      // charset.
      iStream = new HStreamHandler(new ByteArrayInputStream(sb.toString().getBytes(fContentEncoding)));
    }
    return iStream;
  }
  
  /**
   * @return the descConstraintCode
   */
  public String hGetDescCodeConstraint() {
    return fDescCodeConstraint;
  }

  /**
   * @return the fContent
   */
  public String wGetContent() {
    return fContent;
  }
  
  /**
   * @param content
   */
  public void wSetContent(String content) {
    fContent = content;
  }

  /**
   * @param contentEncoding
   */
  public void wSetContentEncoding(String contentEncoding) {
    fContentEncoding = contentEncoding;
  }
  
  /**
   * @param pDescCodeConstraint The code constraint description to set.
   */
  public void wSetDescCodeConstraint(String pDescCodeConstraint) {
    fDescCodeConstraint = pDescCodeConstraint;
  }
  
}
