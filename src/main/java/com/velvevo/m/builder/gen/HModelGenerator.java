/*
 * Builds a model in three phases and then packages the result. First, xPrepareGen builds the root
 * export dialog from the formation's root agent and collects the generator agents. Next, pages are
 * exported for ss, es and gen, each phase filling its own folder under the destination root. Last,
 * the output is either a test launch, an application layout, or a set of nested zip archives.
 * fPhase decides where new dynamic files go and how destination URIs become URLs, so each phase
 * sets it before queuing dialogs, and wTreatStackPages is called while that phase is still set.
 * fRootDialog is built once per destination and cleared by initDestination, and every agent
 * computation runs against it; fResources caches copied resources and is cleared after each phase.
 * The static block loads the overlay image for icon sets and registers one data type and several
 * XPath functions.
 */
package com.velvevo.m.builder.gen;

import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import eu.velvevo.fw.initapp.SystemPropsParser;
import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.bdp.service.repos.fs2.WServiceReposFs2;
import com.velvevo.m.bdp.service.tabsupport.HSDialogTabSupport;
import com.velvevo.m.builder.xpath.dom.ZXPathBuildGUID;
import com.velvevo.m.builder.xpath.dom.ZXPathEncodeNameOd;
import com.velvevo.m.builder.xpath.dom.ZXPathGetAxisSuffix;
import com.velvevo.m.builder.xpath.dom.ZXPathListGenerators;
import com.velvevo.m.builder.xpath.dom.ZXPathListXmlFromBuffer;
import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.agent.IWAgentLinker;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HADonneeMgr;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.donnee.WDonneeFixeSystemProps;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.agent.IWAgentExport;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generateur.DestLockException;
import com.velvevo.m.ge.generateur.DynamicFile;
import com.velvevo.m.ge.generateur.GeneratorBase;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.IFileModel;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.m.ge.generateur.IScripter;
import com.velvevo.m.ge.pages.DynamicInclWriter;
import com.velvevo.m.ge.pages.IInclResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.s.fw.utils.stream.HBufferStream;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;
import com.velvevo.xsldom.xpath.compiler.FunctionTable;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.w3c.dom.Node;

/**
 * Per-build state lives in instance fields that the phase methods share rather than pass as
 * parameters; fPhase must hold the right phase whenever pages are created or URIs are resolved.
 */
public class HModelGenerator extends GeneratorBase {
  /**
   * Suffix of the final package written by xMakeWspPack; getNameDestOneStream and getDestOneStream
   * return the first child of the build folder whose name ends with it.
   */
  public static final String    EXTENSION_PACK        = ".wsppack";

  /**
   * Public, non-final statics that are read only by xLaunchTest, so they can be reassigned before
   * a test launch; the {user.dir} placeholder in this path is replaced through
   * SystemPropsParser.replaceProps.
   */
  public static String          sTestPathApp          = "{user.dir}/tests/SCENARIbuilder_DEV/sctest";
  public static String          sTestNameApp          = "scenaritest.exe";
  public static String          sTestLocale           = "fr-FR";
  /**
   * Passed as the second command-line argument of the test executable, and the parent folder of
   * this path under the application folder becomes the -appliPath value.
   */
  public static String          sTestPathAppIni       = null;
  public static String          sTestUnivCode         = "test";
  public static String          sTestReposService     = "repos";
  /**
   * Resolved against the file path of the caller's source workspace folder to find the folder in
   * which test workspaces are created.
   */
  public static String          sPathWspTestFromWspSources = "../tests";

  /**
   * Loaded once when the class is initialised; xBuildIcon copies 10x10 cells from it at x offsets
   * 0, 10 and 20, and if loading fails it stays null and only a stack trace is printed.
   */
  protected static BufferedImage sOverlaysImg         = null;

  static {
    try {
      // getResource looks up iconOverlays.png next to this class, in its package.
      sOverlaysImg = ImageIO.read(loadClass("com.velvevo.m.builder.gen.HModelGenerator").getResource("iconOverlays.png")); //$NON-NLS-1$
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      // The class is loaded by name with Class.forName, so if it is missing a
      // ClassNotFoundException is logged here and class initialisation carries on.
      HADonneeMgr.hAddTypeDonnee("crossModels", Class.forName("com.velvevo.m.builder.gen.WDonneeCrossModels")); //$NON-NLS-1$ //$NON-NLS-2$
    } catch (Exception e) {
      HLogMgr.hPublishException(e, "Le type de donnée '"+"crossModels"+"' n'a pu etre ajouté au moteur des feuilles de comportement."); 
    }
    try {
      // Each installFunction call sits in its own try, so a failure to register one XPath function
      // is logged and the remaining ones are still installed; these static registrations run once,
      // when the class is initialised.
      FunctionTable.installFunction("listGenerators", new ZXPathListGenerators()); //$NON-NLS-1$
    } catch (Exception e) {
      HLogMgr.hPublishException(e, "Impossible d'installer la fonction XPath "+"listGenerators"+".");
    }
    try {
      FunctionTable.installFunction("encodeNameOd", new ZXPathEncodeNameOd()); //$NON-NLS-1$
    } catch (Exception e) {
      HLogMgr.hPublishException(e, "Impossible d'installer la fonction XPath "+"encodeNameOd"+".");
    }
    try {
      FunctionTable.installFunction("buildGuiId", new ZXPathBuildGUID()); //$NON-NLS-1$
    } catch (Exception e) {
      HLogMgr.hPublishException(e, "Impossible d'installer la fonction XPath "+"buildGuiId"+".");
    }
    try {
      FunctionTable.installFunction("getAxisSuffix", new ZXPathGetAxisSuffix()); //$NON-NLS-1$
    } catch (Exception e) {
      HLogMgr.hPublishException(e, "Impossible d'installer la fonction XPath "+"getAxisSuffix"+".");
    }
    try {
      FunctionTable.installFunction("listXmlFromBuffer", new ZXPathListXmlFromBuffer()); //$NON-NLS-1$
    } catch (Exception e) {
      HLogMgr.hPublishException(e, "Impossible d'installer la fonction XPath "+"listXmlFromCollection"+".");
    }
  }

  /**
   * Codes stored in fPhase; resolveDestUri2DestUrl and wNewDynamicFile branch on the first three
   * and throw for any other value, including the initial 0 and PHASE_DEPLOY.
   */
  public static final int       PHASE_SS              = 10;
  public static final int       PHASE_ES              = 20;
  public static final int       PHASE_GEN             = 30;
  public static final int       PHASE_DEPLOY          = 50;
  
  /**
   * Compared case-insensitively in xPrepareGen; launchTest also sets fTestMode, so it is a kind of
   * test mode.
   */
  public static final String    MODE_TEST             = "test"; //$NON-NLS-1$
  public static final String    MODE_LAUNCHTEST       = "launchTest"; //$NON-NLS-1$

  /**
   * These three are set by setDestRoot to the ss, es and build children of the destination root,
   * and stay IHSource.NULL until then.
   */
  protected IHSource            fFolderSs             = IHSource.NULL;          // Dossier propre à la branche
  protected IHSource            fFolderEs             = IHSource.NULL;          // Dossier propre à la branche
  /**
   * Set in xPrepareGen to es/content/chromeCode, because the chrome code is only known once the
   * root dialog exists; es pages and the es URL mapping are both relative to it.
   */
  protected IHSource            fFolderEsContent      = IHSource.NULL;     
  protected IHSource            fFolderBuild          = IHSource.NULL;          // Dossier propre à la branche

  /**
   * Set by xGenerateGen to each generator in turn; PHASE_GEN file placement and URL resolution
   * read it.
   */
  protected XGenerator          fCurrentGenerator     = null;                  // Générateur en cours de traitement
  /**
   * Built by xPrepareGen; while it is non-null, xPrepareGen returns at once, so it lives until
   * initDestination clears it.
   */
  protected IWADialogExport     fRootDialog           = null;                  // Dialogue d'export de l'item
  /**
   * Set by xPrepareGen: the app-make flag comes from the 'appMake' property, the two test flags
   * come from the mode, and the build flags are reset to true and then narrowed by
   * wResetDestination in test mode.
   */
  protected boolean             fAppMakeMode          = false;
  protected boolean             fTestMode             = false;
  protected boolean             fLaunchTestMode       = false;                  // Mode launchTest
  protected boolean             fBuildSS              = true;
  protected boolean             fBuildES              = true;

  /**
   * Null until xPrepareGen runs; listAllGenerators first fills it with raw agents, then
   * xListAllGenerators replaces each one in place with an XGenerator.
   */
  protected List                fListGen              = null;
  protected boolean             fBuildWspMeta         = true;
  protected int                 fPhase                = 0;
  /**
   * Computed from @@/rootPathSs at the start of the ss phase and put in front of the relative part
   * of every ss URI.
   */
  protected String              fRootPathSs           = null;
  protected String              fChromeCode           = null;
  protected String              fKeyWspVersion        = null;
  /**
   * CRC engine reused by both xZipComputeCrc overloads; it is created on first use and reset
   * before each computation, and it is separate from the local CRC32 that xMakeWspPack wraps
   * around its archives.
   */
  protected CRC32               fCRC32                = null;
  /**
   * Maps a destination key to the URI already produced by copyXxxPath2DestUri, so a repeated
   * request in the same phase returns that URI without copying again.
   */
  protected Map                 fResources            = new HashMap();
  /**
   * Given unchanged to each DynamicInclWriter by wAddInclResolver.
   */
  protected IInclResolver       fLocaleResolver       = null;

  /**
   * Retourne un scripter.
   */
  public IScripter wNewScripter() throws Exception {
    // XScripter is an inner class, so the URLs it writes are resolved by this generator under the
    // phase that is current at call time.
    return new XScripter();
  }

  public void initDestination() throws Exception {
    // Clearing fRootDialog makes the next xPrepareGen rebuild the dialog, flags and generator list
    // instead of returning early.
    super.initDestination();
    fRootDialog = null;
    fListGen = null;
    fResources.clear();
  }

  //********************************************************************
  //***************Remise à zero                                       
  //********************************************************************
  /**
   * La méthode lance les méthodes de mise à zero.
   */
  public void wPurgePages(IWInstFormation pInstFormation, IWUser pUser, String pMode, String pSupport, String pLang) throws Exception {
    // wResetDestination also prepares the root dialog, so a generation that follows reuses it,
    // unless initDestination runs in between.
    wResetDestination(pInstFormation, pUser, pMode, pSupport,  pLang);
  }

