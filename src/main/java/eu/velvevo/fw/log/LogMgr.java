package eu.velvevo.fw.log;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.fw.log.ILogMsg.LogType;

import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>LogMgr rassemble les méthodes statiques de publication des messages. Il garde les messages associés aux
 * exceptions jusqu'à leur publication, et gère les souscripteurs.</p>
 *
 * <p>Enregistrement des messages : addMessage ajoute un message à une exception. Le premier message ajouté à une
 * exception reçoit pour parent la stack trace de l'exception, les suivants ont pour parent le message précédent.
 * Une exception sans message reprend ceux de sa cause (exception encapsulée).</p>
 *
 * <p>Construire une exception annotée : newException ; encapsuler une exception dans une RuntimeException annotée :
 * wrapMessage.</p>
 *
 * <p>getMessage retourne le dernier message associé à l'exception (ou à défaut sa stack trace) et retire l'exception
 * de la table. publishException publie ce message.</p>
 *
 * <p>Les textes des messages peuvent être des formats String.format suivis de leurs paramètres.</p>
 *
 * <p>Souscripteurs : les objets (ILogMsgHandlerAsObject) reçoivent le message, les PrintStream sa représentation
 * texte. Un souscripteur peut ne recevoir que les messages publiés par le thread qui l'a inscrit.</p>
 */
public abstract class LogMgr {

  /** Messages associés aux exceptions ; une exception qui n'est plus référencée disparait avec ses messages. */
  private static Map<Throwable, ILogMsg> sExceptions = Collections.synchronizedMap(new WeakHashMap<Throwable, ILogMsg>());
  /** Souscripteurs objet. */
  private static List<XSubscriber> sSubscribersObject = new CopyOnWriteArrayList<XSubscriber>();
  /** Souscripteurs texte. */
  private static List<XSubscriber> sSubscribersText = new CopyOnWriteArrayList<XSubscriber>();

  /**
   * Ajout d'un message (de type Error) à l'exception.
   * @param pEx L'exception.
   * @param pText Le texte du message, ou un format si des paramètres suivent.
   * @return L'exception.
   */
  public static Throwable addMessage(Throwable pEx, String pText, Object... pParams) {
    // A null type becomes Error in LogMsg. With true, the stack trace of pEx goes under the first
    // message.
    xPush(pEx, new LogMsg(pText, null, pParams), true);
    return pEx;
  }

  /**
   * Ajout d'un message typé à l'exception.
   * @return L'exception.
   */
  public static Throwable addMessage(Throwable pEx, String pText, LogType pType, Object... pParams) {
    xPush(pEx, new LogMsg(pText, pType, pParams), true);
    return pEx;
  }

  /**
   * Ajout d'un message (et de ses messages précédents) à l'exception, sans stack trace.
   * @return L'exception.
   */
  public static Throwable addMessage(Throwable pEx, ILogMsg pMsg) {
    // pMsg keeps its own parents, and the former messages of pEx are hung under its oldest one.
    xPush(pEx, pMsg, false);
    return pEx;
  }

  /**
   * Retourne le dernier message associé à l'exception (ou à sa cause) et retire l'exception de la table.
   * @return Le message ; à défaut, un message contenant la stack trace de l'exception.
   */
  public static ILogMsg getMessage(Throwable pEx) {
    // Because this removes the entry, a second call on the same exception finds nothing and
    // returns the stack trace.
    ILogMsg vMsg = xFind(pEx, true);
    if (vMsg != null) return vMsg;
    // Une ScException porte le message d'une erreur de l'application : son texte, sans la pile.
    if (pEx instanceof ScException && pEx.getMessage() != null) return new LogMsg(pEx.getMessage(), LogType.Error, (Object[]) null);
    return new LogMsg(pEx);
  }

  /** Construction d'une exception associée à un message. */
  public static RuntimeException newException(String pText, Object... pParams) {
    return newException(pText, null, pParams);
  }

  /** Construction d'une exception associée à un message typé. */
  public static RuntimeException newException(String pText, LogType pType, Object... pParams) {
    LogMsg vMsg = new LogMsg(pText, pType, pParams);
    // The exception text is the formatted message, so getMessage() on the exception reads the
    // same.
    RuntimeException vEx = new RuntimeException(vMsg.xGetText());
    xPush(vEx, vMsg, true);
    return vEx;
  }

