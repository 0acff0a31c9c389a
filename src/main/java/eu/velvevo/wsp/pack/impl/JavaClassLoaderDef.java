package eu.velvevo.wsp.pack.impl;

import eu.velvevo.fw.initapp.ScVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Chargeur de classes java déclaré par un pack : les ressources jar qu'il charge, au-dessus d'un
 * chargeur parent désigné par sa clé.
 */
public class JavaClassLoaderDef {

  protected String fKey;

  /**
   * Key of the parent loader, not the loader itself. Resolving it is up to whoever builds the
   * loader.
   */
  protected String fParentClassLoader;

  protected List<ResDef> fJars = new ArrayList<ResDef>();

  public JavaClassLoaderDef(String pKey, String pParentClassLoader) {
    fKey = pKey;
    fParentClassLoader = pParentClassLoader;
  }

  public String getKey() {
    return fKey;
  }

  public String getParentClassLoader() {
    return fParentClassLoader;
  }

  /** Ressources jar du chargeur, dans l'ordre de déclaration. */
  public List<ResDef> getJars() {
    // The live list is returned, so adding to it changes this definition.
    return fJars;
  }

  /**
   * Ressource jar (ou ensemble de jars) désignée par clé, version et langue ; includePaths liste
   * les jars retenus dans la ressource, null pour une ressource qui est elle-même un jar.
   */
  public static class ResDef {
    public String key;
    public ScVersion version;
    public String lang;
    public List<String> includePaths;

    public ResDef(String pKey, ScVersion pVersion, String pLang) {
      // A null includePaths marks a resource that is itself a jar.
      this(pKey, pVersion, pLang, null);
    }

    public ResDef(String pKey, ScVersion pVersion, String pLang, List<String> pIncludePaths) {
      key = pKey;
      version = pVersion;
      lang = pLang;
      includePaths = pIncludePaths;
    }
  }
}
