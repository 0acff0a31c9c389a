/*
 * Loads the instances manager from the universe configuration XML. The root tag creates a
 * WInstancesMgrBdp and registers it with the universe. Text inside codeServiceRepository is
 * gathered and, at its end tag, passed to that manager as the repository service code.
 */
package com.velvevo.m.bdp.univers.support;

import com.velvevo.m.co.univers.HMgrLoader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HInstancesMgrBdpLoader extends HMgrLoader {

   
   public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";
   
   /**
    * Set by the root tag; xEndElement relies on it, so the root must come before
    * codeServiceRepository.
    */
   protected WInstancesMgrBdp fCurrentInstancesMgr = null;
   
   /** Le texte courant lu */
   protected String fCurrentString = null;
   
   public HInstancesMgrBdpLoader() {
      super();
   }
   
   protected boolean xStartElement(String uri, String localName, String qName, Attributes attributes) throws Exception {
      boolean processChild = true;
      if(hGetTagRoot().equals(localName)) {
         fCurrentInstancesMgr = new WInstancesMgrBdp(fUnivers);
         fUnivers.wSetInstancesMgr(fCurrentInstancesMgr);
      } else if(TAG_CODESERVICE_REPOSITORY.equals(localName)){
         // Resetting here discards text accumulated before this tag, so only this element's
         // content is kept.
         fCurrentString = null;
      }
      return processChild;
   }
   
   public void characters(char[] ch, int start, int length) throws SAXException {
      // SAX may deliver one text run in several chunks, so chunks are concatenated rather than
      // replaced.
      if(fCurrentString == null){
         fCurrentString = new String(ch, start, length);
      }
      else{
         fCurrentString = fCurrentString.concat(new String(ch, start, length));
      }
   }
   
   protected void xEndElement(String uri, String localName, String qName) throws Exception {
      if(TAG_CODESERVICE_REPOSITORY.equals(localName)){
         // An empty codeServiceRepository leaves the string null, and the manager's code is then
         // not set.
         if(fCurrentString != null){
            fCurrentInstancesMgr.wSetCodeServiceRepos(fCurrentString);
         }
      }
   }
}
