/*
 * Runs a reflected method of the parent page as one KSP object and acts on its result. hProceed
 * invokes fMethod on the page returned by hGetParentPage, passing the current context and this
 * object. The return type decides what happens next. A void return simply runs the method, and a
 * String return is printed to the page output. A Boolean return decides whether the child objects
 * run, while a primitive boolean or any other type raises an exception.
 */
package com.velvevo.s.fw.ksp;

import com.velvevo.s.fw.log.HLogMgr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WObjectMethodPage extends WObjectContainer {
  /**
   * The method to invoke. The no-argument constructor leaves it null, so it must be set before
   * hProceed is called.
   */
  protected Method fMethod = null;

  public WObjectMethodPage() {
  }
  public WObjectMethodPage(Method pMethod) {
    fMethod = pMethod;
  }
  /**
   * Exécution de la méthode de la classe fille mappée à la tige TITRE.
   *   La méthode doit avoir ces paramètres: 
   *    - Le contexte KSP de la page en cours
   *    - L'objet KSP courant
   * @param pContext contexte de la page KSP courante 
   */
  public void hProceed(HKspContextPage pContext) throws Exception {
    //Getting return type of the method
    Class returnType = fMethod.getReturnType();

    try {
      if (returnType == null || returnType == void.class) {
        Object[] oparam = new Object[2];
        oparam[0] = pContext;
        oparam[1] = this;
        // The argument array matches a signature of (HKspContextPage, WObjectMethodPage), and any
        // result is ignored.
        fMethod.invoke(hGetParentPage(), oparam);
      } else if (returnType.equals(String.class)) {
        Object[] oparam = new Object[2];
        oparam[0] = pContext;
        oparam[1] = this;
        Object resultat = null;
        resultat = fMethod.invoke(hGetParentPage(), oparam);
        // A null or empty result prints nothing, while a result of "abc" writes abc to the page
        // output.
        if (resultat != null && ((String) resultat).length() > 0)
          pContext.hGetOutput().print((String) resultat);
      } else if (returnType.equals(Boolean.class)) {
        Object[] oparam = new Object[2];
        oparam[0] = pContext;
        oparam[1] = this;
        // Only Boolean.TRUE runs the contained objects through WObjectContainer.hProceed, and
        // FALSE skips them.
        if (((Boolean) fMethod.invoke(hGetParentPage(), oparam)).equals(Boolean.TRUE)) {
          super.hProceed(pContext);
        }
      } else if (returnType.equals(boolean.class)) {
        // This check throws before the method is ever invoked.
        throw HLogMgr.hNewException("La méthode " + fMethod.getDeclaringClass().getName() + "." + fMethod.getName() + " doit retourner un object Boolean et non un type primitif boolean.");
      } else {
        throw HLogMgr.hNewException("La méthode " + fMethod.getDeclaringClass().getName() + "." + fMethod.getName() + " renvoit le type " + returnType.getName() + " qui est inconnu dans WObjectMethodPage.hProceed");
      }
    } catch (InvocationTargetException e) {
      // Rethrows the exception raised inside the invoked method, not the reflection wrapper, with
      // a message naming the method added.
      throw (Exception) HLogMgr.hAddMessage(e.getTargetException(), "Exception lors de l'invocation de la méthode " + fMethod.getName() + ".");
    } catch (IllegalArgumentException e) {
      // This error arises when the arguments do not fit the method's parameters, and the message
      // states the required signature.
      throw (Exception) HLogMgr.hAddMessage(e, "Les paramètres de la méthode " + fMethod.getDeclaringClass().getName() + "." + fMethod.getName() + " doivent impérativement être : " + fMethod.getName() + "(HKspContextPage pContext, WObjectMethodPage pCurrentObject).");
    }
  }
}
