package com.velvevo.s.fw.log;

import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** <p>
 * HLogMgr rassemble un ensemble de méthodes statiques permettant de publier des messages. Il stocke les messages
 * associés aux exceptions jusqu'à leur publication. Des méthodes statiques gérant les souscripteurs sont rassemblées ici.
 * 
 * <p>Enregistrement des messages
 * Les méthodes hAddMessage permettent d'ajouter des messages associés à une exception.
 * 
 * <p>Construire une exception annotée
 * Les méthodes hNewException construisent un objet exception auquel est associé un message.
 * 
 * <p>Récupération de l'objet message
 * La méthode hGetMessage permet de récupérer l'objet contenant le message associé à une exception.
 * 
 * <p>hNewException(String) est équivalent à hNewException(new HLogMessage(String))
 * 
 * <p>hAddMessage(Throwable, String) ajoute new HLogMessage(String) à l'exception.
 * 
 * <p>hPublishTrace(String) publie un message indépendant de toute exception.
 *
 * <p>Règle d'association des messages associés à une exception.
 * L'ajout d'un message à une exception rattache les messages déjà stockés pour cette exception
 * (ou à défaut, la stack trace de l'exception) au nouveau message.
 *
 * La publication d'une exception retire l'exception et ses messages de la table.
 */

public abstract class HLogMgr {

  /** Stocke les exceptions et les messages associés. */
  private static Hashtable sExceptions = new Hashtable();
  /** Stocke les objets qui captent les messages sous la forme d'objet. */
  private static Vector sSubscribersObject = new Vector();
  /** Stocke les objets qui captent les messages sous la forme de chaines de caractères. */
  private static Vector sSubscribersText = new Vector();

  /**
   * Ajout d'un message à l'exception.
   * @param p_ex L'exception.
   * @param p_msg Le message stocké par l'objet.
   */
  public static final Throwable hAddMessage(Throwable p_ex, IHLogMessage p_msg) {
    // No stack trace is attached for caller-built messages; only the string overloads add one.
    xPush(p_ex, p_msg, false);
    return p_ex;
  }

  /**
   * Ajout d'un message à l'exception.
   * @param p_ex L'exception.
   * @param p_text Le texte du message.
   */
  public static final Throwable hAddMessage(Throwable p_ex, String p_text) {
    xPush(p_ex, new HLogMessage(p_text), true);
    return p_ex;
  }

  /**
   * Ajout d'un message à l'exception.
   * @param p_ex L'exception.
   * @param p_text Le texte du message.
   * @param p_SType Le type du message.
   */
  public static final Throwable hAddMessage(Throwable p_ex, String p_text, String p_SType) {
    xPush(p_ex, new HLogMessage(p_text, p_SType), true);
    return p_ex;
  }

  /**
   * Retourne le dernier message associé à l'exception et retire l'exception de la table.
   * @param p_ex L'exception dont on veut le message associé.
   * @return Le message associé à l'exception. Si l'exception n'est associée à aucun message, c'est un message
   * contenant la stack trace de l'exception qui est retourné.
   */
  public static final IHLogMessage hGetMessage(Throwable p_ex) {
    IHLogMessage myMsg = null;
    // Throwable does not override equals, so entries are found by the exact exception instance.
    myMsg = (IHLogMessage) sExceptions.get(p_ex);
    if (myMsg == null) {
      myMsg = new HLogMessage(p_ex);
    } else {
      // Reading a stored message removes it, so a second call returns only a fresh stack trace
      // message.
      hRemoveException(p_ex);
    }
    return myMsg;
  }

  /** Construction d'une exception associée au message.
  */
  public static final Exception hNewException(IHLogMessage p_IHLogMessage) {
    // The new Exception only serves as a key for its message; its own stack trace is attached only
    // through the string overloads.
    Exception myExcep = new Exception();
    hAddMessage(myExcep, p_IHLogMessage);
    return myExcep;
  }

  /** Construction d'une exception associée à un message.
  *
  * @param p_p_pText Le texte du message à construire.
  */
  public static final Exception hNewException(String p_p_pText) {
    Exception myExcep = new Exception();
    hAddMessage(myExcep, p_p_pText);
    return myExcep;
  }

  /** Construction d'une exception associée à un message.
  * @param p_p_pText Le texte du message à construire.
  * @param p_p_pType Le type du message à construire.
  */
  public static final Exception hNewException(String p_p_pText, String p_p_pType) {
    Exception myExcep = new Exception();
    hAddMessage(myExcep, p_p_pText, p_p_pType);
    return myExcep;
  }

  /**
   * Construit et publie une exception simple.
   * @param pText
   */
  public static final void hPublishException(String pText) {
    HLogMgr.hPublishException(HLogMgr.hNewException(pText));
  }

  /**
   * Construit et publie une exception avec un texte et un type.
   * @param pText
   * @param pType
   */
  public static void hPublishException(String pText, String pType) {
    HLogMgr.hPublishException(HLogMgr.hNewException(pText, pType));
  }

  /**
   * Publie une exception annotée.
   * @param pException L'exception annotée (addMessage(...)).
   */
  public static void hPublishException(Throwable pException) {
    // Publishing removes the exception from the table through hGetMessage.
    HLogMgr.xPublish(HLogMgr.hGetMessage(pException));
  }

  /**
   * Publie une exception annotée avec un texte en plus.
   * @param pException L'exception annotée (addMessage(...)).
   * @param pText Le texte ajouté en hAddMessage(pException, pText).
   */
  public static void hPublishException(Throwable pException, String pText) {
    HLogMgr.hAddMessage(pException, pText);
    HLogMgr.hPublishException(pException);
  }

  /**
   * Publie une exception annotée avec un texte et un type en plus.
   * @param pException L'exception annotée (addMessage(...)).
   * @param pText Le texte ajouté en hAddMessage(pException, pText, pType).
   */
  public static void hPublishException(Throwable pException, String pText, String pType) {
    HLogMgr.hAddMessage(pException, pText, pType);
    HLogMgr.hPublishException(pException);
  }

  /**
   * Publie les messages de toutes les exceptions stockées, sans les retirer de la table.
   */
  public final static void hPublishExceptionsAll() {
    // Entries stay in the table after this call, so they are published again by the next call or
    // purge.
    for (Enumeration myEnum = sExceptions.elements(); myEnum.hasMoreElements();) {
      xPublish((IHLogMessage) myEnum.nextElement());
    }
  }

  /**
   * Publie un message et sa chaine de dépendance.
   * @param pMessage Le message.
   */
  public static void hPublishMessage(IHLogMessage pMessage) {
    // A null message is ignored.
    if (pMessage != null)
      xPublish(pMessage);
  }

  /**
   * Publie un texte indépendemment d'une exception.
   */
  public static void hPublishTrace(String pText) {
    xPublish(new HLogMessage(pText));
  }

  /**
   * Publie un texte indépendemment d'une exception.
   */
  public static void hPublishTrace(String p_p_pText, String pType) {
    xPublish(new HLogMessage(p_p_pText, pType));
  }

  /**
   * Supprime tous les messages associés à une exception.
   * @param p_ex L'exception.
   */
  public static void hRemoveException(Throwable p_ex) {
    sExceptions.remove(p_ex);
  }

  /**
   * Souscription d'un lecteur de message quelconque.
   * @param pReader Le lecteur de message.
   */
  public static void hSubscribeObject(IHLogReaderObject pReader) {
    // Duplicates are ignored; presence is checked with equals.
    if (!sSubscribersObject.contains(pReader)) {
      sSubscribersObject.addElement(pReader);
    }
  }

  /**
   * Souscription d'un lecteur de message ObjectOutputStream.
   * @param pWriter Le lecteur de message.
   */
  public static void hSubscribeObject(ObjectOutputStream pWriter) {
    if (!sSubscribersObject.contains(pWriter)) {
      sSubscribersObject.addElement(pWriter);
    }
  }

  /** Souscription d'un lecteur de message quelconque. */
  public static void hSubscribeString(IHLogReaderString pReader) {
    if (!sSubscribersText.contains(pReader)) {
      sSubscribersText.addElement(pReader);
    }
  }

  /** Souscription d'un lecteur de message PrintStream. */
  public static void hSubscribeString(PrintStream pWriter) {
    if (!sSubscribersText.contains(pWriter)) {
      sSubscribersText.addElement(pWriter);
    }
  }

  /** Souscription d'un lecteur de message PrintWriter */
  public static void hSubscribeString(PrintWriter pWriter) {
    if (!sSubscribersText.contains(pWriter)) {
      sSubscribersText.addElement(pWriter);
    }
  }

  /** Désabonnement d'un lecteur de message objet. */
  public static boolean hUnsubscribeObject(IHLogReaderObject pReader) {
    return sSubscribersObject.removeElement(pReader);
  }

  /** Désabonnement d'un lecteur de message ObjectOutputStream. */
  public static boolean hUnsubscribeObject(ObjectOutputStream pWriter) {
    return sSubscribersObject.removeElement(pWriter);
  }

  /** Désabonnement d'un lecteur de message string. */
  public static boolean hUnsubscribeString(IHLogReaderString pReader) {
    return sSubscribersText.removeElement(pReader);
  }

  /** Désabonnement d'un lecteur de message String sur PrintStream. */
  public static boolean hUnsubscribeString(PrintStream pWriter) {
    return sSubscribersText.removeElement(pWriter);
  }

  /** Désabonnement d'un lecteur de message string sur PrintWriter. */
  public static boolean hUnsubscribeString(PrintWriter pWriter) {
    return sSubscribersText.removeElement(pWriter);
  }

  /**
   * Publication d'un message complet.
   * @param p_obj Le message.
   */
  private static void xPublish(IHLogMessage p_obj) {
    Enumeration e = null;
    ObjectOutputStream out = null;
    String msgString = null;
    Object obj = null;
    PrintStream outprint = null;
    PrintWriter outprwr = null;

    // Objet
    e = sSubscribersObject.elements();
    while (e.hasMoreElements()) {
      obj = e.nextElement();
      if (obj instanceof ObjectOutputStream) {
        // ObjectOutputStream subscribers are kept in the list but never receive anything.
        continue; // Les ObjectOutputStream ne reçoivent rien
      } else if (obj instanceof IHLogReaderObject) {
        ((IHLogReaderObject) obj).hReadObject(p_obj);
      }
    }

    // Texte
    e = sSubscribersText.elements();
    // The message is turned into text only when at least one text subscriber exists. With none,
    // the method returns here after the object subscribers.
    if (e.hasMoreElements()) { // Au moins un souscripteur texte
      msgString = p_obj.hGetString(); // Alors formater
    } else {
      return; // Et si personne n'est là, tant pis.
    }
    while (e.hasMoreElements()) {
      obj = e.nextElement();
      if (obj instanceof PrintStream) {
        outprint = (PrintStream) obj;
        // PrintStream gets print, while PrintWriter gets println, which adds one more line
        // separator.
        outprint.print(msgString);
        outprint.flush();
        // A stream that reports an error is unsubscribed during this same loop.
        if (outprint.checkError()) {
          hUnsubscribeString(outprint);
        }
      } else if (obj instanceof PrintWriter) {
        outprwr = (PrintWriter) obj;
        outprwr.println(msgString);
        outprwr.flush();
        if (outprwr.checkError()) {
          hUnsubscribeString(outprwr);
        }
      } else if (obj instanceof IHLogReaderString) {
        ((IHLogReaderString) obj).hReadString(msgString);
      }
    }

  }

  /**
   * Makes p_msg the head for p_ex. Any earlier chain for p_ex, or on first use the stack trace
   * when p_stackBackUp is set, becomes the father of p_msg's oldest ancestor.
   */
  private static void xPush(Throwable p_ex, IHLogMessage p_msg, boolean p_stackBackUp) {
    // Ranger dans la table.
    IHLogMessage myMsgAncetre;
    IHLogMessage myMsgOld;

    myMsgOld = (IHLogMessage) sExceptions.get(p_ex);
    if (myMsgOld != null) {
      myMsgAncetre = p_msg.hGetAncetre();
      // Linking the older chain under p_msg's root puts the newest message first when the chain is
      // printed.
      myMsgAncetre.hSetFather(myMsgOld);
    } else {
      if (p_stackBackUp) {
        myMsgAncetre = p_msg.hGetAncetre();
        // Only the first message for an exception gets the stack trace, so it appears once at the
        // root.
        myMsgAncetre.hSetFather(new HLogMessage(p_ex));
      }
    }

    try {
      // Above 100 stored exceptions, all of them are published and dropped. The table then holds
      // only the entry added below.
      if (sExceptions.size() > 100) { // Si la pile contient plus de 100 objets, j'alerte l'utilisateur et
        // je détruis tout.
        hPublishMessage(new HLogMessage("Attention : Augmentation anormale de la pile de messages d'anomalie. Purge totale des exceptions.", "Exception"));
        for (Enumeration myEnum = sExceptions.elements(); myEnum.hasMoreElements();) {
          xPublish((IHLogMessage) myEnum.nextElement());
        }
        sExceptions.clear();
      }
    } catch (Exception e) {
      // The table is cleared before publishing the failure. Publishing calls back into xPush,
      // which then finds a nearly empty table and does not purge again.
      sExceptions.clear();
      hPublishException(e, "Attention : Echec \u00e0 la publication de la pile d'exception.");
    }

    // Audelà, je dois empiler...
    sExceptions.put(p_ex, p_msg);
  }

}
