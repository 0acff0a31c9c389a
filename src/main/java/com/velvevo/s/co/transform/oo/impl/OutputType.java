package com.velvevo.s.co.transform.oo.impl;

/**
 * Type de sortie des transformations d'un document OpenDocument en image (paramètre "outType") :
 * un format d'image exporté par Draw, ou DIMS pour les seules dimensions (texte, selon les règles de sortie).
 */
public class OutputType {

  /**
   * DIMS has no export filter, so getFilterFromOdg returns null for it. It must be handled before
   * any Draw export.
   */
  public static final OutputType DIMS = new OutputType("DIMS", null, "text/plain", ".txt");
  public static final OutputType PNG = new OutputType("PNG", "draw_png_Export", "image/png", ".png");
  public static final OutputType JPG = new OutputType("JPG", "draw_jpg_Export", "image/jpeg", ".jpg");
  public static final OutputType GIF = new OutputType("GIF", "draw_gif_Export", "image/gif", ".gif");
  public static final OutputType SVG = new OutputType("SVG", "draw_svg_Export", "image/svg+xml", ".svg");
  public static final OutputType EMF = new OutputType("EMF", "draw_emf_Export", "image/x-emf", ".emf");

  /**
   * getOutputType searches only this array. A new constant not added here is rejected as unknown.
   */
  protected static final OutputType[] sTypes = {DIMS, PNG, JPG, GIF, SVG, EMF};

  protected final String fCode;
  protected final String fFilterFromOdg;
  protected final String fMimeType;
  protected final String fExtension;

  protected OutputType(String pCode, String pFilterFromOdg, String pMimeType, String pExtension) {
    fCode = pCode;
    fFilterFromOdg = pFilterFromOdg;
    fMimeType = pMimeType;
    fExtension = pExtension;
  }

  /** Le type de ce code (sans tenir compte de la casse, JPEG vaut JPG), PNG si le code est absent. */
  public static OutputType getOutputType(String pCode) throws Exception {
    // A null or empty code defaults to PNG, whereas an unrecognised code throws.
    if (pCode == null || pCode.length() == 0) return PNG;
    // JPEG is only an alias: the result is JPG, whose toString is "JPG".
    if (pCode.equalsIgnoreCase("JPEG")) return JPG;
    for (OutputType vType : sTypes) if (vType.fCode.equalsIgnoreCase(pCode)) return vType;
    throw new Exception("Type de sortie inconnu : " + pCode);
  }

  /** Le filtre d'export de Draw vers ce type. */
  public String getFilterFromOdg() {
    return fFilterFromOdg;
  }

  public String getMimeType() {
    return fMimeType;
  }

  public String getExtension() {
    return fExtension;
  }

  @Override
  public String toString() {
    return fCode;
  }
}
