package com.velvevo.s.co.transform.oo.impl;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.img.ImgUtil;
import com.sun.star.awt.Size;

import eu.velvevo.fw.log.LogMgr;

import java.io.File;

/**
 * Base des transformations OpenOffice produisant une image.
 */
public class TransformerExportImgBase extends TransformerExport {

  public static final String PARAM_MAXWIDTH = "maxWidth";
  public static final String PARAM_MAXHEIGHT = "maxHeight";
  public static final String PARAM_MINWIDTH = "minWidth";
  public static final String PARAM_MINHEIGHT = "minHeight";
  public static final String PARAM_SCALE = "scale";
  public static final String PARAM_ALLOWROTATION = "allowRotation";
  public static final String PARAM_BG = "backgroundColor";
  

  // Marges par défaut autour de l'image
  protected int fMarginTop = 15;
  protected int fMarginRight = 15;
  protected int fMarginBottom = 15;
  protected int fMarginLeft = 15;
  
   /**
    * Permet de transformer une dimension en dimension oo.
    * <p>
    * Pour les dimensions non explicitement unitées, on les considère en pixels.
    *
    * @param pDim une dimension : soit juste spécifiée en nombre (pixels), soit avec l'indication cm, px ou mm.
    * @param pDefValue valeur retournée si la dimension est absente ou invalide
    * @return la dimension convertie
    */
  protected int parseDim(String pDim, int pDefValue) {
    // Conversion factors are cm × 1000, mm × 100, and px or no unit × 26.4. For example, "2cm"
    // gives 2000, "5mm" gives 500 and "100px" gives 2640. Unparseable input is logged and gives
    // pDefValue.
    if (pDim != null && pDim.length() > 0) {
      try {
        if (pDim.endsWith("cm")) {
          return Math.round(Float.parseFloat(pDim.substring(0, pDim.length() - 2)) * 1000f);
        } else if (pDim.endsWith("px")) {
          return (int) Math.round(Float.parseFloat(pDim.substring(0, pDim.length() - 2)) * 26.4);
        } else if (pDim.endsWith("mm")) {
          return Math.round(Float.parseFloat(pDim.substring(0, pDim.length() - 2)) * 100f);
        } else {
          return (int) Math.round(Float.parseFloat(pDim) * 26.4);
        }
      } catch (Exception e) {
        LogMgr.publishException(e, "Parsing maxHeight failed : " + pDim);
      }
    }
    return pDefValue;
  }
  
  /**
   * Renvoie la largeur maximale d'une image.
   * 
   * @param pParams
   *          les paramètres
   * @param pDefValue valeur par défaut retournée
   * @return la largeur maximale
   */
  protected int getMaxWidth(HTransformParams pParams, int pDefValue) {
    // Clamped to [1, pDefValue], so a requested maximum above the default is capped.
    return Math.max(Math.min(parseDim(pParams.hGetValueParam(PARAM_MAXWIDTH), pDefValue),pDefValue), 1);
  }
  
  /**
   * Renvoie la hauteur maximale d'une image.
   * 
   * @param pParams
   *          les paramètres
   * @return la hauteur maximale
   */
  protected int getMaxHeight(HTransformParams pParams, int pDefValue) {
    return Math.max(Math.min(parseDim(pParams.hGetValueParam(PARAM_MAXHEIGHT), pDefValue),pDefValue), 1);
  }
  
  /**
   * Renvoie la largeur minimale d'une image.
   * <p>
   * Fixer une valeur minimale supérieure à 0 permet de forcer l'affichage de l'image à un niveau supérieur à celui qui émerge de la seule application de <code>PARAM_SCALE</code>.
   * 
   * @param pParams
   *          les paramètres
   * @return la largeur minimale
   */
  protected int getMinWidth(HTransformParams pParams, int pDefValue) {
    // Defaults to 1 when absent and is capped at pDefValue.
    return  Math.max(Math.min(parseDim(pParams.hGetValueParam(PARAM_MINWIDTH), 1),pDefValue), 1);
  }
  
  /**
   * Renvoie la hauteur minimale d'une image.
   * <p>
   * cf {@link #getMinWidth(HTransformParams, int)}.
   * 
   * @param pParams
   *          les paramètres
   * @return la hauteur minimale
   */
  protected int getMinHeight(HTransformParams pParams, int pDefValue) {
    return Math.max(Math.min(parseDim(pParams.hGetValueParam(PARAM_MINHEIGHT), 1),pDefValue), 1);
  }
  
