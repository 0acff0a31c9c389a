package eu.velvevo.universe;

import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

/**
 * handler de base pour initialiser des portions de la configuration d'un univers.
 * <br>Il  manipulera son univers courant par un setUniverse().
 */
public abstract class UniverseSubLoaderBase extends FragmentSaxHandlerBase {
  
  /**
   * Null until setUniverse is called; subloaders use it as soon as parsing starts, so it has to be
   * set first.
   */
  protected IWUnivers fUniverse = null;
  
  public void setUniverse(IWUnivers pUniverse) {
    fUniverse = pUniverse;
  }
}
