package com.velvevo.m.ge.generator.base;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMsg;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Lecture du fichier de trace d'une génération, tel que l'écrit GeneratorBase :
 * &lt;trace>&lt;start t=".."/>&lt;l t="type" d="date">&lt;message type=".." text="..">(messages
 * parents imbriqués)&lt;/message>&lt;/l>...&lt;end t=".."/>&lt;/trace>.
 * Chaque élément "l" donne un message, du type de la trace (attribut "t"), portant ses messages parents.
 */
public class GenTraceXmlParser extends FragmentSaxHandlerBase {

  public static final String TAG_LINE = "l";
  public static final String TAG_LINE_ATT_TYPE = "t";
  public static final String TAG_MESSAGE = "message";
  public static final String TAG_MESSAGE_ATT_TYPE = "type";
  public static final String TAG_MESSAGE_ATT_TEXT = "text";

  protected List<ILogMsg> fMessages = new ArrayList<ILogMsg>();

  /** Type de la ligne de trace en cours, null hors d'un élément "l". */
  protected ILogMsg.LogType fLineType = null;

  /** Dernier message lu dans la ligne en cours : le suivant devient son parent. */
  protected ILogMsg fLastMsg = null;

  /** Messages lus, dans l'ordre du fichier. */
  public List<ILogMsg> getMessages() {
    return fMessages;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // The local name is empty when the parser is not namespace-aware, so the qualified name is
    // used instead.
    String vName = (pLocalName != null && pLocalName.length() > 0) ? pLocalName : pQName;
    if (TAG_LINE.equals(vName)) {
      // Each line starts a new chain: its first message is top level.
      fLineType = xGetType(pAttributes.getValue(TAG_LINE_ATT_TYPE));
      fLastMsg = null;
      return true;
    }
    // Messages outside an "l" element are ignored.
    if (TAG_MESSAGE.equals(vName) && fLineType != null) {
      // Le message de la ligne prend le type de la trace, ses parents gardent le leur.
      ILogMsg.LogType vType = fLastMsg == null ? fLineType : xGetType(pAttributes.getValue(TAG_MESSAGE_ATT_TYPE));
      LogMsg vMsg = new LogMsg(pAttributes.getValue(TAG_MESSAGE_ATT_TEXT), vType);
      if (fLastMsg == null) {
        fMessages.add(vMsg);
      } else {
        // Each nested message becomes the parent of the one read before it, following the nesting
        // depth.
        fLastMsg.setParentMsg(vMsg);
      }
      fLastMsg = vMsg;
      return true;
    }
    return false;
  }

  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    String vName = (pLocalName != null && pLocalName.length() > 0) ? pLocalName : pQName;
    if (TAG_LINE.equals(vName)) {
      // The reset means that a stray message after the line ends is ignored.
      fLineType = null;
      fLastMsg = null;
    }
  }

  /** Type nommé pValue ; un nom absent ou inconnu donne Error, le type par défaut des messages. */
  protected static ILogMsg.LogType xGetType(String pValue) {
    if (pValue != null) {
      for (ILogMsg.LogType vType : ILogMsg.LogType.values()) {
        // Names are matched exactly, case included, against the enum constant names.
        if (vType.name().equals(pValue)) return vType;
      }
    }
    return ILogMsg.LogType.Error;
  }
}
