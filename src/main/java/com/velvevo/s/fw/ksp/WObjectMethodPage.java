package com.velvevo.s.fw.ksp;

import com.velvevo.s.fw.log.HLogMgr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * zMethod in a class java are special objects because they are executed only if they are called in a page Ksp.<BR>
 * The java method zMethodName is called in the page with <BR> <%MethodName%><BR>
 * <BR>The used library overloads the ancestor library with all methods z of a class.<BR> A method z declared in a
 * page class is available only in this page and its child objects. The source code of method
 * is: public String zMethod1(HKspContextPage, WObjectMethodPage)
 */
public class WObjectMethodPage extends WObjectContainer {

  protected Method fMethod = null;

  /**
   *  Empty constructor called by the library.
   */
  public WObjectMethodPage() {
  }

  /**
   * Call instantiate 
   * @param pMethode Method to be instantiate
   */
  public WObjectMethodPage(Method pMethode) {
    super();
    fMethod = pMethode;
  }

  public void hProceed(HKspContextPage pAPageContext) throws Exception {
    // A void method reports void.class, never null.
    Class lClass = fMethod.getReturnType();
    try {
      if (lClass == null || lClass == void.class) {
        Object[] lParam = { pAPageContext, this };
        fMethod.invoke(hGetParentPage(), lParam);
      } else if (lClass.equals(String.class)) {
        Object[] lParam = { pAPageContext, this };
        String lEvent = null;
        lEvent = (String) fMethod.invoke(hGetParentPage(), lParam);
        if ((lEvent != null) && (lEvent.length() > 0)) {
          pAPageContext.hGetOutput().print(lEvent);
        }
      } else if (lClass.equals(Boolean.class)) {
        Object[] lParam = { pAPageContext, this };
        Boolean lResult = null;
        lResult = (Boolean) fMethod.invoke(hGetParentPage(), lParam);
        // A null Boolean result throws NullPointerException here.
        if (lResult.equals(Boolean.TRUE)) {
          // Only when TRUE is the contained content rendered, which makes the method act as a
          // conditional block.
          super.hProceed(pAPageContext);
        } // else si False on ne fait rien.
      } else {
        if (lClass.equals(Boolean.TYPE)) {
          throw HLogMgr.hNewException(
            "La méthode "
            + fMethod.getDeclaringClass().getName()
            + "."
            + fMethod.getName()
            + " doit retourner un object Boolean et non un type primitif boolean.");
        } else {
          throw HLogMgr.hNewException(
            "La méthode "
            + fMethod.getDeclaringClass().getName()
            + "."
            + fMethod.getName()
            + " renvoit le type "
            + lClass.getName()
            + " qui est inconnu dans WObjectMethodPage.hProceed");
        }
      }
    }
    catch (InvocationTargetException e) {
      // The exception thrown inside the invoked method is rethrown instead of its reflective
      // wrapper.
      throw (Exception) HLogMgr.hAddMessage(e.getTargetException(), "Exception lors de l'invocation de la méthode " + fMethod.getName() + ".");
    }
    catch (IllegalArgumentException e) {
      throw (Exception) HLogMgr.hAddMessage(
        e,
        "Les paramètres de la méthode "
        + fMethod.getDeclaringClass().getName()
        + "."
        + fMethod.getName()
        + " doivent impérativement être : "
        + fMethod.getName()
        + "(HKspContextPage pContext, WObjectMethodPage pCurrentObject).");
    }
  }
}
