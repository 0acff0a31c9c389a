/*
 * Agent for output components, whose result is produced by XDonneeResultatSortie. It also owns the
 * sTrace channel that XDonneeResultatSortie checks to log inputs and outputs. Depending on the
 * component type's result cache setting, it returns either a lazy result recomputed on each read
 * or a string computed once and kept.
 */
package com.velvevo.m.co.agent.sortie;

import com.velvevo.m.co.agent.HAgent;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.composant.sortie.HComposantTypeSortie;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeVolatile;
import com.velvevo.m.co.donnee.IHDonneeCalculate;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

public class HAgentSortie extends HAgent implements IWAgentAvecResultat
{
	public static HTrace sTrace = HTraceMgr.hRegister(HAgentSortie.class.getName(), "Trace des r\u00e9sultats produits par les composants associ\u00e9s de type Sortie.");
	
	/**
	 * @param pComposant
	 * @param pInstFormation
	 */
	public HAgentSortie(IWComposant pComposant, IWInstFormation pInstFormation)
	{
		super(pComposant, pInstFormation);
	}

	/**
	 * Because the field is transient, it is not serialized, so a deserialized agent starts without
	 * a cached result and computes it again.
	 */
	protected transient IHDonneeCalculate fResultatCache = null;
    /**
	 * Calcul du résultat de l'agent.
	 * Si le type de composant déclare un cache "*", le premier résultat calculé est conservé et réutilisé.
	 */
	@Override
	public IHDonneeCalculate hGetResultat(IHDialog pDialog, Object pInitArg) throws Exception
	{
		if("*".equals(((HComposantTypeSortie)fComposant.hGetComposantType()).hGetResultatCache())){
			if(fResultatCache == null){
				// An inactive agent yields NULL without filling the cache, so a later call made
				// while active still computes the value.
				if(!hIsActif(pDialog))
					return IHDonneeCalculate.NULL;
				else
					return fResultatCache = new HDonneeVolatile(new XDonneeResultatSortie(this, pDialog, pInitArg).hGetValue());
			} else return fResultatCache;
		}
		else {
			// Without caching, the returned object computes its value again each time it is read.
			return (!hIsActif(pDialog)) ? IHDonneeCalculate.NULL : (IHDonneeCalculate) new XDonneeResultatSortie(this, pDialog, pInitArg);
		}
	}

	private static final long serialVersionUID = 7947506851057319451L;

	protected Class xGetClassDialog()
	{
		return HDialogSortie.class;
	}
}
