package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.fw.pools.PoolBuffers;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.webmacro.Broker;
import org.webmacro.Context;
import org.webmacro.FastWriter;
import org.webmacro.Template;
import org.webmacro.engine.StringTemplate;

/**
 * Donnée dont la valeur est un script WebMacro, évalué à chaque lecture avec les variables vDialog
 * (le dialogue), vAgent (le contexte de la lecture : l'agent, ou le service) et vArguments (s'il y
 * en a). Le script est la valeur déclarée (type "webmacro-dynamique"), ou celui qu'une donnée
 * "xsl-webmacro" produit pour un composant (voir {@link WDonneeXslWebMacro}).
 */
public class WDonneeWebMacroDynamique extends WDonnee implements Cloneable {

  private static final long serialVersionUID = -3164873051870352711L;

  /** Le moteur WebMacro partagé par ces données, créé au premier usage. */
  protected static Broker sBroker = null;

  /** Le script compilé au premier usage. */
  protected transient Template fTemplate = null;

  public WDonneeWebMacroDynamique() {
  }

  /** Donnée du composant pComposant dont le script est pScript. */
  public WDonneeWebMacroDynamique(IWComposant pComposant, String pScript) throws Exception {
    // The script is set as a value received from the component's type.
    xSetStaticValue(pComposant.hGetComposantType(), pScript);
  }

  public final int getLevel() throws Exception {
    // Level 3: the script runs on every read.
    return 3;
  }

  public final String getString(IHDialog pDialog, Object pContext, Object pArguments) throws Exception {
    // The pooled writer is returned even when the script fails.
    StringWriter vOut = PoolBuffers.popStringWriter();
    try {
      writeValue(vOut, pDialog, pContext, pArguments);
      // substring(0) copies the text out before the buffer goes back to the pool and is reused.
      return vOut.getBuffer().substring(0);
    } finally {
      PoolBuffers.freeStringWriter(vOut);
    }
  }

  public final void writeValue(Writer pWriter, IHDialog pDialog, Object pContext, Object pArguments) throws Exception {
    Template vTemplate = xGetTemplate();
    // A new Context is built per call, so variables from one read never carry into another.
    Context vContext = new Context(sBroker);
    vContext.put("vDialog", pDialog);
    vContext.put(NAMEVARINSCRIPT_AGENT, pContext);
    // vArguments is left undefined, not set to null, when there are no arguments.
    if (pArguments != null) vContext.put("vArguments", pArguments);
    ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
    // Rendered to bytes in UTF-8 and decoded with the same charset, so pWriter receives the text
    // unchanged.
    FastWriter vOut = sBroker.getFastWriter(vBytes, "UTF-8");
    vTemplate.write(vOut, vContext);
    vOut.close();
    pWriter.write(vBytes.toString("UTF-8"));
  }

  public final boolean isResRef(IHDialog pDialog, Object pContext, Object pArguments) throws Exception {
    return false;
  }

  public final String getUrlRes(IHDialog pDialog, Object pContext, Object pArguments) throws Exception {
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  /** Le même script sert à tous les composants : pas de clonage. */
  public final IAgentData wSetComposant(IWComposant pComposant, XPathContext pContext) throws Exception {
    return this;
  }

  /** Compile le script (fContent) à son premier usage ; une erreur de syntaxe est levée ici. */
  protected synchronized Template xGetTemplate() throws Exception {
    // The instance lock ensures the script is parsed once per data. The class lock guards the
    // shared sBroker across instances.
    if (fTemplate == null) {
      synchronized (WDonneeWebMacroDynamique.class) {
        if (sBroker == null) sBroker = Broker.getBroker();
      }
      Template vTemplate = new StringTemplate(sBroker, fContent);
      vTemplate.setName(getClass().getName());
      vTemplate.parse();
      // Assigned only after parse succeeds. After a syntax error fTemplate stays null, so each
      // later read parses again and fails again.
      fTemplate = vTemplate;
    }
    return fTemplate;
  }
}
