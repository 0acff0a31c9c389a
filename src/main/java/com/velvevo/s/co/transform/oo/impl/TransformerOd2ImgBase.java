package com.velvevo.s.co.transform.oo.impl;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.img.ImgUtil;
import com.sun.star.awt.Size;

/**
 * Base des transformations d'un document OpenDocument (feuille de calcul, formule) en image par
 * Draw : type de sortie (paramètre "outType"), taille selon les règles "sizeRules" (voir
 * {@link ImgUtil#getSizeFromRules(float, float, int, boolean, String)}) ou, sans elles, selon les
 * paramètres de {@link TransformerExportImgBase}, et dimensions écrites selon "outRules".
 * <br>Les tailles d'OpenOffice sont en 1/100 mm ; les règles les voient en pixels à 96 dpi.
 */
public abstract class TransformerOd2ImgBase extends TransformerExportImgBase {

  /**
   * hGetMimeType and hGetFileExtension both read outType, so an unknown value makes them throw
   * too.
   */
  public static final String PARAM_OUTTYPE = "outType";
  public static final String PARAM_SIZERULES = "sizeRules";
  public static final String PARAM_OUTPUT_RULES = "outRules";

  /** 1/100 mm par pixel à 96 dpi. */
  protected static final float OOUNIT_PER_PX = 2540f / 96f;

  protected OutputType getOutputType(HTransformParams pParams) throws Exception {
    return OutputType.getOutputType(pParams.hGetValueParam(PARAM_OUTTYPE));
  }

  /**
   * Applique les règles de taille (ou les paramètres de taille) à pSize, modifiée en place.
   * 
   * @return true si l'image doit être tournée de 90&deg;
   */
  protected boolean applyScale(OoSrc pSrc, HTransformParams pParams, Size pSize, boolean pRotation) throws Exception {
    String vRules = pParams.hGetValueParam(PARAM_SIZERULES);
    // Without sizeRules, the size parameters of TransformerExportImgBase apply instead.
    if (vRules == null || vRules.length() == 0) return applyScale(pParams, pSize, pRotation);
    ImgUtil.RulesSize vSize = xGetSizeFromRules(pSize, vRules, pRotation);
    // La taille reste celle de l'image non tournée, la rotation est faite par l'appelant.
    pSize.Width = Math.round((vSize.fRotated ? vSize.fHeight : vSize.fWidth) * OOUNIT_PER_PX);
    pSize.Height = Math.round((vSize.fRotated ? vSize.fWidth : vSize.fHeight) * OOUNIT_PER_PX);
    return vSize.fRotated;
  }

  /** Ecrit dans pRes les dimensions de pSize selon les règles de taille et de sortie. */
  protected void exportDims(OoSrc pSrc, HTransformParams pParams, Size pSize, boolean pRotation, Object pRes) throws Exception {
    // There is no fallback here when sizeRules is empty: the rules are passed as given, even null.
    ImgUtil.RulesSize vSize = xGetSizeFromRules(pSize, pParams.hGetValueParam(PARAM_SIZERULES), pRotation);
    ImgUtil.getPropsFromRules(null, vSize, pParams.hGetValueParam(PARAM_OUTPUT_RULES), pRes);
  }

  protected ImgUtil.RulesSize xGetSizeFromRules(Size pSize, String pRules, boolean pRotation) throws Exception {
    // The rules receive pixels at 96 dpi, converted from hundredths of a mm, with the rotation
    // flag negated.
    return ImgUtil.getSizeFromRules(pSize.Width / OOUNIT_PER_PX, pSize.Height / OOUNIT_PER_PX, 96, !pRotation, pRules);
  }

  @Override
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    return getOutputType(pParams).getMimeType();
  }

  @Override
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    return getOutputType(pParams).getExtension();
  }
}
