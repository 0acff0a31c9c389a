package com.velvevo.s.fw.log;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Date;

/** <p>Classe utilitaire et standard permettant d'enregistrer des messages d'informations diverses.</p>
  
* <p>Chaque message peut être relié avec un message qui le précéde.</p> 
*/
public class HLogMessage implements IHLogMessage {
  /**
   * Read once at class load and used by every text and HTML output.
   */
  static String sLineSeparator = System.getProperty("line.separator");
  
  
  /*
   * Attributs
   */

  /** Type du message. Par exemple : Info, Erreur... */
  protected String fType = null;
  /** Message précédent. */
  protected IHLogMessage fFather = null;
  /** Texte du message. */
  protected String fText = null;
  /** Nom du thread  */
  protected String fThreadName = null;
  /** Date de création du message. */
  protected Date fTimeStamp = null;
  
  
  /*
   * Contructeurs
   */

  /**
   * Construction d'un message.
   * @param p_pText Le texte du message.
   */
  public HLogMessage(String p_pText) {
    // Every constructor calls xInit first, so timestamp and thread name are never null for output.
    xInit();
    fText = p_pText;
  }

  /**
   * Construction d'un message.
   * @param p_pText Le texte du message.
   * @param p_pType Le type du message.
   */
  public HLogMessage(String p_pText, String p_pType) {
    xInit();
    fText = p_pText;
    fType = p_pType;
  }

  /**
   * Construction d'un message à partir d'une Throwable.
   * @param p_ex
   */
  public HLogMessage(Throwable p_ex) {
    xInit();
    fType = "Exception";
    // The stack trace becomes the text, with type "Exception".
    fText = xReadStackTrace(p_ex);
  }

  /*
   * Methodes d'acces aux attributs
   */

  /**
   * Retourne le premier message de la liste.
   * @return Le premier message. Si le message n'est relié à aucun autre, c'est le message courant qui est retourné.
   */
  public IHLogMessage hGetAncetre() {
    // Follows the father links to the oldest message; a chain with a cycle would never end.
    IHLogMessage myHLMR = this;
    if (fFather != null) {
      myHLMR = fFather.hGetAncetre();
    }
    return myHLMR;
  }

  /**
   * Retourne le type du message.
   * @return Le type du message.
   */
  public final String hGetType() {
    return fType;
  }
  /**
   * Retourne le message précédent de la liste.
   * @return Le message précédent.
   */
  public IHLogMessage hGetFather() {
    return fFather;
  }
  
  /** Retourne la représentation du message et de sa chaine de dépendance en format Html.
  * @return L'HTMLisation du message.
  */
  public String hGetHtml() {
    StringBuffer myBuffTmp = new StringBuffer(256);
    int myNum;

    // First pass counts the chain, because each row's colspan depends on the total length.
    myNum = 0;
    IHLogMessage myHLM = this;
    while (myHLM != null) {
      myNum++;
      myHLM = (IHLogMessage) myHLM.hGetFather();
    }
    myHLM = this;
    int myIteration = 0;
    myBuffTmp.append("<table>");
    while (myHLM != null) {
      myBuffTmp.append("<tr>");
      // Indentation
      for (int i = 0; i < myIteration; i++) {
        myBuffTmp.append("<td width=\"20\">&nbsp;</td>");
      }
      // Fusion des colonnes restantes
      if (myNum - myIteration > 1) {
        myBuffTmp.append("<td colspan=\"");
        myBuffTmp.append(myNum - myIteration);
        myBuffTmp.append("\">");
      } else {
        myBuffTmp.append("<td>");
      }
      myHLM.hWriteHtml(myBuffTmp);
      myBuffTmp.append("</td></tr>");
      myHLM = (IHLogMessage) myHLM.hGetFather();
      myIteration++;
    }
    myBuffTmp.append("</table>");

    return myBuffTmp.toString();
  }

  /**
   * Retourne la représentation du message et de sa chaine de dépendance. Si le message n'est dépendant d'aucun autre,
   * la représentation est celle d'origine.
   * @return La représentation chaine de caractére du message.
   */
  public String hGetString() {
    StringBuffer myBuffTmp = new StringBuffer(256);

    int myNum;

    myNum = 0;
    IHLogMessage myHLM = this;

    // Newest message first, numbered from 1. The number is written directly before the "---"
    // header of each message.
    while (myHLM != null) {
      myNum++;
      myBuffTmp.append(myNum);
      myHLM.hWriteString(myBuffTmp);
      myBuffTmp.append(sLineSeparator);
      myHLM = (IHLogMessage) myHLM.hGetFather();
    }

    return myBuffTmp.toString();
  }

