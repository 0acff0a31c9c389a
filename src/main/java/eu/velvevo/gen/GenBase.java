package eu.velvevo.gen;

import eu.velvevo.fw.initapp.ScVersion;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import eu.velvevo.core.dialog.IContext;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMsg;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Base commune des générateurs statiques (GenStatic) et dynamiques (GenDyn) : propriétés de la
 * génération et de la publication (fichier init.properties de sa racine), skins, traces.
 */
public abstract class GenBase implements IGen {

  /** Fichier des propriétés permanentes, à la racine de la publication. */
  public static String sInitFileName = "init.properties";

  /** Propriétés fixées pour la génération : elles l'emportent sur celles de la publication. */
  protected Map<String, Object> fProperties = new HashMap<String, Object>();

  /** Racine de la publication. */
  protected ISrcNode fPubRoot = null;

  /** Propriétés de la publication. */
  protected Properties fPubProperties = null;

  /** Skins disponibles, par code. */
  protected Map<String, ? extends ISkin> fMapSkins = null;

  /** Skin de la génération (propriété "skin"), null si aucun. */
  protected ISkin fSkin = null;

  public Object getProperty(String pPath) {
    // Generation properties win. setProperty never stores null, so a null here always means the
    // publication value is used.
    Object vRes = fProperties.get(pPath);
    if (vRes == null && fPubProperties != null) vRes = fPubProperties.get(pPath);
    return vRes;
  }

  public void setProperty(String pPath, Object pValue) throws Exception {
    // Removing the override lets the publication value show through again.
    if (pValue == null) fProperties.remove(pPath);
    else fProperties.put(pPath, pValue);
  }

  public String getGeneratorCode() {
    return (String) getProperty("generator.code");
  }

  public String getOwnerKey() {
    return (String) getProperty("owner.key");
  }

  /** Version du type de wsp propriétaire (propriété "owner.version"), null si elle n'est pas fixée. */
  public ScVersion getOwnerVersion() {
    Object vVersion = getProperty("owner.version");
    // Accepts a ScVersion as it is, and otherwise parses the text of the value, e.g. a String read
    // from init.properties.
    if (vVersion == null || vVersion instanceof ScVersion) return (ScVersion) vVersion;
    return new ScVersion(vVersion.toString());
  }

  public String getOwnerLang() {
    return (String) getProperty("owner.lang");
  }

  public ISrcNode getPubRoot() {
    return fPubRoot;
  }

  /** Fixe la racine de la publication et relit ses propriétés. */
  public void setPubRoot(ISrcNode pPubRoot) throws Exception {
    wSetPubRoot(pPubRoot);
  }

  protected void wSetPubRoot(ISrcNode pPubRoot) throws Exception {
    fPubRoot = pPubRoot;
    // A fresh Properties object, so nothing from the previous publication root remains.
    fPubProperties = new Properties();
    readPubInitProperies(pPubRoot);
  }

  /** Ajoute aux propriétés de la publication celles du fichier init.properties de pPubRoot, s'il existe. */
  protected void readPubInitProperies(ISrcNode pPubRoot) throws Exception {
    ISrcContent vInit = pPubRoot.findNodeChild(sInitFileName);
    // Only content status 1 is loaded. Any other status leaves the publication properties empty.
    if (vInit == null || vInit.getContentStatus() != 1) return;
    // The stream is closed even when load fails, and the exception propagates.
    try (InputStream vIn = vInit.newInputStream(true)) {
      fPubProperties.load(vIn);
    }
  }

  public Map<String, ? extends ISkin> getMapSkins() {
    return fMapSkins;
  }

  public void setMapSkins(Map<String, ? extends ISkin> pMapSkins) throws Exception {
    fMapSkins = pMapSkins;
  }

  public ISkin getSkin() {
    return fSkin;
  }

  /** Choisit le skin de la génération dans la map des skins, d'après la propriété "skin". */
  protected void initSkin(IContext pContext) throws Exception {
    Object vCode = getProperty("skin");
    // There is no skin when the property or the map is missing, or when the code is not in the
    // map.
    fSkin = (vCode != null && fMapSkins != null) ? fMapSkins.get(vCode) : null;
  }

  /** Ajoute aux traces le message pText (format String.format de pParams). */
  public void addTrace(String pText, ILogMsg.LogType pType, Object... pParams) {
    addTrace(new LogMsg(pText, pType, pParams));
  }
}
