package com.velvevo.l10n.core;

import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.IL10nMethod;
import com.velvevo.l10n.IL10nScanner;

import java.util.Map;

/**
 * Format de source localisable : type de scanner, méthode de départ,
 * méthodes disponibles et identifiants inline.
 */
public class Format implements IL10nFormat {
  
  protected String fCode;
  protected Class<? extends IL10nScanner.IScannerForLocalizer> fScannerType;
  protected IL10nMethod fStartMethod;
  protected Map<String, IL10nMethod> fAvailableMethods;
  protected InlineIdentifiers fIdentifiers; 
  
  /**
   * Only the code is set; scanner type, start method, methods and inline identifiers stay null
   * until set.
   */
  public Format(String pCode) {
    fCode = pCode;
  }

  public Format(String pCode, Class<? extends IL10nScanner.IScannerForLocalizer> pScannerType, IL10nMethod pStartMethod, Map<String, IL10nMethod> pAvailableMethods) {
    fCode = pCode;
    fScannerType = pScannerType;
    fStartMethod =  pStartMethod;
    fAvailableMethods = pAvailableMethods;
  }

  @Override
  public String getCode() {
    return fCode;
  }

  @Override
  public Class<? extends IL10nScanner.IScannerForLocalizer> getScannerType(){
    return fScannerType;
  }
  
  @Override
  public IL10nMethod getStartMethod() {
    return fStartMethod;
  }

  @Override
  public Map<String, IL10nMethod> getAvailableMethods() {
    return fAvailableMethods;
  }

  /** 
   * Pour espacer la config, cette méthode peut s'utiliser après la création du format.
   * @param pAvailableMethods
   */
  @Override
  public void setAvailableMethods(Map<String, IL10nMethod> pAvailableMethods) {
    fAvailableMethods = pAvailableMethods;
  }

  @Override
  public InlineIdentifiers getInlineIdentifiers() {
    return fIdentifiers;
  }

  /**
   * Pour espacer la config, cette méthode peut s'utiliser après la création du format.
   * @param pIdentifiers
   */
  @Override
  public IL10nFormat setInlineIdentifiers(InlineIdentifiers pIdentifiers) {
    // Returns this so the call can be chained after construction.
    fIdentifiers  = pIdentifiers;
    return this;
  }

}