  /** Construction d'une exception associée à un message et à ses messages précédents. */
  public static RuntimeException newException(ILogMsg pMsg) {
    // No stack backup here: only the chain of pMsg is attached.
    RuntimeException vEx = new RuntimeException();
    xPush(vEx, pMsg, false);
    return vEx;
  }

  /**
   * Ajoute un message à l'exception et la retourne si elle est une RuntimeException, sinon l'encapsule dans une
   * RuntimeException qui reprend ses messages.
   */
  public static RuntimeException wrapMessage(Throwable pEx, String pText, Object... pParams) {
    // The wrapper has pEx as its cause, so xPush finds the messages of pEx through it and moves
    // them onto the wrapper.
    RuntimeException vEx = pEx instanceof RuntimeException ? (RuntimeException) pEx : new RuntimeException(pEx);
    xPush(vEx, new LogMsg(pText, null, pParams), true);
    return vEx;
  }

  /** Publie une exception annotée et la retire de la table. */
  public static void publishException(Throwable pEx) {
    xPublish(getMessage(pEx));
  }

  /** Publie une exception annotée, avec un message en plus. */
  public static void publishException(Throwable pEx, String pText, Object... pParams) {
    // The added message goes on top of the existing chain; then the whole chain is published and
    // removed from the table.
    addMessage(pEx, pText, pParams);
    publishException(pEx);
  }

  /** Publie une exception annotée, avec un message typé en plus. */
  public static void publishException(Throwable pEx, String pText, LogType pType, Object... pParams) {
    addMessage(pEx, pText, pType, pParams);
    publishException(pEx);
  }

  /** Construit et publie une exception. */
  public static void publishException(String pText, Object... pParams) {
    publishException(newException(pText, pParams));
  }

  /** Construit et publie une exception avec un message typé. */
  public static void publishException(String pText, LogType pType, Object... pParams) {
    publishException(newException(pText, pType, pParams));
  }

  /** Publie un message et sa chaine de messages précédents. Un message null est ignoré. */
  public static void publishMessage(ILogMsg pMsg) {
    if (pMsg != null) xPublish(pMsg);
  }

  /** Publie un texte (de type Info) indépendamment de toute exception. */
  public static void publishTrace(String pText) {
    xPublish(new LogMsg(pText, LogType.Info));
  }

  /** Publie un texte typé indépendamment de toute exception. */
  public static void publishTrace(String pText, LogType pType, Object... pParams) {
    // A null type falls back to Info here, not to the Error default of LogMsg.
    xPublish(new LogMsg(pText, pType != null ? pType : LogType.Info, pParams));
  }

  /** Supprime les messages associés à l'exception (et à ses causes). */
  public static void removeException(Throwable pEx) {
    // The whole cause chain is cleared, since xFind can find messages on any cause.
    for (Throwable vEx = pEx; vEx != null; vEx = vEx.getCause()) {
      sExceptions.remove(vEx);
    }
  }

  /**
   * Souscription d'un récepteur de messages sous forme d'objet.
   * @param pOnlyCurrentThread Ne recevoir que les messages publiés par le thread courant.
   */
  public static void subscribeAsObject(ILogMsgHandlerAsObject pHandler, boolean pOnlyCurrentThread) {
    xSubscribe(sSubscribersObject, new XSubscriber(pHandler, pOnlyCurrentThread));
  }

  /** Désabonnement d'un récepteur inscrit par subscribeAsObject avec le même pOnlyCurrentThread. */
  public static void unsubscribeAsObject(ILogMsgHandlerAsObject pHandler, boolean pOnlyCurrentThread) {
    // Matching also compares the thread. With pOnlyCurrentThread true, this must be called from
    // the thread that subscribed.
    sSubscribersObject.remove(new XSubscriber(pHandler, pOnlyCurrentThread));
  }

  /**
   * Souscription d'un flux qui reçoit la représentation texte des messages. Un flux en erreur est désabonné.
   * @param pOnlyCurrentThread Ne recevoir que les messages publiés par le thread courant.
   */
  public static void subscribeAsString(PrintStream pStream, boolean pOnlyCurrentThread) {
    xSubscribe(sSubscribersText, new XSubscriber(pStream, pOnlyCurrentThread));
  }

