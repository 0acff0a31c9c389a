/*
 * Keeps class loader definitions, each a jar list plus an optional parent key, and builds a
 * URLClassLoader from a definition on first request, caching it by key. A parent key is resolved
 * through the same lookup, so chains are built parent-first. Dropping a built loader also drops
 * the built loaders whose definition names it as parent. All public methods synchronize on the
 * manager, and the recursive calls re-enter that monitor because Java monitors are reentrant.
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

public class ClassLoaderMgr  implements IClassLoaderMgr {


  /**
   * Registered definitions by key; removal and close leave them in place, so a dropped loader can
   * be built again.
   */
  protected Map<String, ClsLoaderDef> fAvailClsLoaders = new HashMap<>();

  static class ClsLoaderDef {
    List<Path> jars;
    String parentKey;
    public ClsLoaderDef(List<Path> pJars, String pParentKey) {
      jars = pJars;
      parentKey = pParentKey;
    }
  }
  /**
   * Built loaders by key; an entry exists only after getClassLoader has built it.
   */
  protected Map<String, ClassLoader> fClassLoaders = new HashMap<>();

  @Override
  public synchronized ClassLoader getClassLoader(String pKeyUri) {
    try {
      ClassLoader vClsLoader = fClassLoaders.get(pKeyUri);
      if (vClsLoader != null) return vClsLoader;
      ClsLoaderDef vClsLoaderDef = fAvailClsLoaders.get(pKeyUri);
      if (vClsLoaderDef != null) {
        // The recursive call builds and caches the parent first; without a parent key the loader
        // from ClassLoading is used.
        ClassLoader vParent = vClsLoaderDef.parentKey != null ? getClassLoader(vClsLoaderDef.parentKey) : ClassLoading.getClassLoader();
        URL[] vUrls = new URL[vClsLoaderDef.jars.size()];
        for(int i=0; i<vUrls.length; i++) {
          vUrls[i] = vClsLoaderDef.jars.get(i).toUri().toURL();
        }
        vClsLoader = new URLClassLoader(vUrls, vParent);
        fClassLoaders.put(pKeyUri, vClsLoader);
        return vClsLoader;
      }
      // No definition is registered under this key.
      return null;
    }catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public synchronized void removeClassLoader(String pKeyUri) {
    // Only the built loaders (this key's and those built on it) are dropped; definitions stay registered.
    ClassLoader vClsLoader = fClassLoaders.remove(pKeyUri);
    if(vClsLoader instanceof AutoCloseable) {
      try {
        ((AutoCloseable)vClsLoader).close();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
    // Cascades to children whose definition points at this key and that were built, since they
    // hold the closed loader as parent.
    for(Map.Entry<String, ClsLoaderDef> vDef : fAvailClsLoaders.entrySet()) if(pKeyUri.equals(vDef.getValue().parentKey) && fClassLoaders.containsKey(vDef.getKey())) removeClassLoader(vDef.getKey());
  }

  @Override
  public synchronized void addClassLoader(String pKeyUri, String pParentKeyUri, List<Path> pJars) {
    // Dropping the old built loader and its built children makes the next getClassLoader use the
    // new jars.
    removeClassLoader(pKeyUri);
    fAvailClsLoaders.put(pKeyUri, new ClsLoaderDef(pJars, pParentKeyUri));
  }

  @Override
  public synchronized void close() throws IOException {
    for(ClassLoader vClsLoader:fClassLoaders.values()) {
      if(vClsLoader instanceof AutoCloseable) {
        try {
          ((AutoCloseable)vClsLoader).close();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }
    fClassLoaders.clear();
  }
}