  /**
   * La méthode remet à zero la DestRoot spécifique à la branche.
   */
  protected void wResetDestination(IWInstFormation pInstFormation, IWUser pUser, String pMode, String pSupport, String pLang) throws Exception {
    try {
      // Must run first: the buildSS and buildES agents are read from the root dialog, and the test
      // flags are set here.
      xPrepareGen(pInstFormation, pUser, pMode, pSupport,  pLang);
      
      if (fTestMode) {
        // A launchTest leaves every folder in place, because xGenerate skips all generation in
        // that mode and tests the previous output.
        if (fLaunchTestMode) {
          return;
        }
        // Supprime le dossier ss s'il doit être re-exporté
        IWAgent lAgent = fRootDialog.hGoToAgent("/@@/buildSS");
        // The ss folder is rebuilt when there is no buildSS agent, when that agent evaluates to
        // true, or when the folder's status is not 2; so buildSS false on an existing status-2
        // folder keeps the previous export and makes xGenerate skip xGenerateSs.
        fBuildSS = ((lAgent == null) || HDonneeUtils.hGetBooleanEvalTrue((((IWAgentComputor) lAgent).computeAsString(fRootDialog, null)))) || (fFolderSs.hGetStatus() != 2); 
        if(fBuildSS) {
          fFolderSs.hRemove();
        }
  
        // Supprime le dossier es s'il doit être re-exporté
        lAgent =  fRootDialog.hGoToAgent("/@@/buildES"); //$NON-NLS-1$
        // Same rule for the es folder, driven by the buildES agent.
        fBuildES = ((lAgent == null) || HDonneeUtils.hGetBooleanEvalTrue((((IWAgentComputor) lAgent).computeAsString(fRootDialog, null)))) || (fFolderEs.hGetStatus() != 2); 
        if(fBuildES) {
          fFolderEs.hRemove();
        }
        
      } else {
        // Outside test mode the ss, es and build folders are removed every time; each generator
        // folder under gen/ is removed and recreated later, in xGenerateGen.
        fFolderSs.hRemove();
        fFolderEs.hRemove();
        fFolderBuild.hRemove();
      }
    } catch (Exception e) {
      // Any failure here, including one from xPrepareGen, is rethrown as a DestLockException that
      // carries the original message.
      throw (Exception) HLogMgr.hAddMessage(new DestLockException(e), HLogMgr.hGetMessage(e));
    }
  }

  /**
   * Retourne la liste des générateurs
   */
  public List wGetListGenerators() {
    // Null before xPrepareGen has run, and afterwards a list of XGenerator objects.
    return fListGen;
  }
  
  public String getContentTypeDestOneStream(Object pResult) throws Exception {
    return "application/octet-stream";
  }

  public String getNameDestOneStream(Object pResult) throws Exception {
    // Searches the child names of the build folder in the order hGetNameChilds gives them and
    // returns null if none ends in .wsppack; the same folder also holds the xpi, the jars and the
    // chrome jar.
    List lFiles = fFolderBuild.hGetNameChilds(1, null);
    for (int i = 0; i < lFiles.size(); i++) {
      String lFileName = (String) lFiles.get(i);
      if (lFileName.endsWith(EXTENSION_PACK)) {
        return lFileName;
      }
    }
    return null;
  }

  public IHStream getDestOneStream(Object pResult) throws Exception {
    List lFiles = new ArrayList();
    // Same search as getNameDestOneStream, but over the child sources, returning the pack content
    // as a stream, or null when no pack is present.
    fFolderBuild.hListSourceChilds(lFiles);
    for (int i = 0; i < lFiles.size(); i++) {
      IHSource lFileSrc = (IHSource) lFiles.get(i);
      if (lFileSrc.hGetUri().endsWith(EXTENSION_PACK)) {
        return new HVirtualStream(lFileSrc.hGetInputStream());
      }
    }
    return null;
  }
  
  // Fonction de copie.
  // ex : "src=../skins/mySkin;dst=skins/monSkin"
  // dst : dossier résultant rapatrié au niveau de la branche courante. Le préfixe "content" n'est pas automatique.
  // param par defaut : ";mutabledst=true" pour une destination mutable
  public String copyXxxPath2DestUri(String pSkin, IHDialog pThirdBrDialog, Object pInput) throws Exception {
    // Reads a semicolon-separated parameter string, as in the example above; a null string gives
    // an empty result. Any exception inside the try, including a missing dst or src, is logged as
    // a warning and turned into an empty string rather than thrown.
    if (pSkin == null) return ""; //$NON-NLS-1$
    try {
      String lNewUrl = null;
      String lUrl = null; 
      IHSource lSrcRes = null;
      IHSource lDstRes = null;
      
      // Récupère la cible en dst=
      int lIndDst = pSkin.indexOf("dst=");
      // The dst value runs from just after 'dst=' to the next ';' or to the end; for
      // 'src=../skins/a;dst=skins/b;mutabledst=true', lDst is 'skins/b'.
      if (lIndDst < 0) {
        throw new Exception("Les paramètres pour l'export d'une ressource ne spécifie pas de 'dst' : "+pSkin);
      }
      String lDst;
      int lIndDstEnd = pSkin.indexOf(';', lIndDst);
      if (lIndDstEnd > 0) {
        lDst = pSkin.substring(lIndDst+4, lIndDstEnd);
      } else {
        lDst = pSkin.substring(lIndDst+4);
      }
      
      // Gestion de la cible mutable
      boolean lIsDstMutable = (pSkin.lastIndexOf("mutabledst=", lIndDst+4)) >= 0;
      // lastIndexOf searches backwards from lIndDst+4, so each flag is only seen when its text
      // starts at or before that position in the string.
      boolean lIsDstOveridable = (pSkin.lastIndexOf("overidedst=", lIndDst+4)) >= 0;
      // Index sur les cibles déjà exportées
      lUrl = resolveDestPath2DestUri(lDst);
      // The cache key is the resolved destination URI, or for a mutable destination that URI
      // followed by ';' and the whole parameter string, so different sources aimed at one mutable
      // dst are cached separately.
      String lKey = lIsDstMutable ? lUrl+";"+pSkin : lUrl;
      // An overidedst request skips the cache lookup altogether, so it goes on to the source and
      // destination checks every time.
      if ((!lIsDstOveridable) && ((lNewUrl = (String) fResources.get(lKey)) != null)) return lNewUrl;

      // Récupère la source en src=
      int lIndSrc = pSkin.indexOf("src=");
      // src is parsed in the same way as dst; a missing src throws, and the catch below turns that
      // into an empty result.
      if (lIndSrc < 0) {
        throw new Exception("Les paramètres pour l'export d'une ressource ne spécifie pas de 'src' : "+pSkin);
      }
      String lSrc;
      int lIndSrcEnd = pSkin.indexOf(';', lIndSrc);
      if (lIndSrcEnd > 0) {
        lSrc = pSkin.substring(lIndSrc+4, lIndSrcEnd);
      } else {
        lSrc = pSkin.substring(lIndSrc+4);
      }
      // Récupère la source
      lSrc = pThirdBrDialog.hGetUnivers().hGetContenuMgr().hResolveUrl(lSrc, pInput);
      // The src value is resolved through the universe's content manager with pInput, then mapped
      // to a file path through the node found in the sources space, and wrapped as a file-system
      // source rooted at '/'.
      lSrcRes = new HSourceFs(null, SrcFeatureAlternateUrl.getFilePath(pThirdBrDialog.hGetUnivers().hGetEspaceSources().findNodeByUri(lSrc)), "/");
      int lStatusSrcRes = lSrcRes.hGetStatus();
      // A missing source gives an empty result before anything is cached or copied, so a later
      // call with the same parameters tries again.
      if (lStatusSrcRes == -1) return "";
      
      // Récupère la destination
      lDstRes = getDestRoot().hFindSource(lUrl);
      // The destination is looked up under the destination root by the URI resolved from dst.
      int lStatusDstRes = lDstRes.hGetStatus();
      
      // A mutable destination that already exists is moved to a free sibling name: the name is
      // split at the first dot found from index 1, so a leading dot stays in the prefix, and a
      // suffix is inserted, e.g. 'skin.css' becomes 'skin_' plus the suffix plus '.css'.
      if (lIsDstMutable && (lStatusDstRes != -1) ) {
        String lPrefName = lDstRes.hGetName();
        String lExt = ""; //$NON-NLS-1$
        int lInd = lPrefName.indexOf('.', 1);
        if (lInd > 0) {
          lExt = lPrefName.substring(lInd);
          lPrefName = lPrefName.substring(0, lInd);
        }
        do {
          // Each try builds a new sibling name from a random encoded suffix; the loop has no limit
          // and ends only when a candidate has status -1.
          String lSuf = xEncodeId((int) (456975d * Math.random()));
          lDstRes = lDstRes.hFindSource("../"+lPrefName+'_'+lSuf+lExt);
          lStatusDstRes = lDstRes.hGetStatus();
        } while (lStatusDstRes != -1);
        // From here on lUrl is the chosen free sibling, and that URI is what gets cached under
        // lKey and returned.
        lUrl = lDstRes.hGetUri();
      }

      // ok on peut indexer la cible avant de copier ce qui va être copier
      fResources.put(lKey, lUrl);

      // Si la destination existe on ne re-fait rien ... sauf si overidable
      if ((lStatusDstRes == 1) || ((!lIsDstOveridable) && (lStatusDstRes == 2))) {
        // Reached when the destination has status 1, or status 2 without overidedst; by then lKey
        // is already cached, and a mutable destination always has status -1 at this point, so it
        // never stops here.
        return lUrl;
      }
      
      // Si on doit transformer
      int lInd = pSkin.indexOf("transform=");
      // Everything after 'transform=', to the end of the string, is read as the query string for
      // the transform parameters; a transformed resource is written as one stream and never goes
      // through the copy or icon steps.
      if (lInd >= 0) {
        HTransformParams lParam = HTransformParams.hNewParamsTransformByQueryString(pSkin.substring(lInd+10), null);
        IHStream lStream = lSrcRes.hTransform(lParam);
        // Sauve la ressource
        try {
          // The output stream is closed in an inner finally and the transformed stream in an outer
          // one, so both are released even if writing fails.
          OutputStream lOutStr = lDstRes.hGetOutputStream();
          try {
            lStream.hWriteIn(lOutStr);
          } finally {
            if (lOutStr != null) lOutStr.close();
          }
        } finally {
          if (lStream != null) lStream.hClose();
        }
        return lUrl;
      }
     
      // On va générer une série d'icone
      int lIndBuildIcon = (lStatusSrcRes == 2) ? -1 : pSkin.indexOf(";buildIcon=true");
      // Icon building applies only when the source is not status 2, and it is recognised only in
      // the form ';buildIcon=true', so it cannot be the first parameter.
      if (lIndBuildIcon < 0) {
        try {
          // When both sides have status 2 the source folder is merged into the existing one
          // without overwriting; otherwise hCopyFrom copies the source over.
          if ((lStatusSrcRes == 2) && (lStatusDstRes == 2)) {
            xOverideFolder(lSrcRes, lDstRes);
          } else {
            lDstRes.hCopyFrom(lSrcRes);
          }
        } catch (Exception e) {
          HLogMgr.hAddMessage(e, "Echec à la copie de la ressource '"+pSkin+"' d'Url '"+lSrc+"' dans "+pThirdBrDialog); //$NON-NLS-1$
          wAddTraceLogMessage("Warning", HLogMgr.hGetMessage(e));
          // On failure the partial destination is removed, errors from that removal are ignored,
          // and the URI is still returned and stays cached for the rest of the phase.
          try { lDstRes.hRemove(); } catch (Exception e2) {}
        }
      } else {
        try {
          xBuildIcon(lSrcRes, lDstRes);
        } catch (Exception e) {
          HLogMgr.hAddMessage(e, "Echec à la création du jeu d'icone à partir de '"+pSkin+"' d'Url '"+lSrc+"' dans "+pThirdBrDialog); //$NON-NLS-1$
          wAddTraceLogMessage("Warning", HLogMgr.hGetMessage(e));
          try { lDstRes.hRemove(); } catch (Exception e2) {}
        }
      }
      return lUrl;
    } catch (Exception e) {
      // Outer failures, from parsing, resolving, looking up or transforming, are logged as
      // warnings and give an empty URL.
      HLogMgr.hAddMessage(e, "Echec à la transformation de la ressource '"+pSkin+"' dans "+pThirdBrDialog+"."); //$NON-NLS-1$
      wAddTraceLogMessage("Warning", HLogMgr.hGetMessage(e));
      return "";
    }
  }

