package com.velvevo.m.co.dialog.webdav;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import eu.velvevo.fw.stream.bytes.IByteStream;
import eu.velvevo.universe.execframe.httpservlet.ISenderHttpResponse;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Résultat d'une requete GET. 
 * Renvoi les données du stream configuré dans cet objet.
 */
public class WResultatGet implements IHPageResultatServlet, ISenderHttpResponse {

  protected int fLength = -1;
  protected long fLastModifDate = 0;
  protected String fContentLocation = null;
  protected Object fStream = null;
  protected String fDownloadNameFile = null;
  protected String fContentType = null;

  /**
   * @see com.velvevo.i.co.pages.IHPageResultatServlet#hExecute(com.velvevo.m.co.dialog.IHDialog, HttpServletRequest, HttpServletResponse)
   */
  public void hExecute(IHDialog pDialog, HttpServletRequest pCtxExecution, HttpServletResponse pCtxReponse) throws Exception {
    //@internationalization:off
    pCtxReponse.addHeader("Expires", "0");
        
    // A negative length means unknown, so no Content-Length is sent and the container decides.
    if(fLength >= 0)
      pCtxReponse.setContentLength(fLength);
    if (fContentType != null) {
      pCtxReponse.setContentType(fContentType);
    }
    // Only a negative date suppresses the header; the default 0 is still sent.
    if (fLastModifDate >= 0) {
      pCtxReponse.setDateHeader("Last-Modified", fLastModifDate);
    }
    if(fContentLocation != null)
      pCtxReponse.setHeader("content-location", fContentLocation);
    // Header HTTP pour du cache
    pCtxReponse.setHeader("ETag", this.xGetETag());

    //Nom du fichier
    if (fDownloadNameFile != null) {     
      // The file name is appended as given, so any quoting or encoding is the caller's job.
      pCtxReponse.setHeader("Content-Disposition", "attachment;filename=" + fDownloadNameFile);
    }

    // Headers, including the ETag, are all set before the body, because writing to the output
    // stream can commit the response.
    if (fStream != null) {
      // An IHStream is closed after being copied. A plain InputStream is left open here and is
      // closed only by hClose.
      if (fStream instanceof IHStream) {
        ((IHStream)fStream).hWriteIn(pCtxReponse.getOutputStream());
        ((IHStream)fStream).hClose();
      } else if (fStream instanceof IByteStream) {
        ((IByteStream)fStream).writeIn(pCtxReponse.getOutputStream());
        ((IByteStream)fStream).closeStream();
      } else {
        //fStream est un InputStream
        HStream.hWrite(((InputStream)fStream), pCtxReponse.getOutputStream());
      }
    }
    //@internationalization:on
  }

  /**
   * Nom du fichier pou le download [attachement]. Null par défaut
   * @return String
   */
  public String hGetDownloadNameFile() {
    return fDownloadNameFile;
  }

  /**
   * Par défaut: Null
   * @return String : Content location
   */
  public String hGetContentLocation() {
    return fContentLocation;
  }
  
  /**
   * Par défaut : null
   * @return String : contenttype
   */
  public String hGetContentType() {
    return fContentType;
  }

  /**
   * Par défaut : -1
   * @return int
   */
  public int hGetLength() {
    return fLength;
  }

  /**
   * Ferme le stream
   * @throws Exception
   */
  public void hClose() throws Exception {
    if (fStream != null) {
      if (fStream instanceof IHStream) {
        ((IHStream)fStream).hClose();
      } else if (fStream instanceof IByteStream) {
        ((IByteStream)fStream).closeStream();
      } else {
        //fStream est un InputStream
        ((InputStream)fStream).close();
      }
    }
  }
  
  /**
   * Content Location
   * @param pContentLocation
   */
  public void hSetContentLocation(String pContentLocation) {
    fContentLocation = pContentLocation;
  }
  
  /**
   * Nom du fichier pour le telechargement
   * @param pDownloadNameFile
   */
  public void hSetDownloadNameFile(String pDownloadNameFile) {
    fDownloadNameFile = pDownloadNameFile;
  }
  
  /**
   * Content type des données à écrire dans le stream
   * @param pContentType
   */
  public void hSetContentType(String pContentType) {
    fContentType = pContentType;
  }

  /**
   * Stream à copier dans la réponse
   * @param pStream
   */
  public void hSetInputStream(InputStream pStream) {
    fStream = pStream;
  }
  
  /**
   * Stream à copier dans la réponse
   * @param pStream
   */
  public void sendDialogResult(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    hExecute(pDialog, pRequest, pResponse);
  }

  public void hSetStream(IByteStream pStream) {
    fStream = pStream;
  }

  public void hSetStream(IHStream pStream) {
    fStream = pStream;
  }

  /**
   * Taille du stream, -1 par défaut
   * @param pLength
   */
  public void hSetLength(int pLength) {
    fLength = pLength;
  }
  
  /**
   * Date en ms de derniere modification
   * @return 0 par défaut
   */
  public long hGetLastModifDate() {
    return fLastModifDate;
  }
  
  /**
   * Date en ms de derniere modification
   * @param pLastModifDate Si inférieur à 0, la date ne sera pas envoyée
   */
  public void hSetLastModifDate(long pLastModifDate) {
    fLastModifDate = pLastModifDate;
  }
  
  /**
   * Derived from length and modification date only, e.g. length 1200 and date 5000 give
   * "1200-5000" in quotes. With the defaults it is "-1-0".
   */
  protected String xGetETag() {
    return "\"" + fLength + "-" + fLastModifDate + "\"";
  }
}
