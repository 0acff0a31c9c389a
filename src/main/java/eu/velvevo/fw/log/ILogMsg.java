package eu.velvevo.fw.log;

import com.velvevo.serializer.simple.IXmlWriter;

/**
 * <p>Message publié par LogMgr ou associé à une exception.</p>
 *
 * <p>Chaque message peut être relié au message qui le précède (son parent) : la chaine ainsi formée va du message le
 * plus récent au plus ancien, qui porte en général la stack trace de l'exception.</p>
 */
public interface ILogMsg {

  /** Types de message. */
  public enum LogType {
    /**
     * The names are written as is in the text and xml forms (name()), so renaming a constant
     * changes that output.
     */
    Info, Warning, Error, FatalError, Exception, Halt
  }

  /** Retourne le type du message (jamais null). */
  public LogType getMsgType();

  /** Retourne le message précédent de la chaine, ou null. */
  public ILogMsg getParentMsg();

  /** Remplace le message précédent de la chaine. */
  public void setParentMsg(ILogMsg pParentMsg);

  /**
   * Représentation texte du message.
   * @param pWithParents Avec les messages précédents de la chaine.
   */
  public String readAsTextFormat(boolean pWithParents);

  /**
   * Ecriture xml du message (élément message), ses messages précédents étant imbriqués si pWithParents.
   */
  public void writeAsXmlFormat(IXmlWriter pWriter, boolean pWithParents) throws Exception;

}
