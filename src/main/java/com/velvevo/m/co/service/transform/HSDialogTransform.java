/*
 * Runs one transformation per request and keeps its outcome. fParamInit is handed to the servlet
 * layer through getParamsInitializer and filled from the request. xExecute then looks up the
 * transformer from its query-string parameters. It feeds the request body as a stream, or as a
 * temporary file when the transformer refuses streams, and collects the output in a blob. It
 * stores either a WResultatGet or a WResultatError in fPageResultat, which getDialogResult
 * returns. hNeedAuthentification reads the authentication data held by the owning
 * WServiceTransform.
 */
package com.velvevo.m.co.service.transform;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatError;
import com.velvevo.m.co.dialog.webdav.WResultatGet;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.fw.log.HLogMgr;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.mime.MimeMgr;
import eu.velvevo.fw.stream.StreamUtils;
import eu.velvevo.fw.stream.bytes.OutputStreamBlob;
import eu.velvevo.universe.execframe.IExecFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Dialogue qui exécute une transformation décrite par les paramètres de la requête et en retourne le résultat.
 */
public class HSDialogTransform extends HSDialog {

  /**
   * Default action code; xExecute only handles this action itself and passes any other action to
   * HSDialog.
   */
  public static final String CDACTION_TRANSFORM = "Transform";

  /**
   * Read by xExecute for fTransformParams, fSrc and fSrcContentType, so it must be filled from the
   * request before execution.
   */
  protected ParamInitTransform fParamInit = new ParamInitTransform();
  /**
   * Stays null until the transform action has run.
   */
  protected Object fPageResultat = null;
  
  public HSDialogTransform(WServiceTransform pService) {
    super(pService);
  }
  
  @Override
  protected final String wGetDefaultCdAction() {
    return CDACTION_TRANSFORM;
  }
    
  @Override
  public Object getParamsInitializer(IExecFrame pContext) {
    return fParamInit;
  }
  
  @Override
  protected final IHDialog xExecute() throws Exception {
    if(hGetCdAction().equals(CDACTION_TRANSFORM)) {
      // The lookup can yield null for an unknown transform type; that case is reported inside the
      // try so it becomes an error result.
      IHTransformer lTransformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(fParamInit.fTransformParams);
      // La source est le corps de la requête, passée en flux ou, si le transformer ne prend que des fichiers,
      // dans un fichier temporaire dont l'extension suit son type mime. De même pour le résultat.
      Object lSrc = fParamInit.fSrc;
      File lSrcFile = null;
      File lResFile = null;
      // Result bytes always end up here, written directly or copied back from a result file.
      OutputStreamBlob lBlob = new OutputStreamBlob();
      try {
        if(lTransformer == null) throw new Exception("Transformation inconnue : " + fParamInit.fTransformParams.hGetTransformType());
        // Staging only happens when there is a body and the transformer refuses InputStream
        // sources; an unmapped content type gives a ".tmp" suffix.
        if(lSrc != null && !lTransformer.hIsSrcAllowed(InputStream.class, fParamInit.fTransformParams)) {
          String lExt = MimeMgr.getDefaultMimeMgr().searchExtFromContentType(fParamInit.fSrcContentType);
          lSrcFile = File.createTempFile("transformSrc", lExt != null ? "." + lExt : ".tmp");
          try(OutputStream lOut = new FileOutputStream(lSrcFile)) {
            StreamUtils.write(fParamInit.fSrc, lOut);
          }
          lSrc = lSrcFile;
        }
        // Stream output is tried first, File output second; if neither is allowed the exception
        // below becomes a 420 error result.
        if(lTransformer.hIsResAllowed(OutputStream.class, fParamInit.fTransformParams)) {
          lTransformer.hTransform(lSrc, lBlob, fParamInit.fTransformParams);
        }
        else if(lTransformer.hIsResAllowed(File.class, fParamInit.fTransformParams)) {
          String lExt = lTransformer.hGetFileExtension(fParamInit.fTransformParams);
          // Normalizes the suffix: "pdf" and ".pdf" both give ".pdf", while null or "" gives
          // ".tmp".
          lResFile = File.createTempFile("transformRes", lExt != null && lExt.length() > 0 ? (lExt.startsWith(".") ? lExt : "." + lExt) : ".tmp");
          lTransformer.hTransform(lSrc, lResFile, fParamInit.fTransformParams);
          try(InputStream lIn = new FileInputStream(lResFile)) {
            StreamUtils.write(lIn, lBlob);
          }
        }
        else {
          throw new Exception("Transformer does not allowed OutputStream as result for : "+fParamInit.fTransformParams.toString());
        }
        WResultatGet lResultatGet = new WResultatGet();
        lResultatGet.hSetContentType(lTransformer.hGetMimeType(fParamInit.fTransformParams));
        lResultatGet.hSetInputStream(lBlob.getInputStream(true));
        lResultatGet.hSetLength(lBlob.getLength());
        fPageResultat = lResultatGet;
      }
      catch(Exception ex) {
        // Any failure in lookup, staging, transformation or copying becomes a 420 error carrying
        // the logged message, and the dialog still returns itself.
        fPageResultat = new WResultatError(420, HLogMgr.hGetMessage(ex));
      }
      finally {
        // Runs on success and failure alike, so temporary files never outlive the request.
        if(lSrcFile != null) lSrcFile.delete();
        if(lResFile != null) lResFile.delete();
      }
      return this;
    }
    else {
      return super.xExecute();
    }
  }
  
  

  

  /**
   * Accès au résultat au travers de la méthode de la servlet.
   */
  public final Object getDialogResult(IExecFrame pContext) {
    return fPageResultat;
  }

  

  /**
   * Récupère le flag "NeedAuthentification" du service : vrai sauf si la donnée vaut "no".
   */
  @Override
  public final boolean hNeedAuthentification() {
    boolean lNeedAuth = true;
    try {
      // The cast relies on fService being a WServiceTransform, as it is for dialogs created by
      // WServiceTransform.hNewDialog.
      String lNeedAuthentification = ((WServiceTransform)fService).hGetNeedAuthentification().getString(this, fService, null);
      // Only "no", in any case, disables authentication; null, any other value or an exception
      // above keeps it required.
      lNeedAuth = !"no".equalsIgnoreCase(lNeedAuthentification); 
    }
    catch (Exception ex) {
      LogMgr.publishException(ex);
    }
    return lNeedAuth;
  }

}
