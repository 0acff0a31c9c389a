package eu.velvevo.wsp.service.comment;

import java.util.ArrayList;

/**
 * Fils de commentaires d'un item envoyés au client, avec l'heure (ms) à laquelle ils ont été lus :
 * le client la renvoie (paramètre TimeStamps) pour ne recevoir ensuite que les changements.
 */
public class CommentThreadList extends ArrayList<CommentThread> {

  /**
   * Zero until set. The sender writes it as the item's timeStamp attribute.
   */
  public long fTimeStamp = 0;

}
