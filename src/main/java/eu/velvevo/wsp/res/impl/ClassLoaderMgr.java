/*
 * Keeps named class-loader definitions, each a list of jar paths and an optional parent key, and
 * builds URLClassLoaders from them lazily, caching one per key. A loader's parent is obtained
 * first through the same lookup, so chains of definitions resolve recursively. Removing or
 * redefining a key closes its cached loader and drops the cached loaders built on it, while
 * definitions stay and are rebuilt on demand. All public methods synchronize on the instance.
 */
package eu.velvevo.wsp.res.impl;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.wsp.res.IClassLoaderMgr;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassLoaderMgr implements IClassLoaderMgr {

  /**
   * Definitions by key; entries are replaced by addClassLoader but never removed.
   */
  protected Map<String, ClsLoaderDef> fAvailClsLoaders = new HashMap<>();
  /**
   * Built loaders by key, emptied by close while the definitions remain.
   */
  protected Map<String, ClassLoader> fClassLoaders = new HashMap<>();

  static class ClsLoaderDef {
    List<Path> jars;
    String parentKey;
    
    public ClsLoaderDef(List<Path> pJars, String pParentKey) {
      jars = pJars;
      parentKey = pParentKey;
    }
  }


  @Override
  public synchronized ClassLoader getClassLoader(String pKey) {
    try {
      ClassLoader vClsLoader = fClassLoaders.get(pKey);
      if(vClsLoader != null) return vClsLoader;
      ClsLoaderDef vClsLoaderDef = fAvailClsLoaders.get(pKey);
      if(vClsLoaderDef != null) {
        // Without a parent key the ClassLoading default loader is the parent; a parent key with no
        // definition yields null, which a URLClassLoader treats as the bootstrap loader.
        ClassLoader vParent = vClsLoaderDef.parentKey != null ? getClassLoader(vClsLoaderDef.parentKey) : ClassLoading.getScenariClassLoader();
        URL[] vUrls = new URL[vClsLoaderDef.jars.size()];
        for (int i = 0; i < vUrls.length; i++) {
          vUrls[i] = vClsLoaderDef.jars.get(i).toUri().toURL();
        }
        vClsLoader = new URLClassLoader(vUrls, vParent);
        fClassLoaders.put(pKey, vClsLoader);
        return vClsLoader;
      } else return null;
    } catch(Exception e) {
      // Checked exceptions, such as a malformed jar URL, are rethrown wrapped.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public synchronized void removeClassLoader(String pKey) {
    ClassLoader vClsLoader = fClassLoaders.remove(pKey);
    // Only closeable loaders are closed; a failure is logged and the removal continues.
    if(vClsLoader instanceof AutoCloseable) {
      try {
        ((AutoCloseable)vClsLoader).close();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
    // Loaders built with this one as parent are dropped too (recursively), so they get rebuilt on the new one.
    for(Map.Entry<String, ClsLoaderDef> vDef : fAvailClsLoaders.entrySet()) if(pKey.equals(vDef.getValue().parentKey) && fClassLoaders.containsKey(vDef.getKey())) removeClassLoader(vDef.getKey());
  }

  @Override
  public synchronized void addClassLoader(String pKey, String pParentKey, List<Path> pJars) {
    // Only the cached loaders (this key's and those built on it) are dropped. The next getClassLoader
    // call rebuilds them from the new definition.
    removeClassLoader(pKey);
    // Stored after the removal, so the next getClassLoader for this key builds from the new
    // definition.
    fAvailClsLoaders.put(pKey, new ClsLoaderDef(pJars, pParentKey));
  }

  @Override
  public synchronized void close() throws IOException {
    for(ClassLoader vClsLoader : fClassLoaders.values()) {
      if(vClsLoader instanceof AutoCloseable) {
        try {
          ((AutoCloseable)vClsLoader).close();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }
    // Definitions are kept, so getClassLoader after close builds fresh loaders.
    fClassLoaders.clear();
  }
  
}
