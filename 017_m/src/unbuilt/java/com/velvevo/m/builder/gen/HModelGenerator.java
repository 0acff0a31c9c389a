/*
 * Builds a generated model into a destination root, working in phases: it prepares a root dialog,
 * gathers linked generators, then queues and writes pages for the ss folder, the es folder and
 * each generator's gen folder. After generation it does one of three things: launches a test
 * workspace, lays out application folders, or packs an .xpi and an install jar into a .wsppack
 * archive. The field fPhase is shared by every resolver and page factory, so each phase's pending
 * pages must be written while that phase is still current. fResources caches resource copies
 * within a phase. setDestRoot must run before xPrepareGen, because the folders derive from the
 * destination root.
 */
package com.velvevo.m.builder.gen;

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
import com.velvevo.m.co.agent.IWAgentAvecLiens;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HADonneeMgr;
import com.velvevo.m.co.donnee.WDonneeFixeSystemProps;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.agent.IWAgentExport;
import com.velvevo.m.ge.composant.pages.WComposantPages;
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
import com.velvevo.s.fw.util.xml.IHXmlWriter;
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
 * Generator whose destination root holds the ss, es, build and gen/<code> subfolders; run state
 * lives in instance fields that initDestination resets between runs.
 */
public class HModelGenerator extends GeneratorBase {
  
  /**
   * fPhase holds one of these values. resolveDestUri2DestUrl, resolveDestPath2DestUri and
   * wNewDynamicFile each branch on it and throw for any other value, including the initial 0 and
   * PHASE_DEPLOY, which only xLaunchTest sets.
   */
  public final static int PHASE_SS = 10, PHASE_ES = 20, PHASE_GEN = 30, PHASE_DEPLOY = 50;
  
  /**
   * Suffix used to name the pack in xMakeWspPack, and to find it among the build folder's children
   * in getNameDestOneStream and getDestOneStream.
   */
  public static final String EXTENSION_PACK = ".wsppack";
  
  //Donnée pour le lancement d'un SCENARI Test à partir d'une preview WspSources
  public static String sTestPathApp = "{user.dir}/tests/SCENARIbuilder_DEV/sctest";
  /**
   * Paths in these test settings may hold {user.dir} or {user.home} placeholders, which
   * xLaunchTest expands with WDonneeFixeSystemProps.hReplace before use.
   */
  public static String sTestNameApp = "scenaritest.exe";
  public static String sTestLocale = "fr-FR";
  /**
   * When null, xLaunchTest writes an XML data file and passes its path to the test executable;
   * when set, the settings go on the command line instead.
   */
  public static String sTestPathAppIni = null;
  public static String sTestPathDataTransfert = "{user.home}/Application Data/SCENARIbuilder/scTestDataTransfert.xml";
  public static String sTestUnivCode = "test";
  public static String sTestReposService = "repos";
  /**
   * Resolved against the workspace source folder and made canonical, so the test workspaces sit in
   * a sibling "tests" folder.
   */
  public static String sPathWspTestFromWspSources = "../tests";
  
