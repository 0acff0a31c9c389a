package com.velvevo.m.ge.generateur.simple;

import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.generateur.IFileModel;

import java.util.List;

/**
 * Describes a page model by its URN, from which the export extension is derived, and can require
 * the contextual hierarchy to match when exports are compared.
 */
public class XModelePage implements IFileModel{

  private String fUrn = null;
  private String fExtensionExport = null;
  private boolean fContextuelHier = false;
  
  public XModelePage () {
  }

  public XModelePage (String pUrn) {
    wSetUrn(pUrn);
  }


  public String hGetUrn () {
    return fUrn;
  }

  /**
   * With contextual hierarchy off this always returns true; otherwise both hierarchies must have
   * the same size and the same objects, compared by identity, at each position.
   */
  public boolean hIsEqualExport (IWADialogExport pDataInfo, IWADialogExport pContextuel) {
    if(fContextuelHier){
      List vHier1 = pDataInfo.hGetHier();
      List vHier2 = pContextuel.hGetHier();
      if(vHier1.size() != vHier2.size()){
        return false;
      }
      for (int i = 0; i < vHier1.size(); i++) {
        if(vHier1.get(i)!=vHier2.get(i)){
          return false;
        }
      }
    }
    return true;
  }

  public int getStep () {
    return 0;
  }

  public String hGetExtension (IWADialogExport pDataInfo) {
    return fExtensionExport;
  }

  public boolean wGetContextuelHier () {
    return fContextuelHier;
  }

  public void wSetContextuelHier (boolean pContextuelHier) {
    fContextuelHier = pContextuelHier;
  }

  public void wSetUrn (String pUrn) {
    fUrn = pUrn;
    // For "page.xhtml.wm", p1 is 10 and p2 is 4, giving ".xhtml"; "page.wm" has no second dot, so
    // the extension defaults to ".html".
    int p1 = pUrn.lastIndexOf('.');
    if(p1>0) {
      int p2 = pUrn.lastIndexOf('.', p1-1);
      if(p2>0) fExtensionExport = pUrn.substring(p2, p1);
    }
    if(fExtensionExport == null) fExtensionExport = ".html";
  }
}
