package eu.velvevo.commons.util.lang;

/**
 * Chargement des classes nommees dans les fichiers de configuration (loaders, handlers, mutators).
 */
public class ClassLoading {

  /**
   * Chargeur des classes de l'application : celui qui a charge ce code (la webapp dans un
   * conteneur de servlets).
   */
  public static ClassLoader getScenariClassLoader() {
    return ClassLoading.class.getClassLoader();
  }

  /**
   * Chargeur a utiliser pour une classe nommee : le chargeur de contexte du thread courant s'il
   * est defini, sinon celui de l'application.
   */
  public static ClassLoader getClassLoader() {
    // The thread's context class loader is null on some threads. The application loader is the
    // fallback.
    ClassLoader vLoader = Thread.currentThread().getContextClassLoader();
    return vLoader != null ? vLoader : getScenariClassLoader();
  }

  /**
   * Charge et initialise la classe par getClassLoader(). Le type rendu est brut pour que
   * l'appelant l'affecte au type de classe qu'il attend.
   */
  @SuppressWarnings("rawtypes")
  public static Class forName(String pClassName) throws ClassNotFoundException {
    // true runs the class's static initializers when it is loaded.
    return Class.forName(pClassName, true, getClassLoader());
  }
}
