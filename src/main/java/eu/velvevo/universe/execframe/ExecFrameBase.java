package eu.velvevo.universe.execframe;

import com.velvevo.m.co.univers.IWUnivers;

/**
 * Code and owning universe are fixed at construction and have no setters here.
 */
public abstract class ExecFrameBase implements IExecFrame {
  
  /** Code pour référencer l'environnement de tourrage. */
  protected String fCode;

  /** Univers propriétaire de l'environnement de tourrage. */
  protected IWUnivers fUniverse;
  
  /**
   * Construit l'ExecFrame.
   * @param pUniverse l'univers qui le possède.
   * @param pCode le code de l'environnement.
   */
  public ExecFrameBase(IWUnivers pUniverse, String pCode) {
    this.fUniverse = pUniverse;
    this.fCode = pCode;
  }
  
  @Override
  public String getCode() {
    return this.fCode;
  }
  
  @Override
  public IWUnivers getUniverse() {
    return fUniverse;
  }

}
