/*
 * Component type for groups of pages. It keeps the link data added by HCompTypeLoaderGroupPages in
 * declaration order, and WComposantGroupPages copies and rebinds that data in its wInit.
 */
package com.velvevo.m.ge.composant.grouppages;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IAgentData;

import java.util.ArrayList;
import java.util.List;

public class HComposantTypeGroupPages extends HComposantType {

   protected ArrayList            fLinksList           = new ArrayList();
  
   public List hGetLinks() {
      return fLinksList;
   }

   void xAddLink(IAgentData data) {
     fLinksList.add(data);
   }  

   protected Class xGetClassComposant() {
      // The class is resolved on the first call and cached in the static field. A missing class
      // surfaces as NoClassDefFoundError.
      return composantClass == null ? (composantClass = classForName("com.velvevo.m.ge.composant.grouppages.WComposantGroupPages")) : composantClass;
   }

   static Class composantClass;

   static Class classForName(String className) {
     try {
      return Class.forName(className);
     } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
     }
   }
}
