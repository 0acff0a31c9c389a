/*
 * Agent for source components: its node is the component's own source node, and its result is
 * always empty. hGetResultat still calls hComputeNode and then returns IHDonneeCalculate.NULL
 * whatever that yields.
 */
package com.velvevo.m.co.agent.source;

import com.velvevo.m.co.agent.HAgent;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.agent.IWAgentComputeNode;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.composant.source.WComposantSource;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IHDonneeCalculate;
import com.velvevo.m.co.instance.IWInstFormation;

import org.w3c.dom.Node;

public class HAgentSource extends HAgent implements IWAgentAvecResultat, IWAgentComputeNode
{

	/**
	 * @param pComposant
	 * @param pInstFormation
	 */
	public HAgentSource(IWComposant pComposant, IWInstFormation pInstFormation)
	{
		super(pComposant, pInstFormation);
	}

	/**
	 * Calcule le noeud source ; le résultat renvoyé est toujours vide.
	 */
	public IHDonneeCalculate hGetResultat(IHDialog pDialog, Object pInitArg) throws Exception
	{
		// The node is computed but not used, since both branches return IHDonneeCalculate.NULL.
		if(hComputeNode(pDialog, pInitArg) != null){
			return IHDonneeCalculate.NULL;
		} else
			return IHDonneeCalculate.NULL;
	}

	private static final long serialVersionUID = 794750685105731946L;

	protected Class xGetClassDialog()
	{
		return HDialogSource.class;
	}

	/* (non-Javadoc)
	 * @see com.velvevo.m.co.agent.IWAgentComputeNode#hComputeNode(com.velvevo.m.co.dialog.IHDialog, java.lang.Object)
	 */
	public Node hComputeNode(IHDialog pDialog, Object pInitArg) throws Exception
	{
		// The component must be a WComposantSource, or this cast fails.
		return ((WComposantSource)hGetComposant()).hGetSource();
	}
}
