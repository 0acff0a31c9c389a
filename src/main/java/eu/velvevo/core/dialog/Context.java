package eu.velvevo.core.dialog;

import com.velvevo.m.co.context.HContextInteractif;
import com.velvevo.m.co.user.IUser;

import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.universe.execframe.IExecFrame;

/**
 * Contexte de base : un utilisateur, un univers et des tampons (ceux de {@link HContextInteractif}).
 * Il ne s'adapte qu'aux types qu'il implémente.
 */
public class Context extends HContextInteractif implements IContext {

  protected IUniverse fUniverse = null;

  /** Environnement d'exécution au nom duquel le traitement s'exécute, null s'il n'y en a pas. */
  protected IExecFrame fContextExecFrame = null;

  public Context() {
  }

  @Override
  public IUser getContextUser() {
    return hGetUser();
  }

  public void setContextUser(IUser pUser) {
    wSetUser(pUser);
  }

  @Override
  public IUniverse getUniverse() {
    return fUniverse;
  }

  public void setUniverse(IUniverse pUniverse) {
    fUniverse = pUniverse;
  }

  public IExecFrame getContextExecFrame() {
    return fContextExecFrame;
  }

  public void setContextExecFrame(IExecFrame pExecFrame) {
    fContextExecFrame = pExecFrame;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return pInterface.isInstance(this) ? (T) this : null;
  }
}
