package eu.velvevo.fw.log;

import com.velvevo.serializer.simple.IXmlWriter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;

/**
 * <p>Message standard : un texte (éventuellement un format String.format et ses paramètres), un type, la date et le
 * thread de sa création.</p>
 *
 * <p>Chaque message peut être relié au message qui le précède (setParentMsg).</p>
 */
public class LogMsg implements ILogMsg {

  /**
   * Read once, when the class is loaded.
   */
  static String sLineSeparator = System.getProperty("line.separator");

  /** Type du message. */
  protected LogType fType = null;
  /** Message précédent. */
  protected ILogMsg fParentMsg = null;
  /** Texte du message, format si fParams n'est pas vide. */
  protected String fText = null;
  /** Paramètres du format. */
  protected Object[] fParams = null;
  /** Nom du thread. */
  protected String fThreadName = null;
  /** Date de création du message. */
  protected Date fTimeStamp = null;

  /**
   * Construction d'un message de type Error.
   * @param pText Le texte du message, ou un format String.format si des paramètres suivent.
   * @param pParams Les paramètres du format.
   */
  public LogMsg(String pText, Object... pParams) {
    this(pText, null, pParams);
  }

  /**
   * Construction d'un message.
   * @param pText Le texte du message, ou un format String.format si des paramètres suivent.
   * @param pType Le type du message (Error si null).
   * @param pParams Les paramètres du format.
   */
  public LogMsg(String pText, LogType pType, Object... pParams) {
    // Date and thread are those of construction, not of publication.
    fTimeStamp = new Date();
    fThreadName = Thread.currentThread().getName();
    fText = pText;
    fType = pType != null ? pType : LogType.Error;
    // A null or empty params array means the text is taken literally, so "100%" needs no escaping.
    fParams = pParams;
  }

  /**
   * Construction d'un message de type Exception portant la stack trace de pEx.
   */
  public LogMsg(Throwable pEx) {
    // The stack trace is the text and no params are passed, so a '%' in it is never read as a
    // format.
    this(xReadStackTrace(pEx), LogType.Exception);
  }

  public LogType getMsgType() {
    return fType;
  }

  public ILogMsg getParentMsg() {
    return fParentMsg;
  }

  public void setParentMsg(ILogMsg pParentMsg) {
    fParentMsg = pParentMsg;
  }

  /**
   * Avec les messages précédents, chaque message est numéroté à partir de 1, le plus récent en premier.
   */
  public String readAsTextFormat(boolean pWithParents) {
    if (!pWithParents) {
      StringBuilder vBuf = new StringBuilder(128);
      // E.g. "--- Error : <date> (main) ---", followed by the text on the next line.
      vBuf.append("--- ").append(fType).append(" : ").append(fTimeStamp).append(" (").append(fThreadName).append(") ---").append(sLineSeparator);
      vBuf.append(xGetText()).append(sLineSeparator);
      return vBuf.toString();
    }
    StringBuilder vBuf = new StringBuilder(256);
    int vNum = 0;
    for (ILogMsg vMsg = this; vMsg != null; vMsg = vMsg.getParentMsg()) {
      // The number is joined directly to the header, giving "1--- Error : ..."; an empty line
      // follows each message.
      vBuf.append(++vNum).append(vMsg.readAsTextFormat(false)).append(sLineSeparator);
    }
    return vBuf.toString();
  }

  public void writeAsXmlFormat(IXmlWriter pWriter, boolean pWithParents) throws Exception {
    pWriter.writeStartTag("message");
    pWriter.writeAttribute("type", fType.name());
    pWriter.writeAttribute("thread", fThreadName);
    pWriter.writeAttribute("ts", Long.toString(fTimeStamp.getTime()));
    pWriter.writeAttribute("text", xGetText());
    // Without parents, or at the end of the chain, the element is closed empty.
    if (!pWithParents || fParentMsg == null) {
      pWriter.writeEndEmptyTag();
    } else {
      pWriter.writeEndOpenTag();
      // Parents are nested, so the depth of the xml equals the length of the chain.
      fParentMsg.writeAsXmlFormat(pWriter, true);
      pWriter.writeCloseTag("message");
    }
  }

  public String toString() {
    return xGetText();
  }

  /**
   * Retourne le texte, formaté avec ses paramètres s'il en a. Un format invalide est rendu tel quel, suivi des
   * paramètres.
   */
  protected String xGetText() {
    if (fParams == null || fParams.length == 0) return fText;
    try {
      return String.format(fText, fParams);
    } catch (IllegalFormatException e) {
      // A bad format never throws here, e.g. "%d" with "x" gives "%d [x]".
      return fText + " " + Arrays.toString(fParams);
    }
  }

  /**
   * Retourne la stack trace de l'exception sous forme de chaine.
   */
  protected static String xReadStackTrace(Throwable pEx) {
    StringWriter vBuf = new StringWriter();
    PrintWriter vWriter = new PrintWriter(vBuf);
    pEx.printStackTrace(vWriter);
    vWriter.flush();
    return vBuf.toString();
  }
}
