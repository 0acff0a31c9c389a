/*
 * Export agent for a scenario component that reports the agents it links to. The scenario
 * component supplies the codes of the linked agents, given this agent and a dialog, and each code
 * is resolved to an agent through hGetAgentParRef. The export-context overloads ignore the context
 * and fall back to the dialog or no-dialog versions.
 */
package com.velvevo.m.ge.agent.scenario;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecLiens;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.HAgentExport;
import com.velvevo.m.ge.composant.scenario.WComposantScenario;

public class HAgentScenario extends HAgentExport implements IWAgentAvecResultat, IWAgentAvecLiens {

  public HAgentScenario(IWComposant pComposant, IWInstFormation pIForm) {
    super(pComposant, pIForm);
  }

  public IWAgent[] hGetAgentsLies() throws Exception {
    // A fresh dialog is made for the lookup; the cast assumes fComposant is a WComposantScenario.
    String[] lCodeAgents = ((WComposantScenario) fComposant).hGetCodesAgentsLies(this, hNewDialog());
    IWAgent[] lAgents = new IWAgent[lCodeAgents.length];
    for (int i = 0; i < lAgents.length; i++)
      lAgents[i] = hGetAgentParRef(lCodeAgents[i]);
    return lAgents;
  }

  public IWAgent[] hGetAgentsLies(IHDialog pDialog) throws Exception {
    IWADialog lADialog = null;
    // A dialog that already is an IWADialog is used as is; any other dialog is wrapped by
    // hNewDialog first.
    if (pDialog instanceof IWADialog)
      lADialog = (IWADialog) pDialog;
    else
      lADialog = hNewDialog(pDialog);
    String[] lCodeAgents = ((WComposantScenario) fComposant).hGetCodesAgentsLies(this, lADialog);
    IWAgent[] lAgents = new IWAgent[lCodeAgents.length];
    for (int i = 0; i < lAgents.length; i++)
      lAgents[i] = hGetAgentParRef(lCodeAgents[i]);
    return lAgents;
  }

  public IWAgent[] hGetAgentsLies(IHDialog pDialog, Object pContextExport) throws Exception {
    return hGetAgentsLies(pDialog);
  }

  public IWAgent[] hGetAgentsLies(Object pContextExport) throws Exception {
    return hGetAgentsLies();
  }

  protected Class xGetClassDialog() {
    return HDialogScenario.class;
  }
}