  /**
   * Builds four 23x16 PNG files in the destination folder from one source image: icovalid is the
   * image itself, and icoerror, icowarning and icounvalid each add a 10x10 overlay cell from
   * sOverlaysImg drawn into the box from (12,5) to (22,15).
   */
  protected void xBuildIcon(IHSource pSrcRes, IHSource pDstRes) throws Exception {
    // Crée une image temporaire dans le dossier de destination;
    File lDstRes = new File(pDstRes.hGetUrlFileFormat());
    // The destination source is handled as a plain directory through its file-format URL, created
    // with mkdirs if needed.
    lDstRes.mkdirs();
    File lTmp = new File(lDstRes, "icovalid.png");
    // The source is first written to icovalid.png so ImageIO can read it from a file; when the
    // image is already 23x16, that file is kept as the valid icon.
    HStream.hWrite(pSrcRes.hGetInputStream(), new FileOutputStream(lTmp));
    BufferedImage lImgSrc = ImageIO.read(lTmp);
    int lW = lImgSrc.getWidth();
    int lH = lImgSrc.getHeight();
    // Copy les propriétés de l'image d'origine
    Hashtable lIProperties = null;
    // Properties are copied so each new BufferedImage carries the same property set; the table
    // stays null when getPropertyNames returns null.
    String[] lPropNames = lImgSrc.getPropertyNames();
    if (lPropNames != null) {
      lIProperties = new Hashtable();
      for (int i = 0; i < lPropNames.length; i++) {
        lIProperties.put(lPropNames[i], lImgSrc.getProperty(lPropNames[i]));
      }
    }
    // Crée le buffer de travail avec les extensions 23x16 si besoin et un background à transparent.
    BufferedImage lBImg = new BufferedImage(lImgSrc.getColorModel(), 
        lImgSrc.getColorModel().createCompatibleWritableRaster(23, 16), false, lIProperties);
    Graphics lG = lBImg.createGraphics();
    // Drawn at its own size at the top-left: a larger source is clipped to 23x16, and with a
    // smaller one the rest of the raster keeps the initial values from
    // createCompatibleWritableRaster.
    lG.drawImage(lImgSrc, 0, 0, lW, lH, null);
    // Only when the size differs is icovalid.png rewritten, from the 23x16 buffer, before any
    // overlay is drawn on it.
    if ((lW != 23) || (lH != 16)) ImageIO.write(lBImg, "png", new File(lDstRes, "icovalid.png"));
    // On dessine
    // Erreur
    lG.drawImage(sOverlaysImg, 12, 5, 22, 15, 0, 0, 10, 10, null);
    // The error variant reuses the first buffer, so it is the valid image plus the overlay cell at
    // strip x 0 to 10.
    ImageIO.write(lBImg, "png", new File(lDstRes, "icoerror.png"));
    lG.dispose();
    // Avertissement
    lBImg = new BufferedImage(lImgSrc.getColorModel(), 
        lImgSrc.getColorModel().createCompatibleWritableRaster(23, 16), false, lIProperties);
    // A fresh buffer for each later variant keeps the overlays from stacking on top of each other;
    // the warning variant uses strip cell x 10 to 20.
    lG = lBImg.createGraphics();
    lG.drawImage(lImgSrc, 0, 0, lW, lH, null);
    lG.drawImage(sOverlaysImg, 12, 5, 22, 15, 10, 0, 20, 10, null);
    ImageIO.write(lBImg, "png", new File(lDstRes, "icowarning.png"));
    lG.dispose();
    // Non valide
    lBImg = new BufferedImage(lImgSrc.getColorModel(), 
        lImgSrc.getColorModel().createCompatibleWritableRaster(23, 16), false, lIProperties);
    lG = lBImg.createGraphics();
    lG.drawImage(lImgSrc, 0, 0, lW, lH, null);
    // The non-valid variant uses strip cell x 20 to 30.
    lG.drawImage(sOverlaysImg, 12, 5, 22, 15, 20, 0, 30, 10, null);
    ImageIO.write(lBImg, "png", new File(lDstRes, "icounvalid.png"));
    lG.dispose();
   
  }

  /**
   * Maps a destination URI to the URL used by generated content, according to fPhase; only the
   * leading part as long as the folder URI is cut off, so pUri must lie under the phase's folder.
   * For example, if fFolderSs has URI 'x/ss', then 'x/ss/page.xml' gives fRootPathSs +
   * '/page.xml'.
   */
  public String resolveDestUri2DestUrl(String pUri) throws Exception {
    // Null and empty URIs come back unchanged in any phase, even an unknown one.
    if ((pUri == null) || (pUri.length() == 0)) return pUri;
    if (fPhase == PHASE_SS) {
      return fRootPathSs + pUri.substring(fFolderSs.hGetUri().length());
    }
    if (fPhase == PHASE_ES) {
      return "chrome://"+fChromeCode+"/content"+pUri.substring(fFolderEsContent.hGetUri().length());
    }
    if (fPhase == PHASE_GEN) {
      // Files under the publish folder become root-relative: the prefix is cut except for its
      // final '/', so with prefix 'G/ui.doss/' the URI 'G/ui.doss/a.js' gives '/a.js'.
      if (pUri.startsWith(fCurrentGenerator.getDestUriPublishFile())) {
        return pUri.substring(fCurrentGenerator.getDestUriPublishFile().length()-1);
      }
      // Other generator files are rebased from the generator folder onto the root path computed
      // from its rootPathGen agent.
      return fCurrentGenerator.getRootPathGen() + pUri.substring(fCurrentGenerator.getFolder().hGetUri().length());
    }
    // Reached for PHASE_DEPLOY and for the initial 0.
    throw new Exception("phase inconnue : "+fPhase);
  }

  /**
   * Positionne le folder de dest et les dossier rendus viables.
   */
  public void setDestRoot(IHSource pSrc) throws Exception {
    super.setDestRoot(pSrc);
    // The three subfolders come from fDestRoot as set by the superclass call;
    // es/content/chromeCode is added later, in xPrepareGen.
    fFolderSs = fDestRoot.hFindSource("ss"); 
    fFolderEs = fDestRoot.hFindSource("es"); 
    fFolderBuild = fDestRoot.hFindSource("build"); 
  }

  /**
   * Copie récursivement dans le dossier destination les éléments du dossier source qui n'y existent pas encore.
   */
  protected void xOverideFolder(IHSource pSrcFolder, IHSource pDstFolder) throws Exception {
    // Merges without ever overwriting: a child is copied only when the destination has status -1,
    // the merge recurses only when both sides have status 2, and a destination child with any
    // other status is left as it is.
    List lChilds = new ArrayList();
    pSrcFolder.hListSourceChilds(lChilds);
    for (int i = 0; i < lChilds.size(); i++) {
      IHSource lSrcChild = (IHSource) lChilds.get(i);
      IHSource lDstChild = pDstFolder.hFindSource(lSrcChild.hGetName());
      int lDstStatus = lDstChild.hGetStatus();
      if ((lSrcChild.hGetStatus() == 2) && (lDstStatus == 2)) {
        xOverideFolder(lSrcChild, lDstChild);
      } else if (lDstStatus == -1){
        lDstChild.hCopyFrom(lSrcChild);
      }
    }
  }
  
