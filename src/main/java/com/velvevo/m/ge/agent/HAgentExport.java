package com.velvevo.m.ge.agent;

import com.velvevo.m.co.agent.HAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.DataVolatileString;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.instance.IWInstFormation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Base des agents exportés. L'agent retient les dialogues d'export déjà traités pendant la
 * génération : un dialogue équivalent (même export) reprend la page de l'un d'eux au lieu de la
 * produire à nouveau.
 */
public abstract class HAgentExport extends HAgent implements IWAgentExport {

  private static final long serialVersionUID = -5160713921644301265L;

  /** Les dialogues d'export (IWADialogExport) déjà traités, dans l'ordre de leur traitement. */
  protected transient List fDialogsTraites = new ArrayList();

  public HAgentExport(IWComposant pComposant, IWInstFormation pInstance) {
    super(pComposant, pInstance);
  }

  /**
   * Pour l'argument "act:" suivi d'une action (vide : l'action par défaut), le script d'entrée (js)
   * du dialogue d'export de l'agent ouvert depuis pDialog avec cette action ; rien pour un autre
   * argument.
   */
  public IComputedData computeAsData(IHDialog pDialog, Object pArgument) throws Exception {
    // Arguments that are not a string starting with "act:" give IComputedData.NULL.
    if (!(pArgument instanceof String) || !((String) pArgument).startsWith("act:")) return IComputedData.NULL;
    // The agent's hNewDialog must return an IWADialogExport, or this cast fails.
    IWADialogExport vDialog = (IWADialogExport) hNewDialog(pDialog);
    String vCdAction = ((String) pArgument).substring(4);
    // "act:" alone keeps the default action of the new dialog.
    if (vCdAction.length() > 0) vDialog.hSetCdAction(vCdAction);
    StringBuffer vBuf = new StringBuffer();
    vDialog.hWriteScriptEntree(vBuf);
    return new DataVolatileString(vBuf.toString());
  }

  public String computeAsString(IHDialog pDialog, Object pArgument) throws Exception {
    // The string and node forms share the same computation.
    return computeAsData(pDialog, pArgument).getString();
  }

  public Node computeAsNode(IHDialog pDialog, Object pArgument) throws Exception {
    return computeAsData(pDialog, pArgument).getNode();
  }
}
