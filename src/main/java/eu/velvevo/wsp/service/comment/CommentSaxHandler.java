package eu.velvevo.wsp.service.comment;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lit le corps d'un commentaire xml d'un item : un fil de commentaires
 * (&lt;commentThread&gt;&lt;comment author="" creationTime="" updateTime="" updatedBy=""&gt;texte&lt;/comment&gt;...),
 * écrit par {@link CommentThread#toXml()}. Tout autre contenu ne donne aucun fil.
 */
public class CommentSaxHandler extends DefaultHandler {

  protected CommentThread fCommentThread = null;
  protected ScComment fCurrentComment = null;
  protected int fDepth = 0;

  public CommentSaxHandler() {
  }

  /** Le fil lu, null si le commentaire n'en était pas un. */
  public CommentThread getCommentThread() {
    return fCommentThread;
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    String vName = pLocalName != null && pLocalName.length() > 0 ? pLocalName : pQName;
    // Depth counts every element, known or not, so depth 1 is the root and depth 2 its children.
    fDepth++;
    if (fDepth == 1) {
      if (CommentThread.TAG_THREAD.equals(vName)) {
        fCommentThread = new CommentThread();
        fCommentThread.setClosed("true".equals(pAtts.getValue("closed")));
      }
    } else if (fDepth == 2 && fCommentThread != null && "comment".equals(vName)) {
      fCurrentComment = new ScComment(pAtts.getValue("author"), pAtts.getValue("creationTime"));
      // Content starts empty and grows through addContent, since SAX may deliver one text in
      // several chunks.
      fCurrentComment.initContent("");
      fCurrentComment.setUpdateTime(pAtts.getValue("updateTime"));
      fCurrentComment.setUpdatedBy(pAtts.getValue("updatedBy"));
    }
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    // Only a comment opened at depth 2 is committed. Text of any element nested inside it has been
    // appended to it too.
    if (fDepth == 2 && fCurrentComment != null) {
      fCommentThread.add(fCurrentComment);
      fCurrentComment = null;
    }
    fDepth--;
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    if (fCurrentComment != null) fCurrentComment.addContent(new String(pCh, pStart, pLength));
  }
}
