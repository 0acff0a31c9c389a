package com.velvevo.s.fw.ksp;

import com.velvevo.s.fw.log.HLogMgr;

import java.lang.reflect.Method;

/**
 * Classe de base des classes de PAGE KSP.
 * 
 * <p>Regarde toutes les méthodes déclarées de la classe dont le nom commence par "z"
 * et génère une instance de WObjectMethodPage pour chacune,
 * enregistrée dans la librairie sous le nom de la méthode sans ce préfixe.
 */
public class WObjectPage extends WObjectContainer implements IWKspPage {
  /////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //   Contructeur
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////////////
  public WObjectPage() {
    HKspLibrary library = null;
    // getDeclaredMethods skips inherited methods, so each page class registers only its own
    // z-methods.
    Method m[] = getClass().getDeclaredMethods();
    for (int i = 0; i < m.length; i++) {
      if (m[i].getName().startsWith("z")) {
        // The overlay is made only once and only if at least one z-method exists.
        if (library == null)
          library = hOverlayLibrary();
        try {
          // The name loses its "z" prefix: zTitle is registered as Title.
          library.hAddObjectInstance(m[i].getName().substring(1), new WObjectMethodPage(m[i]));
        } catch (Exception e) {
            // A failed registration is logged and skipped; construction goes on.
            HLogMgr.hPublishException(e);
        }
      }
    }
  }

  /**
   * {@inheritDoc} 
   * Here, it's itself.
   * 
   * @return this
   */
  public IWKspPage hGetParentPage() {
    // Ends the hGetParentPage walk up the container chain.
    return this;
  }

  /**
   * Sans parent, renvoie la variable utilisateur de la page portant ce nom (casse ignorée).
   */
  public Object wGetObject(HKspContextPage pContext, Object pKey) {
    Object result = null;
    if (fParent != null) 
      result = fParent.wGetObject(pContext, pKey);
    else if (pKey instanceof String)
      result = pContext.hGetUserVars().hGetVarIgnoreCase((String)pKey);
    return result;
  }

}
