package eu.velvevo.core.dialog;

import com.velvevo.m.co.user.IUser;

import eu.velvevo.core.universe.IUniverse;

/**
 * Contexte qui en enveloppe un autre pour lui ajouter un adaptateur (contexte de génération, de
 * transition...) : tout est délégué au contexte enveloppé, sauf getAdapted qui répond d'abord par
 * ce contexte s'il est du type demandé.
 */
public abstract class ContextWrapperBase implements IContext {

  protected IContext fWrapped;

  public ContextWrapperBase(IContext pWrapped) {
    fWrapped = pWrapped;
  }

  public IContext getWrappedContext() {
    return fWrapped;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Testing this first lets a wrapper hide an adapter of the same type deeper down; with nested
    // wrappers, the outermost match answers.
    if (pInterface.isInstance(this)) return (T) this;
    return fWrapped.getAdapted(pInterface);
  }

  @Override
  public IUser getContextUser() {
    // User, universe and buffers all stay those of the wrapped context, so buffers set through the
    // wrapper are seen through it as well.
    return fWrapped.getContextUser();
  }

  @Override
  public IUniverse getUniverse() {
    return fWrapped.getUniverse();
  }

  @Override
  public IUser hGetUser() {
    return fWrapped.hGetUser();
  }

  @Override
  public void wSetUser(IUser pUser) {
    fWrapped.wSetUser(pUser);
  }

  @Override
  public Object hGet(String pName) {
    return fWrapped.hGet(pName);
  }

  @Override
  public void putBuffer(String pBufferName, Object pBuffer) {
    fWrapped.putBuffer(pBufferName, pBuffer);
  }

  @Override
  public Object removeBuffer(String pBufferName) {
    return fWrapped.removeBuffer(pBufferName);
  }

  @Override
  public Object getBuffer(String pBufferName) {
    return fWrapped.getBuffer(pBufferName);
  }

  @Override
  public Object getEntryBuffer(String pBufferName, Object pKey) {
    return fWrapped.getEntryBuffer(pBufferName, pKey);
  }

  @Override
  public boolean setEntryBuffer(String pBufferName, Object pKey, Object pValue) throws Exception {
    return fWrapped.setEntryBuffer(pBufferName, pKey, pValue);
  }
}
