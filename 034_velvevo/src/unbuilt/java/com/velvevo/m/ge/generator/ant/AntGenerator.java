/*
 * Copies and transforms the resources that exported pages reference, and runs an Ant build file to
 * drive a generation pass. xGenerate prepares a root dialog and an Ant project from the
 * generator's properties, runs the build's "main" target, then processes the stacked pages. During
 * that pass, copyXxxPath2DestUri parses a semicolon-separated parameter string, copies or
 * transforms the source into the destination tree and returns the resulting URI. The URI is
 * remembered in fResources so repeated requests reuse it; initDestination must clear this cache
 * whenever the destination changes.
 */
package com.velvevo.m.ge.generator.ant;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generateur.DynamicFile;
import com.velvevo.m.ge.generateur.GeneratorBase;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.IFileModel;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class AntGenerator extends GeneratorBase{
	
  public static final String KEYPROPERTY_DESTURLMODE = "destination.url";
  public static final String DESTURLMODE_RELATIVE = "relative";
  public static final String DESTURLMODE_ABSURI = "absoluteUri";
	
  /**
   * Root export dialog created by xGenerate; it is reset to null by initDestination.
   */
  protected IWADialogExport fRootDialog = null;
  /**
   * Cache from a destination key (the dst value, or the whole parameter string for mutable
   * destinations) to the URI already produced for it.
   */
  protected Map fResources = new HashMap(); 

  @Override
  public void initDestination() throws Exception{
    super.initDestination();
    // Both are cleared so that URIs cached for a previous destination are not returned for the new
    // one.
    fRootDialog = null;
    fResources.clear();
  }

  @Override
  public String resolveDestUri2DestUrl(String pDestUri) throws Exception {
    // Only the exact value "relative" changes the result; any other value, including "absoluteUri"
    // or no property, returns the URI unchanged.
    String mode = (String)getProperty(KEYPROPERTY_DESTURLMODE);
    if(mode!=null && mode.equals(DESTURLMODE_RELATIVE)){
      return buildRelativeUrl(fCurrentDestUri, pDestUri);
    }
    return pDestUri;
  }


 
  /**
   * Purging pages only resets the destination with the same arguments.
   */
  public void wPurgePages(IWInstFormation pFormation, IWUser pUser, String pFolderDst, String pFolderSupport, String pContext) throws Exception {
    wResetDestination(pFormation, pUser, pFolderDst, pFolderSupport, pContext);
  }

  /**
   * Returns the destination URI of the exported resource, or "" on null input, a missing source or
   * any failure, which is logged as a warning.
   */
  public String copyXxxPath2DestUri(String pXxxPath, IHDialog pDialog, Object pParam) throws Exception {
    if(pXxxPath == null) return "";
    try{
      String vSrc = null;
      String vDst = null;
      boolean dstMutable = false;
      boolean dstOveride = false;
      String vResUri = null;
      String vResUriDst = null;
      
      // For "mutabledst=img/a.png;src=x", indexOf finds the "dst=" inside "mutabledst=" at 7, so
      // vDst is "img/a.png" and the backward search from 11 finds "mutabledst=" at 0.
      int p = pXxxPath.indexOf("dst=");
      if(p<0) throw new Exception("Les param\u00E8tres pour l'export d'une ressource ne sp\u00E9cifie pas de 'dst' : "+pXxxPath);
      int p2 = pXxxPath.indexOf(';',p);
      // Without a following ';' the value runs to the end of the string.
      vDst = p2>0 ? pXxxPath.substring(p+4, p2) : pXxxPath.substring(p+4);
      dstMutable = pXxxPath.lastIndexOf("mutabledst=", p+4)>=0;
      dstOveride = pXxxPath.lastIndexOf("overidedst=", p+4)>=0;
      
      // A mutable destination is cached under the full parameter string, so each distinct request
      // gets its own file, while other destinations share one entry per dst value and overidedst
      // skips the lookup but still stores its result.
      if(dstMutable){
        vResUri = (String)fResources.get(pXxxPath);
        vResUriDst = pXxxPath;
      }else{
        vResUri = dstOveride?null:(String)fResources.get(vDst);
        vResUriDst = vDst;
      }
      if (vResUri != null) return vResUri;

      p = pXxxPath.indexOf("src=");      
      if(p<0) throw new Exception("Les param\u00E8tres pour l'export d'une ressource ne sp\u00E9cifie pas de 'src' : "+pXxxPath);
      p2 = pXxxPath.indexOf(';',p);
      vSrc = p2>0 ? pXxxPath.substring(p+4, p2) : pXxxPath.substring(p+4);
      
      IHSource vSrcUrl = getSourceFromXxxUri(resolveXxxPath(vSrc,pDialog,pParam),pDialog);

      // Status -1: the source does not exist.
      int vSrcStatus = vSrcUrl.hGetStatus();
      if (vSrcStatus == -1) return "";
      // The destination is looked up from the destination root, not from the current page.
      IHSource vDstUrl = fDestRoot.hFindSource(vDst);
      int vDstStatus = vDstUrl.hGetStatus();
      if(dstMutable && vDstStatus!=-1){
        // The name is split at the first dot after index 1, so "logo.min.png" gives prefix "logo"
        // and extension ".min.png", and a leading dot stays in the prefix.
        String vPrefixe = vDstUrl.hGetName();
        String vExtension = "";
        int p1 = vPrefixe.indexOf('.', 1);
        if(p1>0){
          vExtension = vPrefixe.substring(p1);
          vPrefixe = vPrefixe.substring(0, p1);                    
        }
        // Random suffixes are tried until the sibling name does not exist yet, so an existing
        // destination file is never overwritten.
        do{
          int hash =  (int)(Math.random()*456975);
          String vNameDef = xEncodeId(hash);
          vNameDef = "../"+vPrefixe+'_'+vNameDef+vExtension;
          // The "../" makes the candidate a sibling of the original destination rather than a
          // child of it.
          vDstUrl = vDstUrl.hFindSource(vNameDef);
          vDstStatus = vDstUrl.hGetStatus();
          
        }while(vDstStatus!=-1);          
      }
      // The URI is cached before the copy, so a failed copy still leaves this entry and the URI is
      // still returned.
      fResources.put(vResUriDst, vDstUrl.hGetUri());
      int p1 = pXxxPath.indexOf("transform=");
      if(p1<0){
        try{
          // Status 2: both sides are folders, merged instead of copied.
          if(vSrcStatus == 2 && vDstStatus == 2) xOverideFolder(vSrcUrl,vDstUrl);
          else vDstUrl.hCopyFrom(vSrcUrl);
        }catch(Exception e){
          HLogMgr.hAddMessage(e, "Echec \u00E0 la copie de la ressource '"+pXxxPath+"' d'Url '"+vSrc+"' dans "+pDialog);
          wAddTraceLogMessage("Warning",HLogMgr.hGetMessage(e));
          // Removal of a partial destination is attempted, and any error from it is ignored.
          try{vDstUrl.hRemove();}catch(Exception ex){}
        }
      }else{
        // Everything from "transform=" to the end of the string is passed as the query string of
        // the transform parameters.
        String vPropsParams = pXxxPath.substring(p1);
        HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString(vPropsParams, null);
        IHStream vRes =  vSrcUrl.hTransform(vParams);
        try{
          OutputStream vOs = vDstUrl.hGetOutputStream();
          // The output stream is closed before the transformed stream, and each in its own finally
          // block.
          try{vRes.hWriteIn(vOs);}finally{if(vOs!=null)vOs.close();}
        }finally{
          if(vRes!=null) vRes.hClose();
        }
      }
      return vDstUrl.hGetUri();
    }catch(Exception e){
      HLogMgr.hAddMessage(e, "Echec \u00E0 la transformation de la ressource '"+pXxxPath+"' dans "+pDialog+".");
      wAddTraceLogMessage("Warning",HLogMgr.hGetMessage(e));
      return "";
    }
  }


  /**
   * The dynamic file targets the dialog's page resource URL, resolved under the destination root.
   */
  public IDynamicFile wNewDynamicFile(IWADialogExport pDataInfo, IFileModel pFileModel) throws Exception {
    DynamicFile vDynFile = new DynamicFile();
    vDynFile.fFileModel = pFileModel;
    String vUrlDst = pDataInfo.hGetUrlPageRes();
    vDynFile.fDocument = fDestRoot.hFindSource(vUrlDst);
    vDynFile.fDestUrl = vUrlDst;
    return vDynFile;
  }

  
 
  
  
  @Override
  protected void xGenerate(IWInstFormation pFormation, IWUser pUser, String pFolderDst, String pFolderSupport, String pContext) throws Exception {
    HContextGenerator vContext = new HContextGenerator();
    vContext.wSetUser(pUser);
    vContext.wSetSupport(pFolderSupport);
    vContext.wSetGenerator(this);
    IWAgent vAgent = pFormation.hGetAgentRoot(); 
    if(vAgent == null) throw HLogMgr.hNewException("Le composant racine de la prescription '"+pFormation.hGetPrescription().hGetIdNoeudDepart()+"' est introuvable.");
    fRootDialog = (IWADialogExport)vAgent.hNewDialog();
    // The root dialog starts with an empty hierarchy list.
    fRootDialog.hSetHier(new ArrayList());
    fRootDialog.hSetContext(vContext);
    Project vProject = new Project();
    vProject.init();
    // Relative paths in build.xml resolve against the publication root's file path.
    vProject.setBasedir(fPubRoot.hGetUrlFileFormat());
    vProject.setUserProperty("vFolderDest",fDestRoot.hGetUrlFileFormat());
    vProject.addReference("vDialog", fRootDialog);
    vProject.addReference("vAgent", fRootDialog.hGetAgent());
    // Only String values are copied as user properties; null values and other types are skipped.
    for(Iterator it = getProperties();it.hasNext();){
      Map.Entry vEntry = (Map.Entry)it.next();
      if(vEntry.getValue()!=null){
        if(vEntry.getValue() instanceof String){
          vProject.setUserProperty((String)vEntry.getKey(), (String)vEntry.getValue());
        }
      }
    }
    String vBuildFile = fPubRoot.hFindSource("build.xml").hGetUrlFileFormat();
    ProjectHelper.getProjectHelper().parse(vProject, new File(vBuildFile));
    // The build file must define a "main" target; stacked pages are handled only after it has run.
    vProject.executeTarget("main");
    wTreatStackPages();
  }

  
  
  /**
   * Merges a source folder into an existing destination folder, recursing where both sides are
   * folders and copying a child only when the destination has no entry of that name; existing
   * destination entries are left as they are.
   */
  protected void xOverideFolder(IHSource pSrcUrl, IHSource pDstUrl) throws Exception{
    ArrayList vListSrcChild = new ArrayList();
    pSrcUrl.hListSourceChilds(vListSrcChild);
    for(int i=0;i<vListSrcChild.size();i++){
      IHSource vCurSrc = (IHSource)vListSrcChild.get(i);
      IHSource vCurDst = pDstUrl.hFindSource(vCurSrc.hGetName());
      int vStatusDst = vCurDst.hGetStatus();
      if(vCurSrc.hGetStatus() == 2 && vStatusDst == 2){
        xOverideFolder(vCurSrc,vCurDst);
      }else if(vStatusDst == -1)vCurDst.hCopyFrom(vCurSrc);
    }
  }
  
}
