package com.velvevo.m.ge.generator.ant;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.ant.ResultatTask;
import com.velvevo.m.co.ant.TransformTask;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.ant.BuildPageTask;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generator.IDynamicFile;
import com.velvevo.m.ge.generator.IFileModel;
import com.velvevo.m.ge.generator.base.DestLockException;
import com.velvevo.m.ge.generator.base.DynamicFile;
import com.velvevo.m.ge.generator.base.GeneratorBase;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.transform.SrcFeatureTransform;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.bytes.IByteStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * La version Ant du générateur de la Machine Exécutable
 */
public class AntGenerator extends GeneratorBase {

  /**
   * Mode de calcul de l'url des ressources
   * <p>Clé de propriété du générateur, valeurs possibles :
   * <li><code>relative</code> : url relative des ressources
   * <li>autre valeur ou absente : uri de destination (encodée si un format d'url est défini)
   */
  public static final String       KEYPROPERTY_DESTURLMODE          = "destination.url";
  public static final String       DESTURLMODE_RELATIVE             = "relative";
  public static final String       DESTURLMODE_ABSURI               = "absoluteUri";

  public static final String       KEYPROPERTY_DESTURLFORMAT        = "destination.url.format";
  public static final String       DESTURLFORMAT_FILE               = "file";
  public static final String       DESTURLFORMAT_URL                = "url";
  public static final String       DESTURLFORMAT_URLLATIN           = "urlLatin";

  /**
   * <li><code>no</code> : ne jamais purger le répertoire destination
   * <li>autre valeur ou absente : purger le répertoire destination
   */
  public static final String       KEYPROPERTY_DEST_PURGE           = "destination.purge";

  protected IWADialogExport        fRootDialog                      = null;

  /**
   * Contient les associations resUri -> nodeUri des ressources générées à la demande ainsi que les ressources mutables
   */
  protected Map                    fResources                       = new HashMap();

  public AntGenerator() {
    // No URL encoding until initDestination() reads the destination.url.format property.
    fUrlEncoding = null; // On doit gérer nous même l'encoding
  }
  
  public static Project createAntProject() {
    Project antStack = new Project();
    antStack.setCoreLoader(AntGenerator.class.getClassLoader());
    antStack.addTaskDefinition("transform", TransformTask.class);
    antStack.addTaskDefinition("resultat", ResultatTask.class);
    antStack.addTaskDefinition("buildPage", BuildPageTask.class);
    return antStack;
  }

  @Override
  public boolean initDestination() throws Exception {
    if (super.initDestination()) {
      fRootDialog = null;
      fResources.clear();
      
      // Only "url" (UTF-8) and "urlLatin" (ISO-8859-1) turn on encoding; "file", any other value
      // or no value leaves URIs unencoded.
      String urlFormat = (String) getProperty(KEYPROPERTY_DESTURLFORMAT);
      if (urlFormat != null) {
        if (urlFormat.equals(DESTURLFORMAT_URL)) {
          fUrlEncoding = "UTF-8";
        } else if (urlFormat.equals(DESTURLFORMAT_URLLATIN)) {
          fUrlEncoding = "ISO-8859-1";
        } else {
          fUrlEncoding = null;
        }
      } else {
        fUrlEncoding = null;
      }
      return true;
    }
    return false;
  }

  @Override
  public String resolveDestUri2DestUrl(String pDestUri) throws Exception {
    String urlMode = (String) getProperty(KEYPROPERTY_DESTURLMODE);
    // Relative mode builds the URL from the destination currently being generated
    // (fCurrentDestUri), so the result depends on which file is being written.
    if (urlMode != null && urlMode.equals(DESTURLMODE_RELATIVE)) {
      return buildRelativeUrl(fCurrentDestUri, pDestUri, fUrlEncoding);
    } else {
      return fUrlEncoding != null ? HUrl.hEncode(pDestUri, fUrlEncoding) : pDestUri;
    }
  }

