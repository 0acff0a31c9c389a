/*
 * Holds a status code, an optional description and any number of hrefs for a copy, move or delete
 * result. hAddHref keeps a lone href as a String and switches to a List only when a second one
 * arrives, so every accessor branches on that form.
 */
package com.velvevo.m.co.dialog.webdav;

import java.util.ArrayList;
import java.util.List;

public class HResponseCopyMoveDel {
   
   /**
    * Either null, a single String href, or a List of hrefs; the accessors below branch on that
    * type.
    */
   protected Object fHref = null;
   
   /**
    * Stays 0 until the two-argument constructor or hSetStatus sets it.
    */
   protected int fStatus = 0;
   
   protected String fDesc = null;

   public HResponseCopyMoveDel(){
   }
   
   public HResponseCopyMoveDel(String pValue, int pStatus){
      fHref = pValue;
      fStatus = pStatus;
   }

   public int hGetStatus() {
      return fStatus;
   }

   public int hCountHRef() {
      return fHref == null ? 0 : (fHref instanceof String ? 1 : ((List<?>)fHref).size());
   }

   public String hGetFirstHRef() {
      return fHref == null ? null : (fHref instanceof String ? (String)fHref : (String)((List<?>)fHref).get(0));
   }

   @SuppressWarnings("unchecked")
   public List<String> hGetListHRef() {
      // Returns null when a single href is stored as a String.
      return fHref == null ? null : (fHref instanceof List ? (List<String>)fHref : null);
   }

   public String hGetDescription() {
      return fDesc;
   }

   public void hSetStatus(int pStatus) {
      fStatus = pStatus;
   }

   public void hSetDesc(String pDesc) {
      fDesc = pDesc;
   }

   
   @SuppressWarnings("unchecked")
   public void hAddHref(String pHref){
      if(fHref == null) fHref = pHref;
      else if(fHref instanceof List) ((List<Object>)fHref).add(pHref);
      else {
         // The earlier String becomes the first list entry, keeping the order of addition: adding
         // "a" then "b" gives ["a", "b"].
         List<Object> lList = new ArrayList<Object>();
         lList.add(fHref);
         lList.add(pHref);
         fHref = lList;
      }
   }
}
