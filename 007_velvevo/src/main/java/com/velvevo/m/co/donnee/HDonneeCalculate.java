package com.velvevo.m.co.donnee;

import com.velvevo.m.co.dialog.IHDialog;

import java.io.Writer;

/**
 * Binds a donnee to one dialog, owner and argument. The context-free IHDonneeCalculate calls then
 * forward to the donnee with that context.
 */
public class HDonneeCalculate implements IHDonneeCalculate{
  IHDonnee	     fDonnee  = null;
  IHDialog fDialog = null;
  Object fOwner = null;
  Object fArgument = null;

  /**
   * Leaves fDonnee null, so every method then fails with NullPointerException.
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

  public String hGetMime() throws Exception{
    return fDonnee.hGetMime(fDialog, fOwner, fArgument);
  }

  public String hGetUrlRessource() throws Exception{
    return fDonnee.hGetUrlRessource(fDialog, fOwner, fArgument);
  }

  public String hGetValue() throws Exception{
    return fDonnee.hGetValue(fDialog, fOwner, fArgument);
  }

  public boolean hIsRessourceRef() throws Exception{
    return fDonnee.hIsRessourceRef(fDialog, fOwner, fArgument);
  }

  public void hWriteValue(Writer pWriter) throws Exception{
    fDonnee.hWriteValue(pWriter, fDialog, fOwner, fArgument);
  }

}
