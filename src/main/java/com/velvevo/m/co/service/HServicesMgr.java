package com.velvevo.m.co.service;

import eu.velvevo.fw.log.LogMgr;

/**
 * Fournit les loaders des services déclarés dans les fichiers univers : le type d'un élément
 * &lt;service&gt; est le nom de la classe de son loader.
 */
public class HServicesMgr {

  private HServicesMgr() {
  }

  /**
   * Nouveau loader pour ce type de service (un loader par élément service, les loaders gardant
   * l'état de leur lecture).
   * @param pType nom de classe d'un {@link IWServiceLoader} ayant un constructeur sans argument.
   */
  public static IWServiceLoader hGetLoader(String pType) throws Exception {
    // A null or empty type fails here with a message rather than inside Class.forName.
    if (pType == null || pType.length() == 0) throw LogMgr.newException("Le type du service n'est pas renseigné.");
    Class<?> vClass;
    try {
      vClass = Class.forName(pType);
    } catch (ClassNotFoundException e) {
      throw (Exception) LogMgr.addMessage(e, "Le loader de service '%s' n'existe pas.", pType);
    }
    // Checked before instantiation, so no constructor of an unrelated class runs and the cast
    // below cannot fail.
    if (!IWServiceLoader.class.isAssignableFrom(vClass)) throw LogMgr.newException("La classe '%s' n'est pas un loader de service (IWServiceLoader).", pType);
    // Requires a no-argument constructor; exceptions thrown by the constructor propagate to the
    // caller.
    return (IWServiceLoader) vClass.getDeclaredConstructor().newInstance();
  }
}
