package eu.velvevo.wsp.lifecycle.context;

import eu.velvevo.core.dialog.ContextWrapperBase;
import eu.velvevo.core.dialog.IContext;

import java.util.Map;

/**
 * Contexte du dialogue d'une transition de cycle de vie : il enveloppe le contexte de l'appelant et
 * porte les paramètres de la transition. Les actions le retrouvent par
 * <code>getContext().getAdapted(ContextLcTransition.class)</code>.
 */
public class ContextLcTransition extends ContextWrapperBase {

  /**
   * Stays null until it is set, so actions must handle null parameters.
   */
  protected Map<String, Object> fTransitionParams = null;

  public ContextLcTransition(IContext pWrapped) {
    super(pWrapped);
  }

  /** Les paramètres de la transition, ou null s'il n'y en a pas. */
  public Map<String, Object> getTransitionParams() {
    return fTransitionParams;
  }

  public void setTransitionParams(Map<String, Object> pTransitionParams) {
    // The map is kept as given, so later changes made by the caller are seen here.
    fTransitionParams = pTransitionParams;
  }

}