  /**
   * Places a new page according to fPhase, using the dialog's page resource URL when it gives one;
   * only the ss phase accepts a missing URL and then makes up a random name.
   */
  public IDynamicFile wNewDynamicFile(IWADialogExport pDialog, IFileModel pModelPage) throws Exception {
    DynamicFile lPage = new DynamicFile();
    lPage.fFileModel = pModelPage;
    
    IHSource lSrc = null;
    String lRes = pDialog.hGetUrlPageRes();
    switch (fPhase) {
      case PHASE_SS :
        lSrc = fFolderSs;
        if (lRes == null) {
          // Without a file model the generated name has no extension.
          String lExt = pModelPage != null ? pModelPage.hGetExtension(pDialog) : ""; //$NON-NLS-1$
          String lRandom = lSrc.hNewRandomFile("a", lExt); //$NON-NLS-1$
          // The final name is 'a' + the random part + the extension, e.g. random 'x9' with '.html'
          // gives 'ax9.html'.
          lRes = new StringBuffer(lRandom.length()+1+lExt.length()).append('a').append(lRandom).append(lExt).toString();
        }
        lPage.fDocument = lSrc.hFindSource(lRes);
        break;
      case PHASE_ES :
        // es page URLs must start with 'content/'; those 8 characters are stripped because
        // fFolderEsContent already points at es/content/chromeCode, so 'content/skin/a.css' lands
        // at es/content/chromeCode/skin/a.css.
        if ((lRes == null) || (!lRes.startsWith("content/"))) { //$NON-NLS-1$
          throw new Exception("L'url de destination de la page '" + lRes + "' ne commence pas par 'content/'. " + pDialog);
        }
        lSrc = fFolderEsContent;
        lPage.fDocument = lSrc.hFindSource(lRes.substring(8));
        break;
      case PHASE_GEN :
        // gen pages need an explicit URL and are placed in the current generator's folder.
        if (lRes == null) {
          throw new Exception("L'url de destination de la page n'est pas spécifié pour le dialogue : " + pDialog);
        }
        lSrc = fCurrentGenerator.getFolder();
        lPage.fDocument = lSrc.hFindSource(lRes);
        break;
      default :
        throw new Exception("phase non gérée dans wNewPageResultat : " + fPhase);
    }
    return lPage;
  }
  
  //********************************************************************
  //***************Start des générations                               
  //********************************************************************
  protected void xPrepareGen(IWInstFormation pInstFormation, IWUser pUser, String pMode, String pSupport, String pLang) throws Exception {
    // Runs once per destination: later calls, such as wPurgePages followed by xGenerate, reuse the
    // dialog, flags and generator list from the first call.
    if (fRootDialog != null) return;
    // The context carries user, support, mode and language and points back at this generator;
    // XGenerator.getDialog copies these fields into a new context for each generator dialog.
    HContextGenerator lContext = new HContextGenerator();
    lContext.wSetUser(pUser);
    lContext.wSetSupport(pSupport);
    lContext.wSetGenerator(this);
    lContext.wSetMode(pMode);
    lContext.wSetLang(pLang);
    IWAgent lRoot = pInstFormation.hGetAgentRoot();
    if (lRoot == null) {
      // A formation without a root agent fails before any state is changed.
      throw HLogMgr.hNewException("Le composant racine de la prescription '"+pInstFormation.hGetPrescription().hGetIdNoeudDepart()+"' est introuvable.");
    }
    
    fRootDialog = (IWADialogExport) lRoot.hNewDialog();
    // The root dialog gets its own new hierarchy list; xGenerateGen later appends generator agents
    // to the hierarchies of the dialogs it creates.
    fRootDialog.hSetHier(new ArrayList());
    fRootDialog.hSetContext(lContext);
    IWAgent lAgent = fRootDialog.hGoToAgent("@@/chromeCode");
    // chromeCode is required: it is cast and computed without a null check, and it names the es
    // content folder, the manifests, the jars and the xpi.
    fChromeCode = ((IWAgentComputor) lAgent).computeAsString(fRootDialog, null);

    // For example, mode 'LAUNCHTEST' sets both test flags, mode 'test' sets only fTestMode, and a
    // null mode sets neither.
    fLaunchTestMode = (pMode != null) && pMode.equalsIgnoreCase(MODE_LAUNCHTEST);
    fTestMode = fLaunchTestMode || ((pMode != null) && pMode.equalsIgnoreCase(MODE_TEST));
    fFolderEsContent = fFolderEs.hFindSource("content/"+fChromeCode);
    fBuildSS = true;
    fBuildES = true;
    String lAppMake = (String) this.getProperty("appMake");
    // Only the exact string 'true' in the 'appMake' property turns on app-make mode.
    fAppMakeMode = lAppMake != null ? lAppMake.equals("true") : false;

    // Generators are listed last, once fRootDialog exists, because listAllGenerators computes the
    // links against it.
    xListAllGenerators(lRoot);
  }
   
  /**
   * Order matters: ss, es and gen pages are produced one phase after another, and each phase's
   * pages are treated before the next phase changes fPhase; then exactly one kind of output is
   * built.
   */
  protected void xGenerate(IWInstFormation pInstFormation, IWUser pUser, String pMode, String pSupport, String pLang) throws Exception {
    xPrepareGen(pInstFormation, pUser, pMode, pSupport,  pLang);
    // In launchTest mode nothing is generated, and the test runs on what earlier builds left in
    // the folders.
    if (!fLaunchTestMode) {
      if (fBuildSS) {
        xGenerateSs();
        wTreatStackPages();
        // The resource cache is cleared because its entries were resolved under the phase that
        // just ended.
        fResources.clear();
      }
      if (fBuildES) {
        xGenerateEs();
        wTreatStackPages();
        fResources.clear();
      }
      xGenerateGen();
    }
    // Test mode takes priority over app-make mode, and the pack is built only when neither
    // applies.
    if (fTestMode) {
      xLaunchTest();
    } else if (fAppMakeMode) {
      xMakeApp();
    } else {
      xMakeWspPack();
    }
  }

