package com.velvevo.s.co.source;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.fw.utils.stream.HBufferStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Base d'un fichier en lecture seule (droits 0x83 : contenu, parcours, métadonnées) dont le
 * contenu vient de hGetInputStream. La date est inconnue (-1) tant qu'une sous-classe ne la
 * donne pas.
 */
public abstract class HSourceElemFile extends HSourceElem {

  /**
   * Status 1 marks a file and 2 a folder. HSourceElemTransform tests for 1.
   */
  public int hGetStatus() throws Exception {
    return 1;
  }

  /** Un fichier n'a pas d'enfants. */
  public List hGetNameChilds(int pCatElems, IHSourceFilterName pFilter) throws Exception {
    // Returns null, not an empty list.
    return null;
  }

  public long hGetLastModif() throws Exception {
    // Subclasses with a known date override this method. hGetLastModifWithChilds follows it.
    return -1L;
  }

  public long hGetLastModifWithChilds() throws Exception {
    return hGetLastModif();
  }

  /**
   * Lit tout le contenu pour le compter : 0 sans contenu.
   */
  public int hGetSize() throws Exception {
    // Each call opens a new stream and reads it to the end, so the cost grows with the content.
    InputStream vStream = hGetInputStream();
    if (vStream == null) return 0;
    int vSize = 0;
    try {
      byte[] vBuf = new byte[8192];
      int vRead;
      while ((vRead = vStream.read(vBuf)) > 0) vSize += vRead;
    } finally {
      // The stream is closed even when a read fails.
      vStream.close();
    }
    return vSize;
  }

  public OutputStream hGetOutputStream() throws Exception {
    return null;
  }

  public OutputStream hGetOutputStreamAppend() throws Exception {
    return null;
  }

  public String hGetUrlFileFormat() throws Exception {
    return null;
  }

  public String hGetUrlHttpFormat() throws Exception {
    return null;
  }

  public int hGetRights() throws Exception {
    return 0x83;
  }

  public boolean hNewFile() throws Exception {
    return false;
  }

  public boolean hNewFolder() throws Exception {
    return false;
  }

  public boolean hRemove() throws Exception {
    return false;
  }

  /**
   * Transforme le contenu par le transformateur du manager par défaut que désignent pParams.
   * Retourne null sans manager, sans transformateur ou sans contenu.
   */
  public IHStream hTransform(HTransformParams pParams) throws Exception {
    // Passing null asks for the default transformer manager.
    IHTransformMgr vMgr = HTransformerMgr.hGetTransformerMgr(null);
    if (vMgr == null) return null;
    IHTransformer vTransformer = vMgr.hGetTransformer(pParams);
    if (vTransformer == null) return null;
    InputStream vStream = hGetInputStream();
    if (vStream == null) return null;
    // The result is buffered in memory, so the source stream can be closed before returning.
    HBufferStream vResult = new HBufferStream();
    try {
      vTransformer.hTransform(vStream, vResult, pParams);
    } finally {
      vStream.close();
    }
    return vResult;
  }

}