  /**
   * Retourne le texte du message
   * @return Le texte du message
   */
  public String hGetText() {
    return fText; 
  }

  /**
   * Retourne le nom du thread.
   * @return Le nom du thread.
   */
  public String hGetThreadName() {
    return fThreadName;
  }

  /**
   * Retourne l'estampillage.
   * @return L'estampillage.
   */
  public Date hGetTimeStamp() {
    return fTimeStamp;
  }
  
  /**
   * Associe un message au message courant. Le message courant doit ête le premier de la chaine.
   * @param p_father Le message précédent.
   */
  public void hSetFather(IHLogMessage p_father) {
    // Replaces any existing father, so a chain already linked here is dropped.
    fFather = p_father;
  }

  /**
   * Remplace le texte du message de base définit à la construction.
   * @param p_text Le texte stocké dans l'objet.
   */
  public void hSetTexte(String p_text) {
    fText = p_text;
  }

  /**
   * Ajoute la représentation Html du message à l'objet passé en paramètre.
   * @param p_pBuff Le buffer à alimenter.
   */
  public void hWriteHtml(StringBuffer p_pBuff) {
    p_pBuff.append("<div>");
    if (fType != null) {
      p_pBuff.append("<b>");
      xFormatHtml(fType, p_pBuff);
      p_pBuff.append("</b> : ");
    }
    // The thread name is the one that built the message, not the one rendering it.
    p_pBuff.append("<i>").append(fTimeStamp.toString()).append(" (").append(fThreadName).append(")</i><br/>").append(sLineSeparator);
    xFormatHtml(fText, p_pBuff);
    p_pBuff.append("</div>");
  }

  /**
   * Ajoute la représentation du message à l'objet passé en paramètre.
   * @param p_pBuff Le buffer à alimenter.
   */
  public void hWriteString(StringBuffer p_pBuff) {
    p_pBuff.append("--- ");
    if (fType != null) {
      p_pBuff.append(fType).append(" : ");
    }
    p_pBuff.append(fTimeStamp.toString()).append(" (").append(fThreadName).append(") ---").append(sLineSeparator);
    p_pBuff.append(fText).append(sLineSeparator);
  }

  /** Représentation pseudo-xml du message, avec ses messages précédents si pWithAncestors est vrai.
  * @param pWriter
  * @param pWithAncestors
  */
  public void hWriteXml(IHXmlWriter pWriter, boolean pWithAncestors) throws Exception {
    pWriter.hWriteStartTag("message");
    pWriter.hWriteAttribut("type", fType);
    pWriter.hWriteAttribut("thread", fThreadName);
    pWriter.hWriteAttribut("ts", Long.toString(fTimeStamp.getTime()));
    pWriter.hWriteAttribut("text", fText);
    // Ancestors are written nested inside this element, oldest innermost.
    if ((!pWithAncestors) || (fFather == null)) {
      pWriter.hWriteEndEmptyTag();
    } else {
      pWriter.hWriteEndOpenTag();
      fFather.hWriteXml(pWriter, true);
      pWriter.hWriteCloseTag("message");
    }
  }
  
  /**
   * Only newline, '<' and '>' are converted; other characters are copied unchanged.
   */
  private void xFormatHtml(String p_pText, StringBuffer p_pBuff) {
    int myNb = 0;
    char myChar;
    for (int i = 0; i < p_pText.length(); i++) {
      myChar = p_pText.charAt(i);
      if (myChar == '\n') {
        p_pBuff.append("<br>");
      } else if (myChar == '<') {
        p_pBuff.append("&lt;");
      } else if (myChar == '>') {
        p_pBuff.append("&gt;");
      } else {
        p_pBuff.append(myChar);
      }
    }
  }

  private void xInit() {
    // Set once at construction; never updated later.
    fTimeStamp = new Date();
    fThreadName = Thread.currentThread().getName();
  }

  /**
   * Retourne une chaine de caractère de la stack trace.
   */
  private String xReadStackTrace(Throwable p_ex) {
    ByteArrayOutputStream myBuff = new ByteArrayOutputStream();
    try {
      // Closing the PrintWriter flushes the trace into the buffer before it is read.
      PrintWriter myWriter = new PrintWriter(myBuff);
      p_ex.printStackTrace(myWriter);
      myWriter.close();
    } catch (Exception e) {
    }
    // Bytes are decoded with the platform default charset.
    return myBuff.toString();
  }
}
