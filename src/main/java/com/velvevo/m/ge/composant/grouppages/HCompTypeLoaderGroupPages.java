/*
 * Reads the XML definition of a group-of-pages component type. Each link element inside the
 * current type becomes an IAgentData from xNewDonnee and is appended to that type's link list.
 * Every other element goes to the base loader.
 */
package com.velvevo.m.ge.composant.grouppages;

import com.velvevo.m.co.composant.HComposantTypeLoader;

import org.xml.sax.Attributes;

public class HCompTypeLoaderGroupPages extends HComposantTypeLoader {

   public static final String   TAG_LINK          = "link";
  
   public HCompTypeLoaderGroupPages() {
      super("page");
   }
  
   public Class xGetClassComposantType() {
      return composantTypeClass == null ? (composantTypeClass = classForName("com.velvevo.m.ge.composant.grouppages.HComposantTypeGroupPages")) : composantTypeClass;
   }
  
   protected boolean xStartElement(final String uri, final String localName, final String name, final Attributes attributes) throws Exception {
      boolean isOk = true;
      if (fCurrentCompType != null) {
         final HComposantTypeGroupPages currentComp = (HComposantTypeGroupPages)fCurrentCompType;
         // Compared with ==, so this matches only when localName is the same String instance as
         // the constant, as with interned parser names.
         if (TAG_LINK == localName) {
           currentComp.xAddLink(xNewDonnee(attributes));
         } else {
           isOk = super.xStartElement(uri, localName, name, attributes);
         }
      } else {
         isOk = super.xStartElement(uri, localName, name, attributes);
      }
      return isOk;
   }

   static Class composantTypeClass;
  
   static Class classForName(String className) {
     try {
      return Class.forName(className);
     } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
     }
   }
}
