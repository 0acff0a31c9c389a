/*
 * Declares a registry of class loaders, keyed and built from jar lists and parent keys, that can
 * be closed to release them.
 */
package eu.velvevo.wsp.res;

import java.io.Closeable;
import java.nio.file.Path;
import java.util.List;

public interface IClassLoaderMgr extends Closeable {

  ClassLoader getClassLoader(String pKeyUri);

  void removeClassLoader(String pKeyUri);

  void addClassLoader(String pKeyUri, String pParentKeyUri, List<Path> pJars);

}
