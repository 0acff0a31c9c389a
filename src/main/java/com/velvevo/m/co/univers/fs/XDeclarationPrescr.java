/*
 * Serializable holder for one prescription declaration's title, folder URIs, root component
 * identifiers and instance definitions.
 */
package com.velvevo.m.co.univers.fs;

import com.velvevo.m.co.univers.IWInstanceDef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XDeclarationPrescr implements Serializable{
  protected String fIntitule= null;
  protected String fDossierCo= null;
  protected String fDossierFc= null;
  protected String fDossierReFo= null;
  protected String fIdCompRacine= null;
  protected String fCodeCompTypeRoot= null;
  protected List fInstancesDef= null;
  private static final long serialVersionUID = 2092930223631356164L;
  
  public XDeclarationPrescr(){  
  }
  
  /**
   * Synchronized so that concurrent callers cannot both create the list or lose an add; the list
   * is created on first use.
   */
  public synchronized void hAddInstanceDef(IWInstanceDef definitionInstance){
    if (fInstancesDef==null){
      fInstancesDef=new ArrayList();
    }
    fInstancesDef.add(definitionInstance);
  }
}
