package eu.velvevo.core.webdav;

import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.fw.main.ServletBase;
import eu.velvevo.fw.stream.bytes.IByteStream;
import eu.velvevo.universe.execframe.httpservlet.ISenderHttpResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Réponse http d'un contenu (GET, téléchargement) : le flux d'octets, avec son type, sa longueur,
 * sa date de modification et, pour un téléchargement, le nom du fichier.
 */
public class HttpRespGet implements ISenderHttpResponse {

  /**
   * Null means no content, and sendDialogResult then answers 204.
   */
  protected IByteStream fStream = null;

  protected String fContentType = null;

  /** Longueur du contenu, négative si elle n'est pas connue. */
  protected long fLength = -1;

  /** Date de dernière modification, négative si elle n'est pas connue. */
  protected long fLastModifDate = -1;

  protected String fDownloadNameFile = null;

  public HttpRespGet() {
  }

  public IByteStream getByteStream() {
    return fStream;
  }

  public void setStream(IByteStream pStream) {
    fStream = pStream;
  }

  public void setContentType(String pContentType) {
    fContentType = pContentType;
  }

  public void setLength(long pLength) {
    fLength = pLength;
  }

  public void setLastModifDate(long pLastModifDate) {
    fLastModifDate = pLastModifDate;
  }

  /** Nom du fichier proposé au téléchargement (en-tête Content-Disposition), null pour un simple GET. */
  public void setDownloadNameFile(String pDownloadNameFile) {
    fDownloadNameFile = pDownloadNameFile;
  }

  /**
   * Les en-têtes sont posés avant le contenu ; le flux est fermé une fois écrit. Sans flux, la
   * réponse n'a pas de contenu (204).
   */
  @Override
  public void sendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // Applied in every case, including the 204 answer.
    ServletBase.setHeaderNoCache(pResp);
    if (fStream == null) {
      pResp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      return;
    }
    if (fContentType != null) pResp.setContentType(fContentType);
    // A negative length or date leaves that header unset.
    if (fLength >= 0) pResp.setContentLengthLong(fLength);
    if (fLastModifDate >= 0) pResp.setDateHeader("Last-Modified", fLastModifDate);
    // Double quotes are stripped so the name cannot close the quoted value early, e.g. a"b.txt
    // becomes ab.txt.
    if (fDownloadNameFile != null) pResp.setHeader("Content-Disposition", "attachment;filename=\"" + fDownloadNameFile.replace("\"", "") + "\"");
    // Written last because output may commit the response, and headers set after that would be
    // lost.
    fStream.writeIn(pResp.getOutputStream());
  }
}
