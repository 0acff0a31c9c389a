/*
 * Generates a destination by running an Ant build: xGenerate creates a context and a root export
 * dialog for the instance's root agent, registers three custom tasks, hands dialog, agent,
 * destination folder and String properties to the project, runs target main of build.xml from the
 * publication root, then calls wTreatStackPages. copyXxxPath2DestUri copies or transforms one
 * resource into the destination and caches its URI in fResources until initDestination clears it.
 */
package com.velvevo.m.ge.generator.ant;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generateur.DestLockException;
import com.velvevo.m.ge.generateur.DynamicFile;
import com.velvevo.m.ge.generateur.GeneratorBase;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.IFileModel;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class AntGenerator extends GeneratorBase {

  /**
   * Only the value "relative" changes URL resolution; any other value, DESTURLMODE_ABSURI
   * included, or no value leaves destination URIs as they are.
   */
  public static final String KEYPROPERTY_DESTURLMODE = "destination.url";

  /**
   * When this property is exactly "no", wPrepareGen skips resetting the destination.
   */
  public static final String KEYPROPERTY_DEST_PURGE = "destination.purge";

  public static final String DESTURLMODE_RELATIVE = "relative";

  public static final String DESTURLMODE_ABSURI = "absoluteUri";

  /**
   * Export dialog created for the root agent in xGenerate; initDestination sets it back to null.
   */
  protected IWADialogExport fRootDialog = null;

  /**
   * Maps a cache key to the destination URI already produced for it: the full xxx path for mutable
   * destinations, otherwise the dst path.
   */
  protected Map fResources = new HashMap();

  public void initDestination() throws Exception {
    super.initDestination();
    fRootDialog = null;
    fResources.clear();
  }

  /**
   * In relative mode the URI is rewritten relative to fCurrentDestUri, the current destination URI
   * kept by the base class.
   */
  public String resolveDestUri2DestUrl(String pDestUri) throws Exception {
    String destUrlMode = (String) getProperty(KEYPROPERTY_DESTURLMODE);
    if (destUrlMode == null || !destUrlMode.equals(DESTURLMODE_RELATIVE)) return pDestUri;
    return buildRelativeUrl(fCurrentDestUri, pDestUri);
  }

  /**
   * Generation by difference is always switched off here, even when the destination is not reset.
   */
  protected void wPrepareGen(IWInstFormation pInst, IWUser pUser, String pMode, String pSupport, String pLang) throws Exception, IOException, DestLockException {
    fModeGenerateByDiff = false;
    String purge = (String) getProperty(KEYPROPERTY_DEST_PURGE);
    if (purge != null && purge.equals("no")) return;
    wResetDestination(pInst, pUser, pMode, pSupport, pLang);
  }

  public void wPurgePages(IWInstFormation pInst, IWUser pUser, String pMode, String pSupport, String pLang) throws Exception {
    wResetDestination(pInst, pUser, pMode, pSupport, pLang);
  }

  /**
   * Parses semicolon-separated parameters: dst= and src= are required, transform= is optional,
   * mutabledst= and overidedst= act as flags. For example "src=img/a.png;dst=res/a.png" gives
   * srcPath "img/a.png" and dstPath "res/a.png". Any exception, a missing dst or src included, is
   * logged, traced as Warning and turned into an empty string.
   */
  public String copyXxxPath2DestUri(String pXxxPath, IHDialog pWDialog, Object pParam) throws Exception {
    if (pXxxPath == null) return "";
    try {
      IXxxUri xxxUri = null;
      IHSource source = null;
      IHSource destResource = null;
      int pos1 = -1;
      int pos2 = -1;
      // les params de l'uri
      pos1 = pXxxPath.indexOf("dst=");
      if (pos1 < 0) throw new Exception("Les param\u00e8tres pour l'export d'une ressource ne sp\u00e9cifie pas de 'dst' : " + pXxxPath);
      // Each value runs up to the next ';' after its key, or to the end of the string when none
      // follows.
      pos2 = pXxxPath.indexOf(';', pos1);
      String dstPath;
      if (pos2 > 0) {
        dstPath = pXxxPath.substring(pos1 + 4, pos2);
      } else {
        dstPath = pXxxPath.substring(pos1 + 4);
      }
      // lastIndexOf from pos1 + 4 finds a flag only if it starts at or before that index, so flags
      // are written before the dst value.
      boolean isMutableDst = pXxxPath.lastIndexOf("mutabledst=", pos1 + 4) >= 0;
      boolean isOverideDst = pXxxPath.lastIndexOf("overidedst=", pos1 + 4) >= 0;
      // réutilise le cache sauf si overide
      String destUri = null;
      String destUriKey = null; // clé du cache : le chemin complet si mutable, sinon le chemin dst
      // A mutable destination is cached under the whole path, so calls differing only in src get
      // separate copies; overidedst skips the lookup but the new URI is still stored under
      // dstPath.
      if (isMutableDst) {
        destUri = (String) fResources.get(pXxxPath);
        destUriKey = pXxxPath;
      } else {
        if (!isOverideDst) {
          destUri = (String) fResources.get(dstPath);
        }
        destUriKey = dstPath;
      }
      if (destUri != null) return destUri;
      // Source
      pos1 = pXxxPath.indexOf("src=");
      if (pos1 < 0) throw new Exception("Les param\u00e8tres pour l'export d'une ressource ne sp\u00e9cifie pas de 'src' : " + pXxxPath);
      pos2 = pXxxPath.indexOf(';', pos1);
      String srcPath;
      if (pos2 > 0) srcPath = pXxxPath.substring(pos1 + 4, pos2);
      else
        srcPath = pXxxPath.substring(pos1 + 4);
      xxxUri = resolveXxxPath(srcPath, pWDialog, pParam);
      source = getSourceFromXxxUri(xxxUri, pWDialog);
      // A missing source returns before anything is cached, so the same path is tried again on the
      // next call.
      int statusSourceResource = source.hGetStatus();
      // -1 : la source n'existe pas
      if (statusSourceResource == -1) return "";
      //
      // Destination : trouve un filename unique dans le cas ou dstPath pointe une existance de fichier.
      //
      destResource = fDestRoot.hFindSource(dstPath);
      int statusDestResource = destResource.hGetStatus();
      // An existing mutable destination gets a random xEncodeId suffix before its extension,
      // repeated until the name is free: "a.png" becomes "a_" plus the suffix plus ".png".
      // indexOf('.', 1) skips a leading dot, so ".cfg" stays whole as the base name.
      if (isMutableDst && statusDestResource != -1) {
        String s = destResource.hGetName();
        String ext = "";
        int posPoint = s.indexOf('.', 1);
        if (posPoint > 0) {
          ext = s.substring(posPoint);
          s = s.substring(0, posPoint);
        }
        do {
          String suffix = xEncodeId((int) (Math.random() * 456975.0));
          destResource = destResource.hFindSource("../" + s + '_' + suffix + ext);
          statusDestResource = destResource.hGetStatus();
        } while (statusDestResource != -1);
      }
      fResources.put(destUriKey, destResource.hGetUri());
      pos1 = pXxxPath.indexOf("transform=");
      if (pos1 < 0) {
        // When source and destination are both folders they are merged by xOverideFolder instead
        // of copied over.
        try {
          // 2 : dossier
          if (statusSourceResource == 2 && statusDestResource == 2) xOverideFolder(source, destResource);
          else
            destResource.hCopyFrom(source);
        } catch (Exception e) {
          HLogMgr.hAddMessage(e, "Echec \u00e0 la copie de la ressource '" + pXxxPath + "' d'Url '" + srcPath + "' dans " + pWDialog);
          wAddTraceLogMessage("Warning", HLogMgr.hGetMessage(e));
          try {
            destResource.hRemove();
          } catch (Exception e2) {
          }
        }
      } else {
        // Everything from "transform=" to the end of pXxxPath is passed as the query string of the
        // transform parameters; both streams are closed in finally blocks even if writing fails.
        IHStream stream = source.hTransform(HTransformParams.hNewParamsTransformByQueryString(pXxxPath.substring(pos1), null));
        try {
          OutputStream out = destResource.hGetOutputStream();
          try {
            stream.hWriteIn(out);
          } finally {
            if (out != null) {
              out.close();
            }
          }
        } finally {
          if (stream != null) {
            stream.hClose();
          }
        }
      }
      return destResource.hGetUri();
    } catch (Exception e) {
      HLogMgr.hAddMessage(e, "Echec \u00e0 la transformation de la ressource '" + pXxxPath + "' dans " + pWDialog + ".");
      wAddTraceLogMessage("Warning", HLogMgr.hGetMessage(e));
      return "";
    }
  }

  /**
   * The export's page URL both locates the document under the destination root and becomes its
   * destination URL, so getDestUrl returns that URL.
   */
  public IDynamicFile wNewDynamicFile(IWADialogExport pExport, IFileModel pFileModel) throws Exception {
    DynamicFile dynamicFile = new DynamicFile();
    dynamicFile.fFileModel = pFileModel;
    String exportUrl = pExport.hGetUrlPageRes();
    dynamicFile.fDocument = fDestRoot.hFindSource(exportUrl);
    dynamicFile.fDestUrl = exportUrl;
    return dynamicFile;
  }

  protected void xGenerate(IWInstFormation pInst, IWUser pUser, String pMode, String pSupport, String pLang) throws Exception {
    HContextGenerator context = new HContextGenerator();
    context.wSetUser(pUser);
    context.wSetSupport(pSupport);
    context.wSetMode(pMode);
    context.wSetLang(pLang);
    context.wSetGenerator(this);
    IWAgent agentGenere = pInst.hGetAgentRoot();
    if (agentGenere == null) throw HLogMgr.hNewException("Le composant racine de la prescription '" + pInst.hGetPrescription().hGetIdNoeudDepart() + "' est introuvable.");
    fRootDialog = (IWADialogExport) agentGenere.hNewDialog();
    fRootDialog.hSetHier(new ArrayList());
    fRootDialog.hSetContext(context);
    // Ant
    Project project = new Project();
    project.setCoreLoader(this.getClass().getClassLoader());
    // Each task class is looked up once and kept in a static field for later runs.
    project.addTaskDefinition("transform", transformTaskClass == null ? transformTaskClass = classForName("com.velvevo.m.co.ant.TransformTask") : transformTaskClass);
    project.addTaskDefinition("resultat", resultatTaskClass == null ? resultatTaskClass = classForName("com.velvevo.m.co.ant.ResultatTask") : resultatTaskClass);
    project.addTaskDefinition("buildPage", buildPageTaskClass == null ? buildPageTaskClass = classForName("com.velvevo.m.ge.ant.BuildPageTask") : buildPageTaskClass);
    // init loads Ant's default tasks and types; the base directory is the publication root in
    // file-URL form.
    project.init();
    project.setBasedir(fPubRoot.hGetUrlFileFormat());
    project.setUserProperty(NAMEVAR_FOLDERDEST, fDestRoot.hGetUrlFileFormat());
    project.addReference("vDialog", fRootDialog);
    project.addReference("vAgent", fRootDialog.hGetAgent());
    Iterator it = getProperties();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      // Null and non-String property values are skipped.
      if (entry.getValue() == null) continue;
      if (entry.getValue() instanceof String) {
        project.setUserProperty((String) entry.getKey(), (String) entry.getValue());
      }
    }
    String uriFileGenerateur = fPubRoot.hFindSource("build.xml").hGetUrlFileFormat();
    ProjectHelper.getProjectHelper().parse(project, new File(uriFileGenerateur));
    project.executeTarget("main");
    wTreatStackPages();
  }

  /**
   * Merges a source folder into an existing destination folder: subfolders present on both sides
   * are merged recursively, other children are copied only when the destination child does not
   * exist, so existing destination files are kept.
   */
  protected void xOverideFolder(IHSource pSourcePath, IHSource pDestPath) throws Exception {
    ArrayList childs = new ArrayList();
    pSourcePath.hListSourceChilds(childs);
    for (int i = 0; i < childs.size(); i++) {
      IHSource childSourceResource = (IHSource) childs.get(i);
      IHSource childdestResource = pDestPath.hFindSource(childSourceResource.hGetName());
      int statusChildDestResource = childdestResource.hGetStatus();
      // 2 : dossier, -1 : inexistant
      if (childSourceResource.hGetStatus() == 2 && statusChildDestResource == 2) {
        xOverideFolder(childSourceResource, childdestResource);
      } else {
        if (statusChildDestResource != -1) continue;
        childdestResource.hCopyFrom(childSourceResource);
      }
    }
  }

  static Class transformTaskClass;

  static Class resultatTaskClass;

  static Class buildPageTaskClass;

  /**
   * ClassNotFoundException is rethrown as NoClassDefFoundError with the same message.
   */
  static Class classForName(final String className) {
    try {
      return Class.forName(className);
    } catch (final ClassNotFoundException exc) {
      throw new NoClassDefFoundError(exc.getMessage());
    }
  }

}
