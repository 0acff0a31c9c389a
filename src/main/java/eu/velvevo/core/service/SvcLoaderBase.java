package eu.velvevo.core.service;

import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.fw.log.LogMgr;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Base des loaders des services de la dernière génération : un {@link HServiceLoader} (l'élément
 * &lt;service code type&gt; du fichier univers), dont le service est un {@link SvcBase} que la
 * sous-classe crée sur l'élément racine et inscrit par
 * {@link SvcBase#declareInUniverse(IUniverse, String)}.
 */
public abstract class SvcLoaderBase extends HServiceLoader {

  /** Univers dans lequel le service est déclaré. */
  protected IUniverse fUniverse = null;

  /** Service en cours de chargement, créé par la sous-classe sur l'élément racine. */
  protected SvcBase fCurrentService = null;

  @Override
  public void hSetUnivers(IWUnivers pUnivers) {
    super.hSetUnivers(pUnivers);
    // This fails with a ClassCastException unless the universe implements IUniverse.
    fUniverse = (IUniverse) pUnivers;
  }

  @Override
  public void hSetPrescription(IWPrescription pPrescription) {
    super.hSetPrescription(pPrescription);
    // It is read back from fUnivers after the super call, so fUniverse matches whatever that call
    // leaves there.
    fUniverse = (IUniverse) fUnivers;
  }

  /** Document en cours de lecture. */
  public ISrcNode getCurrentSrcNode() {
    return fCurrentDocSource;
  }

  /**
   * Chemin du système de fichiers : ses propriétés système ({nom}) remplacées, et, s'il est
   * relatif, résolu depuis le dossier du document en cours de lecture quand celui-ci est un fichier.
   */
  protected Path resolveAsPath(String pPath) {
    // System properties are replaced before parsing. An invalid path throws here, outside the
    // wrapping below.
    Path vPath = Paths.get(replaceSystemProps(pPath));
    if (!vPath.isAbsolute() && fCurrentDocSource != null) {
      try {
        String vDocFile = SrcFeatureAlternateUrl.getFilePath(fCurrentDocSource);
        // resolveSibling drops the document's file name: document /a/b/univ.xml and "data/x" give
        // /a/b/data/x. When the document has no file path, the path stays relative.
        if (vDocFile != null) vPath = Paths.get(vDocFile).resolveSibling(vPath);
      } catch (Exception e) {
        throw LogMgr.wrapMessage(e, "Le chemin '%s' ne peut être résolu depuis '%s'.", pPath, fCurrentDocSource);
      }
    }
    // normalize removes "." and "..", so /a/b/../c becomes /a/c.
    return vPath.normalize();
  }
}
