package eu.velvevo.wsp.service.comment;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Réponse du service des commentaires, en xml :
 * <pre>
 * &lt;comments synchronized="true|false" hasPerm="true|false"&gt;
 *   &lt;item refUri="..." timeStamp="..."&gt;
 *     &lt;perm name="dialog.comment#Create" granted="true"/&gt;...
 *     &lt;commentThread oriPath="0/2" statut="add|update|remove|list" [closed="true"]&gt;&lt;comment author="" creationTime=""&gt;texte&lt;/comment&gt;...&lt;/commentThread&gt;...
 *   &lt;/item&gt;...
 * &lt;/comments&gt;
 * </pre>
 * "synchronized" à false : le client remplace tous ses fils par ceux reçus ; à true, il n'y
 * applique que les changements reçus. Une erreur du dialogue est envoyée en statut 500 avec son
 * message.
 */
public class SvcCommentSender extends SenderHttpResponseBase {

  public static final SvcCommentSender SINGLETON = new SvcCommentSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcCommentDialog vDialog = (SvcCommentDialog) pDialog;
    // The error is checked before any content type is set, so an error response carries no partial
    // xml.
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    hSetContentType(pResp, "text/xml; charset=UTF-8");
    IXmlWriter vWriter = getXmlWriterUTF8(pResp, true);
    try {
      vWriter.writeStartTag("comments");
      vWriter.writeAttribute("synchronized", String.valueOf(vDialog.getSynchronizedReponse()));
      vWriter.writeAttribute("hasPerm", String.valueOf(vDialog.getHasPerm()));
      vWriter.writeEndOpenTag();
      Map<String, CommentThreadList> vComments = vDialog.getComments();
      Map<String, Map<String, Boolean>> vPerms = vDialog.getPermissions();
      // With no comments map, the response is an empty comments element.
      if (vComments != null) {
        for (Map.Entry<String, CommentThreadList> vEntry : vComments.entrySet()) {
          vWriter.writeStartTag("item");
          vWriter.writeAttribute("refUri", vEntry.getKey());
          // The client sends this value back in TimeStamps to ask only for later changes.
          vWriter.writeAttribute("timeStamp", String.valueOf(vEntry.getValue().fTimeStamp));
          vWriter.writeEndOpenTag();
          // Permissions are looked up by the same refUri. An item with no entry gets no perm
          // elements.
          Map<String, Boolean> vItemPerms = vPerms != null ? vPerms.get(vEntry.getKey()) : null;
          if (vItemPerms != null) {
            for (Map.Entry<String, Boolean> vPerm : vItemPerms.entrySet()) {
              vWriter.writeStartTag("perm");
              vWriter.writeAttribute("name", vPerm.getKey());
              vWriter.writeAttribute("granted", String.valueOf(vPerm.getValue()));
              vWriter.writeEndEmptyTag();
            }
          }
          // A removed thread is written with its path only, without its comments.
          for (CommentThread vThread : vEntry.getValue()) {
            vThread.toXml(vWriter);
          }
          vWriter.writeCloseTag("item");
        }
      }
      vWriter.writeCloseTag("comments");
    } finally {
      // The writer is closed in finally so the response writer is released even if writing fails
      // midway.
      vWriter.close();
    }
  }
}
