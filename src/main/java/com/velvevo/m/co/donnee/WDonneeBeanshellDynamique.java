/*
 * Data whose static content is a Beanshell script. The script is evaluated once, on first use, and
 * the code records which of getString, writeValue and getNode it defines. The public getString,
 * writeValue and getNode each call the matching script method when it exists. Otherwise they
 * derive their result from one of the other methods the script defines. The interpreter and the
 * three flags are the state all of these share, and the x* invokers rely on xLoadScript having run
 * first.
 */
package com.velvevo.m.co.donnee;

import bsh.Interpreter;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;
import eu.velvevo.fw.pools.PoolBuffers;

import java.io.StringWriter;
import java.io.Writer;

import org.w3c.dom.Node;

public class WDonneeBeanshellDynamique extends WDonnee implements Cloneable {
  public static TracePoint sTrace = TraceMgr.register(WDonneeBeanshellDynamique.class.getName(),"Trace les executions des données Beanshell dynamiques.");

  /** Interpreteur Beanshell associé au script, créé au premier usage */
  protected transient Interpreter fInterpreter = null;
  /** Methode getString(dialog, context, this) définie par le script */
  protected boolean fGetString = false;
  /** Methode writeValue(out, dialog, context, this) définie par le script */
  protected boolean fWriteValue = false;
  /** Methode getNode(dialog, context, this) définie par le script */
  protected boolean fGetNode = false;

  public WDonneeBeanshellDynamique() {
  }


  /**
   * Stores the script text as static content through the component's type; nothing is evaluated
   * until first use.
   */
  public WDonneeBeanshellDynamique(IWComposant pvComposant, String pvs) throws Exception {
    super();
    xSetStaticValue(pvComposant.hGetComposantType(), pvs);
  }

  @Override
  public final int getLevel() throws Exception {
    return 3;
  }

  @Override
  public final String getString(IHDialog pvDialog, Object pvContext, Object pvThis) throws Exception {
    xLoadScript(pvDialog);
    // The order of preference is the script's getString, then its writeValue captured into a
    // buffer, then its getNode serialized according to the mime. For example, a script defining
    // only writeValue gets its written text returned here. A script defining none of the three
    // yields "".
    if (fGetString) {
      return xGetString(pvDialog, pvContext, pvThis);
    } else if (fWriteValue) {
      //Utilisation d'un pooling de buffers
      StringWriter out = PoolBuffers.popStringWriter();
      try {
        xWriteValue(out, pvDialog, pvContext, pvThis);
        // The text is copied out before the finally block hands the buffer back to the pool; the
        // buffer is also released when the script throws.
        return out.getBuffer().substring(0);
      } finally {
        PoolBuffers.freeStringWriter(out);
      }
    } else if (fGetNode){
      // The helper serializes the node returned by this class's getNode, which in this branch
      // calls the script's getNode.
      return HDonneeUtils.hGetStringFromNode(this, pvDialog, pvContext, pvThis);
    }
    return "";
  }

  /**
   * Requires fInterpreter to be set; if the script's getString returns something other than a
   * String, the cast throws.
   */
  public final String xGetString(IHDialog pvDialog, Object pvContext, Object pvThis) throws Exception {
    Object vcall = fInterpreter.getNameSpace().getGlobal(fInterpreter).invokeMethod("getString", new Object[] { pvDialog, pvContext, pvThis });
    return (String) vcall;
  }

  @Override
  public final String getUrlRes(IHDialog pvContext, Object pvThis, Object pvA) throws Exception {
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  @Override
  public final boolean isResRef(IHDialog pvContext, Object pvThis, Object pvA) throws Exception {
    return false;
  }

  @Override
  public final void writeValue(Writer pvOut, IHDialog pvContext, Object pvThis, Object pvA) throws Exception {
    xLoadScript(pvContext);
    // Uses the opposite order to getString, so writeValue is preferred here; if the script defines
    // none of the three methods, nothing is written.
    if (fWriteValue) {
      xWriteValue(pvOut, pvContext, pvThis, pvA);
    } else if (fGetString) {
      pvOut.write(xGetString(pvContext, pvThis, pvA));
    } else if (fGetNode){
      HDonneeUtils.hWriteFromNode(this, pvContext, pvThis, pvA, pvOut);
    }
  }

  public final void xWriteValue(Writer pvOut, IHDialog pvContext, Object pvThis, Object pvA) throws Exception {
    fInterpreter.getNameSpace().getGlobal(fInterpreter).invokeMethod("writeValue", new Object[] { pvOut, pvContext, pvThis, pvA });
  }

  /**
   * Every component shares this one instance, and with it the interpreter and the flags.
   */
  @Override
  public final IAgentData wSetComposant(IWComposant pvComposant, XPathContext pvContext) throws Exception {
    // Pas de clonage : la même instance est utilisée
    return this;
  }

  /**
   * Synchronized so that concurrent first calls evaluate the script only once. fInterpreter is
   * transient, so a deserialized copy rebuilds it on its next use.
   */
  protected synchronized void xLoadScript(IHDialog pvDialog) throws Exception {
    // Création unique de l'interpréteur, puis détection des méthodes définies
    // par le script : getString, writeValue, getNode
    if (fInterpreter == null) {
      fInterpreter = new Interpreter();
      fInterpreter.eval(fContent);
      String[] methodNames = fInterpreter.getNameSpace().getMethodNames();
      for (int i = 0; i < methodNames.length; i++) {
        String methodName = methodNames[i];
        if (methodName.equals("getString")) {
          fGetString = true;
        } else if (methodName.equals("writeValue")) {
          fWriteValue = true;
        } else if (methodName.equals("getNode")) {
          fGetNode = true;
        }
      }
    }
  }

  /**
   * Declared final and empty, so subclasses cannot add initialisation after the static value is
   * set.
   */
  @Override
  protected final void xInitDonneeFc(IHComposantType pvMetaComposant) throws Exception {
  }

  public Node xGetNode(IHDialog pvDialog, Object pvContext, Object pvThis) throws Exception {
    Object vcall = fInterpreter.getNameSpace().getGlobal(fInterpreter).invokeMethod("getNode", new Object[] { pvDialog, pvContext, pvThis });
    return (Node) vcall;
  }

  @Override
  public Node getNode(IHDialog pvDialog, Object pvContext, Object pvThis) throws Exception {
    xLoadScript(pvDialog);
    if (fGetNode) {
      return xGetNode(pvDialog, pvContext, pvThis);
    } else if (fWriteValue) {
      // Builds the node from this object's getString, which in this branch comes from the script's
      // writeValue or getString. With mime text/xml the string is parsed as a document, with
      // text/xml-fragment as a fragment, and otherwise it becomes a text node.
      return HDonneeUtils.hGetNodeFromString(this, pvDialog, pvContext, pvThis);
    } else if (fGetString) {
      return HDonneeUtils.hGetNodeFromString(this, pvDialog, pvContext, pvThis);
    }
    return null;
  }




}
