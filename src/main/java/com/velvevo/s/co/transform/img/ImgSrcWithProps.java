package com.velvevo.s.co.transform.img;

import com.velvevo.src.ISrcContent;

import eu.velvevo.fw.log.LogMgr;

import java.io.InputStream;

/**
 * Image source whose char sizes and rotate flag come from an XML properties content. It is read on
 * the first char-size or rotate-flag request.
 */
public class ImgSrcWithProps extends ImgSrcBase {

  /** {@link #getStandardCharSize()} */
  protected ISrcContent fImgProps = null;
  
  public ImgSrcWithProps(ISrcContent pImgProps) throws Exception {
    this.fImgProps = pImgProps;
  }
  
  @Override
  public float getLimitCharSize() throws Exception {
    xLoadImgProps();
    return super.getLimitCharSize();
  }

  @Override
  public float getStandardCharSize() throws Exception {
    xLoadImgProps();
    return super.getStandardCharSize();
  }

  @Override
  public boolean isRotateForbidden(boolean pImgRateForbidden) throws Exception {
    xLoadImgProps();
    return super.isRotateForbidden(pImgRateForbidden);
  }
  
  
  /**
   * Chargement lazzy (basé sur dispo du content) des propriétés de cet objet.
   * @throws Exception
   */
  protected void xLoadImgProps() throws Exception {
    // Loads at most once: fImgProps is cleared only after success, so a failed read is retried on
    // the next call. If the content status is not 1, the -1 defaults stay and nothing is retried.
    if (fImgProps != null) {
      try {
        if(fImgProps.getContentStatus() == 1) {
          ExtraImgProps imgProps = new ExtraImgProps();
          InputStream in = fImgProps.newInputStream(false);
          if (in != null) {
            try{
              imgProps.readXmlImgProps(in);
              this.fStandardCharSize = imgProps.getStandardCharSize();
              this.fLimitCharSize = imgProps.getLimitCharSize();
              this.fRotateForbidden = imgProps.isRotateForbidden();
              this.fRotateForbiddenDefined = imgProps.isRotateForbiddenDefined();
            } finally {
              in.close();
            }
          }
        }
      } catch (Exception e) {
        throw (Exception) LogMgr.addMessage(e, "Echec à la lecture des propriétés de l'image : " + fImgProps);
      }
      fImgProps = null;
    }
  }
  
}
