/*
 * An InputSource that keeps a node, file or URL and opens a byte stream from it only when
 * getByteStream finds neither a byte nor a character stream set. All three setters write the same
 * source field, so the last call wins.
 */
package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.log.LogMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import org.xml.sax.InputSource;

public class LazySaxInputSource extends InputSource {
  
  /**
   * Holds an ISrcNode, File or URL; any other object makes getByteStream return null.
   */
  protected Object fSource = null;

  public LazySaxInputSource() {
    super();
  }

  public LazySaxInputSource(ISrcNode pSourceNode){
    super();
    setSrcNode(pSourceNode);
  }

  public LazySaxInputSource(File pSourceFile){
    super();
    setFile(pSourceFile);
  }

  public LazySaxInputSource(InputStream pByteStream) {
    super(pByteStream);
  }

  public LazySaxInputSource(Reader pCharacterStream) {
    super(pCharacterStream);
  }

  public LazySaxInputSource(String pSystemId) {
    super(pSystemId);
  }

  public LazySaxInputSource(URL pUrl) {
    super();
    setUrl(pUrl);
  }

  @Override
  public InputStream getByteStream() {
    // Ouverture paresseuse du flux depuis la source si aucun flux n'a encore été fourni
    InputStream s = super.getByteStream();
    // A stream or reader given directly takes precedence, and once a stream is opened later calls
    // reuse it.
    if (s==null && super.getCharacterStream()==null) {
      if (fSource instanceof ISrcNode) {
        try {
          setByteStream(((ISrcNode)fSource).newInputStream(false));
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      } else if (fSource instanceof File) {
        try {
          setByteStream(new FileInputStream((File)fSource));
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      } else if (fSource instanceof URL) {
        try {
          setByteStream(((URL)fSource).openStream());
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
      // Re-read so that a failed open, already logged, yields null.
      s = super.getByteStream();
    }
    return s;
  }
  
  /**
   * Has no effect once a byte stream has been opened.
   */
  public void setFile(File pSourceFile){
    fSource = pSourceFile;
  }
  
  public void setUrl(URL pSourceFile){
    fSource = pSourceFile;
  }
  
  public void setSrcNode(ISrcNode pSrcNode) {
    fSource = pSrcNode;
  }
}
