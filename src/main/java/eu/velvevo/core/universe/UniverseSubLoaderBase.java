package eu.velvevo.core.universe;

import com.velvevo.m.co.donnee.IDataResolver;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Base des handlers qui chargent une partie de la configuration d'un univers (sur
 * {@link eu.velvevo.universe.UniverseSubLoaderBase}), avec le contexte de résolution des données
 * qu'ils transmettent à leurs sous-loaders et la résolution des chemins du système de fichiers.
 */
public abstract class UniverseSubLoaderBase extends eu.velvevo.universe.UniverseSubLoaderBase {

  /**
   * Null until setCurrentDataResolver is called; subclasses must not count on a resolver before
   * that.
   */
  protected IDataResolver fDataResolver = null;

  public void setCurrentDataResolver(IDataResolver pDataResolver) {
    fDataResolver = pDataResolver;
  }

  /** Chemin du système de fichiers, ses propriétés système ({nom}) remplacées. */
  protected Path resolveAsPath(String pPath) {
    // normalize drops "." and ".." segments after the substitution, e.g. "a/./b/../c" becomes
    // "a/c".
    return Paths.get(replaceSystemProps(pPath)).normalize();
  }
}
