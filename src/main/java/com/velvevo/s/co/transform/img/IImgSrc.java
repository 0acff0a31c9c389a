package com.velvevo.s.co.transform.img;

import java.io.File;
import java.io.InputStream;

/**
 * Une image source d'une transformation : son contenu et ses propriétés (format, dimensions en
 * pixels, résolution, poids, tailles de caractères de référence, rotation interdite). -1 : inconnu.
 */
public interface IImgSrc {

  InputStream getInputStream() throws Exception;

  /** Le fichier de l'image, null si elle n'est pas dans un fichier. */
  File getFile() throws Exception;

  /** Format au sens d'ImageInfo (FORMAT_JPEG, FORMAT_PNG...). */
  int getFormat() throws Exception;

  /**
   * Width in pixels, or -1 if unknown.
   */
  float getWidth() throws Exception;

  float getHeight() throws Exception;

  /**
   * Resolution in dots per inch, or -1 if unknown.
   */
  int getWidthDpi() throws Exception;

  int getHeightDpi() throws Exception;

  /** Taille en octets. */
  long getWeight() throws Exception;

  /**
   * Reference character size from the image properties, or -1 if unknown.
   */
  float getStandardCharSize() throws Exception;

  float getLimitCharSize() throws Exception;

  /** Rotation interdite ; pImgRateForbidden si les propriétés de l'image ne le disent pas. */
  boolean isRotateForbidden(boolean pImgRateForbidden) throws Exception;

  void setWidth(float pWidth);

  void setHeight(float pHeight);

  void setWidthDpi(int pWidthDpi);

  void setHeightDpi(int pHeightDpi);

  void close();

}
