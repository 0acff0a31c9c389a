package eu.velvevo.wsp.service.comment;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import java.util.ArrayList;

/**
 * Fil de commentaires : les commentaires ({@link ScComment}) d'un commentaire xml d'un item, dans
 * leur ordre. Il est stocké dans l'item comme un commentaire xml dont le corps est
 * &lt;commentThread [closed="true"]&gt;&lt;comment .../&gt;...&lt;/commentThread&gt; (relu par
 * {@link CommentSaxHandler}). Envoyé au client, il porte aussi son chemin dans l'item et son statut
 * (ajouté, modifié, supprimé ou simplement listé).
 */
public class CommentThread extends ArrayList<ScComment> {

  public static final String TAG_THREAD = "commentThread";

  /**
   * These statut values are written in the statut attribute for the client and are never stored in
   * the item.
   */
  public static final String sSTATUT_LIST = "list";
  public static final String sSTATUT_ADD = "add";
  public static final String sSTATUT_UPDATE = "update";
  public static final String sSTATUT_REMOVE = "remove";

  protected boolean fClosed = false;
  protected String fOriPath = null;
  /**
   * A new thread is sent as a plain listed thread unless its statut is changed.
   */
  protected String fStatut = sSTATUT_LIST;

  public CommentThread() {
  }

  public boolean isClosed() {
    return fClosed;
  }

  public void setClosed(boolean pClosed) {
    fClosed = pClosed;
  }

  /**
   * Ferme le fil si pText vaut "true" (ou "closed"), le rouvre sinon.
   */
  public void checkThread(String pText) {
    // The test is trimmed and case-insensitive, so " Closed " closes the thread. Null or any other
    // text reopens it.
    fClosed = pText != null && ("true".equalsIgnoreCase(pText.trim()) || "closed".equalsIgnoreCase(pText.trim()));
  }

  public String getOriPath() {
    return fOriPath;
  }

  public void setOriPath(String pOriPath) {
    fOriPath = pOriPath;
  }

  public String getStatut() {
    return fStatut;
  }

  public void setStatut(String pStatut) {
    fStatut = pStatut;
  }

  /**
   * Corps du commentaire xml qui stocke ce fil dans l'item.
   */
  public String toXml() throws Exception {
    StringBuilder vSb = new StringBuilder();
    // The stored form has no oriPath or statut, since these only mean something to the client.
    xWriteThread(new XmlWriterAppendable(vSb), false);
    return vSb.toString();
  }

  /**
   * Ecrit ce fil pour le client : avec son chemin (attribut oriPath) et son statut.
   */
  public void toXml(IXmlWriter pWriter) throws Exception {
    xWriteThread(pWriter, true);
  }

  protected void xWriteThread(IXmlWriter pWriter, boolean pForClient) throws Exception {
    pWriter.writeStartTag(TAG_THREAD);
    // The closed attribute is written only when true, and the reader treats its absence as open.
    if (fClosed) pWriter.writeAttribute("closed", "true");
    if (pForClient) {
      if (fOriPath != null) pWriter.writeAttribute("oriPath", fOriPath);
      if (fStatut != null) pWriter.writeAttribute("statut", fStatut);
    }
    pWriter.writeEndOpenTag();
    // Un fil supprimé n'est envoyé que par son chemin.
    if (!pForClient || !sSTATUT_REMOVE.equals(fStatut)) {
      for (ScComment vComment : this) {
        vComment.toXml(pWriter);
      }
    }
    pWriter.writeCloseTag(TAG_THREAD);
  }
}
