package com.velvevo.s.fw.utils;

import java.util.LinkedList;

/**
 * Liste chaînée d'objets, utilisée en pile ou en file (addLast, removeFirst, removeLast). Non
 * synchronisée : les appelants verrouillent l'instance s'il le faut.
 */
public class HLinkedList extends LinkedList<Object> {

  /**
   * Declared because LinkedList is Serializable. It keeps the serialized form stable.
   */
  private static final long serialVersionUID = 1L;

}
