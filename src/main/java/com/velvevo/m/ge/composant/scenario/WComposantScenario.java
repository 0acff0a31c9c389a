/*
 * Runtime form of a scenario component type. wInit copies every node and transition of the type
 * into arrays, binding each copy to this component and the XPath context. Node navigation reads
 * these arrays when it generates next and previous scripts, and hGetCodesAgentsLies reads them to
 * collect the codes of linked agents. All three arrays start null, so wInit must run before any
 * lookup. Agents for this component are created as HAgentScenario.
 */
package com.velvevo.m.ge.composant.scenario;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.scenario.HAgentScenario;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.util.ArrayList;
import java.util.List;


public class WComposantScenario extends WComposant {

	static Class wComposantScenarioClass;

	/** L'objet trace associé à cette classe. */
	public static HTrace sTrace = HTraceMgr.hRegister((wComposantScenarioClass == null ? (wComposantScenarioClass = classForName("com.velvevo.m.ge.composant.scenario.WComposantScenario")) : wComposantScenarioClass).getName(), "Trace les liens calculés");


	/**
	 * Kept in the type's list order, so fNoeuds[i] is the node whose fPositionNoeud is i.
	 */
	protected XNoeud fNoeuds[] = null;

	protected XTransition fTransitionsSuiv[] = null;

	protected XTransition fTransitionsPrec[] = null;

	private static final long serialVersionUID = 252322961300962735L;

	
	/**
	 * Donne la liste des codes des agents dont dépend cet agent. <br/>
	 */
	public String[] hGetCodesAgentsLies(HAgentScenario a, IWADialog di) throws Exception {
		List l = new ArrayList();
		// Each node appends its own linked agent codes. The base node adds none, and duplicates
		// are not filtered.
		for (int i = 0; i < fNoeuds.length; i++) {
			fNoeuds[i].hAddCodeAgentLie(l, a, di);
		}
		String[] r = (String[]) l.toArray(new String[l.size()]);
		// The debug text is built only when the trace is active, so nothing is formatted
		// otherwise.
		if(sTrace.hIsActive()){
			StringBuffer sb = new StringBuffer();
			sb.append("Agents liés de "+di.hGetAgent()+" :\n");
			for (int i = 0; i < r.length; i++) {
				sb.append("- ");
				sb.append(r[i]);
				sb.append("\n");
			}
			sTrace.hPublishDebug(sb.toString());
		}
		return r;
	}

	/**
	 * Same first-match scan as on the type, but over the initialised copies.
	 */
	public XNoeud hGetNoeud(String cle) {
		for (int i = 0; i < fNoeuds.length; i++) {
			if (fNoeuds[i].hGetCle().equals(cle))
				return fNoeuds[i];
		}
		return null;
	}

	/**
	 * These getters return the internal arrays themselves.
	 */
	public XNoeud[] hGetNoeuds() {
		return fNoeuds;
	}

	public XTransition[] hGetTransitionsPrec() {
		return fTransitionsPrec;
	}

	public XTransition[] hGetTransitionsSuiv() {
		return fTransitionsSuiv;
	}

	/**
	 * Crée un nouvel agent de la classe IWAgent qui correspond à ce composant. <br/>
	 */
	public IWAgent hNewAgent(IWInstFormation d) throws Exception {
		return new HAgentScenario(this, d);
	}


	/**
	 * Initialise les noeuds et les transitions de ce composant à partir de ceux du composant type.
	 */
	@Override
	protected void wInit(XPathContext pXPC) throws Exception {
		// Copies are stored at the same index as in the type's list, which keeps positions
		// consistent for navigation.
		List l = ((HComposantTypeScenario) fComposantType).hGetNoeuds();
		fNoeuds = new XNoeud[l.size()];
		for (int i = 0; i < l.size(); i++) {
			XNoeud noeud = (XNoeud) l.get(i);
			fNoeuds[i] = noeud.wInit(this, pXPC);
		}

		// Forward and backward transitions are kept in separate arrays because next and previous
		// navigation each scan only their own.
		l = ((HComposantTypeScenario) fComposantType).hGetTransitionsSuiv();
		fTransitionsSuiv = new XTransition[l.size()];
		for (int i = 0; i < l.size(); i++) {
			XTransition transition = (XTransition) l.get(i);
			fTransitionsSuiv[i] = transition.wInit(this, pXPC);
		}
		l = ((HComposantTypeScenario) fComposantType).hGetTransitionsPrec();
		fTransitionsPrec = new XTransition[l.size()];
		for (int i = 0; i < l.size(); i++) {
			XTransition transition = (XTransition) l.get(i);
			fTransitionsPrec[i] = transition.wInit(this, pXPC);
		}
	}
	static Class classForName(String name){
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