  /**
   * Lays out an application under model/: client files go under cli/, server files under
   * srv/chromeCode/, and a properties file maps each resource key to its update URL under
   * {user.dir}/scServer/updt/chromeCode/.
   */
  protected void xMakeApp() throws Exception {
    IHSource lFolderModel = fDestRoot.hFindSource("model");
    
    // Dossiers importants
    IHSource lFolderSrv = lFolderModel.hFindSource("srv");
    IHSource lFolderSrvChrome = lFolderSrv.hFindSource(fChromeCode);
    IHSource lFolderCli = lFolderModel.hFindSource("cli");
    
    // Url d'origine dans scServer/updt
    String lUrlSrvUpdt = "{user.dir}/scServer/updt/"+fChromeCode+"/";
    
    // property file donnant les resources nécessaires pour l'application délocalisé
    Properties lProperties = new Properties();
    
    // La phase est celle de la génération d'ES car le résultat sera dans chrome://chromeCode/content/
    fPhase = PHASE_ES;
    
    // génération du chrome.manifest
    fRootDialog.hSetParam("makeApp");
    // fPhase is PHASE_ES and the root dialog parameter is 'makeApp' from here on, so pages
    // produced while computing the manifest resolve as chrome content.
    IWAgent lAgent = fRootDialog.hGoToAgent("@@/chrome.manifest.appGen");
    IHSource lChromeManifestSrc = lFolderCli.hFindSource(fChromeCode+".manifest");
    // The manifest is written only when the agent exists and is a computor, in UTF-8, to
    // cli/chromeCode.manifest.
    if ((lAgent != null) && (lAgent instanceof IWAgentComputor)) {
      OutputStream lOutStr = lChromeManifestSrc.hGetOutputStream();
      Writer lWriter = new OutputStreamWriter(lOutStr, "UTF-8");
      try {
        ((IWAgentComputor) lAgent).computeAsData(fRootDialog, null).writeValue(lWriter);
        lWriter.flush();
      } finally {
        lOutStr.close();
        lWriter.close();
      }
    }
    // Treats the pages queued so far while fPhase is still PHASE_ES.
    wTreatStackPages();


    // Génération du wsptype.xml
    lAgent = fRootDialog.hGoToAgent("@@/wspType");
    // The wspType agent is required here: it is cast and computed without a null check.
    String lWspType = ((IWAgentComputor) lAgent).computeAsString(fRootDialog, null);
    IHSource lWspTypeSrc = lFolderSrvChrome.hFindSource("wsp").hFindSource("wsptype.xml");
    Writer lWriter = lWspTypeSrc.hGetWriter();
    lWriter.write(lWspType);
    lWriter.close();
   
    // fichier d'update et propriété pour source et wsptype
    lAgent = fRootDialog.hGoToAgent("@@/keyResWsp");
    // The wsp resource key maps to the update URL of the wsp folder, e.g.
    // '{user.dir}/scServer/updt/chromeCode/wsp'.
    lProperties.put(((IWAgentComputor) lAgent).computeAsString(fRootDialog, null), lUrlSrvUpdt+"wsp");

    // copie le jar contenant les ES
    IHSource lJarEs = lFolderCli.hFindSource("chrome/"+fChromeCode+".jar");
    // The es content is zipped into cli/chrome/chromeCode.jar with content/ as the path prefix.
    ZipOutputStream lZipStream = new ZipOutputStream(lJarEs.hGetOutputStream()); 
    try {
      // Pages are treated again just before zipping so that any es content queued since the
      // manifest is on disk; entries are stored with precomputed sizes and CRCs because pCalCrc is
      // true.
      wTreatStackPages();
      xZipSource(lZipStream, fFolderEs.hFindSource("content"), "content/", true);
    } finally {
      lZipStream.close();
      // cli/content is removed in the finally, so it is removed even when zipping fails.
      lFolderCli.hFindSource("content").hRemove();
    }
    
    // copie les dossiers ss et generator à la racine de chrome
    lFolderSrvChrome.hFindSource("ss").hCopyFrom(fFolderSs);
    lAgent = fRootDialog.hGoToAgent("@@/keyResSs");
    // The ss key maps to the update URL followed by 'ss', matching the copy made to
    // srv/chromeCode/ss just above.
    lProperties.put(((IWAgentComputor) lAgent).computeAsString(fRootDialog, null), lUrlSrvUpdt+"ss");
    
    List lGenerators = wGetListGenerators();
    for (int i = 0; i < lGenerators.size(); i++) {
      XGenerator lGenerator = (XGenerator) lGenerators.get(i);
      // Each generator folder is copied to gen/ plus its folder name, e.g. a generator with code
      // 'web' goes to gen/web, and its key maps to the update URL followed by 'gen/web'.
      String lFolderGen = "gen/"+lGenerator.getFolder().hGetName();
      lFolderSrvChrome.hFindSource(lFolderGen).hCopyFrom(lGenerator.getFolder()); 
      lProperties.put(lGenerator.getKeyResGen(), lUrlSrvUpdt+lFolderGen);
    }

    // Enregistre la prop file
    OutputStream lOutStr = null;
    try {
      // The properties file srv/chromeCode.delocalizedRes.properties is written last, once every
      // key has been added.
      IHSource lLocaleRes = lFolderSrv.hFindSource(fChromeCode+".delocalizedRes.properties");
      lOutStr = lLocaleRes.hGetOutputStream();
      lProperties.store(lOutStr, "");
    } catch (Exception e) {
      HLogMgr.hPublishException(e, "Unable to generate the file 'delocalizedRes.properties'"); //$NON-NLS-1$
      // A failure to write it is logged and ends the method without rethrowing; the finally still
      // closes the stream.
      return;
    } finally {
      if (lOutStr != null) lOutStr.close();
    }


  }
  /**
   * Builds three archives in the build folder: chromeCode.xpi with install.rdf, chrome.manifest
   * and the chrome jar; then an install jar holding wsptype.jar, ss.jar, one jar per generator and
   * an index XML; and last the .wsppack, which holds installpack.xml and the first two archives.
   */
  protected void xMakeWspPack() throws Exception {
    // Version du package
    String lVersion = "0.0.0";
    // The version defaults to '0.0.0' when there is no version computor, and it is written into
    // every res entry of the index.
    IWAgent lAgent = fRootDialog.hGoToAgent("@@/version");
    if ((lAgent != null) && (lAgent instanceof IWAgentComputor)) {
      lVersion = ((IWAgentComputor) lAgent).computeAsString(fRootDialog, null);
    }
    // Clé de version du package
    lAgent = fRootDialog.hGoToAgent("@@/keyWspVersion");
    String lKeyWspVersion;
    // The version key names the install jar and the pack, and falls back to the chrome code, e.g.
    // 'mychrome_install.jar' and 'mychrome.wsppack'.
    if ((lAgent != null) && (lAgent instanceof IWAgentComputor)) {
      lKeyWspVersion = ((IWAgentComputor) lAgent).computeAsString(fRootDialog, null);
    } else {
      lKeyWspVersion = fChromeCode;
    }
    
    // One CRC32 is wrapped around the raw output of each outer archive through
    // CheckedOutputStream, so it sees the exact bytes of the finished file; the value is read and
    // reset after each archive and used for the STORED entries of the pack.
    CRC32 lCalCrc = new CRC32();
    ZipOutputStream lZipStream; 
    
    // Création du xpi permettant le déploiement de l'application dans le profil firefox
    String lNameXpi = fChromeCode+".xpi";
    IHSource lXpiSrc = fFolderBuild.hFindSource(lNameXpi);
    lZipStream = new ZipOutputStream(new CheckedOutputStream(lXpiSrc.hGetOutputStream(), lCalCrc)); 
    try {
      // es phase, so the pages treated for the chrome jar resolve as chrome content.
      fPhase = PHASE_ES;
      // install.rdf
      IWAgent lAgentXpi = fRootDialog.hGoToAgent("@@/install.rdf");
      if ((lAgentXpi != null) && (lAgentXpi instanceof IWAgentComputor)) {
        ZipEntry lEntry = new ZipEntry("install.rdf");
        lEntry.setTime(System.currentTimeMillis());
        lZipStream.putNextEntry(lEntry);
        // The writer is flushed and not closed, since closing an OutputStreamWriter would also
        // close the zip stream it wraps.
        Writer lWriter = new OutputStreamWriter(lZipStream, "UTF-8");
        ((IWAgentComputor) lAgentXpi).computeAsData(fRootDialog, null).writeValue(lWriter);
        lWriter.flush();
        lZipStream.closeEntry();
      }
      // chrome.manifest
      lAgentXpi = fRootDialog.hGoToAgent("@@/chrome.manifest");
      if ((lAgentXpi != null) && (lAgentXpi instanceof IWAgentComputor)) {
        ZipEntry lEntry = new ZipEntry("chrome.manifest");
        lEntry.setTime(System.currentTimeMillis());
        lZipStream.putNextEntry(lEntry);
        Writer lWriter = new OutputStreamWriter(lZipStream, "UTF-8");
        ((IWAgentComputor) lAgentXpi).computeAsData(fRootDialog, null).writeValue(lWriter);
        lWriter.flush();
        lZipStream.closeEntry();
      }
      // Chrome.jar
      wTreatStackPages();
      // On l'enregistre avant de l'ajouter au dossier de destination
      IHSource lJarSrc = fFolderBuild.hFindSource(fChromeCode+".jar");
      // The chrome jar is written to the build folder first, with STORED entries and computed
      // CRCs, and then copied into the xpi under chrome/, where it gets the default method.
      ZipOutputStream lZipStream2 = new ZipOutputStream(lJarSrc.hGetOutputStream()); 
      try {
        xZipSource(lZipStream2, fFolderEs.hFindSource("content"), "content/", true);
      } finally {
        lZipStream2.close();
      }
      xZipSource(lZipStream, lJarSrc, "chrome/"+lJarSrc.hGetName(), false);
    } finally {
      lZipStream.close();
    }
    // CRC du xpi
    long lCrcXpi = lCalCrc.getValue();
    // Read after the xpi stream is closed, so the CRC covers the whole file.
    lCalCrc.reset();
   
    // Installation jar pour updates
    String lNameInstallJar = lKeyWspVersion+"_install.jar";
    IHSource lInstallJarSrc = fFolderBuild.hFindSource(lNameInstallJar);
    lZipStream = new ZipOutputStream(new CheckedOutputStream(lInstallJarSrc.hGetOutputStream(), lCalCrc)); 
    try {
      // The index XML is built in memory while the jars are added, and only written as the last
      // entry once it is complete.
      HBufferStream lBufStream = new HBufferStream();
      HXmlWriterIO lWriter = new HXmlWriterIO(new OutputStreamWriter(lBufStream, "UTF-8"));
      lWriter.hWriteHeaderXml("UTF-8");
      lWriter.hWriteStartTag("installRes");
      lWriter.hWriteAttribut("xmlns", "http://utc.fr/scenari/resourceUpdates");
      lWriter.hWriteEndOpenTag();
      // Wsptype compressé
      IHSource lWspTypeJarSrc = fFolderBuild.hFindSource("wsptype.jar");
      // wsptype.xml is zipped as UTF-8 text into wsptype.jar, deflated because pCalCrc is false,
      // and that jar is then added to the install jar.
      ZipOutputStream lZipWspType = new ZipOutputStream(lWspTypeJarSrc.hGetOutputStream());
      try {
        lAgent = fRootDialog.hGoToAgent("@@/wspType");
        String lWspType = ((IWAgentComputor) lAgent).computeAsString(fRootDialog, null);
        xZipFileContent(lZipWspType, "wsptype.xml", lWspType, "UTF-8", false);
      } finally {
        lZipWspType.close();
      }
      xZipSource(lZipStream, lWspTypeJarSrc, "wsptype.jar", false);
      lAgent = fRootDialog.hGoToAgent("@@/keyResWsp");
      String lIdRes = ((IWAgentComputor) lAgent).computeAsString(fRootDialog, null);
      // Each resource gets a res element with its key, holding one empty version element with the
      // number, the jar path inside the install jar, and uncompress set to true.
      lWriter.hWriteStartTag("res");
      lWriter.hWriteAttribut("key", lIdRes);
      lWriter.hWriteEndOpenTag();
      lWriter.hWriteStartTag("version");
      lWriter.hWriteAttribut("num", lVersion);
      lWriter.hWriteAttribut("url", "wsptype.jar");
      lWriter.hWriteAttribut("uncompress", "true");
      lWriter.hWriteEndEmptyTag();
      lWriter.hWriteCloseTag("res");
      // ss compressé
      IHSource lSsJarSrc = fFolderBuild.hFindSource("ss.jar");
      ZipOutputStream lZipSs = new ZipOutputStream(lSsJarSrc.hGetOutputStream());
      try {
        // ss is zipped from its root with an empty prefix, so its entries carry no ss/ path.
        xZipSource(lZipSs, fFolderSs, "", false);
      } finally {
        lZipSs.close();
      }
      xZipSource(lZipStream, lSsJarSrc, "ss.jar", false);
      lAgent = fRootDialog.hGoToAgent("@@/keyResSs");
      lIdRes = ((IWAgentComputor) lAgent).computeAsString(fRootDialog, null);
      lWriter.hWriteStartTag("res");
      lWriter.hWriteAttribut("key", lIdRes);
      lWriter.hWriteEndOpenTag();
      lWriter.hWriteStartTag("version");
      lWriter.hWriteAttribut("num", lVersion);
      lWriter.hWriteAttribut("url", "ss.jar");
      lWriter.hWriteAttribut("uncompress", "true");
      lWriter.hWriteEndEmptyTag();
      lWriter.hWriteCloseTag("res");
      // generateurs compressés
      List lGenerators = wGetListGenerators();
      for (int i = 0; i < lGenerators.size(); i++) {
        // Ajoute directement une entrée pour le dossier
        if (i == 0) xZipAddFolderEntry(lZipStream, "gen/");
        XGenerator lGenerator = (XGenerator) lGenerators.get(i);
        // Each generator jar is written beside its folder, e.g. gen/web.jar next to gen/web, then
        // copied into the install jar under the same gen/ path.
        IHSource lGenJarSrc = lGenerator.getFolder().hFindSource("../"+lGenerator.getFolder().hGetName()+".jar");
        ZipOutputStream lZipGen = new ZipOutputStream(lGenJarSrc.hGetOutputStream());
        try {
          xZipSource(lZipGen, lGenerator.getFolder(), "", false);
        } finally {
          lZipGen.close();
        }
        String lUrlGenJar = "gen/"+lGenerator.getFolder().hGetName()+".jar";
        xZipSource(lZipStream, lGenJarSrc, lUrlGenJar, false);
        lWriter.hWriteStartTag("res");
        lWriter.hWriteAttribut("key", lGenerator.getKeyResGen());
        lWriter.hWriteEndOpenTag();
        lWriter.hWriteStartTag("version");
        lWriter.hWriteAttribut("num", lVersion);
        lWriter.hWriteAttribut("url", lUrlGenJar);
        lWriter.hWriteAttribut("uncompress", "true");
        lWriter.hWriteEndEmptyTag();
        lWriter.hWriteCloseTag("res");
      }
      
      lWriter.hWriteCloseTag("installRes");
      // The writer is closed before its buffered bytes are copied into the zip entry.
      lWriter.hClose();
      
      // On ajoute le résultat du document xml dans le jar
      ZipEntry lEntry = new ZipEntry("installResScenari.xml");
      lEntry.setTime(System.currentTimeMillis());
      lZipStream.putNextEntry(lEntry);
      lBufStream.hWriteIn(lZipStream);
      lZipStream.closeEntry();
    } catch (Exception e) {
      // Failures while building the install jar are published and rethrown; the finally still
      // closes the stream.
      HLogMgr.hPublishException(e);
      throw e;
    } finally {
      lZipStream.close();
    }
    // CRC du install.jar
    long lCrcInstallJar = lCalCrc.getValue();
    // Read after the install jar is closed, so the CRC covers the whole file.
    lCalCrc.reset();
   
    // Création du package d'installation
    IHSource lPackSrc = fFolderBuild.hFindSource(lKeyWspVersion+EXTENSION_PACK);
    lZipStream = new ZipOutputStream(lPackSrc.hGetOutputStream());
    try {
      // Fichier d'install
      IWAgent lAgentPack = fRootDialog.hGoToAgent("@@/installpack.xml");
      // installpack.xml is added only when its agent exists and is a computor.
      if ((lAgentPack != null) && (lAgentPack instanceof IWAgentComputor)) {
        ZipEntry lEntry = new ZipEntry("installpack.xml");
        lEntry.setTime(System.currentTimeMillis());
        lZipStream.putNextEntry(lEntry);
        Writer lWriter = new OutputStreamWriter(lZipStream, "UTF-8");
        ((IWAgentComputor) lAgentPack).computeAsData(fRootDialog, null).writeValue(lWriter);
        lWriter.flush();
        lZipStream.closeEntry();
      }
      // Archive xpi
      ZipEntry lEntry = new ZipEntry(lNameXpi);
      lEntry.setTime(System.currentTimeMillis());
      // STORED entries need their size and CRC set before putNextEntry; they come from the file
      // size and from the CRC captured while the archive was written, so the archive bytes go into
      // the pack unchanged.
      lEntry.setMethod(ZipEntry.STORED);
      lEntry.setSize(lXpiSrc.hGetSize());
      lEntry.setCrc(lCrcXpi);
      lZipStream.putNextEntry(lEntry);
      HStream.hWrite(lXpiSrc.hGetInputStream(), lZipStream);
      lZipStream.closeEntry();
      // Archiver les install jar pour l'update
      lEntry = new ZipEntry(lNameInstallJar);
      lEntry.setTime(System.currentTimeMillis());
      lEntry.setMethod(ZipEntry.STORED);
      lEntry.setSize(lInstallJarSrc.hGetSize());
      lEntry.setCrc(lCrcInstallJar);
      lZipStream.putNextEntry(lEntry);
      HStream.hWrite(lInstallJarSrc.hGetInputStream(), lZipStream);
      lZipStream.closeEntry();
    } finally {
      lZipStream.close();
    }

  }

