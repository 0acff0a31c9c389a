/*
 * Transformation service that keeps the NeedAuthentification data set by the loader and creates
 * dialogs bound to itself.
 */
package com.velvevo.m.co.service.transform;

import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;

/**
 * Service de transformation.
 */
public class WServiceTransform extends WService {
  /**
   * Remains IServiceData.NULL unless the loader meets an authentication element.
   */
  protected IServiceData fNeedAuthentification = IServiceData.NULL;
  
  public WServiceTransform() {
  }
  
  public final IServiceData hGetNeedAuthentification() {
    return fNeedAuthentification;
  }
  
  /**
   * Ajoute une donnée de "NeedAuthentification"
   */
  public final void xSetNeedAuthentification(IServiceData pNeedAuthentification) {
    fNeedAuthentification = pNeedAuthentification;
  }
  
  public final IWSDialog hNewDialog() {
    // A new dialog per call keeps request parameters and results separate.
    return new HSDialogTransform(this);
  }
 
}
