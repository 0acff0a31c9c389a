package com.velvevo.m.bdp.module.viewsource;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.src.ISrcServer;

/**
 * Module exposing an item as an ISrcServer. In flat mode sub-resources are reached by simple uris.
 * Versioned sub-sources carry the version code in their uriRes and stay tied to the main view
 * source that was passed in.
 */
public interface IHModuleViewSource extends IHModule {

  //-----------------------------------------------------------------
  //---------------------------- GET ----------------------------
  //-----------------------------------------------------------------
  /**
   * Donne une source, en fx de son module/item/version et fait les adaptations nécessaires si pFlataMode ou pas
   *
   * @param pItem      L'item dont on doit donner la source
   * @param pFlataMode Doit renvoyer une source 'mono' (?), cad dans laquelle les sous-ressources s'obtiennent avec des uriRes simples
   *                   (si ce n'est pas le cas pour les ressources de cet item)
   * @return La source
   * @throws Exception Si une erreur est levée
   */
  ISrcServer hGetSourceServer(HItemDefVers pItem, boolean pFlataMode) throws Exception;
  
  //-----------------------------------------------------------------
  //---------------------------- SUB SOURCE (versions figées) : ajout du code de version dans l'uriRes ----------------------------
  //-----------------------------------------------------------------
  /**
  * Les versions annotées modifient l'uriRes de la source.
  * Dans ce cas :
  *   - les sous-requêtes doivent passer par la source annotée
  *   - les sous-requêtes sont mise en cache (col moduleType/item/vers) dans la source non annotée (mba da la sous source)
  * Cette méthode crée la version annotée de la sous-source, avec ce qu'il faut pour lier la source annotée à son parent
  *
  * @param pItem Un item
  * @param pVersion N° ou code de version, ou null pour pointer sur la derniere en prepa
  * @param pViewSourceMain La source qui était souhaitée au départ par l'utilisateur (les sous vues de celle-ci doivent partager cette source mère)
  * @return Une sous-source (doit etre mise en cache)
  * @throws Exception Si besoin
  */
  ISrcServer wCreateSubSourceServer(HItemDefVers pItem, String pVersion, IHViewSource pViewSourceMain) throws Exception;
}
