/*
 * Computes a value at request time from the result of an agent, dialog or service named in the
 * content's query-string parameters. xGetDonneeResultat parses these parameters once, then checks
 * agent, dialogue and service in that order. The first parameter present decides the outcome, even
 * when it yields IHDonneeCalculate.NULL. hCalculate, hGetValue and hWriteValue all call it, so
 * each call recomputes the result. When components are serializable, wSetComposant replaces this
 * object with an XDonneeRenvoi, and xInitDonneeFc registers it with the component.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HParamsQueryString;

import java.io.Writer;

import org.w3c.dom.Element;

public class WDonneeResultatDynamique extends WDonnee implements Cloneable {

  public static final String PARAM_AGENT = "agent";
  public static final String PARAM_SERVICE = "service";
  public static final String PARAM_DIALOGUE = "dialogue";
  public static final String PARAM_ARGUMENTS = "arguments";

  /**
   * Parsed from fContent on first use. Because the field is transient, it is null after
   * deserialization and is parsed again.
   */
  protected transient HParamsQueryString fParams = null;

  private static final long serialVersionUID = -1875973614208707162L;


  public IHDonneeCalculate hCalculate(IHDialog pDialog, Object pContext, Object pContexteDefaut) throws Exception {
    return this.xGetDonneeResultat(pDialog, pContext, pContexteDefaut);
  }

  public int hGetLevel() throws Exception {
    // Level 3, against 1 for fixed and null data.
    return 3;
  }

  public final String hGetValue(IHDialog pElement, Object pContext, Object pContexteDefaut) throws Exception {
    return this.xGetDonneeResultat(pElement, pContext, pContexteDefaut).hGetValue();
  }

  public final boolean hIsRessourceRef(IHDialog pElement, Object pContext, Object pContexteDefaut) throws Exception {
    return false;
  }

  public final String hGetUrlRessource(IHDialog pElement, Object pContext, Object pContexteDefaut) throws Exception {
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  public final void hWriteValue(Writer out, IHDialog pElement, Object pContext, Object pContexteDefaut) throws Exception {
    this.xGetDonneeResultat(pElement, pContext, pContexteDefaut).hWriteValue(out);
  }

  public final IWADonnee wSetComposant(IWComposant pComposant, Element pNoeud, IHSource pSource) throws Exception {
    if (pComposant.hGetUnivers().hGetContenuMgr().hIsComposantsSerializable(pComposant)) {
      return new XDonneeRenvoi(pComposant, this);
    }
    return this;
  }


  protected final IHDonneeCalculate xGetDonneeResultat(IHDialog pDialogue, Object pContext, Object pContexteDefaut) throws Exception {
    if (this.fParams == null) {
      this.fParams = new HParamsQueryString(this.fContent);
    }

    // When present, the arguments parameter replaces the default context supplied by the caller.
    Object arguments = this.fParams.hGetValue(WDonneeResultatDynamique.PARAM_ARGUMENTS);
    if (arguments == null) arguments = pContexteDefaut;

    String nomAgent = this.fParams.hGetValue(WDonneeResultatDynamique.PARAM_AGENT);
    IWAgent agent;
    // An agent is looked up by reference only in an IWAgent context; in any other context this is
    // an error. An agent that cannot give a result yields NULL.
    if (nomAgent != null) {
      if (pContext instanceof IWAgent) {
        agent = ((IWAgent) pContext).hGetAgentParRef(nomAgent);
        if ((agent != null) && (agent instanceof IWAgentAvecResultat)) {
          return ((IWAgentAvecResultat) agent).hGetResultat(pDialogue, arguments);
        }
        return IHDonneeCalculate.NULL;
      } else throw HLogMgr.hNewException("Impossible d'accéder à un agent dans le contexte de service.");
    }

    String nomDialogue = this.fParams.hGetValue(WDonneeResultatDynamique.PARAM_DIALOGUE);
    if (nomDialogue != null) {
      // The named dialog is reached from the current one. An agent dialog asks its agent, and a
      // service dialog asks its service, each passing the named dialog rather than the current
      // one.
      IHDialog dlg = pDialogue.hGoTo(nomDialogue);
      if (dlg != null) {
        if (dlg instanceof IWADialog) {
          agent = ((IWADialog) dlg).hGetAgent();
          if ((agent != null) && (agent instanceof IWAgentAvecResultat)) {
            return ((IWAgentAvecResultat) agent).hGetResultat(dlg, arguments);
          }
        } else if (dlg instanceof IWSDialog) {
          IWService service = ((IWSDialog) dlg).hGetService();
          if ((service != null) && (service instanceof IWServiceAvecResultat)) {
            return ((IWServiceAvecResultat) service).hGetResultat(dlg, arguments);
          }
        }
      }
      return IHDonneeCalculate.NULL;
    }

    String nomService = this.fParams.hGetValue(WDonneeResultatDynamique.PARAM_SERVICE);
    if (nomService != null) {
      // Unlike the dialogue case, only a service dialog counts here; a null or agent dialog gives
      // NULL.
      IHDialog dlg = pDialogue.hGoTo(nomService);
      if (dlg instanceof IWSDialog) {
        IWService service = ((IWSDialog) dlg).hGetService();
        if ((service != null) && (service instanceof IWServiceAvecResultat)) {
          return ((IWServiceAvecResultat) service).hGetResultat(dlg, arguments);
        }
      }
      return IHDonneeCalculate.NULL;
    }
    // When none of the three parameters is present, the result is NULL.
    return IHDonneeCalculate.NULL;
  }

  protected final void xInitDonneeFc(IHComposantType pComposant) throws Exception {
    if (pComposant.hGetUnivers().hGetContenuMgr().hIsComposantsSerializable(pComposant)) {
      pComposant.wGetRefDonnee(this);
    }
  }

}
