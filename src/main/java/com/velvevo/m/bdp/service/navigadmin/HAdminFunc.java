/*
 * Holds one admin function read by the navigation-admin loader: a code given at construction, plus
 * title, icon URL and service code data set afterwards; each of these stays null when its tag is
 * absent.
 */
package com.velvevo.m.bdp.service.navigadmin;

import com.velvevo.m.co.donnee.IServiceData;

public class HAdminFunc {
   protected String fCode = null;
   protected IServiceData fTitle = null;
   protected IServiceData fUrlIconInIhm = null;
   protected IServiceData fCodeService = null;

   public HAdminFunc(String pCode){
      fCode = pCode;
   }
   
   public final String hGetCode() {
      return fCode;
   }
   
   public final IServiceData hGetCodeService() {
      return fCodeService;
   }
   
   public final IServiceData hGetUrlIconInIhm() {
      return fUrlIconInIhm;
   }
   
   public final IServiceData hGetTitle() {
      return fTitle;
   }

   public final void hSetCodeService(IServiceData pDonnee){
      fCodeService = pDonnee;
   }

   public final void hSetUrlIconInIhm(IServiceData pDonnee){
      fUrlIconInIhm = pDonnee;
   }

   public final void hSetTitle(IServiceData pDonnee){
      fTitle = pDonnee;
   }
}
