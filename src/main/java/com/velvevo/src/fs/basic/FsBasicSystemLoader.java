package com.velvevo.src.fs.basic;

import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.system.SrcSystemLoaderBase;

import eu.velvevo.fw.initapp.SystemPropsParser;

import java.io.File;

import org.xml.sax.Attributes;

/**
 * Loader d'un {@link FsBasicSystem}, par exemple dans un univers :
 * <pre>&lt;espace code="Acteur" type="com.velvevo.src.fs.basic.FsBasicSystemLoader" path="data/actors"/&gt;</pre>
 * Attributs de l'élément racine : path, le dossier racine (un chemin relatif part du dossier du
 * document de définition) ; checkCase et elapseMsScanUpdates, facultatifs (voir FsBasicSystem).
 */
public class FsBasicSystemLoader extends SrcSystemLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    // Only the root element builds the system; any other element is not handled here.
    if (isRootElt()) {
      FsBasicSystem vSystem = new FsBasicSystem(fOwner);
      String vCheckCase = pAtts.getValue(FsBasicSystem.ATT_CHECKCASE);
      // Absent attributes keep the FsBasicSystem defaults. parseBoolean yields false for anything
      // but "true", ignoring case.
      if (vCheckCase != null) vSystem.setCheckCase(Boolean.parseBoolean(vCheckCase));
      String vElapse = pAtts.getValue(FsBasicSystem.ATT_ELAPSEMSSCANUPDATES);
      // A non-numeric value throws NumberFormatException and stops the load.
      if (vElapse != null) vSystem.setElapseMsScanUpdates(Long.parseLong(vElapse));
      String vPath = pAtts.getValue(FsBasicSystem.ATT_PATH);
      if (vPath == null) throw new Exception("Attribut '" + FsBasicSystem.ATT_PATH + "' manquant : dossier racine du système de sources.");
      // Properties are replaced before resolving, so a property may expand to an absolute path.
      vSystem.initRoot(xResolvePath(SystemPropsParser.replaceProps(vPath)));
      fCurrentSystem = vSystem;
      return true;
    }
    return false;
  }

  /**
   * Un chemin relatif part du dossier du document de définition quand celui-ci est un fichier.
   */
  protected String xResolvePath(String pPath) throws Exception {
    // Kept as given when there is no definition document or no file path. initRoot then resolves
    // it against the working directory.
    if (new File(pPath).isAbsolute() || fCurrentDocSource == null) return pPath;
    String vDocPath = SrcFeatureAlternateUrl.getFilePath(fCurrentDocSource);
    if (vDocPath == null) return pPath;
    // A document "/conf/univ.xml" and path "data/actors" give "/conf/data/actors".
    return new File(new File(vDocPath).getParentFile(), pPath).getPath();
  }
}
