package eu.velvevo.wsp.repos.hooks;

import com.velvevo.m.bdp.item.fs.XItemCache;

import eu.velvevo.wsp.item.IItem;

/**
 * Permet la mise en place d'un hook pour capturer les événements d'un {@link XItemCache}
 */
public interface IChangeItemCache {
	
	/**
	 * Appelé avant la modification de l'unité dans le cache
	 */
	public void  onBeforeChangeItemCache(XItemCache pItemCache, IItem pItem) ;
	
	/**
	 * Appelé avant la suppression de l'unité dans le cache
	 */
  public void  onBeforeRemoveItemCache(XItemCache pItemCache, IItem pItem) ;
	
}
