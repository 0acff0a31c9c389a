package eu.velvevo.universe.execframe;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

/**
 * handler de base pour initialiser des portions de la configuration d'un execFrame.
 * <br>Il  manipulera son execFrame courant par un setExecFrame().
 *
 */
public abstract class ExecFrameSubLoaderBase extends FragmentSaxHandlerBase {
  
  /**
   * Null until setExecFrame is called; the loader sets it just before handing the element to this
   * subloader.
   */
  protected IExecFrame fExecFrame = null;
  
  public void setExecFrame(IExecFrame pExecFrame) {
    fExecFrame = pExecFrame;
  }

}
