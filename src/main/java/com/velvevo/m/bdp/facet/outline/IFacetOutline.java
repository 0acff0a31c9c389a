package com.velvevo.m.bdp.facet.outline;

import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.s.co.transform.HTransformParams;

import java.util.List;

import org.xml.sax.ContentHandler;

/**
 * Facette qui sait écrire le plan (outline) d'un item dans un flux SAX.
 */
public interface IFacetOutline extends IFacet {

	/**
	 * Ecrit le plan de l'item (ou du sous-item pIdSubItem) dans pHandler.
	 * @param pHandler Le handler qui reçoit le plan.
	 * @param pItemDef L'item dont on écrit le plan.
	 * @param pIdSubItem L'id du sous-item, null pour l'item lui-même.
	 * @param pIsRoot true pour l'appel racine.
	 * @param pParams Paramètres de la transformation.
	 * @param pDepth Profondeur demandée, -1 sans limite.
	 * @param pWRef Liste de travail partagée par les appels imbriqués.
	 */
	public void writeOutline(ContentHandler pHandler, IHItemDef pItemDef, String pIdSubItem, boolean pIsRoot, HTransformParams pParams, int pDepth, List pWRef) throws Exception;

}