  /** Ajoute le souscripteur s'il n'est pas déjà inscrit. */
  private static synchronized void xSubscribe(List<XSubscriber> pList, XSubscriber pSubscriber) {
    // Synchronized so that the test and the add cannot interleave; duplicates are detected by
    // XSubscriber.equals.
    if (!pList.contains(pSubscriber)) pList.add(pSubscriber);
  }

  /**
   * Retourne les messages associés à l'exception ou, à défaut, à la plus proche de ses causes qui en a.
   * @param pRemove Retirer l'exception trouvée de la table.
   */
  private static ILogMsg xFind(Throwable pEx, boolean pRemove) {
    for (Throwable vEx = pEx; vEx != null; vEx = vEx.getCause()) {
      // The first exception in the chain that has messages wins; with pRemove, only that entry is
      // removed.
      ILogMsg vMsg = pRemove ? sExceptions.remove(vEx) : sExceptions.get(vEx);
      if (vMsg != null) return vMsg;
    }
    return null;
  }

  /**
   * Fait de pMsg le dernier message de pEx. Les messages déjà associés à pEx (ou à sa cause), ou à défaut la stack
   * trace de pEx si pStackBackUp, deviennent les parents du plus ancien message de pMsg.
   */
  private static void xPush(Throwable pEx, ILogMsg pMsg, boolean pStackBackUp) {
    // Locking the synchronized map itself makes find, attach and put one step. Otherwise two
    // threads annotating the same exception could lose a message.
    synchronized (sExceptions) {
      ILogMsg vOld = xFind(pEx, true);
      // Only the first message of an exception gets the stack trace as parent; later messages find
      // the previous chain instead.
      if (vOld == null && pStackBackUp) vOld = new LogMsg(pEx);
      if (vOld != null) {
        ILogMsg vAncestor = pMsg;
        while (vAncestor.getParentMsg() != null) vAncestor = vAncestor.getParentMsg();
        vAncestor.setParentMsg(vOld);
      }
      // pEx now holds the merged chain, even when the old chain was taken from a cause.
      sExceptions.put(pEx, pMsg);
    }
  }

  /**
   * Publication d'un message aux souscripteurs objet puis texte.
   */
  private static void xPublish(ILogMsg pMsg) {
    // A subscriber bound to a thread gets only the messages published by that thread.
    Thread vThread = Thread.currentThread();
    for (XSubscriber vSub : sSubscribersObject) {
      // Object handlers are called synchronously in the publishing thread, before any text
      // subscriber.
      if (vSub.fThread == null || vSub.fThread == vThread) {
        ((ILogMsgHandlerAsObject) vSub.fTarget).handleLogMsgAsObject(pMsg);
      }
    }
    String vText = null;
    for (XSubscriber vSub : sSubscribersText) {
      if (vSub.fThread == null || vSub.fThread == vThread) {
        // The text is built once, and only if some text subscriber receives it.
        if (vText == null) vText = pMsg.readAsTextFormat(true);
        PrintStream vStream = (PrintStream) vSub.fTarget;
        vStream.print(vText);
        vStream.flush();
        // Removing inside the loop is allowed because the CopyOnWriteArrayList iterator works on a
        // snapshot.
        if (vStream.checkError()) sSubscribersText.remove(vSub);
      }
    }
  }

  /** Un souscripteur, limité ou non au thread qui l'a inscrit. */
  private static final class XSubscriber {
    final Object fTarget;
    final Thread fThread;

    XSubscriber(Object pTarget, boolean pOnlyCurrentThread) {
      fTarget = pTarget;
      fThread = pOnlyCurrentThread ? Thread.currentThread() : null;
    }

    public boolean equals(Object pOther) {
      // Identity is checked on both target and thread, so the same handler can be subscribed once
      // globally and once bound to a thread.
      return pOther instanceof XSubscriber && ((XSubscriber) pOther).fTarget == fTarget && ((XSubscriber) pOther).fThread == fThread;
    }

    public int hashCode() {
      // Consistent with equals, since equal subscribers always share the same target.
      return System.identityHashCode(fTarget);
    }
  }
}
