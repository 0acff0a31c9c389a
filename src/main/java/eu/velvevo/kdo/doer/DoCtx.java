package eu.velvevo.kdo.doer;

import eu.velvevo.gen.kdo.KdoGenContext;
import eu.velvevo.kdo.gen.DoSiteMgrBase;
import eu.velvevo.kdo.gen.IKdoGenInternal;
import eu.velvevo.kdo.material.IMaterial;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Contexte d'exécution des doers d'un site KDO : la matière racine, le générateur, le gestionnaire
 * du site, le contexte de génération et les doers, chargés par leur nom de classe.
 */
public class DoCtx {

  protected final IMaterial fRoot;
  protected final IKdoGenInternal fGenerator;
  protected final DoSiteMgrBase fSiteMgr;
  protected final ClassLoader fClassLoader;
  protected final KdoGenContext fGenCtx;

  /** Doers déjà chargés, par nom. */
  protected final Map<String, Object> fDoers = new HashMap<String, Object>();

  public DoCtx(IMaterial pRoot, IKdoGenInternal pGenerator, DoSiteMgrBase pSiteMgr, ClassLoader pClassLoader, KdoGenContext pGenCtx) {
    fRoot = pRoot;
    fGenerator = pGenerator;
    fSiteMgr = pSiteMgr;
    // Falls back to the loader of DoCtx itself, so doer() always has a loader for Class.forName.
    fClassLoader = pClassLoader != null ? pClassLoader : DoCtx.class.getClassLoader();
    fGenCtx = pGenCtx;
  }

  public IMaterial getRoot() {
    return fRoot;
  }

  public IKdoGenInternal getGenerator() {
    return fGenerator;
  }

  public DoSiteMgrBase getSiteMgr() {
    return fSiteMgr;
  }

  public ClassLoader getClassLoader() {
    return fClassLoader;
  }

  public KdoGenContext getGenCtx() {
    return fGenCtx;
  }

  /**
   * Doer de nom pName : la classe de ce nom, chargée par le class loader du site, une instance par
   * contexte (l'objet singleton d'une classe Kotlin "object"). Null si pName est null ou si la
   * classe n'existe pas.
   */
  public Object doer(String pName) throws Exception {
    if (pName == null) return null;
    // The cache key is pName as given, not trimmed, so names that differ only by surrounding
    // spaces are cached separately.
    Object vDoer = fDoers.get(pName);
    if (vDoer != null) return vDoer;
    Class<?> vClass;
    try {
      // initialize=true runs the static initializers, which a Kotlin "object" needs for its
      // INSTANCE field to be set.
      vClass = Class.forName(pName.trim(), true, fClassLoader);
    } catch (ClassNotFoundException e) {
      // A missing class is not cached, so later calls look it up again.
      return null;
    }
    vDoer = xNewDoer(vClass);
    fDoers.put(pName, vDoer);
    return vDoer;
  }

  protected Object xNewDoer(Class<?> pClass) throws Exception {
    try {
      Field vInstance = pClass.getField("INSTANCE");
      // Only a public static INSTANCE field of the class's own type counts as a singleton;
      // anything else falls through to the constructor.
      if (Modifier.isStatic(vInstance.getModifiers()) && vInstance.getType() == pClass) return vInstance.get(null);
    } catch (NoSuchFieldException e) {
      // Pas un "object" Kotlin : instance par le constructeur sans paramètre.
    }
    // Needs a constructor without parameters; a class without one makes doer() throw.
    return pClass.getDeclaredConstructor().newInstance();
  }
}
