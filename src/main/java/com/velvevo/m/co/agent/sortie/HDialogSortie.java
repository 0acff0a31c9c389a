package com.velvevo.m.co.agent.sortie;

import com.velvevo.m.co.agent.HADialog;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IComputedData;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.universe.execframe.httpservlet.ISenderHttpResponse;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dialogue d'un agent de sortie : l'action par défaut, Afficher, calcule le résultat de l'agent
 * (son résultat s'il en produit un, sinon sa valeur calculée), que le dialogue envoie lui-même en
 * réponse, avec le type mime du résultat, en UTF-8.
 */
public class HDialogSortie extends HADialog implements ISenderHttpResponse {

  public static final String CDACTION_AFFICHER = "Afficher";

  /** Résultat calculé par l'action Afficher. */
  protected IComputedData fResultat = null;

  @Override
  protected String wGetDefaultCdAction() {
    return CDACTION_AFFICHER;
  }

  @Override
  protected IHDialog xExecute() throws Exception {
    if (CDACTION_AFFICHER.equals(hGetCdAction())) {
      if (fAgent instanceof IWAgentAvecResultat) {
        // An agent that is both a result producer and a computor is treated as a result producer.
        fResultat = ((IWAgentAvecResultat) fAgent).hGetResultat(this, null);
      } else if (fAgent instanceof IWAgentComputor) {
        fResultat = ((IWAgentComputor) fAgent).computeAsData(this, null);
      } else {
        // An agent with neither interface makes Afficher fail rather than send an empty response.
        throw LogMgr.newException("L'agent %s ne produit pas de résultat à afficher.", fAgent);
      }
      return this;
    }
    return super.xExecute();
  }

  /** Le dialogue envoie lui-même son résultat, une fois calculé. */
  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    // Returning this lets the dialog send the response itself. Null means no result was computed,
    // as with actions other than Afficher.
    return fResultat != null ? this : null;
  }

  @Override
  public void sendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // Assumes fResultat is set, since getDialogResult only offers this dialog then. A null or
    // empty mime gives "text/plain; charset=UTF-8".
    String vMime = fResultat.getMime();
    pResp.setContentType((vMime != null && vMime.length() > 0 ? vMime : "text/plain") + "; charset=UTF-8");
    Writer vOut = pResp.getWriter();
    fResultat.writeValue(vOut);
    // The writer is flushed but not closed.
    vOut.flush();
  }
}
