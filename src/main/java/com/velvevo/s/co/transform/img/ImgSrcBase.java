/*
 * Holds image metadata as plain fields and returns it through the IImgSrc getters. The metadata is
 * format, height, width, DPI, byte weight, char sizes and a rotate flag, and -1 marks a value not
 * yet known. The static factory wraps a source node, a directory, a plain file or a stream in the
 * matching subclass, and those subclasses override getters to fill -1 fields on demand.
 * getInputStream opens the file at most once and keeps the stream. close shuts that stream and
 * clears both stream and file.
 */
package com.velvevo.s.co.transform.img;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.fw.log.LogMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ImgSrcBase implements IImgSrc {
  /** {@link #getFile()} */
  protected File fFile = null;

  /** {@link #getInputStream()} */
  protected InputStream fInput = null;

  protected boolean fRotateForbidden = false;
  /**
   * When false, isRotateForbidden ignores fRotateForbidden and returns the caller's default. Only
   * property-file loading, and a flag given to a constructor or to setRotateForbidden, set it to
   * true.
   */
  protected boolean fRotateForbiddenDefined = false;

  /** {@link #getFormat()} */
  protected int fFormat = -1;

  /** {@link #getHeight()} */
  protected float fHeight = -1;

  /** {@link #getWidth()} */
  protected float fWidth = -1;

  /** {@link #getHeightDpi()} */
  protected int fHeightDpi = -1;

  /** {@link #getWidthDpi()} */
  protected int fWidthDpi = -1;

  /** {@link #getWeight()} */
  protected long fWeight = -1;

  /** {@link #getStandardCharSize()} */
  protected float fStandardCharSize = -1;

  /** {@link #getLimitCharSize()} */
  protected float fLimitCharSize = -1;

  /**
   * Factory : Construit une source pour l'image
   * @throws Exception
   */
  public static IImgSrc createImgSrc(Object pImgSource) throws Exception {
    IImgSrc srcIMG = null;
    // Directories become node sources through the mini file-system factory. Plain files and
    // streams become stream sources with weight -1, so the weight is worked out later. Anything
    // else is cast to IImgSrc, which throws ClassCastException for other types. A null argument
    // fails every instanceof test and is returned as null.
    if (pImgSource instanceof ISrcNode) {
      srcIMG = new ImgSrcFromSource((ISrcNode) pImgSource);
    } else if (pImgSource instanceof File) {
      if (((File) pImgSource).isDirectory()) {
        srcIMG = new ImgSrcFromSource(FsMiniFactory.newNodeFromCanonicalFile((File) pImgSource, true));
      } else {
        srcIMG = new ImgSrcFromStream((File) pImgSource, null, -1);
      }
    } else if (pImgSource instanceof InputStream) {
      srcIMG = new ImgSrcFromStream(null, (InputStream) pImgSource, -1);
    } else {
      srcIMG = (IImgSrc) pImgSource;
    }
    return srcIMG;
  }

  /**
   * The answer depends only on the class, and covers the same four kinds that createImgSrc
   * branches on.
   */
  public static boolean isSrcAllowed(Class pClass, HTransformParams pParams) {
    return ISrcNode.class.isAssignableFrom(pClass) || File.class.isAssignableFrom(pClass) || InputStream.class.isAssignableFrom(pClass) || IImgSrc.class.isAssignableFrom(pClass);
  }

  public ImgSrcBase() {
  }

  /**
   * Constructeur avec tout ou rien
   * @param pFile
   * @param pInput
   * @param pFormat
   * @param pHeight
   * @param pWidth
   * @param pHeightDpi
   * @param pWidthDpi
   * @param pWeight
   * @param pStandardCharSize
   * @param pLimitCharSize
   */
  public ImgSrcBase(File pFile, InputStream pInput, int pFormat, int pHeight, int pWidth, int pHeightDpi, int pWidthDpi, int pWeight, float pStandardCharSize, float pLimitCharSize) {
    // The int sizes widen into the float fields and the int weight into the long field. The rotate
    // flag stays undefined, so isRotateForbidden returns the caller's default.
    fInput = pInput;
    fFile = pFile;
    fFormat = pFormat;
    fHeight = pHeight;
    fWidth = pWidth;
    fHeightDpi = pHeightDpi;
    fWidthDpi = pWidthDpi;
    fWeight = pWeight;
    fStandardCharSize = pStandardCharSize;
    fLimitCharSize = pLimitCharSize;
  }

  @Override
  public float getHeight() throws Exception {
    return fHeight;
  }

  @Override
  public int getHeightDpi() throws Exception {
    return fHeightDpi;
  }

  @Override
  public InputStream getInputStream() throws Exception {
    // The stream is kept in fInput, so every later call returns that same stream, possibly partly
    // read, not a fresh one from the file.
    if (fInput == null && fFile != null) {
      fInput = new FileInputStream(fFile);
    }
    return fInput;
  }

  @Override
  public void close() {
    // A failure to close is only logged. fInput is cleared either way, and fFile is cleared too,
    // so after close both getInputStream and getFile return null.
    if (fInput != null) {
      try {
        fInput.close();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
      fInput = null;
    }
    fFile = null;
  }

  @Override
  public File getFile() throws Exception {
    return fFile;
  }

  @Override
  public float getLimitCharSize() throws Exception {
    return fLimitCharSize;
  }

  @Override
  public float getStandardCharSize() throws Exception {
    return fStandardCharSize;
  }

  @Override
  public long getWeight() throws Exception {
    return fWeight;
  }

  @Override
  public float getWidth() throws Exception {
    return fWidth;
  }

  @Override
  public int getWidthDpi() throws Exception {
    return fWidthDpi;
  }

  @Override
  public int getFormat() throws Exception {
    return fFormat;
  }

  @Override
  public boolean isRotateForbidden(boolean pImgRateForbidden) throws Exception {
    // Example: before any flag is defined, isRotateForbidden(true) returns true whatever
    // fRotateForbidden holds. After setRotateForbidden(false), the same call returns false.
    return fRotateForbiddenDefined ? fRotateForbidden : pImgRateForbidden;
  }

  public void setFormat(int pFormat) {
    fFormat = pFormat;
  }

  public void setHeight(float pHeight) {
    fHeight = pHeight;
  }

  public void setHeightDpi(int pHeightDpi) {
    fHeightDpi = pHeightDpi;
  }

  public void setLimitCharSize(float pLimitCharSize) {
    fLimitCharSize = pLimitCharSize;
  }

  /**
   * Calling this marks the flag as defined, so from then on it overrides the default passed to
   * isRotateForbidden.
   */
  public void setRotateForbidden(boolean pRotateForbidden) {
    fRotateForbidden = pRotateForbidden;
    fRotateForbiddenDefined = true;
  }

  public void setStandardCharSize(float pStandardCharSize) {
    fStandardCharSize = pStandardCharSize;
  }

  public void setWeight(long pWeight) {
    fWeight = pWeight;
  }

  public void setWidth(float pWidth) {
    fWidth = pWidth;
  }

  public void setWidthDpi(int pWidthDpi) {
    fWidthDpi = pWidthDpi;
  }

}
