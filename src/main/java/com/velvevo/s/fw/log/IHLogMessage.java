package com.velvevo.s.fw.log;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

/** <p>Message publié par HLogMgr.</p>
 *
 * <p>Chaque message peut être relié au message qui le précède (son père) : la chaine ainsi formée va du message le
 * plus récent au plus ancien (l'ancêtre).</p>
 */
public interface IHLogMessage {

  /**
   * Retourne le premier message de la chaine (le plus ancien).
   * @return Le message lui-même s'il n'a pas de père.
   */
  public IHLogMessage hGetAncetre();

  /** Retourne le message précédent de la chaine, ou null. */
  public IHLogMessage hGetFather();

  /** Associe un message précédent au message courant. */
  public void hSetFather(IHLogMessage pFather);

  /** Retourne le type du message (Info, Warning, Error, FatalError, Exception...), ou null. */
  public String hGetType();

  /** Retourne le nom du thread qui a construit le message. */
  public String hGetThreadName();

  /** Retourne la représentation texte du message et de sa chaine de dépendance. */
  public String hGetString();

  /** Retourne la représentation Html du message et de sa chaine de dépendance. */
  public String hGetHtml();

  /** Ajoute la représentation texte de ce seul message au buffer. */
  public void hWriteString(StringBuffer pBuff);

  /** Ajoute la représentation Html de ce seul message au buffer. */
  public void hWriteHtml(StringBuffer pBuff);

  /** Ecrit le message en xml, avec ses messages précédents si pWithAncestors est vrai. */
  public void hWriteXml(IHXmlWriter pWriter, boolean pWithAncestors) throws Exception;

}