  /**
   * Lance la génération des items strict server.
   */
  protected void xGenerateSs() throws Exception {
    // The ss root path is computed before any ss dialog is queued, since resolving ss URIs depends
    // on it.
    fPhase = PHASE_SS;
    IWAgent lAgent = fRootDialog.hGoToAgent("@@/rootPathSs");
    fRootPathSs = ((IWAgentComputor)lAgent).computeAsString(fRootDialog, null);
    // The walk starts from the root dialog's agent with two empty visited lists.
    xListAllSs(new ArrayList(), new ArrayList(), fRootDialog.hGetAgent());
  }

  /**
   * Liste tous les items ss accessible de la même façon pour les instanciations du wsp.
   */
  protected void xListAllSs(List pItemVisited, List pDialogVisited, IWAgent pAgent) throws Exception {
    // Walks link targets depth-first and queues the ss export dialog of each standalone item
    // reached through an exporting link.
    IWAgent lAgentLinks = pAgent.hGetAgentAssoc("links");
    if (lAgentLinks == null) return;
    for (Node lAgentNodeLink = lAgentLinks.hGetElementRoot().getFirstChild(); lAgentNodeLink != null; lAgentNodeLink = lAgentNodeLink.getNextSibling()) {
      if (!(lAgentNodeLink instanceof IWAgentLinker)) continue;
      IWAgent lAgentInternalized = ((IWAgent)lAgentNodeLink).hGetAgentAssoc("internalized");
      // A link whose internalized agent computes to 'always' does not export its targets, but
      // those targets are still walked for further links.
      boolean lExport = (lAgentInternalized == null) || (!((IWAgentComputor)lAgentInternalized).computeAsString(fRootDialog, null).equals("always"));
      IWAgent[] lAgents = ((IWAgentLinker)lAgentNodeLink).hGetAgentsLies(fRootDialog, null);
      if (lAgents == null) continue;
      for (int i = 0; i < lAgents.length; i++) {
        if (lAgents[i] == null) continue;
        // Si l'item n'était pas interne (export != true) on génère son espace pour les instanciations
        if (lExport && (!pDialogVisited.contains(lAgents[i]))) {
          pDialogVisited.add(lAgents[i]);
          IWAgent lAgentStandAlone = lAgents[i].hGetAgentAssoc("isStandAloneItem");
          // Only items whose isStandAloneItem computes to exactly 'true' are exported, and only
          // when their ss agent is an active export agent.
          if ((lAgentStandAlone != null) && ((IWAgentComputor)lAgentStandAlone).computeAsString(fRootDialog, null).equals("true")) {
            IWAgent lAgentSS = lAgents[i].hGetAgentAssoc("ss");
            if ((lAgentSS != null) && (lAgentSS instanceof IWAgentExport) && lAgentSS.hIsActif(fRootDialog)) {
              wAddDialog((IWADialogExport) lAgentSS.hNewDialog(fRootDialog));
            }
          }
        }
        // pItemVisited guards the recursion apart from pDialogVisited, so an item first reached
        // through an internalized link is still exported if it is reached later through an
        // exporting link, yet it is walked only once.
        if (pItemVisited.contains(lAgents[i])) continue;
        pItemVisited.add(lAgents[i]);
        xListAllSs(pItemVisited, pDialogVisited, lAgents[i]);
      }
    }
  }
  
  /**
   * Liste tous les générateurs.
   */
  protected void xListAllGenerators(IWAgent pAgent) throws Exception {
    // Enregistre les dialogues de publication pour la génération de l'esClient. 
    fListGen = new ArrayList();
    // Fills fListGen with raw generator agents reached from pAgent, computed against fRootDialog.
    listAllGenerators(new ArrayList(), fListGen, pAgent,  fRootDialog);
    // Regénère la chaine avec les objets générateurs en interne pour qu'ils ne soient construits qu'une seul fois.
    for (int i = 0; i < fListGen.size(); i++ ) {
      // Each agent is wrapped in an XGenerator once, so the dialog and the values it computes are
      // cached for the whole build.
      fListGen.set(i, new XGenerator((IWAgent) fListGen.get(i)));
    }
  }

  /**
   * Liste tous les items pouvant potentiellement avoir un espace de publication pour les instanciations du wsp.
   * pVisitedAgents : Liste des agents déjà visités pour ne pas les refaire.
   * pGenerators : une fois rempli, il contient tous les dialogues des items donnant les fichiers à exporter dans l'espace de données global
   * pAgent : l'agent à parcourir.
   * pDialog : le dialogue qui va servir pour les traitement agent.xxx.compute(pDialog, ...).
   */
  public static void listAllGenerators(List pVisitedAgents, List pGenerators, IWAgent pAgent, IWADialog pDialog) throws Exception {
    // Targets of linksGenerators are added to pGenerators and walked in turn; targets of links are
    // only walked, with pVisitedAgents as the guard.
    IWAgent lAgentLinksGenerators = pAgent.hGetAgentAssoc("linksGenerators");
    if ((lAgentLinksGenerators != null) && (lAgentLinksGenerators instanceof IWAgentLinker)) {
      IWAgent[] lAgents = ((IWAgentLinker) lAgentLinksGenerators).hGetAgentsLies(pDialog, null);
      if (lAgents != null) {
        for (int i = 0; i < lAgents.length; i++){
          IWAgent lAgentArg = lAgents[i];
          if (lAgentArg == null) continue;
          int j = 0;
          // An identity scan rather than contains, so a generator is added once per agent object,
          // and walking it again through this branch is cut off by the same check.
          for (; (j < pGenerators.size()) && (pGenerators.get(j) != lAgentArg); j++);
          if (j == pGenerators.size()) {
            pGenerators.add(lAgentArg);
            listAllGenerators(pVisitedAgents, pGenerators, lAgentArg, pDialog);
          }
        }
      }
    }
    IWAgent lAgentLinks = pAgent.hGetAgentAssoc("links");
    if (lAgentLinks == null) return;
    for (Node lAgentNodeLink = lAgentLinks.hGetElementRoot().getFirstChild(); lAgentNodeLink != null; lAgentNodeLink = lAgentNodeLink.getNextSibling()) {
      if (!(lAgentNodeLink instanceof IWAgentLinker)) continue;
      IWAgent[] lAgents = ((IWAgentLinker)lAgentNodeLink).hGetAgentsLies(pDialog, null);
      if (lAgents == null) continue;
      for (int i = 0; i < lAgents.length; i++) {
        if (lAgents[i] == null) continue;
        // contains compares with equals, so an agent already walked from any path is skipped.
        if (pVisitedAgents.contains(lAgents[i])) continue;
        pVisitedAgents.add(lAgents[i]);
        listAllGenerators(pVisitedAgents, pGenerators, lAgents[i], pDialog);
      }
    }
  }

  /**
   * Lance la génération des items extended server.
   */
  protected void xGenerateEs() throws Exception {
    fPhase = PHASE_ES;
    
    // démarre le dialogue autours de la ressource XML contents.rdf.
    IWAgent lAgentContents = fRootDialog.hGoToAgent("@@/contents.rdf");
    // Each of the two root resources is queued only when its agent exists and is an export agent.
    if ((lAgentContents != null) && (lAgentContents instanceof IWAgentExport)) {
      wAddDialog((IWADialogExport) lAgentContents.hNewDialog(fRootDialog));
    }
    
    // démarre le dialogue autours de la ressource Js pack.js.
    IWAgent lAgentJs = fRootDialog.hGoToAgent("@@/pack.js");
    if ((lAgentJs != null) && (lAgentJs instanceof IWAgentExport)) {
      wAddDialog((IWADialogExport) lAgentJs.hNewDialog(fRootDialog));
    }
  }

