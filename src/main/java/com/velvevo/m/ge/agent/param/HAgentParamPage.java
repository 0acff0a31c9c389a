/*
 * Agent for a parameter page that exposes the page content and sub-page data of its
 * WComposantParamPage component and uses HDialogParamPage as its dialog class. As a computor it
 * only resolves "res:" references, turning them into a URL built from the "source" service URL
 * followed by the resolved alias. Any other string reference yields IComputedData.NULL, and a null
 * or non-string reference raises an exception. The string and node forms both go through
 * computeAsData, so the reference rules are the same for all three results.
 */
package com.velvevo.m.ge.agent.param;

import com.velvevo.m.co.agent.HAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.DataVolatileString;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.sourcedav.WServiceSourceDav;
import com.velvevo.m.ge.composant.param.WComposantParamPage;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.ThreadExecFrame;

import org.w3c.dom.Node;

public class HAgentParamPage extends HAgent implements IWAgentComputor {
  
  /**
   * Constructeur
   * 
   * @param aComposant Le composant associé à l'agent
   * @param aInst L'instance qui détient l'agent
   */
  public HAgentParamPage(IWComposant aComposant, IWInstFormation aInst) {
    super(aComposant, aInst);
  }

  /**
   * Returns the component's data object unevaluated; HDialogParamPage evaluates the same data
   * against a dialog to get text.
   */
  public IAgentData hGetContent() {
    return ((WComposantParamPage)fComposant).hGetContent();
  }

  public IAgentData hGetSubPages() {
    return ((WComposantParamPage)fComposant).hGetSubPages();
  }

  @Override
  protected Class xGetClassDialog() {
    return HDialogParamPage.class;
  }

  @Override
  public String resolveAlias(String aAlias) throws Exception {
    if (aAlias.startsWith("reih:")) {
    }
    return super.resolveAlias(aAlias);
  }

  @Override
  public final IComputedData computeAsData(IHDialog aDialog, Object aRefCalcul) throws Exception {
    String ress = null;
    if (aRefCalcul == null) {
      // A null reference fails at once, before the type check, with a message listing accepted
      // reference forms.
      throw LogMgr.newException(
          "Impossible de calculer le résultat dans l'agent "
          + this
          + " car l'argument passé pour le calcul du résultat est null. Un argument de type String est obligatoire. Exemples : 'act:', 'att:act', 'res:monImage.gif'");
    }
    if (aRefCalcul instanceof String) {
      ress = (String)aRefCalcul;
      if (ress.startsWith("res:")) {
        // Drops the four-character prefix, so "res:monImage.gif" becomes "monImage.gif" before
        // alias resolution.
        ress = ress.substring(4);
        String urlService = null;
        IWService service = aDialog.hGetUnivers().hGetService("source");
        // The URL is read from the service only when the "source" service is a WServiceSourceDav.
        if (service != null && service instanceof WServiceSourceDav) {
          urlService = ((WServiceSourceDav) service).hGetUrlService(aDialog);
        }
        // Otherwise the current thread's exec frame builds the URL from whatever service was
        // found.
        if (urlService == null)
          urlService = ThreadExecFrame.getExecFrame().buildUrlService(service);
        // The result is the plain concatenation of the base URL and the resolved resource path,
        // with no separator added here.
        return new DataVolatileString(urlService.concat(resolveAlias(ress)));
      } else {
        // Strings without the "res:" prefix, such as "act:" or "att:act", give the NULL data
        // rather than an error.
        return IComputedData.NULL;
      }
    }
    throw LogMgr.newException("Impossible de calculer le résultat dans l'agent " + this + " car l'argument passé pour le calcul du résultat n'est pas de type String.");
  }

  @Override
  public String computeAsString(IHDialog aDialog, Object aRefCalcul) throws Exception {
    return computeAsData(aDialog, aRefCalcul).getString();
  }

  @Override
  public Node computeAsNode(IHDialog aDialog, Object aRefCalcul) throws Exception {
    return computeAsData(aDialog, aRefCalcul).getNode();
  }


}
