package eu.velvevo.wsp.module.changeinfo;

import com.velvevo.m.bdp.item.UriChange;
import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.fw.syntax.json.JsonSerializer;

/**
 * Module d'un type d'item qui ajoute au message d'un changement d'un item de ce type (service
 * wspChanges) les informations propres au type.
 */
public interface IModuleChangeInfo extends IHModule {

  /**
   * Ecrit dans l'objet json en cours du message les clés propres au changement pEvent.
   * @param pImplied le changement est envoyé à un client impliqué (responsable) de l'item.
   */
  public void fillChangeInfo(UriChange.UriChangeSrcNode pEvent, boolean pImplied, JsonSerializer pJson) throws Exception;
}