  /**
   * Strip of overlay marks loaded once per class; xBuildIcon copies 10x10 cells from it at x
   * offsets 0, 10 and 20.
   */
  protected static BufferedImage sOverlaysImg;
  
  
  static {
    // Import du jeu d'icône des Overlays
    try {
      // The resource is looked up next to this class; if reading fails the stack trace is printed
      // and the field stays null.
      sOverlaysImg = ImageIO.read(HModelGenerator.class.getResource("iconOverlays.png"));
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Ajout des données spécifiques pour le builder
    try {
      // The data type is registered by reflection; a failure is only logged, so the class still
      // loads without it.
      HADonneeMgr.hAddTypeDonnee("crossModels", Class.forName("com.velvevo.m.builder.gen.WDonneeCrossModels"));
    } catch (Exception e){
      HLogMgr.hPublishException(e, "Le type de donnée '" + "crossModels" + "' n'a pu etre ajouté au moteur des feuilles de comportement.");
    }
    // Ajout de fonctions XPathExtension spécifiques pour le builder
    try {
      // Each XPath extension is installed in its own try block, so one failing install does not
      // prevent the others.
      FunctionTable.installFunction("listGenerators", new ZXPathListGenerators());
    } catch (Exception e){
      HLogMgr.hPublishException(e, "Impossible d'installer la fonction XPath listGenerators.");
    }
    try {
      FunctionTable.installFunction("encodeNameOd", new ZXPathEncodeNameOd());
    } catch (Exception e){
      HLogMgr.hPublishException(e, "Impossible d'installer la fonction XPath encodeNameOd.");
    }
    try {
      FunctionTable.installFunction("buildGuiId", new ZXPathBuildGUID());
    } catch (Exception e){
      HLogMgr.hPublishException(e, "Impossible d'installer la fonction XPath buildGuiId.");
    }
    try {
      FunctionTable.installFunction("getAxisSuffix", new ZXPathGetAxisSuffix());
    } catch (Exception e){
      HLogMgr.hPublishException(e, "Impossible d'installer la fonction XPath getAxisSuffix.");
    }
    try {
      FunctionTable.installFunction("listXmlFromBuffer", new ZXPathListXmlFromBuffer());
    } catch (Exception e){
      HLogMgr.hPublishException(e, "Impossible d'installer la fonction XPath listXmlFromCollection.");
    }
  }
  
  /**
   * These stay IHSource.NULL until setDestRoot runs; fFolderEsContent is set later, in
   * xPrepareGen, to es/content/<chromeCode>.
   */
  protected IHSource fFolderSs = IHSource.NULL, fFolderEs = IHSource.NULL, fFolderEsContent = IHSource.NULL, fFolderBuild = IHSource.NULL;

  /**
   * Set by the xGenerateGen loop; the PHASE_GEN branches of the resolvers and of wNewDynamicFile
   * read it to find the current gen folder.
   */
  protected XGenerator fCurrentGenerator = null;
  /**
   * Null means not yet prepared: xPrepareGen builds it only when null, and initDestination clears
   * it so the next run rebuilds both it and the generator list.
   */
  protected IWADialogExport fRootDialog = null;
  
  //Données pour le déploiement ou le test sur SCENARI
  protected boolean fAppMakeMode = false;
  //- Si affichage à l'écran, lancement de l'application de test, SCENARI Test (par défaut)
  public final static String MODE_TEST = "test";
  //- En plus, lancement de la prévisualisation
  public final static String MODE_LAUNCHTEST = "launchTest";
  /**
   * fTestMode is true for both test modes; fLaunchTestMode only for launchTest, which skips both
   * purge and generation and goes straight to the launch.
   */
  protected boolean fTestMode = false, fLaunchTestMode = false;
  
  /**
   * Both are reset to true by xPrepareGen; only wResetDestination in test mode can turn them off,
   * and xGenerate then skips that phase.
   */
  protected boolean fBuildSS = true;
  protected boolean fBuildES = true;
  /**
   * Null before xPrepareGen; xListAllGenerators fills it first with agents, then replaces each
   * entry in place with an XGenerator.
   */
  protected List fListGen = null;
  
  protected boolean fBuildWspMeta = true;
  
  /**
   * Current phase; it drives destination resolution for pages, scripts and resource copies.
   */
  protected int fPhase = 0;  
  /**
   * URL prefix substituted for the ss folder URI during PHASE_SS, read from the rootPathSs agent
   * in xGenerateSs.
   */
  protected String fRootPathSs = null;
  protected String fChromeCode = null, fKeyWspVersion = null;
  /**
   * Created lazily and reset on each use by xZipComputeCrc, so each call overwrites the previous
   * checksum.
   */
  protected CRC32 fCRC32 = null;
  
  /**
   * Handed to every DynamicInclWriter through wAddInclResolver.
   */
  protected IInclResolver fLocaleResolver = null;
  
  /**
   * Cache from a resource key to the destination URI chosen by copyXxxPath2DestUri. It is cleared
   * after each phase's pages are written and in initDestination, so within a phase a resource is
   * copied at most once unless overidedst is given.
   */
  protected Map fResources = new HashMap();
  
  
  /**
   * The scripter is an inner instance, so its loadPage resolves URLs with this generator's current
   * phase.
   */
  public IScripter wNewScripter() throws Exception {
    return new XScripter();
  }
  
  
  /**
   * Clears the run state so the next xPrepareGen rebuilds the root dialog and the generator list,
   * and resource copies start with an empty cache.
   */
  public void initDestination() throws Exception {
    super.initDestination();
    fRootDialog = null;
    fListGen = null;
    fResources.clear();
  }
  
  
  @Override
  public void wPurgePages(IWInstFormation aFormation, IWUser aUser, String aMode, String aSupport, String aLang) throws Exception {
    wResetDestination(aFormation, aUser, aMode, aSupport, aLang);
  }
  
  
  // Statuts de source : -1 inconnu, 1 fichier, 2 dossier
  protected void wResetDestination(IWInstFormation aFormation, IWUser aUser, String aMode, String aSupport, String aLang) throws Exception {
    try {
      xPrepareGen(aFormation, aUser, aMode, aSupport, aLang);
      if (fTestMode) {
        //Pas de purge si pas de build
        if (fLaunchTestMode)
          return;
        
        IWAgent lBuildSS = fRootDialog.hGoToAgent("/@@/buildSS");
        fBuildSS = lBuildSS == null || ((IWAgentAvecResultat)lBuildSS).hGetResultat(fRootDialog, null).hGetValue().equalsIgnoreCase("true") || fFolderSs.hGetStatus() != 2;
        if (fBuildSS) {
          //On vide le dossier SS
          fFolderSs.hRemove();
        }
        
        IWAgent lBuildES = fRootDialog.hGoToAgent("/@@/buildES");
        fBuildES = lBuildES == null || ((IWAgentAvecResultat)lBuildES).hGetResultat(fRootDialog, null).hGetValue().equalsIgnoreCase("true") || fFolderEs.hGetStatus() != 2;
        if (fBuildES) {
          //On vide le dossier ES
          fFolderEs.hRemove();
        }
      } else {
        //On vide tout
        fFolderSs.hRemove();
        fFolderEs.hRemove();
        fFolderBuild.hRemove();
      }
    } catch (Exception e) {
      // Any failure is rethrown as a DestLockException carrying the original message.
      throw (Exception)HLogMgr.hAddMessage(new DestLockException(e),HLogMgr.hGetMessage(e));
    }
  }
  
  
  /**
   * Returns the XGenerator list once xPrepareGen has run, and null before.
   */
  public List wGetListGenerators() {
    return fListGen;
  }
  
  
  public String getContentTypeDestOneStream(Object aClef) throws Exception {
    return "application/octet-stream";
  }


  /**
   * Returns the first direct child of the build folder whose name ends with .wsppack, or null when
   * none exists.
   */
  @Override
  public String getNameDestOneStream(Object aClef) throws Exception {
    List lListChild = fFolderBuild.hGetNameChilds(1, null);
    for (int i = 0; i < lListChild.size(); i++) {
      String lNameChild = (String)lListChild.get(i);
      if(lNameChild.endsWith(EXTENSION_PACK)) return lNameChild;
    }
    return null;
  }


  /**
   * Same search as getNameDestOneStream, but by URI; the pack's input stream is wrapped in an
   * HVirtualStream, and null is returned when there is no pack.
   */
  public IHStream getDestOneStream(Object aClef) throws Exception {
    List lListChild = new ArrayList();
    fFolderBuild.hListSourceChilds(lListChild);
    for (int i = 0; i < lListChild.size(); i++) {
      IHSource lSourceChild = (IHSource)lListChild.get(i);
      if(lSourceChild.hGetUri().endsWith(EXTENSION_PACK)) return new HVirtualStream(lSourceChild.hGetInputStream());
    }
    return null;
  }
  
  
  /**
   * Copies or transforms one resource described by ';'-separated parameters (src=, dst=, and
   * optionally mutabledst=, overidedst=, transform=, buildIcon=true). Returns the destination URI
   * used; returns "" when aParams is null, when the source does not exist, or when any step fails,
   * in which case a warning is traced.
   */
  public String copyXxxPath2DestUri(String aParams, IHDialog aDialog, Object aRef) throws Exception {
    if (aParams == null)
      return "";
    try {
      String lSrcUrl = null, lSrcUri = null, lDstPath = null, lDstUri = null, lDstResKey = null;
      int lIndDestUri = 0, lIndSrcUri = 0;
      
      //Repérage du chemin de la destination (par défaut, ss)
      lIndDestUri = aParams.indexOf("dst=");
      if (lIndDestUri < 0) 
        throw new Exception("Les paramètres pour l'export d'une ressource ne spécifie pas de 'dst' : " + aParams);
      int lIndDestUriEnd = aParams.indexOf(';', lIndDestUri);
      // The value runs up to the next ';' or to the end. Example: "src=a.png;dst=img/a.png" gives
      // "img/a.png".
      lDstPath = lIndDestUriEnd > 0 ? aParams.substring(lIndDestUri + 4, lIndDestUriEnd) : aParams.substring(lIndDestUri + 4);
      // lastIndexOf searches backwards from just past "dst=", so a flag is seen only when it
      // starts at or before that position.
      boolean lMutableDst = aParams.lastIndexOf("mutabledst=", lIndDestUri + 4) >= 0;
      boolean lOverideDst = aParams.lastIndexOf("overidedst=", lIndDestUri + 4) >= 0;
      // The destination path is turned into a URI under the folder of the current phase.
      lDstUri = resolveDestPath2DestUri(lDstPath);
      
      //Mise en cache de l'export d'une ressource
      String lDstResUri = null;      
      // With mutabledst, the key is the URI plus the full parameter string, so different
      // parameters aimed at one destination get separate entries; otherwise the URI alone is the
      // key.
      if (lMutableDst) {
        //La destination est générée à partir de l'ensemble des paramètres
        lDstResUri = new StringBuffer().append(lDstUri).append(';').append(aParams).toString();
      } else {
        //Le simple fait de parler d'un uri
        lDstResUri = lDstUri;
      }      
      // Without overidedst, a cache hit returns the URI recorded earlier and the source is not
      // read again.
      if (!lOverideDst) {
        lDstResKey = (String)fResources.get(lDstResUri);
        if (lDstResKey != null) {
          return lDstResKey;
        }
      }
      
      //Repérage du chemin de la source
      lIndSrcUri = aParams.indexOf("src=");
      if (lIndSrcUri < 0) 
        throw new Exception("Les paramètres pour l'export d'une ressource ne spécifie pas de 'src' : " + aParams);
      int lIndSrcUriEnd = aParams.indexOf(';', lIndSrcUri);
      lSrcUri = lIndSrcUriEnd > 0 ? aParams.substring(lIndSrcUri + 4, lIndSrcUriEnd) : aParams.substring(lIndSrcUri + 4);
      // The source path is resolved against aRef through the content manager and then looked up in
      // the sources space; a missing source (status -1) returns "" and caches nothing.
      lSrcUrl = aDialog.hGetUnivers().hGetContenuMgr().hResolveUrl(lSrcUri, aRef);
      IHSource lSource = aDialog.hGetUnivers().hGetEspaceSources().hFindSource(lSrcUrl);
      int lSrcType = lSource.hGetStatus();
      if (lSrcType == -1)
        return "";
      
      //Repérage du chemin de la destination (par défaut, ss)
      IHSource lDstSource = getDestRoot().hFindSource(lDstUri);
      int lDstType = lDstSource.hGetStatus();
      //Si lMutableDst et contenu visé qui existe déjà, on ajoute un random jusqu'a ce qu'on tombe sur un uri vacant
      if (lMutableDst && lDstType != -1) {
        String lName = lDstSource.hGetName();
        String lExt = "";
        int lExtPos = lName.indexOf('.', 1);
        if (lExtPos > 0) {
          lExt = lName.substring(lExtPos);
          lName = lName.substring(0, lExtPos);
        }
        do {
          String lRandom = xEncodeId((int)(Math.random() * 456975.0));
          lDstSource = lDstSource.hFindSource(new StringBuffer().append("../").append(lName).append('_').append(lRandom).append(lExt).toString());
          lDstType = lDstSource.hGetStatus();
        } while(lDstType != -1);
        lDstUri = lDstSource.hGetUri();
      }
      
      //Ajout dans le cache de l'export d'une ressource
      fResources.put(lDstResUri, lDstUri);
      // An existing file is never rewritten, even with overidedst; an existing folder is written
      // into only when overidedst is set.
      if (lDstType == 1 || (!lOverideDst && lDstType == 2)) {
        //La destination a déjà été écrasé ou on ne peut écraser un dossier
        return lDstUri;
      }
      
      //Ecriture dans la destination
      int lIndTransf = aParams.indexOf("transform=");
      if (lIndTransf < 0) {
        // buildIcon is ignored for a folder source (the -1 forces a plain copy); its leading ';'
        // means it cannot be the first parameter.
        int lIndWriteMode = lSrcType == 2 ? -1 : aParams.indexOf(";buildIcon=true");
        if (lIndWriteMode < 0) {
          try {
          // Folder onto folder merges through xOverideFolder, which only adds missing entries;
          // every other case uses hCopyFrom.
          if ((lSrcType == 2) && (lDstType == 2)) {
            //copie récursive par écrasement
            xOverideFolder(lSource, lDstSource);
          } else {
            lDstSource.hCopyFrom(lSource);
          }
        } catch (Exception e) {
          // A failed copy is traced as a warning and the partly written destination is removed; an
          // error from that removal is ignored.
          HLogMgr.hAddMessage(e, new StringBuffer().append("Echec à la copie de la ressource '").append(aParams).append("' d'Url '").append(lSrcUrl).append("' dans ").append(aDialog).toString());
          wAddTraceLogMessage("Warning", HLogMgr.hGetMessage(e));
          try {
            lDstSource.hRemove();
          } catch (Exception e2) {}
        }
      } else {
        try {
          xBuildIcon(lSource, lDstSource);
        } catch (Exception e) {
          HLogMgr.hAddMessage(e, new StringBuffer().append("Echec à la création du jeu d'icone à partir de '").append(aParams).append("' d'Url '").append(lSrcUrl).append("' dans ").append(aDialog).toString());
          wAddTraceLogMessage("Warning", HLogMgr.hGetMessage(e));
          try {
            lDstSource.hRemove();
          } catch (Exception e2) {}
        }
      }
      } else {
        // Everything after "transform=" up to the end of aParams is taken as the query string, so
        // transform must be the last parameter.
        IHStream lXmlStream = lSource.hTransform(HTransformParams.hNewParamsTransformByQueryString(aParams.substring(lIndTransf + 10), null));
        try {
          OutputStream lOs = lDstSource.hGetOutputStream();
          try {
            lXmlStream.hWriteIn(lOs);
          } finally {
            // The output is closed before the transformed stream, and each close runs even when
            // the write fails.
            if (lOs != null)
              lOs.close();
          }
        } finally {
          if (lXmlStream != null) 
            lXmlStream.hClose();
          }
      }
      return lDstUri;
    } catch(Exception e) {
      // Any exception in the steps above, including a missing src= or dst=, ends here and yields
      // "".
      HLogMgr.hAddMessage(e, new StringBuffer().append("Echec à la transformation de la ressource '").append(aParams).append("' dans ").append(aDialog).append('.').toString());
      wAddTraceLogMessage("Warning", HLogMgr.hGetMessage(e));
      return "";
    }
  }
  
  
  /**
   * Works on the local file system through aDst's file path: the source is saved as icovalid.png,
   * then 23x16 variants are written with a 10x10 mark at (12,5)-(22,15), the lower-right area.
   */
  protected void xBuildIcon(IHSource aSource, IHSource aDst) throws Exception {
    File lFolder = new File(aDst.hGetUrlFileFormat());
    lFolder.mkdirs();
    File lFile = new File(lFolder, "icovalid.png");
    HStream.hWrite(aSource.hGetInputStream(), new FileOutputStream(lFile));
    BufferedImage lBfi = ImageIO.read(lFile), lBfi2;
    Graphics g;
    int lWidth = lBfi.getWidth(), lHeight = lBfi.getHeight();
    
    Hashtable lProperties = null;
    // The source image's properties are copied so each variant is created with the same property
    // set.
    String[] lPropertyName = lBfi.getPropertyNames();
    if (lPropertyName != null) {
      lProperties = new Hashtable();
      for (int i = 0; i < lPropertyName.length; i++)
        lProperties.put(lPropertyName[i], lBfi.getProperty(lPropertyName[i]));
    }
    
    // Ajout de la marque "valid"
    lBfi2 = new BufferedImage(lBfi.getColorModel(), lBfi.getColorModel().createCompatibleWritableRaster(23, 16), false, lProperties);    
    g = lBfi2.createGraphics();
    g.drawImage(lBfi, 0, 0, lWidth, lHeight, null);
    // icovalid.png is rewritten only when the size differs, so a source that is already 23x16
    // keeps its copied bytes.
    if ((lWidth != 23) || (lHeight != 16))
      ImageIO.write(lBfi2, "png", new File(lFolder, "icovalid.png"));
    
    // Ajout de la marque "error"
    g.drawImage(sOverlaysImg, 12, 5, 22, 15, 0, 0, 10, 10, null);
    ImageIO.write(lBfi2, "png", new File(lFolder, "icoerror.png"));
    g.dispose();
    
    // Ajout de la marque "warning"
    lBfi2 = new BufferedImage(lBfi.getColorModel(), lBfi.getColorModel().createCompatibleWritableRaster(23, 16), false, lProperties);
    g = lBfi2.createGraphics();
    g.drawImage(lBfi, 0, 0, lWidth, lHeight, null);
    g.drawImage(sOverlaysImg, 12, 5, 22, 15, 10, 0, 20, 10, null);
    ImageIO.write(lBfi2, "png", new File(lFolder, "icowarning.png"));
    g.dispose();
    
    // Ajout de la marque "unvalid"
    lBfi2 = new BufferedImage(lBfi.getColorModel(),lBfi.getColorModel().createCompatibleWritableRaster(23, 16), false, lProperties);
    g = lBfi2.createGraphics();
    g.drawImage(lBfi, 0, 0, lWidth, lHeight, null);
    g.drawImage(sOverlaysImg, 12, 5, 22, 15, 20, 0, 30, 10, null);
    ImageIO.write(lBfi2, "png", new File(lFolder, "icounvalid.png"));
    g.dispose();  
  }
  

  public String resolveDestUri2DestUrl(String aDestUri) throws Exception {
    if ((aDestUri == null) || (aDestUri.length() == 0))
      return aDestUri;
    if (fPhase == PHASE_SS) {
      return fRootPathSs.concat(aDestUri.substring(fFolderSs.hGetUri().length()));
    } else if (fPhase == PHASE_ES) {
      return new StringBuffer().append("chrome://").append(fChromeCode).append("/content").append(aDestUri.substring(fFolderEsContent.hGetUri().length())).toString();
    } else if (fPhase == PHASE_GEN) {
      if (aDestUri.startsWith(fCurrentGenerator.getDestUriPublishFile())) {
        // Cutting at length()-1 keeps the prefix's trailing '/', so ".../ui.doss/p.html" becomes
        // "/p.html".
        return aDestUri.substring(fCurrentGenerator.getDestUriPublishFile().length() - 1);
      } else {
        return fCurrentGenerator.getRootPathGen().concat(aDestUri.substring(fCurrentGenerator.getFolder().hGetUri().length()));
      }
    } else {
      throw new Exception("phase inconnue : " + fPhase);
    }
  }
  
  
  /**
   * The ss, es and build folders hang off the destination root; xPrepareGen later derives the es
   * content folder from fFolderEs, so this must run first.
   */
  public void setDestRoot(IHSource aDestRoot) throws Exception {
    super.setDestRoot(aDestRoot);
    fFolderSs = fDestRoot.hFindSource("ss");
    fFolderEs = fDestRoot.hFindSource("es");
    fFolderBuild = fDestRoot.hFindSource("build");
  }
  
  
  /**
   * Adds only the children missing from the destination and recurses where both sides are folders;
   * existing files, and file/folder mismatches, are left untouched.
   */
  protected void xOverideFolder(IHSource aSrcFolder, IHSource aDstFolder) throws Exception {
    ArrayList lList = new ArrayList();
    aSrcFolder.hListSourceChilds(lList);
    for (int i = 0; i < lList.size(); i++) {
      IHSource lScrChild = (IHSource)lList.get(i);
      IHSource lDstChild = aDstFolder.hFindSource(lScrChild.hGetName());
      int lDstChildType = lDstChild.hGetStatus();
      int lScrChildType = lScrChild.hGetStatus();
      if ((lScrChildType == 2) && (lDstChildType == 2))
        xOverideFolder(lScrChild, lDstChild);
      else if (lDstChildType == -1)
          lDstChild.hCopyFrom(lScrChild);   
    }
  }
  
  
  /**
   * Chooses the output document for a page by phase, with the page's own destination URL taking
   * priority.
   */
  public IDynamicFile wNewDynamicFile(IWADialogExport aDialog, IFileModel aModel) throws Exception {
    DynamicFile lNDynamicFile = new DynamicFile();
    lNDynamicFile.fFileModel = aModel;
    String lExtension = null;
    //On donne la priorité si la page à une url spécifique de destination
    String lUrlPage = aDialog.hGetUrlPageRes();
    switch(fPhase) {
      case PHASE_SS : {
        IHSource lDst = fFolderSs;
        if(lUrlPage == null){
          lExtension = aModel != null ? aModel.hGetExtension(aDialog) : "";
          // With no page URL in the ss phase, the name is 'a' + the value returned by
          // hNewRandomFile + the model's extension; a null model gives an empty extension.
          String lNewName = lDst.hNewRandomFile("a", lExtension);
          lUrlPage = new StringBuffer(1 + lNewName.length() + lExtension.length()).append('a').append(lNewName).append(lExtension).toString();
        }
        lNDynamicFile.fDocument = lDst.hFindSource(lUrlPage);
        break;
      }
      case PHASE_ES : {
        // In the es phase the URL must start with "content/"; those 8 characters are dropped and
        // the rest is resolved under es/content/<chromeCode>.
        if((lUrlPage != null)&&(lUrlPage.startsWith("content/")))
          lNDynamicFile.fDocument = fFolderEsContent.hFindSource(lUrlPage.substring(8));
        else throw new Exception("L'url de destination de la page '" + lUrlPage + "' ne commence pas par 'content/'. " + aDialog);
        break;
      }
      case PHASE_GEN : {
        // Generator pages must name their destination; they are resolved under the current
        // generator's folder.
        if(lUrlPage == null)
          throw new Exception("L'url de destination de la page n'est pas spécifié pour le dialogue : " +  aDialog);   
        lNDynamicFile.fDocument = fCurrentGenerator.getFolder().hFindSource(lUrlPage);
        break;
      }
      default : throw new Exception("phase non gérée dans wNewPageResultat : " + fPhase);
    }
    return lNDynamicFile;
  }
  
  
  /**
   * Runs its body only while fRootDialog is null, so repeated calls in one run reuse the same
   * dialog, modes and generator list.
   */
  protected void xPrepareGen(IWInstFormation aFormation, IWUser aUser, String aMode, String aSupport, String aLang) throws Exception {
    if (fRootDialog == null) {
      HContextGenerator lContext = new HContextGenerator();
      lContext.wSetUser(aUser);
      lContext.wSetSupport(aSupport);
      lContext.wSetGenerator(this);
      lContext.wSetMode(aMode);
      lContext.wSetLang(aLang);
      
      IWAgent lRoot = aFormation.hGetAgentRoot();
      if (lRoot == null)
        throw HLogMgr.hNewException("Le composant racine de la prescription '" + aFormation.hGetPrescription().hGetIdNoeudDepart() + "' est introuvable.");
      fRootDialog = (IWADialogExport)lRoot.hNewDialog();
      fRootDialog.hSetHier(new ArrayList());
      fRootDialog.hSetContext(lContext);
          
      // The chromeCode agent must exist and yield a result; everything named after the chrome code
      // depends on it.
      fChromeCode = ((IWAgentAvecResultat)fRootDialog.hGoToAgent("@@/chromeCode")).hGetResultat(fRootDialog,null).hGetValue();
      
      fLaunchTestMode = aMode != null && aMode.equalsIgnoreCase(MODE_LAUNCHTEST);
      // && binds tighter than ||. Example: "launchTest" sets both flags; "test" sets only
      // fTestMode; null sets neither.
      fTestMode = fLaunchTestMode || aMode != null && aMode.equalsIgnoreCase(MODE_TEST);
      fFolderEsContent = fFolderEs.hFindSource("content/".concat(fChromeCode));
      
      // Reset here, before wResetDestination may turn them off in test mode.
      fBuildSS = true;
      fBuildES = true;
      
      String lAppMake = (String)getProperty("appMake");
      // Only the exact string "true" enables application mode.
      fAppMakeMode = lAppMake != null ? lAppMake.equals("true") : false;
      
      xListAllGenerators(lRoot);
    }
  }
  

  /**
   * Order matters: each phase queues dialogs, and wTreatStackPages writes them while fPhase still
   * names that phase, so destinations resolve to the right folder. The cache is then cleared for
   * the next phase. launchTest skips all generation and reuses the existing output. Test mode
   * takes precedence over appMake.
   */
  protected void xGenerate(IWInstFormation aFormation, IWUser aUser, String aMode, String aSupport, String aLang) throws Exception {
    xPrepareGen(aFormation, aUser, aMode, aSupport, aLang);
    
    // Génération des ressources d'exécution - les phases sont initialisées par les différentes méthodes
    if (!fLaunchTestMode) {
        if (fBuildSS) {
            xGenerateSs();
            // Ecriture des pages en attentes
            wTreatStackPages();
            fResources.clear();
        }
        if (fBuildES) {
            xGenerateEs();
            // Ecriture des pages en attentes
            wTreatStackPages();
            fResources.clear();
        }
        xGenerateGen();
    }
    
    // Lancement ou empaquetage des ressources générées (WspPack)
    if (fTestMode) {
      xLaunchTest();
    } else if (fAppMakeMode) {
      xMakeApp();
    } else {
      xMakeWspPack();
    }
  }


  /**
   * Lays out the output under model/: the service part in javaserver and the client part in
   * chromeclient. A properties file maps each resource key to its path under the update manager
   * folder.
   */
  protected void xMakeApp() throws Exception {
    IHSource lFolderApp = fDestRoot.hFindSource("model");
    IHSource lFolderService = lFolderApp.hFindSource("javaserver");
    IHSource lFolderClient = lFolderApp.hFindSource("chromeclient");
    String lCurrentManifest;
    String lClientUpdateMgrPath = "{user.dir}/scServer/updatemgr/";
       
    Properties lDeloclalizedRes = new Properties();
    
    // Génération du manifest et du .wspmeta pour mise dans le dossier client
    fPhase = PHASE_ES;
    fRootDialog.hSetParam("makeApp");
    {
      IWAgent lNDialog = fRootDialog.hGoToAgent("@@/chrome.manifest.appGen");
      lCurrentManifest = fChromeCode.concat(".manifest");
      IHSource lManifestSrc = lFolderClient.hFindSource(lCurrentManifest);
      if (lNDialog != null && lNDialog instanceof IWAgentAvecResultat) {
        OutputStream lOs = lManifestSrc.hGetOutputStream();
        Writer lOut = new OutputStreamWriter(lOs, "UTF-8");
        try {
          ((IWAgentAvecResultat)lNDialog).hGetResultat(fRootDialog, null).hWriteValue(lOut);
          lOut.flush();
        } finally {
          // The writer was flushed inside the try, so closing the stream first loses no data.
          lOs.close();
          lOut.close();
        }
      }
    }
    {
      IWAgent lNDialog = fRootDialog.hGoToAgent("@@/exportWspMeta.appGen");
      // The wspmeta page URL is read, pending pages are written, and the file at that URL minus
      // "content/" is copied to .wspmeta.
      String lWspMetaUrl = ((WComposantPages)lNDialog.hGetComposant()).hGetUrlPage().hGetValue(fRootDialog, lNDialog, null);
      wTreatStackPages();
      IHSource lFSrc = fFolderEsContent.hFindSource(lWspMetaUrl.substring(8));
      lFolderService.hFindSource(".wspmeta").hCopyFrom(lFSrc);
      lDeloclalizedRes.put(((IWAgentAvecResultat)fRootDialog.hGoToAgent("@@/keyResWsp")).hGetResultat(fRootDialog, null).hGetValue(), lClientUpdateMgrPath.concat(".wspmeta"));
    }
    
    IHSource lJar = lFolderClient.hFindSource("chrome/".concat(fChromeCode.concat(".jar")));
    // The jar holds es/content with STORED entries; the finally block also removes
    // chromeclient/content.
    ZipOutputStream lOs = new ZipOutputStream(lJar.hGetOutputStream());
    try{
      wTreatStackPages();
      // Ajout du contenu du dossier es
      xZipSource(lOs, fFolderEs.hFindSource("content"), "content/", true);
    } finally{
      lOs.close();
      IHSource lFolderContent = lFolderClient.hFindSource("content");
      lFolderContent.hRemove();
    }
    
    // Inclue le dossier ss au dossier service
    IHSource lFolderSsService = lFolderService.hFindSource("ss");
    lFolderSsService.hCopyFrom(fFolderSs);
    lDeloclalizedRes.put(((IWAgentAvecResultat)fRootDialog.hGoToAgent("@@/keyResSs")).hGetResultat(fRootDialog, null).hGetValue(), lClientUpdateMgrPath.concat("ss"));
    
    // Copie les générateurs dans le dossier gen du dossier service
    List lListGen = wGetListGenerators();
    // Each generator folder is copied to gen/<folder name>, and its key maps to the matching
    // update path.
    for (int i = 0; i < lListGen.size(); i++) {
      XGenerator lCurrentGen = (XGenerator)lListGen.get(i);
      String lDestDissemPath = "gen/".concat(lCurrentGen.getFolder().hGetName());
      IHSource lFolderGen = lFolderService.hFindSource(lDestDissemPath);
      lFolderGen.hCopyFrom(lCurrentGen.getFolder());
    
      // Remplit le fichier des ressources délocalisées
      lDeloclalizedRes.put(lCurrentGen.getKeyResGen(), lClientUpdateMgrPath.concat(lDestDissemPath));
    }
    
    // Stocke le fichiers de ressources délocalisés
    OutputStream lOsDeloc = null;
    // A failure to store the properties is logged, not thrown.
    try{
      IHSource lDeloc = lFolderService.hFindSource("delocalizedRes.properties");
      lOsDeloc = lDeloc.hGetOutputStream();
      lDeloclalizedRes.store(lOsDeloc, "");
    } catch(Exception e){
      HLogMgr.hPublishException(e, "xxxx");
    } finally{
      if(lOsDeloc != null)
        lOsDeloc.close();
    }
  }
  
  
  /**
   * Writes three archives into build: <chromeCode>.xpi, <key>_install.jar and <key>.wsppack; the
   * last holds the first two as STORED entries. The CRC is computed over the raw bytes written to
   * each archive file and reset in between, because a STORED entry needs its CRC and size before
   * its data.
   */
  protected void xMakeWspPack() throws Exception {
    // Defaults: version "0.0.0" when there is no version agent, and the wsp key falls back to the
    // chrome code.
    String lVersion = "0.0.0";
    String lKeyWspVersion;
    {
      IWAgent lAgentVersion = fRootDialog.hGoToAgent("@@/version");
      if (lAgentVersion != null && lAgentVersion instanceof IWAgentAvecResultat)
        lVersion = ((IWAgentAvecResultat)lAgentVersion).hGetResultat(fRootDialog, null).hGetValue();
      IWAgent lAgentWspKeyVersion = fRootDialog.hGoToAgent("@@/keyWspVersion");
      if (lAgentWspKeyVersion != null && lAgentWspKeyVersion instanceof IWAgentAvecResultat)
        lKeyWspVersion = ((IWAgentAvecResultat)lAgentWspKeyVersion).hGetResultat(fRootDialog, null).hGetValue();
      else
        lKeyWspVersion = fChromeCode;
    }
    CRC32 lCRC = new CRC32();
    
    // Génération du .xpi --------------------------------------------------------------------------
    String lNameXpi = fChromeCode.concat(".xpi");
    IHSource lXpi = fFolderBuild.hFindSource(lNameXpi);
    ZipOutputStream lZos = new ZipOutputStream(new CheckedOutputStream(lXpi.hGetOutputStream(), lCRC));
    try {
      // Pages queued from here resolve under es content.
      fPhase = PHASE_ES;
      // Ajout de l'install.rdf à la racine du .xpi
      IWAgent lNDialog = fRootDialog.hGoToAgent("@@/install.rdf");
      if (lNDialog != null && lNDialog instanceof IWAgentAvecResultat) {
        ZipEntry lRdf = new ZipEntry("install.rdf");
        lRdf.setTime(System.currentTimeMillis());
        lZos.putNextEntry(lRdf);
        // The writer is flushed but not closed, because closing an OutputStreamWriter closes the
        // zip stream under it.
        Writer lWriter = new OutputStreamWriter(lZos, "UTF-8");
        ((IWAgentAvecResultat)lNDialog).hGetResultat(fRootDialog, null).hWriteValue(lWriter);
        lWriter.flush();
        lZos.closeEntry();
      }
      // Ajout du chrome.manifest à la racine du .xpi
      lNDialog = fRootDialog.hGoToAgent("@@/chrome.manifest");
      if(lNDialog != null && lNDialog instanceof IWAgentAvecResultat){
        ZipEntry lChromeMainifest = new ZipEntry("chrome.manifest");
        lChromeMainifest.setTime(System.currentTimeMillis());
        lZos.putNextEntry(lChromeMainifest);
        Writer lWriter = new OutputStreamWriter(lZos, "UTF-8");
        ((IWAgentAvecResultat)lNDialog).hGetResultat(fRootDialog, null).hWriteValue(lWriter);
        lWriter.flush();
        lZos.closeEntry();
      }
      // Ajout du dossier chrome/content (genAsJar. Et du .jar du dossier chrome (à la ".xpi-uncompressable")
      wTreatStackPages();
      // build/<chromeCode>.jar holds es/content as STORED entries and is then added, compressed,
      // to the .xpi as chrome/<name>.
      IHSource lJar = fFolderBuild.hFindSource(fChromeCode.concat(".jar"));
      ZipOutputStream lOs = new ZipOutputStream(lJar.hGetOutputStream());
      try{
        xZipSource(lOs, fFolderEs.hFindSource("content"), "content/",true);
      } finally {
        lOs.close();
      }
      xZipSource(lZos, lJar, "chrome/".concat(lJar.hGetName()), false);
    } finally {
      lZos.close();
    }
    // Read after lZos.close, so every byte of the .xpi is counted.
    long lXpiCRC = lCRC.getValue();
    lCRC.reset();
    
    // Génération de l'archive d'installation ------------------------------------------------------
    String lInstallScenari = lKeyWspVersion.concat("_install.jar");
    IHSource lInstall = fFolderBuild.hFindSource(lInstallScenari);
    lZos = new ZipOutputStream(new CheckedOutputStream(lInstall.hGetOutputStream(), lCRC));
    try {
      // The installResScenari.xml declaration is built in memory as installRes > res(key) >
      // version(num, url, uncompress), and is added as the last entry once all resources are
      // known.
      HBufferStream lBuf = new HBufferStream();
      HXmlWriterIO lXpiResXml = new HXmlWriterIO(new OutputStreamWriter(lBuf, "UTF-8"));
      lXpiResXml.hWriteHeaderXml("UTF-8");
      lXpiResXml.hWriteStartTag("installRes");
      lXpiResXml.hWriteAttribut("xmlns", "http://utc.fr/scenari/resourceUpdates");
      lXpiResXml.hWriteEndOpenTag();
      
      // Ajout de le wspmeta
      IWAgent lNDialog = fRootDialog.hGoToAgent("@@/exportWspMeta");
      String lWspMetaUrl = ((WComposantPages)lNDialog.hGetComposant()).hGetUrlPage().hGetValue(fRootDialog, lNDialog, null);
      // The wspmeta file is added STORED as entry "wspmeta" and declared with uncompress false;
      // its URL must start with "content/".
      xZipSource(lZos, fFolderEsContent.hFindSource(lWspMetaUrl.substring(8)), "wspmeta", true);
      lNDialog = fRootDialog.hGoToAgent("@@/keyResWsp");
      lXpiResXml.hWriteStartTag("res");
      lXpiResXml.hWriteAttribut("key",((IWAgentAvecResultat)lNDialog).hGetResultat(fRootDialog, null).hGetValue());
      lXpiResXml.hWriteEndOpenTag();
        lXpiResXml.hWriteStartTag("version");
        lXpiResXml.hWriteAttribut("num", lVersion);
        lXpiResXml.hWriteAttribut("url", "wspmeta");
        lXpiResXml.hWriteAttribut("uncompress", "false");
        lXpiResXml.hWriteEndEmptyTag();
      lXpiResXml.hWriteCloseTag("res");
      
        // Ajout le contenu du SuperSource
      IHSource lSSJar = fFolderBuild.hFindSource("ss.jar");
      ZipOutputStream lSSZos = new ZipOutputStream(lSSJar.hGetOutputStream());
      try{
        // The empty path means the ss root gets no folder entry, so its children sit at the top of
        // ss.jar.
        xZipSource(lSSZos, fFolderSs, "", false);
      } finally{
        lSSZos.close();
      }
      xZipSource(lZos, lSSJar, "ss.jar", false);
      lNDialog = fRootDialog.hGoToAgent("@@/keyResSs");
      lXpiResXml.hWriteStartTag("res");
      lXpiResXml.hWriteAttribut("key",((IWAgentAvecResultat)lNDialog).hGetResultat(fRootDialog, null).hGetValue());
      lXpiResXml.hWriteEndOpenTag();
        lXpiResXml.hWriteStartTag("version");
        lXpiResXml.hWriteAttribut("num", lVersion);
        lXpiResXml.hWriteAttribut("url", "ss.jar");
        lXpiResXml.hWriteAttribut("uncompress", "true");
        lXpiResXml.hWriteEndEmptyTag();
      lXpiResXml.hWriteCloseTag("res");
      
        // Pour tous les générateurs...
        List lListGen = wGetListGenerators();
        // The "gen/" folder entry is added only once, at the first generator, so an empty list
        // adds none.
        for (int i = 0; i < lListGen.size(); i++) {
          if (i == 0)
            xZipAddFolderEntry(lZos, "gen/");
          
          XGenerator lCurrentGen = (XGenerator)lListGen.get(i);
          
            // Ajout du jar contenant le générateur
          IHSource lGenZip = lCurrentGen.getFolder().hFindSource(new StringBuffer().append("../").append(lCurrentGen.getFolder().hGetName()).append(".jar").toString());
          ZipOutputStream lGenZos = new ZipOutputStream(lGenZip.hGetOutputStream());
          try{
            xZipSource(lGenZos, lCurrentGen.getFolder(),"", false);
          } finally{
            lGenZos.close();
          }
          String lPathZip = new StringBuffer().append("gen/").append(lCurrentGen.getFolder().hGetName()).append(".jar").toString();
          xZipSource(lZos, lGenZip, lPathZip, false);
          lXpiResXml.hWriteStartTag("res");
          lXpiResXml.hWriteAttribut("key",lCurrentGen.getKeyResGen());
          lXpiResXml.hWriteEndOpenTag();
            lXpiResXml.hWriteStartTag("version");
            lXpiResXml.hWriteAttribut("num", lVersion);
            lXpiResXml.hWriteAttribut("url", lPathZip);
            lXpiResXml.hWriteAttribut("uncompress", "true");
            lXpiResXml.hWriteEndEmptyTag();
          lXpiResXml.hWriteCloseTag("res");
        }
        
      lXpiResXml.hWriteCloseTag("installRes");
      lXpiResXml.hClose();
      
        // Ajoute le fichier de déclaration "installResScenari.xml"
      ZipEntry lXpiResZip = new ZipEntry("installResScenari.xml");
      lXpiResZip.setTime(System.currentTimeMillis());
      lZos.putNextEntry(lXpiResZip);
      lBuf.hWriteIn(lZos);
      lZos.closeEntry();
      
    } catch(Exception e){
      // The failure is published and rethrown; the finally block still closes the archive.
      HLogMgr.hPublishException(e);
      throw e;
    } finally {
      lZos.close();
    }
    long lInstallCRC = lCRC.getValue();
    lCRC.reset();
    
    // Génération du Wsp Pack ----------------------------------------------------------------------
    IHSource lWspPack = fFolderBuild.hFindSource(lKeyWspVersion.concat(EXTENSION_PACK));
    // Both entries are STORED, with the size taken from the written files and the CRC recorded
    // while they were written.
    ZipOutputStream lOs = new ZipOutputStream(lWspPack.hGetOutputStream());
     try{
      
      // Ajout du xpi
      ZipEntry lZipEntryXpi = new ZipEntry(lNameXpi);
      lZipEntryXpi.setTime(System.currentTimeMillis());
      lZipEntryXpi.setMethod(ZipEntry.STORED);
      lZipEntryXpi.setSize(lXpi.hGetSize());
      lZipEntryXpi.setCrc(lXpiCRC);
      lOs.putNextEntry(lZipEntryXpi);
      HStream.hWrite(lXpi.hGetInputStream(), lOs);
      lOs.closeEntry();
      
      // Ajout de l'archive d'installation
      ZipEntry lZipEntryInstall = new ZipEntry(lInstallScenari);
      lZipEntryInstall.setTime(System.currentTimeMillis());
      lZipEntryInstall.setMethod(ZipEntry.STORED);
      lZipEntryInstall.setSize(lInstall.hGetSize());
      lZipEntryInstall.setCrc(lInstallCRC);
      lOs.putNextEntry(lZipEntryInstall);
      HStream.hWrite(lInstall.hGetInputStream(), lOs);
      lOs.closeEntry();
    } finally{
      lOs.close();
    }
    
  }
  
  
  /**
   * Reads the ss URL prefix used by resolveDestUri2DestUrl, then queues ss dialogs, starting from
   * the root dialog's agent.
   */
  protected void xGenerateSs() throws Exception {
    fPhase = PHASE_SS;
    fRootPathSs = ((IWAgentAvecResultat)fRootDialog.hGoToAgent("@@/rootPathSs")).hGetResultat(fRootDialog, null).hGetValue();
    xListAllSs(new ArrayList(), new ArrayList(), fRootDialog.hGetAgent());
  }
  
  
  // Appelle le dialogue ss de tous les composants liés au composant racine de manière à déclencher la génération du ss
  protected void xListAllSs(List aListVisited, List aListInterne, IWAgent aAgentCourant) throws Exception {
    IWAgent lNAgentAssocLinks = aAgentCourant.hGetAgentAssoc("links");
    if (lNAgentAssocLinks == null)
        return;
    // Parcours des liens du composant courant
    for(Node lNodeLinks = lNAgentAssocLinks.hGetElementRoot().getFirstChild(); lNodeLinks != null; lNodeLinks = lNodeLinks.getNextSibling()){
      if(lNodeLinks instanceof IWAgentAvecLiens){
        IWAgent lAixInterne = ((IWAgent)lNodeLinks).hGetAgentAssoc("internalized");
        boolean lExiste = lAixInterne != null;
        // Absent or any value other than "always" allows ss generation; "always" blocks it for
        // these children, but they are still walked.
        boolean lProfondeurInfinie = !(lExiste && ((IWAgentAvecResultat)lAixInterne).hGetResultat(fRootDialog, null).hGetValue().equals("always"));
        IWAgent[] lchilds = ((IWAgentAvecLiens)lNodeLinks).hGetAgentsLies(fRootDialog);
        if(lchilds != null){
          for (int i = 0; i < lchilds.length; i++) {
            if(lchilds[i] != null){
                if(lProfondeurInfinie && !aListInterne.contains(lchilds[i])){
                  aListInterne.add(lchilds[i]);
                  // Génération du ss des items autonomes
                  IWAgent lAixStandAlone = lchilds[i].hGetAgentAssoc("isStandAloneItem");
                  boolean lStandAlone = lAixStandAlone != null ? ((IWAgentAvecResultat)lAixStandAlone).hGetResultat(fRootDialog, null).hGetValue().equals("true") : false;
                  if(lStandAlone){
                    IWAgent lDialogSs = lchilds[i].hGetAgentAssoc("ss");
                    if (lDialogSs != null && lDialogSs instanceof IWAgentExport && lDialogSs.hIsActif(fRootDialog)) {
                      IWADialogExport lNDialog = (IWADialogExport)lDialogSs.hNewDialog(fRootDialog);
                      wAddDialog(lNDialog);
                    }
                  }
                }
                if (!aListVisited.contains(lchilds[i])) {
                  aListVisited.add(lchilds[i]);
                  xListAllSs(aListVisited, aListInterne, lchilds[i]);
                }
            }
          }
        }
      }
    }
  }


  // Appelle les linkGenerators de tous les composants liés au composant racine appelé de manière récursive
  protected void xListAllGenerators(IWAgent aAgentCourant) throws Exception {
    List lListGen = new ArrayList();
    fListGen = lListGen;
    listAllGenerators(new ArrayList(), lListGen, aAgentCourant, fRootDialog);
    // On remplace la liste des agents générateurs par une liste des générateurs
    for (int i = 0; i < lListGen.size(); i++) {
      XGenerator lGen = new XGenerator((IWAgent)lListGen.get(i));
      lListGen.set(i, lGen);
    }
  }
  

  /**
   * Follows two kinds of edge. "linksGenerators" adds each new generator agent and recurses from
   * it; "links" recurses into each agent once, guarded by aListVisited. Generators are kept in
   * discovery order without duplicates.
   */
  public static void listAllGenerators(List aListVisited, List aListAgentGen, IWAgent aAgentCourant, IWADialog aDialog) throws Exception {
    IWAgent lNAgentAssocLinks = aAgentCourant.hGetAgentAssoc("linksGenerators");
    if (lNAgentAssocLinks != null && lNAgentAssocLinks instanceof IWAgentAvecLiens) {
      IWAgent[] lList = ((IWAgentAvecLiens)lNAgentAssocLinks).hGetAgentsLies(aDialog);
      if(lList != null){
        for (int i = 0; i < lList.length; i++) {
          IWAgent lCurrentAgent = (IWAgent)lList[i];
          if(lCurrentAgent != null){
              int j = 0;
              // The scan compares by identity; j equal to the size means the agent is not yet
              // listed.
              while ((j < aListAgentGen.size()) && (aListAgentGen.get(j) != lCurrentAgent))
                j++;
              if((j == aListAgentGen.size())){
                aListAgentGen.add(lCurrentAgent);
                listAllGenerators(aListVisited, aListAgentGen, lCurrentAgent, aDialog);
              }
          }
        }
      }
    }
    
    IWAgent lNAgentAssocLinks2 = aAgentCourant.hGetAgentAssoc("links");
    if (lNAgentAssocLinks2 == null)
        return;
    // Déclenchement du listing des générateurs lié par le composant racine à ceux l'entourant
    for(Node lNodeLinks = lNAgentAssocLinks2.hGetElementRoot().getFirstChild(); lNodeLinks != null; lNodeLinks = lNodeLinks.getNextSibling()){
      if(lNodeLinks instanceof IWAgentAvecLiens){
        IWAgent[] lchilds = ((IWAgentAvecLiens)lNodeLinks).hGetAgentsLies(aDialog);
        if(lchilds != null){
          for (int i = 0; i < lchilds.length; i++) {
            if(lchilds[i] != null && !aListVisited.contains(lchilds[i])){
                aListVisited.add(lchilds[i]);
                listAllGenerators(aListVisited, aListAgentGen, lchilds[i], aDialog);
            }
          }
        }
      }
    }
  }
  
  
  /**
   * Only queues the contents.rdf and pack.js dialogs when their agents are exportable; xGenerate
   * writes them afterwards.
   */
  protected void xGenerateEs() throws Exception {
    fPhase = PHASE_ES;
    {
      //Génération du fichier .rdf catalogant le contenu du wsp
      IWAgent lAgentContents = fRootDialog.hGoToAgent("@@/contents.rdf");
      if (lAgentContents != null && lAgentContents instanceof IWAgentExport)
        wAddDialog((IWADialogExport)lAgentContents.hNewDialog(fRootDialog));
    }
    {
      IWAgent lAgentUiPack = fRootDialog.hGoToAgent("@@/pack.js");
      if (lAgentUiPack != null && lAgentUiPack instanceof IWAgentExport)
        wAddDialog((IWADialogExport)lAgentUiPack.hNewDialog(fRootDialog));
    }
  }
  
  /**
   * For each generator, the folder is emptied and recreated, then its behaviorSheet, its
   * publishFile and the behaviorSheets of its linked transformations are queued with the
   * generator's dialog and its agent appended to the hierarchy. Outside test mode there is no
   * buildGen check, so every generator is rebuilt.
   */
  protected void xGenerateGen() throws Exception {
    fPhase = PHASE_GEN;
    if (fListGen == null) 
      return;
    
    for (int i = 0; i < fListGen.size(); i++) {
      fCurrentGenerator = (XGenerator)fListGen.get(i);
      IWAgent lAgentGen = fCurrentGenerator.getAgent();
      IWADialogExport lDGen = fCurrentGenerator.getDialog();
      IWAgent lAgBuildGen = fTestMode ? lAgentGen.hGetAgentAssoc("buildGen") : null;
      if (lAgBuildGen == null || ((IWAgentAvecResultat)lAgBuildGen).hGetResultat(lDGen, null).hGetValue()
          .equalsIgnoreCase("true")) {
        
        IHSource lFolder = fCurrentGenerator.getFolder();
        lFolder.hRemove();
        lFolder.hNewFolder();
        
        //Lancement de la feuille de comportement pour un générateur
        {
          IWAgent lOneBehaviorSheet = lAgentGen.hGetAgentAssoc("behaviorSheet");
          if (lOneBehaviorSheet != null && lOneBehaviorSheet instanceof IWAgentExport
              && lOneBehaviorSheet.hIsActif(lDGen)) {
            IWADialogExport lNDialog = (IWADialogExport)lOneBehaviorSheet.hNewDialog(lDGen);
            List lHier = lNDialog.hGetHier();
            lHier.add(lAgentGen);
            wAddDialog(lNDialog);
          }
        }
        
        {
          IWAgent lOneBehaviorSheet = lAgentGen.hGetAgentAssoc("publishFile");
          if (lOneBehaviorSheet != null && lOneBehaviorSheet instanceof IWAgentExport
              && lOneBehaviorSheet.hIsActif(lDGen)) {
            IWADialogExport lNDialog = (IWADialogExport)lOneBehaviorSheet.hNewDialog(lDGen);
            List lHier = lNDialog.hGetHier();
            lHier.add(lAgentGen);
            wAddDialog(lNDialog);
          }
        }
        
        // Recherche de transformations
        {
          IWAgent lAgentTransfs = lAgentGen.hGetAgentAssoc("linksTransf");
          if ((lAgentTransfs != null) && (lAgentTransfs instanceof IWAgentAvecLiens)) {
            IWAgent[] lTransfs = ((IWAgentAvecLiens)lAgentTransfs).hGetAgentsLies(lDGen);
            for (int j = 0; (lTransfs != null) && (j < lTransfs.length); j++) {
              if (lTransfs[j] != null) {
                IWAgent lOneBehaviorSheet = lTransfs[j].hGetAgentAssoc("behaviorSheet");
                if (lOneBehaviorSheet != null && lOneBehaviorSheet instanceof IWAgentExport
                    && lOneBehaviorSheet.hIsActif(lDGen)) {
                  IWADialogExport lNDialog = (IWADialogExport)lOneBehaviorSheet.hNewDialog(lDGen);
                  List lHier = lNDialog.hGetHier();
                  lHier.add(lAgentGen);
                  wAddDialog(lNDialog);
                }
              }
            }
          }
        }
      }
      
      // Ecriture des pages en attentes
      wTreatStackPages();
      fResources.clear();
    }
    
  }
  
  
  /**
   * Recreates a test workspace in the "repos" service of the test universe, pointing its resource
   * keys at the local ss and gen folders, reloads that universe, then starts the test executable.
   * The service must be a WServiceReposFs2.
   */
  protected void xLaunchTest() throws Exception {
    IWUnivers lUniversUser = HUniversMgr.hGetUnivers(sTestUnivCode);
    if (lUniversUser == null) {
      throw new Exception("Echec à l'obtention de l'univers '" + HModelGenerator.sTestNameApp + "' pour le lancement du test.");
    }
    IWService lService = lUniversUser.hGetService(sTestReposService);
    if (lService == null) {
      throw new Exception(new StringBuffer().append("Echec à l'obtention du service '").append(sTestReposService).append("' dans l'univers '").append(HModelGenerator.sTestNameApp).append("' pour le lancement du test.").toString());
    }
    if (!(lService instanceof WServiceReposFs2)) {
      throw new Exception(new StringBuffer().append("Le service '").append(sTestReposService).append("' n'est pas du type 'WServiceReposFs2' dans l'univers '").append(HModelGenerator.sTestNameApp).append("' pour le lancement du test.").toString());
    }
    
    HRepositoryFs2 lRepository = (HRepositoryFs2)((WServiceReposFs2) lService).hGetRepository();
    
    // WSP.META
    String lWspCode = ((IWAgentAvecResultat) fRootDialog.hGoToAgent("@@/defaultWspCode")).hGetResultat(fRootDialog, null).hGetValue();
    // The callerDialog property must be an HSDialogTabSupport whose workspace is an HWorkspaceFs.
    String lPathWspSources =((HWorkspaceFs)((HSDialogTabSupport)getProperty("callerDialog")).hGetWorkspace()).hGetFolderSource().hGetUrlFileFormat();
    String lPathWspTest = new File(lPathWspSources, sPathWspTestFromWspSources).getCanonicalPath();
    String lPath = new StringBuffer().append(lPathWspTest).append("/").append(lWspCode).append("/").toString();
    
    HBufferStream lBufWspMeta = new HBufferStream();
    try {
      Writer lWriter = new OutputStreamWriter(lBufWspMeta, "UTF-8");
      try {
        ((IWAgentAvecResultat) fRootDialog.hGoToAgent("@@/test.wspmeta")).hGetResultat(fRootDialog, null).hWriteValue(lWriter);
      } finally {
        // The writer is closed before the buffer is read, so all UTF-8 bytes are in it.
        lWriter.close();
      } 
      Map lFileKeys = new HashMap();
      lFileKeys.put(((IWAgentAvecResultat)fRootDialog.hGoToAgent("@@/keyResSs")).hGetResultat(fRootDialog, null).hGetValue(), new File(fFolderSs.hGetUrlFileFormat()));
      List lListGen = wGetListGenerators();
      for (int i = 0; i < lListGen.size(); i++) {
        XGenerator lG = (XGenerator)lListGen.get(i);
          lFileKeys.put(lG.getKeyResGen(),new File(lG.getFolder().hGetUrlFileFormat()));
      }
      
      // The workspace is removed first, then created under <tests>/<wspCode>/ with content and gen
      // subfolders and the mapped keys.
      lRepository.hRemoveWsp(lWspCode, false, false);
      lRepository.hCreateWsp(lWspCode, new StringBuffer().append(lPath).append(HRepositoryFs2.sNameFolderContent).toString(), 
          new StringBuffer().append(lPath).append(HRepositoryFs2.sNameFolderGen).toString(), lBufWspMeta.hGetInputStream(false), lFileKeys);
      
      
      // Unloading and then getting the universe again makes it pick up the new workspace.
      HUniversMgr.hUnloadUnivers(sTestUnivCode);
      HUniversMgr.hGetUnivers(sTestUnivCode);
    } finally {
      lBufWspMeta.hClose();
    }
    
    // Exécution de l'appli de test
    fPhase = PHASE_DEPLOY;
    if (sTestPathAppIni != null) {
      //Lancement du process de test
      File lFileApp = new File(WDonneeFixeSystemProps.hReplace(sTestPathApp));
      File lExe = new File(lFileApp, sTestNameApp);
      String[] lParams = new String[] {
          lExe.getCanonicalPath(),
          sTestPathAppIni,
          "-chromeCode", fChromeCode,
          "-chromeContentUrl", HUrl.hEncode(new File(fFolderEsContent.hGetUrlFileFormat()).toURL().toExternalForm(), "utf-8"),
          "-wspCode", lWspCode,
          "-appliPath", new File(lFileApp, sTestPathAppIni).getParentFile().getCanonicalPath(),
          "-contentLocale", sTestLocale,
          "-UILocale", sTestLocale
      };
      // In this branch a launch failure propagates; in the other branch it is only logged.
      Runtime.getRuntime().exec(lParams,null,lFileApp);
    } else {
      //Ecriture d'un fichier de données pour SCENARItest
      File lFileLog = new File(WDonneeFixeSystemProps.hReplace(sTestPathDataTransfert));
      IHXmlWriter lXmlWriter = new HXmlWriterIO(new OutputStreamWriter(new FileOutputStream(lFileLog), "UTF-8"));
      try {
        lXmlWriter.hWriteHeaderXml("UTF-8");
        lXmlWriter.hWriteStartTag("launchTest");
        lXmlWriter.hWriteAttribut("chromeCode", fChromeCode);
        // The data file carries the same chrome code, content URL and wsp code as the command-line
        // branch, with the URL not encoded.
        lXmlWriter.hWriteAttribut("chromeContentUrl", new File(fFolderEsContent.hGetUrlFileFormat()).toURL().toExternalForm());
        lXmlWriter.hWriteAttribut("wspCode", lWspCode);
        lXmlWriter.hWriteEndEmptyTag();
      } finally {
        lXmlWriter.hClose();
      }
      
      try {
        //Lancement du process de test
        File lFileApp = new File(WDonneeFixeSystemProps.hReplace(sTestPathApp));
        File lExe = new File(lFileApp, sTestNameApp);
        String[] lParams = new String[] {
            lExe.getCanonicalPath(),
            "-datapath", lFileLog.getAbsolutePath()
        };
        Runtime.getRuntime().exec(lParams,null,lFileApp);
      } catch(Exception e) {
        HLogMgr.hPublishException(e, new StringBuffer().append("Echec au lancement de SCENARI test : ").append(sTestPathApp).append("/").append(sTestNameApp).toString());
        //TODO : Afficher une popup d'erreur dans l'IDE
      }
      
    }
  }
  
  
  public void wAddInclResolver(DynamicInclWriter aWriter) {
    aWriter.addInclResolver(fLocaleResolver);
  }
  
  
  /**
   * Two dialogs count as the same export only when they share the very same context object; each
   * XGenerator dialog gets its own context.
   */
  public boolean wIsEqualExport(IWADialogExport aDialog1, IWADialogExport aDialog2) {
    return (aDialog1.hGetContext() == aDialog2.hGetContext());
  }
  
  
  // Ajout d'une entrée de dossier vide (non compressée)
  protected void xZipAddFolderEntry(ZipOutputStream aZos, String aPath) throws Exception {
    ZipEntry lZ = new ZipEntry(aPath);
    lZ.setTime(System.currentTimeMillis());
    lZ.setSize(0);
    lZ.setMethod(ZipOutputStream.STORED);
    lZ.setCrc(0);
    aZos.putNextEntry(lZ);
    aZos.closeEntry();
  }
  
  // Ajout les entrées pour tous les fichiers d'un dossier et les sous dossiers
  protected void xZipSource(ZipOutputStream aZos, IHSource aSource, String aPath, boolean aStored) throws Exception {
    int lStatus = aSource.hGetStatus();
    if(lStatus == 2){
      if(aPath.length() > 0){
        if(!aPath.endsWith("/"))
          aPath = aPath.concat("/");     
        xZipAddFolderEntry(aZos, aPath);
      }
      List lListChild = new ArrayList();
      aSource.hListSourceChilds(lListChild);
      for (int i = 0; i < lListChild.size(); i++) {
        IHSource lSrcChild = (IHSource)lListChild.get(i);
        // Child paths are the parent path, already ending in '/', plus the child name.
        xZipSource(aZos, (IHSource)lListChild.get(i), aPath.concat(lSrcChild.hGetName()), aStored);
      }
    } else if(lStatus == 1){
      ZipEntry lZip = new ZipEntry(aPath);
      lZip.setTime(System.currentTimeMillis());
      if(aStored){
         lZip.setMethod(ZipOutputStream.STORED);
         lZip.setSize(aSource.hGetSize());
         lZip.setCrc(xZipComputeCrc(aSource));
      }
      aZos.putNextEntry(lZip);
      HStream.hWrite(aSource.hGetInputStream(), aZos);
      aZos.closeEntry();
    }
  }
  
  
  /**
   * Reads the whole source once in 4096-byte chunks from a pooled buffer, which is returned in the
   * finally block; a read of 0 just loops again.
   */
  protected long xZipComputeCrc(IHSource aSource) throws Exception {
    if(fCRC32 == null)
      fCRC32 = new CRC32();
    else
      fCRC32.reset();
    
    InputStream lIs = aSource.hGetInputStream();
    byte[] lBuf = HPoolBuffer.get().hGetBytes4096();
    try {
      int lRead;
      for (;;) {
        lRead = lIs.read(lBuf, 0, 4096);
        if (lRead > 0) {
          fCRC32.update(lBuf, 0, lRead);
        } else if (lRead < 0) {
          break;
        }
      }
    } finally {
      lIs.close();
      HPoolBuffer.get().hFreeBytes(lBuf);
    }
    return fCRC32.getValue();
  }


  /**
   * Same phase rules as wNewDynamicFile: relative to ss, to es content after a required
   * "content/", or to the current generator folder.
   */
  public String resolveDestPath2DestUri(String aDestPath) throws Exception {
    if(fPhase == PHASE_SS)
      return fFolderSs.hFindSource(aDestPath).hGetUri();
    else if(fPhase == PHASE_ES){
      if(aDestPath.startsWith("content/"))
        return fFolderEsContent.hFindSource(aDestPath.substring(8)).hGetUri();
      else throw new Exception("L'url de destination de la ressource '" + aDestPath + "' ne commence pas par 'content/'"); 
    }
    else if(fPhase == PHASE_GEN)
      return fCurrentGenerator.getFolder().hFindSource(aDestPath).hGetUri();
    else throw new Exception("phase inconnue : " + fPhase);
  }


  /**
   * Script steps for generated pages: loadPage appends the page URL resolved for the current
   * phase, loadUrl appends the URL unchanged, and the other steps add nothing.
   */
  public class XScripter implements IScripter {
    public void init(IGenerator aGenerator) throws Exception {
      // rien à faire
    }

    public void loadPage(StringBuffer aToAppendScript, IDynamicFile aPage) throws Exception {
      aToAppendScript.append(resolveDestUri2DestUrl(aPage.getDestUri()));
    }

    public void loadUrl(StringBuffer aToAppendScript, String aUrl) throws Exception {
      aToAppendScript.append(aUrl);
    }

    public void goHome(StringBuffer aToAppendScript) throws Exception {
      // NA2GEN: Nothing to do
    }

    public void quit(StringBuffer aToAppendScript) throws Exception {
      // NA2GEN: Nothing to do
    }

  }
  
  
  /**
   * Wraps one generator agent; each getter evaluates an associated agent with the root dialog on
   * first use and caches the result while it is non-null.
   */
  public class XGenerator {
    
    protected IWAgent fAgent = null;
    protected IWADialogExport fDialog = null;
    
    protected String fCode = null;
    protected String fKeyResGen = null;
    protected String fRootPathGen = null;
    protected String fRootSpaceGen = null;
    protected IHSource fFolderGen = null;
    protected String fDestUriPublishFile = null;
    
    public XGenerator(IWAgent aAgentGen) {
      fAgent = aAgentGen;
    }
    
    public final IWAgent getAgent() {
      return fAgent;
    }
    
    /**
     * Created once, with a new context copying the root's user, support, mode and language and
     * sharing its buffers, so wIsEqualExport sees it as distinct from the root.
     */
    public final IWADialogExport getDialog() {
      if (fDialog == null) {
        fDialog = (IWADialogExport)fAgent.hNewDialog(fRootDialog);
        
        HContextGenerator lContextAncien = (HContextGenerator)fRootDialog.hGetContext();
        HContextGenerator lContextNouveau = new HContextGenerator();
        lContextNouveau.wSetUser(lContextAncien.hGetUser());
        lContextNouveau.wSetSupport(lContextAncien.hGetSupport());
        lContextNouveau.wSetMode(lContextAncien.hGetMode());
        lContextNouveau.wSetLang(lContextAncien.hGetLang());
        lContextNouveau.setBuffers(lContextAncien.getBuffers());
        lContextNouveau.wSetGenerator(HModelGenerator.this);
        fDialog.hSetContext(lContextNouveau);        
      }
      return fDialog;
    }
    
    public String getCode() throws Exception {
      if (fCode == null) {
        IWAgentAvecResultat lAgentCode = (IWAgentAvecResultat)fAgent.hGetAgentAssoc("codeGenerator");
        fCode = (String)lAgentCode.hGetResultat(fRootDialog, null).hGetValue();
      }
      return fCode;
    }

    public String getKeyResGen() throws Exception {
      if (fKeyResGen == null) {
        IWAgentAvecResultat lAgentCode = (IWAgentAvecResultat)fAgent.hGetAgentAssoc("keyResGen");
        fKeyResGen = (String)lAgentCode.hGetResultat(fRootDialog, null).hGetValue();
      }
      return fKeyResGen;
    }
    
    public String getRootPathGen() throws Exception {
      if (fRootPathGen == null) {
        IWAgentAvecResultat lAgentRootGen = (IWAgentAvecResultat)fAgent.hGetAgentAssoc("rootPathGen");
        fRootPathGen = (String)lAgentRootGen.hGetResultat(fRootDialog, null).hGetValue();
      }
      return fRootPathGen;
    }
    
    public String getRootSpaceGen() throws Exception {
      if (fRootSpaceGen == null) {
        IWAgentAvecResultat lAgentRootSpaceGen = (IWAgentAvecResultat)fAgent.hGetAgentAssoc("rootSpaceGen");
        fRootSpaceGen = (String)lAgentRootSpaceGen.hGetResultat(fRootDialog, null).hGetValue();
      }
      return fRootSpaceGen;
    }
    
    /**
     * The folder is dest/gen/<code>, so getCode's agent must exist.
     */
    public IHSource getFolder() throws Exception {
      if (fFolderGen == null) 
        fFolderGen = fDestRoot.hFindSource("gen/".concat(getCode()));
      return fFolderGen;
    }
    
    /**
     * Defaults to "/ui.doss/"; an agent value is given a leading and a trailing '/', so "pub"
     * becomes "/pub/", appended to the folder URI.
     */
    public String getDestUriPublishFile() throws Exception {
      if (fDestUriPublishFile == null) {
        String lSpacePublish = "/ui.doss/";
        IWAgentAvecResultat lAgentPubli = (IWAgentAvecResultat)fAgent.hGetAgentAssoc("pathPublishFilesInSpaceGen");
        if (lAgentPubli != null) {
          lSpacePublish = lAgentPubli.hGetResultat(fRootDialog, null).hGetValue();
          if (lSpacePublish != null) {
            if (!lSpacePublish.startsWith("/")) lSpacePublish = "/".concat(lSpacePublish);
            if (!lSpacePublish.endsWith("/")) lSpacePublish = lSpacePublish.concat("/");
          }
        }
        fDestUriPublishFile = getFolder().hGetUri().concat(lSpacePublish);
      }
      return fDestUriPublishFile;
    }
    
  }
  
}