  /**
   * Renvoie le coeff de redimensionnement appliqué à l'image.
   * 
   * @param pParams
   *          les paramètres
   * @return le coeff qu'il faut appliquer (1f=taille ux, 0.5f=50% de la taille standard).
   */
  protected float getScale(HTransformParams pParams) {
    String scale = pParams.hGetValueParam(PARAM_SCALE);
    if(scale != null && scale.length() > 0) {
      try {
        float fscale = Float.parseFloat(scale);
        return fscale;
      } catch (Exception e) {
        LogMgr.publishException(e, "Parsing scale failed : " + scale);
      }
    }
    // Returns 1 when absent or unparseable. The sign is not checked here; applyScale ignores
    // values that are not positive.
    return 1f;
  }
  
  /**
   * Renvoie la couleur du fond derrière l'image (s'il s'agit d'un service en sortie png).
   * 
   * @param pParams
   *          les paramètres
   * @return la couleur.
   */
  protected Integer getBg(HTransformParams pParams) {
    String bgstring = pParams.hGetValueParam(PARAM_BG);
    if(bgstring != null && bgstring.length() > 0) {
      try {
        // Integer.decode accepts decimal, 0x or # hex, and octal with a leading 0. For example,
        // "#FFFFFF" gives 16777215.
        Integer bg = Integer.decode(bgstring);
        return bg;
      } catch (Exception e) {
        LogMgr.publishException(e, "Parsing backgound failed : " + bgstring);
      }
    }
    return null;
  }

  /**
   * Indique si l'image peut être pivotée de 90&deg;.
   * 
   * @param pParams
   *          les paramètres
   * @return true si l'image peut tourner.
   */
  protected boolean getAllowRotation(HTransformParams pParams) {
    String allow = pParams.hGetValueParam(PARAM_ALLOWROTATION);
    // Only "true", in any case, enables rotation.
    return allow != null && allow.equalsIgnoreCase("true");
  }
  
  /**
   * Applique les paramètres de redimensionnement du service à la dimension
   * 
   * @param pParams
   *          les paramètres
   * @param pSize
   *          la dimension modifiée par l'application
   * @param pRotation
   *          indique que l'image peut être pivotée de 90&deg;
   * @return true si l'image a été pivotée de 90&deg;
   */
  protected boolean applyScale(HTransformParams pParams, Size pSize, boolean pRotation) {
    // Modifies pSize in place. The steps run in order: rotate, scale, min width, min height, max
    // width, max height. Later steps win, so the maximum limits override the minimums. Each clamp
    // keeps the aspect ratio; for example, 1000×500 with maxWidth 800 becomes 800×400.
    float scale = getScale(pParams);
    // 54067 is both the cap on every limit and the default maximum.
    int minWidth =  getMinWidth(pParams, 54067), minHeight = getMinHeight(pParams, 54067);
    int maxWidth = getMaxWidth(pParams, 54067), maxHeight = getMaxHeight(pParams, 54067);
    boolean rotate = false;
    // Swapping lets the limits apply to the rotated image. The size is swapped back at the end,
    // and the return value tells the caller to rotate.
    if(pRotation && getAllowRotation(pParams) && ImgUtil.isRotatePrefered(pSize.Width, pSize.Height, scale, minWidth, minHeight, maxWidth, maxHeight)) {
      rotate = true;
      int h = pSize.Width;
      pSize.Width = pSize.Height;
      pSize.Height = h;
    }
    if(scale != 1f && scale > 0) {
      pSize.Height = Math.round(pSize.Height * scale);
      pSize.Width = Math.round(pSize.Width * scale);
    }
    if(pSize.Width < minWidth) {
      // The long product is divided before being cast to int. A zero dimension here
      // throws ArithmeticException.
      pSize.Height = (int) (((long) pSize.Height * minWidth) / pSize.Width);
      pSize.Width = minWidth;
    }
    if(pSize.Height < minHeight) {
      pSize.Width = (int) (((long) pSize.Width * minHeight) / pSize.Height);
      pSize.Height = minHeight;
    }
    if(pSize.Width > maxWidth) {
      pSize.Height = (int) (((long) pSize.Height * maxWidth) / pSize.Width);
      pSize.Width = maxWidth;
    }
    if(pSize.Height > maxHeight) {
      pSize.Width = (int) (((long) pSize.Width * maxHeight) / pSize.Height);
      pSize.Height = maxHeight;
    }
    if(rotate) {
      int h = pSize.Width;
      pSize.Width = pSize.Height;
      pSize.Height = h;
    }
    return rotate;
  }

  public int getMarginBottom(HTransformParams pParams) {
    return fMarginBottom;
  }
  public int getMarginLeft(HTransformParams pParams) {
    return fMarginLeft;
  }
  public int getMarginRight(HTransformParams pParams) {
    return fMarginRight;
  }
  public int getMarginTop(HTransformParams pParams) {
    return fMarginTop;
  }
  
  @Override
  public boolean hIsSrcAllowed(Class pSrcClass, HTransformParams pParams) {
    // Narrower than the parent: only File sources are accepted.
    return File.class.isAssignableFrom(pSrcClass);
  }
}
