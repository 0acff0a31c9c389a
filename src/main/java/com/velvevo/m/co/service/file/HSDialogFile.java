package com.velvevo.m.co.service.file;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatGet;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.fw.log.LogMgr;

import java.io.Writer;

/**
 * Dialogue of a file service. The action code chooses whether the source file given by the service
 * is read, overwritten, appended to or deleted. Read is the default action.
 */
public class HSDialogFile extends HSDialog {
  public static final String CDACTION_READ = "Read";
  public static final String CDACTION_WRITE = "Write";
  public static final String CDACTION_APPEND = "Append";
  public static final String CDACTION_DELETE = "Delete";
  /** E : page de résultat par défaut, remplacée par le contenu du fichier dans le cas où l'action métier est "Read". **/
  public static String sPageResultat = "/serv/save.jsp";

  /**
   * This one object is returned as initializer for every parameter class asked for, so fData
   * receives the text used by Write and Append.
   */
  protected HParamEntreeFile fParamEntree = new HParamEntreeFile();
  /** E : page de résultat */
  protected Object fPageResultat = sPageResultat;

  public HSDialogFile(WServiceFile pService){
    super(pService);
  }

  /**
   * Retourne la valeur de l'attribut "fPageResultat" de ce dialogue.
   * @return la valeur de l'attribut "fPageResultat" de ce dialogue.
   */
  public final Object hGetPageResultat(){
    return fPageResultat;
  }

  @Override
  public Object hGetParamsInitializer(Class pClass){
    return fParamEntree;
  }

  /**
   * Retourne la valeur de la donnée défiinsant le besoin d'authentification pour ce service.
   * <br/>La valeur de cette donnée est lue sur le service. C'est une donnée déterminant
   * si l'accès au service nécessite ou non d'être authentifié au préalable. 
   * <br/>Le test retourne faux si la valeur de cette donnée est "N" sinon s'il retourne vrai.
   * @return vrai si une autentification est requise, faux sinon.
   */
  @Override
  public final boolean hNeedAuthentification(){
    // Starts true so that any failure while reading the data keeps authentication required. Only
    // "N", in any case, turns it off.
    boolean vResult = true;
    try{
      vResult = !"N".equalsIgnoreCase(((WServiceFile)fService).hGetNeedAuthentification().getString(this,fService,null));
    }catch(Exception e){
      LogMgr.publishException(e);
    }
    return vResult;
  }

  @Override
  final protected String wGetDefaultCdAction(){
    return CDACTION_READ;
  }

  @Override
  final protected IHDialog xExecute() throws Exception{
    String vCdAction = hGetCdAction();
    if(CDACTION_READ.equals(vCdAction)){
      //recherche du fichier source
      ISrcContent vFile = ((WServiceFile)hGetService()).wGetSourceFile(this);
      //preparation du resultat
      WResultatGet vRes = new WResultatGet();
      // Only Read replaces the default result page, here with the file content. The other actions
      // keep sPageResultat. The length is the content size read at this moment.
      vRes.hSetInputStream(vFile.newInputStream(false));
      vRes.hSetLength(vFile.getContentSize());
      fPageResultat = vRes;
    }else if(CDACTION_WRITE.equals(vCdAction)){
      //recherche du fichier source
      ISrcContent vFile = ((WServiceFile)hGetService()).wGetSourceFile(this);
      Writer vStream = SrcFeatureStreams.newWriter(vFile,null);
      try{
        // A null fData writes an empty string, so Write then leaves the file empty instead of
        // failing.
        vStream.write(fParamEntree.fData != null ? fParamEntree.fData : "");
      }finally{
        // Closed in finally so the writer is released even when writing throws.
        vStream.close();
      }
    }else if(CDACTION_APPEND.equals(vCdAction)){
      //recherche du fichier source
      ISrcContent vFile = ((WServiceFile)hGetService()).wGetSourceFile(this);
      // Same as Write, except that the writer comes from newWriterAppend.
      Writer vStream = SrcFeatureStreams.newWriterAppend(vFile,null);
      try{
        vStream.write(fParamEntree.fData != null ? fParamEntree.fData : "");
      }finally{
        vStream.close();
      }
    }else if(CDACTION_DELETE.equals(vCdAction)){
      //recherche du fichier source
      ISrcContent vFile = ((WServiceFile)hGetService()).wGetSourceFile(this);
      //Suppresion du fichier
      vFile.removeSrc();
    }else return super.xExecute();
    // Each handled action returns this dialogue. Other codes have already gone to the parent.
    return this;
  }
}
