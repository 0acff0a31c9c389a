/*
 * An agent for a scenario component that lists its linked agents and names the dialog class it
 * uses. The scenario component supplies the codes of the linked agents for a dialog, and each code
 * is then turned into an agent with hGetAgentParRef. The dialog class is found by name on first
 * request and kept in a static field shared by all instances.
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

  public HAgentScenario(IWComposant pComposantScenario, IWInstFormation pInstFormation) {
    super(pComposantScenario, pInstFormation);
  }

  @Override
  public IWAgent[] hGetAgentsLies() throws Exception {
    // The component must be a WComposantScenario, or this cast fails; the result keeps the order
    // and count of the codes, so no codes gives an empty array.
    String[] agents = ((WComposantScenario) fComposant).hGetCodesAgentsLies(this, hNewDialog());
    IWAgent[] result = new IWAgent[agents.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = hGetAgentParRef(agents[i]);
    }
    return result;
  }
  
  public IWAgent[] hGetAgentsLies(IHDialog pDialog) throws Exception {
    // A dialog that is already an IWADialog is used as it is; any other IHDialog is first wrapped
    // by hNewDialog so the component gets the type it needs.
    Object dial = null;
    if (pDialog instanceof IWADialog) {
      dial = pDialog;
    } else {
      dial = hNewDialog(pDialog);
    }
    String[] agents = ((WComposantScenario) fComposant).hGetCodesAgentsLies(this, (IWADialog) dial);
    IWAgent[] result = new IWAgent[agents.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = hGetAgentParRef(agents[i]);
    }
    return result;
  }
  
  /**
   * The export argument is ignored; the call runs the same as with the dialog alone.
   */
  public IWAgent[] hGetAgentsLies(IHDialog pDialog, Object pExport) throws Exception {
    return hGetAgentsLies(pDialog);
  }

  public IWAgent[] hGetAgentsLies(Object pExport) throws Exception {
    return hGetAgentsLies();
  }
  
  /**
   * Starts null and is filled by the first xGetClassDialog call; later calls reuse the loaded
   * class.
   */
  static Class dialogScenarioClass;
  @Override
  protected Class xGetClassDialog() {
    return (dialogScenarioClass == null) ? (dialogScenarioClass = classForName("com.velvevo.m.ge.agent.scenario.HDialogScenario")) : dialogScenarioClass;
  }

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no
   * throws clause; only the exception message is carried over.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
