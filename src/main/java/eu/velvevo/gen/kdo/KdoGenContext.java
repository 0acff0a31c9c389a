/*
 * Wraps an IContext so that it also carries the root material, a class loader and the generator.
 * Both KDO generators reach this object through getAdapted(KdoGenContext.class). Any other
 * interface request goes to the wrapped context.
 */
package eu.velvevo.gen.kdo;

import com.velvevo.m.ge.context.ICtxAdapterGen;

import eu.velvevo.core.dialog.ContextWrapperBase;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.gen.IGen;
import eu.velvevo.kdo.material.IMaterial;

public class KdoGenContext extends ContextWrapperBase implements ICtxAdapterGen {
  public IMaterial fRoot;
  /**
   * Null until setGenerator is called.
   */
  protected IGen fGenerator;
  protected ClassLoader fClassLoader;
  
  public KdoGenContext( IContext pWrappedContext, IMaterial pRoot, ClassLoader pClassLoader) {
    super( pWrappedContext);
    fRoot = pRoot;
    // A null loader falls back to this class's loader, so getClassLoader never returns null.
    fClassLoader = pClassLoader != null? pClassLoader : KdoGenContext.class.getClassLoader();
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted( Class<T> pInterface){
    // Both interfaces return this wrapper itself, not the wrapped context.
    if( pInterface == ICtxAdapterGen.class) return (T) this;
    if( pInterface == KdoGenContext.class) return (T) this;
    return super.getAdapted( pInterface);
  }

  
  public IMaterial getRoot(){
    return fRoot;
  }
  
  public ClassLoader getClassLoader(){
    return fClassLoader;
  }
  
  @Override
  public IGen getGenerator(){
    return fGenerator;
  }

  @Override
  public void setGenerator( IGen pGenerator){
    fGenerator = pGenerator;
  }
}
