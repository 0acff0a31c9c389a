package com.velvevo.s.co.source;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base d'un dossier en lecture seule (droits 0x83) : les sous-classes donnent les noms de ses
 * enfants. Un dossier n'a ni contenu ni taille.
 */
public abstract class HSourceElemFolder extends HSourceElem {

  public int hGetStatus() throws Exception {
    // Status 2 marks a folder and 1 a file.
    return 2;
  }

  /**
   * A folder has no content. The readers, hGetStream and hReadObject of HSourceElem therefore
   * return null for it.
   */
  public InputStream hGetInputStream() throws Exception {
    return null;
  }

  /**
   * With no output stream, hGetWriter returns null and hWriteObject throws.
   */
  public OutputStream hGetOutputStream() throws Exception {
    return null;
  }

  public OutputStream hGetOutputStreamAppend() throws Exception {
    return null;
  }

  public long hGetLastModif() throws Exception {
    // A folder's date is the one that counts its children, which is -1 unless a subclass gives it.
    return hGetLastModifWithChilds();
  }

  /** Date inconnue (-1) tant qu'une sous-classe ne la donne pas. */
  public long hGetLastModifWithChilds() throws Exception {
    return -1L;
  }

  public int hGetSize() throws Exception {
    return 0;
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

  /** Un dossier ne se transforme pas. */
  public IHStream hTransform(HTransformParams pParams) throws Exception {
    return null;
  }

}
