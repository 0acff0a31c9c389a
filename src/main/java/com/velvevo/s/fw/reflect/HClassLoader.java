package com.velvevo.s.fw.reflect;

/**
 * Charge des classes par leur nom avec le classloader de l'application qui crée cet objet (celui
 * de la servlet dans un conteneur) : le classloader du thread courant s'il est défini, sinon
 * celui de cette classe. Les classes sont initialisées, ce qui exécute leurs enregistrements
 * statiques.
 */
public class HClassLoader {

  protected ClassLoader fClassLoader = null;

  public HClassLoader() {
    // Captured once, at construction. Later calls use this loader whatever thread makes them.
    fClassLoader = Thread.currentThread().getContextClassLoader();
    if (fClassLoader == null) fClassLoader = HClassLoader.class.getClassLoader();
  }

  public Class hGetClass(String pClassName) throws ClassNotFoundException {
    // true runs the class's static initializers on first load. This is what triggers their static
    // registrations.
    return Class.forName(pClassName, true, fClassLoader);
  }
}