  /**
   * Lance la génération des ressources client.
   */
  protected void xGenerateGen() throws Exception {
    fPhase = PHASE_GEN;
    // The null check lets this run with no generator list, in which case no generator is
    // processed.
    for (int i = 0; (fListGen != null) && (i < fListGen.size()); i++) {
      // Lance la génération d'un fichiers.
      fCurrentGenerator = (XGenerator) fListGen.get(i);
      // fCurrentGenerator is set before any dialog is queued, because file placement and URL
      // resolution for this phase read it.
      IWAgent lAgent = fCurrentGenerator.getAgent();
      IWADialogExport lADialog = fCurrentGenerator.getDialog();
      
      // En mode test, le générateur n'est regénéré que si buildGen l'indique
      IWAgent lAgentBuildGen = fTestMode ? lAgent.hGetAgentAssoc("buildGen") : null;
      // Outside test mode lAgentBuildGen is null, so every generator is rebuilt; in test mode a
      // buildGen agent that evaluates to false keeps the previous folder.
      if ((lAgentBuildGen == null) || HDonneeUtils.hGetBooleanEvalTrue((((IWAgentComputor) lAgentBuildGen).computeAsString(lADialog, null)))) {
        IHSource lFolderGen = fCurrentGenerator.getFolder();
        // The generator folder is removed and recreated empty before its dialogs are queued.
        lFolderGen.hRemove();
        lFolderGen.hNewFolder();
        // Génère la feuille de comportement du générateur
        IWAgent lAgentSheet = lAgent.hGetAgentAssoc("behaviorSheet");
        if ((lAgentSheet != null) && (lAgentSheet instanceof IWAgentExport) && 
            lAgentSheet.hIsActif(lADialog)) {
          IWADialogExport lDialog = (IWADialogExport) lAgentSheet.hNewDialog(lADialog);
          // The generator agent is appended to the new dialog's hierarchy; the same is done for
          // the publish file and for each transformation sheet below.
          lDialog.hGetHier().add(lAgent);
          wAddDialog(lDialog);
        }
        // Génère le fichier publiable directement sur la racine du générateur
        IWAgent lAgentFilePublish = lAgent.hGetAgentAssoc("publishFile");
        if ((lAgentFilePublish != null) && (lAgentFilePublish instanceof IWAgentExport) && 
            lAgentFilePublish.hIsActif(lADialog)) {
          IWADialogExport lDialog = (IWADialogExport) lAgentFilePublish.hNewDialog(lADialog);
          lDialog.hGetHier().add(lAgent);
          wAddDialog(lDialog);
        }
        // Recherche les transformations à appliquer et ajoute leur dialog si besoin
        IWAgent lAgentLinks = lAgent.hGetAgentAssoc("linksTransf");
        if ((lAgentLinks != null) && (lAgentLinks instanceof IWAgentLinker)) {
          IWAgent[] lAgentsTransf = ((IWAgentLinker) lAgentLinks).hGetAgentsLies(lADialog, null);
          // The array from hGetAgentsLies may be null, as in the other link
          // walks.
          for (int j = 0; (lAgentsTransf != null) && (j < lAgentsTransf.length); j++) {
            if (lAgentsTransf[j] == null) continue;
            // Each linked transformation contributes its own behaviorSheet, but only when it is an
            // active export agent in the generator's dialog.
            lAgentSheet = lAgentsTransf[j].hGetAgentAssoc("behaviorSheet");
            if ((lAgentSheet != null) && (lAgentSheet instanceof IWAgentExport) && 
                lAgentSheet.hIsActif(lADialog)) {
              IWADialogExport lDialog = (IWADialogExport) lAgentSheet.hNewDialog(lADialog);
              lDialog.hGetHier().add(lAgent);
              wAddDialog(lDialog);
            }
          }
        }
      }

      // Runs for every generator, rebuilt or not, so pages are treated and the cache cleared
      // before the next generator becomes current.
      wTreatStackPages();
      fResources.clear();
    }
  }

  protected void xLaunchTest() throws Exception {
    // The test universe, its repository service and the service type are all checked, and each
    // failure throws before anything is changed.
    IWUnivers lUnivers = HUniversMgr.hGetUnivers(sTestUnivCode);
    if (lUnivers == null) {
      throw new Exception("Echec à l'obtention de l'univers '"+sTestNameApp+"' pour le lancement du test.");
    }
    IWService lService = lUnivers.hGetService(sTestReposService);
    if (lService == null) {
      throw new Exception("Echec à l'obtention du service '"+sTestReposService+"' dans l'univers '"+sTestNameApp+"' pour le lancement du test.");
    }
    if (!(lService instanceof WServiceReposFs2)) {
      throw new Exception("Le service '"+sTestReposService+"' n'est pas du type 'WServiceReposFs2' dans l'univers '"+sTestNameApp+"' pour le lancement du test.");
    }
    HRepositoryFs2 lReposF = (HRepositoryFs2) ((WServiceReposFs2) lService).hGetRepository();
    
    // es phase while the createPack dialog runs and its pages are treated.
    fPhase = PHASE_ES;
    // démarre le dialogue de création du package de test
    IWAgent lAgentCreatePack = fRootDialog.hGoToAgent("@@/createPack");
    if ((lAgentCreatePack != null) && (lAgentCreatePack instanceof IWAgentExport)) {
      wAddDialog((IWADialogExport) lAgentCreatePack.hNewDialog(fRootDialog));
    }
    wTreatStackPages();
    
    // Génère un package de test
    IWAgent lAgent = fRootDialog.hGoToAgent("@@/defaultWspCode");
    // defaultWspCode is required and names the workspace that is removed and recreated below.
    String lDefaultWspCode = ((IWAgentComputor) lAgent).computeAsString(fRootDialog, null);
    
    // The 'callerDialog' property must hold a tab-support dialog whose workspace is file-based;
    // both casts are unchecked.
    HWorkspaceFs lWspSources = (HWorkspaceFs) ((HSDialogTabSupport) this.getProperty("callerDialog")).hGetWorkspace();
    String lPathWspSources = SrcFeatureAlternateUrl.getFilePath(lWspSources.hGetFolderSource()); 
    // Le path du workspace de demande de lancement du test
    String lRootPathFs = new File(lPathWspSources, sPathWspTestFromWspSources).getCanonicalPath();
    // With sources at '/w/src' and the default '../tests', the canonical root is '/w/tests' and
    // the workspace path '/w/tests/code/'.
    String lWspPathFs = lRootPathFs+"/"+lDefaultWspCode+"/";

    // Construit l'objet wspmeta avec le dialogue actuelle          
    HBufferStream lWspMetaStream = new HBufferStream();
    try {
      Writer lWriter = new OutputStreamWriter(lWspMetaStream, "UTF-8");
      try {
        // The wspmeta content is computed into an in-memory buffer that is handed to hCreateWsp as
        // an input stream.
        lAgent = fRootDialog.hGoToAgent("@@/test.wspmeta");
        ((IWAgentComputor) lAgent).computeAsData(fRootDialog, null).writeValue(lWriter);
      } finally {
        lWriter.close();
      }
      // Construit la table des sources locales pour le wsp
      Map lMapLocalSource = new HashMap();
      lAgent = fRootDialog.hGoToAgent("@@/keyResSs");
      // Maps the ss key and each generator key to its local folder, so the recreated workspace
      // reads these resources straight from the build output.
      lMapLocalSource.put(((IWAgentComputor) lAgent).computeAsString(fRootDialog, null), new File(fFolderSs.hGetUrlFileFormat()));
      List lGenerators = wGetListGenerators();
      for (int i = 0; i < lGenerators.size(); i++) {
        XGenerator lGenerator = (XGenerator) lGenerators.get(i);
        lMapLocalSource.put(lGenerator.getKeyResGen(), new File(lGenerator.getFolder().hGetUrlFileFormat()));
      }
      // Reset l'espace de wspPath
      lReposF.hRemoveWsp(lDefaultWspCode, false, false);
      // Recréé le wsp
      lReposF.hCreateWsp(lDefaultWspCode, lWspPathFs+HRepositoryFs2.sNameFolderContent, lWspPathFs+HRepositoryFs2.sNameFolderGen, lWspMetaStream.hGetInputStream(false), lMapLocalSource);
      // Décharge l'univers
      HUniversMgr.hUnloadUnivers(sTestUnivCode);
      // Recharge l'univers 
      HUniversMgr.hGetUnivers(sTestUnivCode);
    } finally {
      // The buffer is released even if the workspace or universe reload fails.
      lWspMetaStream.hClose();
    }

    // Lance l'application sur le wsp 
    fPhase = PHASE_DEPLOY;
    // PHASE_DEPLOY is set before the launch; URL resolution and page creation throw in this phase.
    File lFileAppli = new File(SystemPropsParser.replaceProps(sTestPathApp));
    File lFileExe = new File(lFileAppli, sTestNameApp);
    String lIniPath = sTestPathAppIni;
    // The chrome content URL is the file URL of es/content/chromeCode, encoded in UTF-8, and the
    // same locale is used for content and interface.
    String[] lShellCmd = new String[] {
      lFileExe.getCanonicalPath(),
      lIniPath,
      "-chromeCode", fChromeCode,
      "-chromeContentUrl", HUrl.hEncode(new File(fFolderEsContent.hGetUrlFileFormat()).toURL().toExternalForm(), "utf-8"),
      "-wspCode", lDefaultWspCode,
      "-appliPath", new File(lFileAppli, lIniPath).getParentFile().getCanonicalPath(),
      "-contentLocale", sTestLocale,
      "-UILocale", sTestLocale};
    // exec starts the process in the application folder and returns without waiting for it or
    // reading its output.
    Runtime.getRuntime().exec(lShellCmd, null, lFileAppli);
  }

  public void wAddInclResolver(DynamicInclWriter pInclWriter) {
    pInclWriter.addInclResolver(fLocaleResolver);
  }

