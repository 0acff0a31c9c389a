package com.velvevo.m.bdp.facet;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.s.co.transform.HTransformParams;

import java.io.File;

/**
 * Permet la gestion d'un cache d'export
 */
public interface IFacetCache{
	
	/**
	 * Vérifie que le cache est à jour
	 * @return true si le cache est à jour sinon false.
	 */
	public boolean isUpToDate() throws Exception;
	
	/**
	 * Renvoi le fichier du cache.
	 */
	public File getFileCache() throws Exception;
	
	/**
	 * Ajoute une dépendance du cache.
	 */
	public void addDependance(IHItemDef pSrc,String pFacetName, HTransformParams pParams, long pLastUpdate) throws Exception;
	
	/**
	 *Enregistre le flux.
	 */
	public void saveCache() throws Exception;
	
	/**
	 * Annule le cache.
	 */
	public void cancelCache() throws Exception;
	
}
