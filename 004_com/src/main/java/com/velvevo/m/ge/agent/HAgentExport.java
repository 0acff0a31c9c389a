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
   * Script d'entrée (js) du dialogue d'export de l'agent, ouvert depuis pDialog : pArgument, s'il
   * est une chaîne non vide, en est l'action.
   */
  public IComputedData computeAsData(IHDialog pDialog, Object pArgument) throws Exception {
    IWADialogExport vDialog = (IWADialogExport) hNewDialog(pDialog);
    if (pArgument instanceof String && ((String) pArgument).length() > 0) vDialog.hSetCdAction((String) pArgument);
    StringBuffer vBuf = new StringBuffer();
    vDialog.hWriteScriptEntree(vBuf);
    return new DataVolatileString(vBuf.toString());
  }

  public String computeAsString(IHDialog pDialog, Object pArgument) throws Exception {
    return computeAsData(pDialog, pArgument).getString();
  }

  public Node computeAsNode(IHDialog pDialog, Object pArgument) throws Exception {
    return computeAsData(pDialog, pArgument).getNode();
  }
}
