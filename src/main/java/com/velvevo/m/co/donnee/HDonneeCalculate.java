/*
 * Binds a data object to a dialog and two context objects, so each context-free read is forwarded
 * to the matching contextual method. When fData is set it is used on every call; otherwise fDonnee
 * is used, so at least one of them must be non-null or each call throws NullPointerException.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.dialog.IHDialog;

import java.io.Writer;

public class HDonneeCalculate implements IHDonneeCalculate{
  IHDonnee	     fDonnee  = null;
  IHDialog fDialog = null;
  /**
   * Passed as the second argument to each forwarded call, and fArgument as the third.
   */
  Object fOwner = null;
  Object fArgument = null;
  /** Donnée de la dernière génération (IData), à la place de fDonnee. */
  IData fData = null;

  /**
   * Leaves both data fields null; these package-private fields must be filled before any read is
   * made.
   */
  public HDonneeCalculate(){
    super();
  }

  public HDonneeCalculate(com.velvevo.m.co.dialog.IHDialog pDialog, IHDonnee pDonnee, Object pOwner, Object pArgument){
    super();
    fDialog = pDialog;
    fDonnee = pDonnee;
    fOwner = pOwner;
    fArgument = pArgument;
  }

  /** Lie une IData au dialogue et à ses contextes ; pDebug est sans effet sur la valeur. */
  public HDonneeCalculate(IHDialog pDialog, IData pData, Object pContext, Object pContextOut, boolean pDebug){
    super();
    fDialog = pDialog;
    fData = pData;
    // The contexts are stored in the same owner and argument fields the other constructor uses, so
    // the forwarding methods need no extra case.
    fOwner = pContext;
    fArgument = pContextOut;
  }

  public String hGetMime() throws Exception{
    return fData != null ? fData.getMime(fDialog, fOwner, fArgument) : fDonnee.hGetMime(fDialog, fOwner, fArgument);
  }

  public String hGetUrlRessource() throws Exception{
    return fData != null ? fData.getUrlRes(fDialog, fOwner, fArgument) : fDonnee.hGetUrlRessource(fDialog, fOwner, fArgument);
  }

  public String hGetValue() throws Exception{
    return fData != null ? fData.getString(fDialog, fOwner, fArgument) : fDonnee.hGetValue(fDialog, fOwner, fArgument);
  }

  public boolean hIsRessourceRef() throws Exception{
    return fData != null ? fData.isResRef(fDialog, fOwner, fArgument) : fDonnee.hIsRessourceRef(fDialog, fOwner, fArgument);
  }

  public void hWriteValue(Writer pWriter) throws Exception{
    if(fData != null) fData.writeValue(pWriter, fDialog, fOwner, fArgument);
    else fDonnee.hWriteValue(pWriter, fDialog, fOwner, fArgument);
  }

}
