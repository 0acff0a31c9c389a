package com.velvevo.m.bdp.service.navigadmin;

import com.velvevo.m.co.donnee.IWSDonnee;

/**
 * One administration function read from a "fonction" tag. Its code is fixed at construction.
 * Title, icon and service code are set afterwards and stay null when their tags are absent.
 */
public class HAdminFunc {
   protected String fCode = null;
   protected IWSDonnee fTitle = null;
   protected IWSDonnee fUrlIconInIhm = null;
   protected IWSDonnee fCodeService = null;

   public HAdminFunc(String pCode){
      fCode = pCode;
   }
   
   public final String hGetCode() {
      return fCode;
   }
   
   public final IWSDonnee hGetCodeService() {
      return fCodeService;
   }
   
   public final IWSDonnee hGetUrlIconInIhm() {
      return fUrlIconInIhm;
   }
   
   public final IWSDonnee hGetTitle() {
      return fTitle;
   }

   public final void hSetCodeService(IWSDonnee pDonnee){
      fCodeService = pDonnee;
   }

   public final void hSetUrlIconInIhm(IWSDonnee pDonnee){
      fUrlIconInIhm = pDonnee;
   }

   public final void hSetTitle(IWSDonnee pDonnee){
      fTitle = pDonnee;
   }
}
