package com.velvevo.m.bdp.facet;

import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;

/**
 * Représente une facette.
 * <p>
 * Les facettes sont des représentations sous autre forme d'un noeud. Une même source peut être utilisée pour définir plusieurs facettes.
 */
public interface IFacet extends ISgnModule{
		
	/**
	 * Shared name of the "facet" parameter. Renaming it changes the key seen by every IFacet user.
	 */
	public static final String PARAM_FACET="facet";
	
	/**
	 * Renvoi le noeud d'une facette.
	 * @param pSrc Le noeud source
	 * @param pFacetSgn La signature de la facette.
	 * @param pParams Paramètre de la transformation
	 * @return Le noeud représentant la facette.
	 */
	public ISrcNode getFacet(IWspSrc pSrc, String pFacetSgn, HTransformParams pParams) throws Exception;

}
