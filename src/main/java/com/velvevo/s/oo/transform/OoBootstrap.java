package com.velvevo.s.oo.transform;

import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

/**
 * Connexion UNO à la suite bureautique, démarrée au premier besoin par le bootstrap UNO (qui lance
 * soffice) puis partagée par les transformations.
 */
public class OoBootstrap {

  protected static XComponentContext sContext = null;

  /**
   * The first call starts the office suite through Bootstrap.bootstrap and can block or throw.
   * Synchronized so concurrent first calls start it only once; a failure leaves sContext null, so
   * the next call tries again.
   */
  public static synchronized XComponentContext getContext() throws Exception {
    if (sContext == null) sContext = Bootstrap.bootstrap();
    return sContext;
  }

  /** Crée un service UNO par son nom. */
  public static Object createService(String pServiceName) throws Exception {
    XComponentContext vContext = getContext();
    return vContext.getServiceManager().createInstanceWithContext(pServiceName, vContext);
  }

  public static Object createDesktop() throws Exception {
    return createService("com.sun.star.frame.Desktop");
  }

  /** Le chargeur de documents du bureau. */
  public static XComponentLoader getComponentLoader() throws Exception {
    return UnoRuntime.queryInterface(XComponentLoader.class, createDesktop());
  }

}
