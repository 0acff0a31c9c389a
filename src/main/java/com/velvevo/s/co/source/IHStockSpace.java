package com.velvevo.s.co.source;

import java.io.ObjectStreamException;

/**
 * Espace de stockage d'où viennent des sources sérialisables : une source se sérialise par la
 * référence que lui donne son espace.
 */
public interface IHStockSpace {

  /** Objet sérialisé à la place de la source d'uri pUri, marquée utilisée à pTimeStamp. */
  Object wWriteReplace(String pUri, long pTimeStamp) throws ObjectStreamException;

}