  /**
   * On n'a pas d'intelligence différentielle aujourd'hui : on réinitialise (sauf si la purge est désactivée).
   */
  @Override
  protected void initGenerateByDiff(IWInstFormation pBaseInstForm, IUser pUser, String pMode, String pSkin, String pLang)
      throws Exception, IOException, DestLockException {
    fModeGenerateByDiff = false;
    String purgeMode = (String) getProperty(KEYPROPERTY_DEST_PURGE);
    // Only the exact value "no" keeps the existing destination content; any other value or no
    // value resets it.
    if (purgeMode == null || !purgeMode.equals("no")) {
      wResetDestination(pBaseInstForm, pUser, pMode, pSkin, pLang);
    }
  }

  /**
   * On n'a pas d'intelligence différentielle aujourd'hui : on réinitialise.
   */
  @Override
  public void wDeleteDynamicFiles(IWInstFormation pBaseInstForm, IUser pUser, String pMode, String pSkin, String pLang) throws Exception {
    wResetDestination(pBaseInstForm, pUser, pMode, pSkin, pLang);
  }

  /**
   * Exporte une ressource dans le répertoire de destination et retourne son URI de destination (chaîne vide en cas d'échec).
   * 
   * @param pXxxResUrl Les paramètres de l'export (dst, src, et éventuellement mutabledst, overidedst, copy, transform)
   * @param pContextDialog Le contexte dans lequel on doit résoudre la ressource
   * @param pFileCtx Le contexte opaque lié au "fileId" (lié à "file" dans le XML si besoin)
   */
  public String copyXxxPath2DestUri(String pXxxResUrl, IHDialog pContextDialog, Object pFileCtx) throws Exception {
    if (pXxxResUrl == null) {
      return "";
    }
    try {
      String src = null;
      String srcBaseUri = null;
      ISrcNode srcBase = null;
      String dst = null;
      ISrcNode dstBase = null;
      // Clé d'enregistrement dans fResources : 0 pour la chaîne complète, 1 pour dst
      int iPrm = -1;

      // indexOf("dst=") also matches inside "mutabledst=" or "overidedst=", so whichever of the
      // three comes first gives the dst value.
      int i = pXxxResUrl.indexOf("dst=");
      if (i < 0) {
        throw new Exception("Les param\u00e8tres pour l'export d'une ressource ne sp\u00e9cifie pas de 'dst' : " + pXxxResUrl); //$NON-NLS-1$
      }
      i += 4;
      // The value runs up to the next ';' or to the end of the string.
      int ne = pXxxResUrl.indexOf(';', i);
      if (ne > 0) {
        dst = pXxxResUrl.substring(i, ne);
      } else {
        dst = pXxxResUrl.substring(i);
      }
      // Searching backwards from just after "dst=" tells whether the matched "dst=" was the tail
      // of "mutabledst=" or "overidedst=". For example, "mutabledst=img/a.png;src=x" gives dst
      // "img/a.png" and mutable true.
      boolean mutable = pXxxResUrl.lastIndexOf("mutabledst=", i) >= 0;
      boolean noDstChe = pXxxResUrl.lastIndexOf("overidedst=", i) >= 0;
      // Regarde si elle n'existe pas déjà
      String destUri = null;
      // A mutable resource is cached under the whole parameter string, so each distinct parameter
      // string gets its own copy.
      if (mutable) {
        // Ressource mutable : la clé est la chaîne complète
        destUri = (String) fResources.get(pXxxResUrl);
        iPrm = 0;
      } else {
        // Avec overidedst, on ne réutilise pas une ressource déjà exportée
        if (!noDstChe) {
          destUri = (String) fResources.get(dst);
        }
        iPrm = 1;
      }
      if (destUri != null) {
        return destUri;
      }
      i = pXxxResUrl.indexOf("src=");
      if (i < 0) {
        throw new Exception("Les param\u00e8tres pour l'export d'une ressource ne sp\u00e9cifie pas de 'src' : " + pXxxResUrl); //$NON-NLS-1$
      }
      i += 4;
      ne = pXxxResUrl.indexOf(';', i);
      if (ne > 0) {
        src = pXxxResUrl.substring(i, ne);
      } else {
        src = pXxxResUrl.substring(i);
      }
      // On résoud à partir de la source
      srcBaseUri = resolveXxxPath(src, pContextDialog, pFileCtx);
      srcBase = getSourceFromXxxUri(srcBaseUri, pContextDialog);
      int srcExists = srcBase.getContentStatus();
      // A missing source exports nothing and records nothing in fResources.
      if (srcExists <= -1) { // La source de la ressource est manquante...
        return "";
      }
      
      dstBase = SrcFeaturePaths.findNodeByPath(fDestRoot, dst, false);
      int dstExists = dstBase.getContentStatus();
      // When a mutable destination already exists, a sibling name is drawn at random until a free
      // one (status -1) is found.
      if (mutable && dstExists != -1) {// On doit en fait produire une ressource mutable => on met un nom aléatoire
        // On sépare l'extension
        String name = dstBase.getSrcName();
        String ext = "";
        // Searching from index 1 keeps a leading dot in the name. For example, "a.tar.gz" splits
        // into "a" and ".tar.gz", and ".htaccess" has no extension.
        int e = name.indexOf('.', 1);
        if (e > 0) {
          ext = name.substring(e);
          name = name.substring(0, e);
        }
        do {
          // The random argument is in the range 0 to 456974.
          String id = xEncodeId((int) (Math.random() * 456975));
          dstBase = SrcFeaturePaths.findNodeByPath(dstBase, "../" + name + '_' + id + ext, false);
          dstExists = dstBase.getContentStatus();
        } while (dstExists != -1);
      }
      // The mapping is recorded before the copy or transform runs, so later calls with the same
      // key return this URI without exporting again.
      fResources.put(iPrm == 0 ? pXxxResUrl : dst, dstBase.getSrcUri());
      i = pXxxResUrl.indexOf("transform=");
      if (i < 0) { // Cas 'copy'
        // Pas de transformtion, on tente une copie classique du document
        if ((srcExists == 2) && (pXxxResUrl.indexOf(";copy=res") > 0)) {
          srcBase = srcBase.findNodeChild(srcBase.getSrcName());
          srcExists = srcBase.getContentStatus();
        }
        try {
          // With status 2 on both sides the folders are merged without overwriting anything;
          // otherwise a plain copy is made.
          if (srcExists == 2 && dstExists == 2) {
            xOverideFolder(srcBase, dstBase);
          } else {
            SrcFeatureCopyMove.copy(srcBase, dstBase);
          }
        } catch (Exception e) {
          LogMgr.addMessage(e, "Echec \u00e0 la copie de la ressource '" + pXxxResUrl + "' d'Url '" + src + "' dans " + pContextDialog); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
          addTrace(ILogMsg.LogType.Warning, LogMgr.getMessage(e));
          // A failed copy is only logged as a warning; the partial destination is removed, and
          // execution continues to the final return of the destination URI.
          try { // On supprime la destination
            xRemoveDst(dstBase);
          } catch (Exception eT) {
          }
        }
      } else { // Cas 'transform'
        // On transforme le doc
        IByteStream is = SrcFeatureTransform.transformContent(srcBase, HTransformParams.hNewParamsTransformByQueryString(pXxxResUrl
            .substring(i), null));
        try {
          OutputStream os = dstBase.newOutputStream(false);
          try {
            is.writeIn(os);
          } finally {
            if (os != null) {
              os.close();
            }
          }
        } finally {
          if (is != null) {
            is.closeStream();
          }
        }
      }
      return dstBase.getSrcUri();
    } catch (Exception e) { // La ressource n'a pas pu être exportée
      LogMgr.addMessage(e, "Echec \u00e0 la transformation de la ressource '" + pXxxResUrl + "' dans " + pContextDialog + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      addTrace(ILogMsg.LogType.Warning, LogMgr.getMessage(e));
      return "";
    }
  }

  // ---------------------------------------------------------
  // AIDE A L'APPEL DES COMPOSANTS

  public IDynamicFile wNewDynamicFile(IWADialogExport pSource, IFileModel pFileModel) throws Exception {
    DynamicFile file = new DynamicFile();
    file.fFileModel = pFileModel;
    String destUrl = pSource.getResultFileUrl();
    if (destUrl.startsWith("mutabledst:")) {
      // 11 is the length of "mutabledst:".
      String mutableDst = destUrl.substring(11);
      // On prend une destination n'existant pas...
      file.fDocument = xLookForFreeDst(SrcFeaturePaths.findNodeByPath(fDestRoot, mutableDst, false));
    } else {
      file.fDocument = SrcFeaturePaths.findNodeByPath(fDestRoot, destUrl, false);
    }
    // The dynamic file's URL is the URI of the node actually chosen, which may differ from the
    // requested one in the mutable case.
    file.fDestUrl = file.fDocument.getSrcUri();
    return file;
  }

  @Override
  protected void xGenerate(IWInstFormation pBaseInstForm, IUser pUser, String pMode, String pSkin, String pLang) throws Exception {
    // Prépare le contexte du générateur
    HContextGenerator context = new HContextGenerator();
    context.wSetUser(pUser);
    context.setSkin(pSkin);
    context.setMode(pMode);
    context.setLang(pLang);
    context.wSetGenerator(this);

    // Crée et initialise le composant racine
    IWAgent rootAgent = pBaseInstForm.hGetAgentRoot();
    if (rootAgent == null) {
      throw LogMgr.newException("Le composant racine de la prescription '" + pBaseInstForm.hGetPrescription().hGetIdNoeudDepart()
          + "' est introuvable.");
    }
    // The root dialog starts with an empty hierarchy and the context built above.
    fRootDialog = (IWADialogExport) rootAgent.hNewDialog();
    fRootDialog.hSetHier(new ArrayList());
    fRootDialog.hSetContext(context);

    // Initialise le projet Ant
    Project antProject = createAntProject();
    antProject.init();
    // Relative paths in build.xml resolve against the publication root.
    antProject.setBasedir(SrcFeatureAlternateUrl.getFilePath(fPubRoot));
    // vFolderDest, vDialog and vAgent are the names under which build.xml and its tasks reach the
    // destination folder and the root dialog.
    antProject.setUserProperty("vFolderDest", SrcFeatureAlternateUrl.getFilePath(fDestRoot));
    antProject.addReference("vDialog", fRootDialog);
    antProject.addReference("vAgent", fRootDialog.hGetAgent());

    // Injecte les propriétés du générateur
    Iterator it = getProperties();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      // Only String values are passed. As Ant user properties, they cannot be overridden by
      // property tasks inside build.xml.
      if (entry.getValue() != null && entry.getValue() instanceof String) {
        antProject.setUserProperty((String) entry.getKey(), (String) entry.getValue());
      }
    }

    String urlBuildXml = SrcFeatureAlternateUrl.getFilePath(fPubRoot.findNodeChild("build.xml"));

    ProjectHelper.getProjectHelper();

    // intercepte les messages ant
    antProject.addBuildListener(new AntLogger(this));

    // charge le build.xml dans le projet
    ProjectHelper.configureProject(antProject, new File(urlBuildXml));

    // lance le processus
    antProject.executeTarget(antProject.getDefaultTarget());

    // Traite les éléments en attente
    wTreatStackPages();
  }

  /**
   * Copie dans le répertoire cible les éléments du répertoire source qui n'y existent pas, en fusionnant récursivement les
   * sous-répertoires présents des deux côtés.
   */
  protected void xOverideFolder(ISrcNode pSource, ISrcNode pTarget) throws Exception {
    // Existing target entries are never overwritten. A source child with status 2 is merged only
    // if the target child also has status 2; otherwise it is copied only when the target child has
    // status -1, and skipped in every other case.
    ArrayList aNodes = new ArrayList();
    pSource.listChildrenNodes(aNodes);
    ISrcNode nodeChe;
    for (int i = 0; i < aNodes.size(); i++) {
      ISrcNode node = (ISrcNode) aNodes.get(i);
      String name = node.getSrcName();
      nodeChe = pTarget.findNodeChild(name);
      int status = nodeChe.getContentStatus();
      if (node.getContentStatus() == 2 && status == 2) {
        xOverideFolder(node, nodeChe);
      } else if (status == -1) {
        SrcFeatureCopyMove.copy(node, nodeChe);
      }
    }
  }
}
