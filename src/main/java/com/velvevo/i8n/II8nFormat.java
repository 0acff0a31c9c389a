package com.velvevo.i8n;

import java.util.Map;

/**
 * <p>
 * Interface d'un format de localisation.
 * </p>
 */
public interface II8nFormat {

  /** 
   * Renvoie le code du format.
   * 
   * @return le code du format.
   */
  public String getCode();
  
  /**
   * Renvoie la méthode spécifique pour commencer à parser le texte d'un format
   * 
   * @return la méthode spécifique pour commencer à parser le texte d'un format
   */
  public II8nMethod getStartMethod();

  /**
   * The scanner class must implement IScannerForLocalizer, so that the localizer can wire itself
   * in and feed it input.
   */
  public Class<? extends II8nScanner.IScannerForLocalizer> getScannerType();
  
  public void setAvailableMethods(Map<String, II8nMethod> pMethods);
  
  public Map<String, II8nMethod> getAvailableMethods();
  
}
