package com.velvevo.s.co.source;

import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Base des éléments de source : lecteurs, écrivains, flux et objets sérialisés sont construits
 * sur les flux d'octets de l'élément ; les droits sont testés sur hGetRights.
 */
public abstract class HSourceElem implements IHSourceElem {

  public String hGetContentType() throws Exception {
    return null;
  }

  /**
   * By default the element's date is the one that counts its children.
   */
  public long hGetLastModif() throws Exception {
    return hGetLastModifWithChilds();
  }

  /**
   * Retourne null quand l'élément n'a pas de contenu. Le jeu de caractères est celui de la
   * plate-forme, comme pour les fichiers.
   */
  public Reader hGetReader() throws Exception {
    InputStream vStream = hGetInputStream();
    return vStream != null ? new InputStreamReader(vStream) : null;
  }

  public Reader hGetReader(String pEncoding) throws Exception {
    InputStream vStream = hGetInputStream();
    return vStream != null ? new InputStreamReader(vStream, pEncoding) : null;
  }

  public IHStream hGetStream() throws Exception {
    InputStream vStream = hGetInputStream();
    return vStream != null ? new HVirtualStream(vStream) : null;
  }

  public Writer hGetWriter() throws Exception {
    return xNewWriter(hGetOutputStream(), null);
  }

  public Writer hGetWriter(String pEncoding) throws Exception {
    return xNewWriter(hGetOutputStream(), pEncoding);
  }

  public Writer hGetWriterAppend() throws Exception {
    return xNewWriter(hGetOutputStreamAppend(), null);
  }

  public Writer hGetWriterAppend(String pEncoding) throws Exception {
    return xNewWriter(hGetOutputStreamAppend(), pEncoding);
  }

  /**
   * Tous les bits demandés doivent figurer dans hGetRights.
   */
  public boolean hIsAllowed(int pRightBitMask) throws Exception {
    // For example, rights 0x83 with mask 0x03 gives true, and with mask 0x04 gives false.
    return (hGetRights() & pRightBitMask) == pRightBitMask;
  }

  /**
   * Retourne null quand l'élément n'a pas de contenu.
   */
  public Object hReadObject() throws Exception {
    InputStream vStream = hGetInputStream();
    if (vStream == null) return null;
    ObjectInputStream vIn = new ObjectInputStream(vStream);
    try {
      return vIn.readObject();
    } finally {
      // Closing the object stream also closes the element's stream, even when readObject fails.
      vIn.close();
    }
  }

  public void hWriteObject(Object pObject) throws Exception {
    OutputStream vStream = hGetOutputStream();
    // An element without an output stream is read-only. Writing an object throws, while the
    // hGetWriter methods return null.
    if (vStream == null) throw new WNotAllowedException();
    ObjectOutputStream vOut = new ObjectOutputStream(vStream);
    try {
      vOut.writeObject(pObject);
    } finally {
      // Closing flushes the serialized object to the element's stream and closes that stream, even
      // when writeObject fails.
      vOut.close();
    }
  }

  /**
   * A null stream gives a null writer, so every hGetWriter variant returns null on a read-only
   * element.
   */
  protected Writer xNewWriter(OutputStream pStream, String pEncoding) throws Exception {
    if (pStream == null) return null;
    // Without an encoding the platform charset is used, as in hGetReader.
    return pEncoding != null ? new OutputStreamWriter(pStream, pEncoding) : new OutputStreamWriter(pStream);
  }

}
