package com.velvevo.m.co.context;

/**
 * Contexte qui porte des tampons nommés (Map, Collection ou StringBuffer) partagés entre les
 * dialogues d'un même traitement.
 */
public interface IHContextBuffers extends IHContext {

  /**
   * Buffers are shared between the dialogues of one processing, so this name is the key the other
   * dialogues look up.
   */
  public void putBuffer(String pBufferName, Object pBuffer);

  /** Retire le tampon et le retourne, null s'il n'existait pas. */
  public Object removeBuffer(String pBufferName);

  /**
   * The whole buffer, the same as getEntryBuffer with a null key.
   */
  public Object getBuffer(String pBufferName);

  /**
   * Entrée du tampon pour cette clé (la valeur d'une Map, l'appartenance à une Collection...) ; le
   * tampon entier si la clé est null.
   */
  public Object getEntryBuffer(String pBufferName, Object pKey);

  /** Ajoute ou remplace une entrée du tampon ; false si le tampon n'a pas changé. */
  public boolean setEntryBuffer(String pBufferName, Object pKey, Object pValue) throws Exception;
}
