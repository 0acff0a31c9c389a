package com.velvevo.m.bdp.service.repos.fs2;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import eu.velvevo.fw.initapp.SystemPropsParser;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.res.impl.ResMgr;
import eu.velvevo.wspfs.FsWspProvider;

import java.io.File;

import org.xml.sax.Attributes;

/**
 * Loader du service de référentiel des ateliers dans le système de fichiers :
 * <pre>
 * &lt;service code="repos" type="com.velvevo.m.bdp.service.repos.fs2.HServiceLoaderReposFs2"
 *          dataFolder="{velvevo.data}/wsps" systemFolder="repos/system"/&gt;
 * </pre>
 * <ul>
 * <li>dataFolder : dossier des ateliers (liste wsplist.xml, un dossier par atelier) ; le dossier
 * ".repos" y porte les données internes du référentiel (caches de transformation, données privées),
 * le dossier ".res" les ressources installées (types d'ateliers) sauf si resFolder est donné ;</li>
 * <li>systemFolder : dossier de la feuille de stockage des feuilles de stockage (root.ss.xml) et des
 * types d'items communs, monté en "/~system" dans chaque atelier ;</li>
 * <li>sharedWspType (true), loadAllItems (false), checkUpdateItems (true), serverMode (false).</li>
 * </ul>
 * Les chemins relatifs partent du dossier du document de l'univers ; les propriétés système y sont
 * remplacées ({velvevo.data}).
 */
public class HServiceLoaderReposFs2 extends HServiceLoader {

  public static final String ATT_DATAFOLDER = "dataFolder";
  public static final String ATT_SYSTEMFOLDER = "systemFolder";
  public static final String ATT_RESFOLDER = "resFolder";
  public static final String ATT_SHAREDWSPTYPE = "sharedWspType";
  public static final String ATT_LOADALLITEMS = "loadAllItems";
  public static final String ATT_CHECKUPDATEITEMS = "checkUpdateItems";
  public static final String ATT_SERVERMODE = "serverMode";

  public static String sNameFolderIntern = ".repos";
  public static String sNameFolderRes = ".res";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (!isRootElt()) return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    String vCodeService = pAttributes.getValue(TAG_ROOT_ATT_CODE);
    if (vCodeService == null) {
      LogMgr.publishException("Le tag '%s' du document source [%s] n'a pas d'attribut '%s'.", pLocalName, fCurrentDocSource, TAG_ROOT_ATT_CODE);
      return true;
    }
    try {
      File vDataFolder = xGetFolder(pAttributes, ATT_DATAFOLDER, null);
      File vSystemFolder = xGetFolder(pAttributes, ATT_SYSTEMFOLDER, null);
      File vResFolder = xGetFolder(pAttributes, ATT_RESFOLDER, new File(vDataFolder, sNameFolderRes));
      FsWspProvider vProvider = new FsWspProvider(vDataFolder);
      ResMgr vResMgr = new ResMgr();
      vResMgr.initMgr(vResFolder);
      HRepositoryFs2 vRepos = new HRepositoryFs2(fUnivers);
      vRepos.wSetServerMode(xGetBoolean(pAttributes, ATT_SERVERMODE, false));
      vRepos.wInitRepository(vProvider, vResMgr, null, new File(vDataFolder, sNameFolderIntern), vSystemFolder, xGetBoolean(pAttributes, ATT_LOADALLITEMS, false),
          xGetBoolean(pAttributes, ATT_CHECKUPDATEITEMS, true), xGetBoolean(pAttributes, ATT_SHAREDWSPTYPE, true));
      fCurrentService = new WServiceReposFs2(vRepos);
      fCurrentService.wInit(fUnivers, vCodeService);
    } catch (Exception e) {
      LogMgr.publishException(e, "Le chargement du service '%s' a échoué lors de la lecture de la source '%s'.", vCodeService, fCurrentDocSource);
    }
    return true;
  }

  /**
   * Le dossier de l'attribut (propriétés système remplacées, relatif au dossier du document),
   * pDefault s'il est absent ; un attribut obligatoire (pDefault null) absent est une erreur.
   */
  protected File xGetFolder(Attributes pAttributes, String pAtt, File pDefault) throws Exception {
    String vPath = pAttributes.getValue(pAtt);
    if (vPath == null || vPath.length() == 0) {
      if (pDefault == null) throw LogMgr.newException("Attribut '%s' manquant.", pAtt);
      return pDefault;
    }
    File vFile = new File(SystemPropsParser.replaceProps(vPath));
    if (!vFile.isAbsolute() && fCurrentDocSource != null) {
      String vDocPath = SrcFeatureAlternateUrl.getFilePath(fCurrentDocSource);
      if (vDocPath != null) vFile = new File(new File(vDocPath).getParentFile(), vFile.getPath());
    }
    return vFile;
  }

  protected boolean xGetBoolean(Attributes pAttributes, String pAtt, boolean pDefault) {
    String vVal = pAttributes.getValue(pAtt);
    return vVal == null || vVal.length() == 0 ? pDefault : Boolean.parseBoolean(vVal);
  }
}