  public boolean wIsEqualExport(IWADialogExport pAExport1, IWADialogExport pAExport2) {
    // Two export dialogs are the same export only when they share the very same context object;
    // each XGenerator dialog gets its own new context, so it never matches the root dialog's.
    if (pAExport1.hGetContext() == pAExport2.hGetContext()) return true;
    return false;
  }

  //********************************************************************
  //***************Gestion du zip                                             
  //********************************************************************
  protected void xZipAddFolderEntry(ZipOutputStream pZipStream, String pUrlFolder) throws Exception {
    // A STORED directory entry with size 0 and CRC 0, the CRC of empty data, because STORED
    // entries need both set before putNextEntry.
    ZipEntry lEntry = new ZipEntry(pUrlFolder);
    lEntry.setTime(System.currentTimeMillis());
    lEntry.setSize(0);
    lEntry.setMethod(ZipEntry.STORED);
    lEntry.setCrc(0);
    pZipStream.putNextEntry(lEntry);
    pZipStream.closeEntry();
  }

  /**
   * Recursively adds pSrc under pName: status 2 becomes a folder entry followed by its children,
   * status 1 becomes a file entry, and any other status adds nothing.
   */
  protected void xZipSource(ZipOutputStream pZipStream, IHSource pSrc, String pName, boolean pCalCrc) throws Exception {
    int lStatusDialog = pSrc.hGetStatus(); 
    if (lStatusDialog == 2) {
      // An empty name adds no folder entry, so children land at the archive root, e.g. ss zipped
      // with '' gives 'page.xml' rather than 'ss/page.xml'.
      if (pName.length() > 0) {
        if (!pName.endsWith("/")) pName += "/";
        xZipAddFolderEntry(pZipStream, pName);
      }
      List lSrcs = new ArrayList();
      pSrc.hListSourceChilds(lSrcs);
      for (int i = 0; i < lSrcs.size(); i++) {
        IHSource lSrc = (IHSource) lSrcs.get(i);
        xZipSource(pZipStream, (IHSource) lSrcs.get(i), pName+lSrc.hGetName(), pCalCrc);
      }
    } else if (lStatusDialog == 1) {
      ZipEntry lEntry = new ZipEntry(pName);
      lEntry.setTime(System.currentTimeMillis());
      // With pCalCrc each file is read twice, once for the CRC and once for the copy; without it
      // the stream's default deflate method works out size and CRC itself.
      if (pCalCrc) {
        lEntry.setMethod(ZipEntry.STORED);
        lEntry.setSize(pSrc.hGetSize());
        lEntry.setCrc(xZipComputeCrc(pSrc));
      }
      pZipStream.putNextEntry(lEntry);
      HStream.hWrite(pSrc.hGetInputStream(), pZipStream);
      pZipStream.closeEntry();
    }
  }
  
  protected void xZipFileContent(ZipOutputStream pZipStream, String pName, String pFile, String pEncoding, boolean pCalCrc) throws Exception {
    ZipEntry lEntry = new ZipEntry(pName);
    lEntry.setTime(System.currentTimeMillis());
    // The text is encoded once with pEncoding, so the stored size and CRC match the bytes actually
    // written.
    byte[] lBytes = pFile.getBytes(pEncoding);
    if (pCalCrc) {
      lEntry.setMethod(ZipEntry.STORED);
      lEntry.setSize(lBytes.length);
      lEntry.setCrc(xZipComputeCrc(lBytes));
    }
    pZipStream.putNextEntry(lEntry);
    pZipStream.write(lBytes);
    pZipStream.closeEntry();
  }
  
  protected long xZipComputeCrc(IHSource pSrc) throws Exception {
    // The shared fCRC32 is reset on each call, so a returned value must be used before the next
    // CRC is computed.
    if (fCRC32 == null) {
      fCRC32 = new CRC32();
    } else {
      fCRC32.reset();
    }
    InputStream lIn = pSrc.hGetInputStream();
    // Reads in chunks of up to 4096 bytes into a pooled buffer, which goes back to the pool in the
    // finally together with closing the input.
    byte[] lBuffer = HPoolBuffer.get().hGetBytes4096();
    try {  
      int lLen;
      while ((lLen = lIn.read(lBuffer, 0, 4096)) > 0) {
        fCRC32.update(lBuffer, 0, lLen);
      }
    } finally {
      lIn.close();
      HPoolBuffer.get().hFreeBytes(lBuffer);
    }
    return fCRC32.getValue();
  }
  
  protected long xZipComputeCrc(byte[] pBytes) throws Exception {
    if (fCRC32 == null) {
      fCRC32 = new CRC32();
    } else {
      fCRC32.reset();
    }
    fCRC32.update(pBytes, 0, pBytes.length);
    return fCRC32.getValue();
  }

  //********************************************************************
  //***************Encapsulations diverses                             
  //********************************************************************
  public class XGenerator {
    /**
     * Wraps one generator agent and caches, on first request, its dialog, its folder and the
     * values computed from its agents against fRootDialog; a null computed value is recomputed on
     * the next call.
     */
    protected String        fCode               = null;
    protected IWAgent       fAgent              = null;
    protected IWADialogExport fDialog             = null;
    protected String        fRootPathGen        = null;
    protected String        fRootSpaceGen       = null;
    protected String        fKeyResGen          = null;
    protected IHSource        fFolderGen          = null;
    protected String        fDestUriPublishFile = null;
    
    public XGenerator(IWAgent pAgent) {
      fAgent = pAgent;
    }
    
    public final IWAgent  getAgent() {
      return fAgent;
    }

    public final IWADialogExport getDialog() throws Exception {
      if (fDialog == null) {
        // Created lazily from fRootDialog, with a new context copying user, support, mode and
        // language from the root context.
        fDialog = (IWADialogExport) fAgent.hNewDialog(fRootDialog);
        HContextGenerator lNewContext = new HContextGenerator();
        HContextGenerator lOldContext = (HContextGenerator) fRootDialog.hGetContext();
        lNewContext.wSetUser(lOldContext.hGetUser());
        lNewContext.wSetSupport(lOldContext.hGetSupport());
        lNewContext.wSetMode(lOldContext.hGetMode());
        lNewContext.wSetLang(lOldContext.hGetLang());
        // The buffers object is taken from the root context, so generator dialogs use the same
        // buffers as the root dialog.
        lNewContext.setBuffers(lOldContext.getBuffers());
        lNewContext.wSetGenerator(HModelGenerator.this);
        fDialog.hSetContext(lNewContext);
      }
      return fDialog;
    }
    
    public String getCode() throws Exception {
      if (fCode == null) {
        // codeGenerator is required: a missing agent or a non-computor makes this throw, and the
        // code names the generator folder.
        fCode = ((IWAgentComputor) fAgent.hGetAgentAssoc("codeGenerator")).computeAsString(fRootDialog, null);
      }
      return fCode;
    }

    public String getRootPathGen() throws Exception {
      if (fRootPathGen == null) {
        fRootPathGen = ((IWAgentComputor) fAgent.hGetAgentAssoc("rootPathGen")).computeAsString(fRootDialog, null);
      }
      return fRootPathGen;
    }

    public String getRootSpaceGen() throws Exception {
      if (fRootSpaceGen == null) {
        fRootSpaceGen = ((IWAgentComputor) fAgent.hGetAgentAssoc("rootSpaceGen")).computeAsString(fRootDialog, null);
      }
      return fRootSpaceGen;
    }

    public String getKeyResGen() throws Exception {
      if (fKeyResGen == null) {
        fKeyResGen = ((IWAgentComputor) fAgent.hGetAgentAssoc("keyResGen")).computeAsString(fRootDialog, null);
      }
      return fKeyResGen;
    }

    public IHSource getFolder() throws Exception {
      if (fFolderGen == null) {
        // The folder is gen/ plus the code under the destination root, e.g. code 'web' gives
        // gen/web.
        fFolderGen = fDestRoot.hFindSource("gen/"+getCode());
      }
      return fFolderGen;
    }

    public String getDestUriPublishFile() throws Exception {
      if (fDestUriPublishFile == null) {
        String lDefaultPathPublish = "/ui.doss/";
        // Without the pathPublishFilesInSpaceGen agent the default '/ui.doss/' is used; a computed
        // value gets a leading and a trailing '/' added, e.g. 'pub' becomes '/pub/'.
        String lPathPublish = lDefaultPathPublish;
        IWAgentComputor lPathPublishAgent = (IWAgentComputor) fAgent.hGetAgentAssoc("pathPublishFilesInSpaceGen");
        if (lPathPublishAgent != null) {
          lPathPublish = lPathPublishAgent.computeAsString(fRootDialog, null);
          if (lPathPublish != null) {
            if (!lPathPublish.startsWith("/")) lPathPublish = "/"+lPathPublish;
            if (!lPathPublish.endsWith("/")) lPathPublish = lPathPublish +"/";
          }
        }
        // The result always ends with '/', which resolveDestUri2DestUrl relies on when it keeps
        // that last character.
        fDestUriPublishFile = getFolder().hGetUri() + lPathPublish;
      }   
      return fDestUriPublishFile;
    }
  }
  
  /**
   * Only loadPage and loadUrl write anything; quit, goHome and init do nothing.
   */
  public class XScripter implements IScripter {
    // Charge une page dans le client. 
    public void loadPage(StringBuffer pCallApi, IDynamicFile pPage) throws Exception {
      // The page URI is resolved under the phase current at call time, so a page loaded during the
      // gen phase gets a generator-relative URL.
      pCallApi.append(HModelGenerator.this.resolveDestUri2DestUrl(pPage.getDestUri()));
    }
    // Charge une url dans le client. 
    public void loadUrl(StringBuffer pCallApi, String pUrl) throws Exception {
      pCallApi.append(pUrl);
    }
    // Quit le test. 
    public void quit(StringBuffer pCallApi) throws Exception {
    }
    // Charge la page de démarrage dans le client. 
    public void goHome(StringBuffer pCallApi) throws Exception {
    }
    // Chargement spécifique lors de l'initialisation du générateur. 
    public void init(IGenerator pGenerated) throws Exception {
    }
  }
  
  /**
   * Charge une classe par son nom.
   */
  static Class loadClass(String pName) {
    // A missing class becomes a NoClassDefFoundError, an Error that the catch (Exception) blocks
    // in the static initialiser do not catch.
    try {
      return Class.forName(pName);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
