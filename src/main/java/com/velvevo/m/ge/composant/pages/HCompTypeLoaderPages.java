/*
 * Parses the XML definition of a page component type into an HComposantTypePages. Inside the
 * current type, the pagedefaut, urlPage, step and outlineStatus elements set that type's data. A
 * page element opens a new XPage registered on the type, and while that page is open any other
 * element is passed to it until the page end tag closes it. Everything else falls back to the base
 * loader.
 */
package com.velvevo.m.ge.composant.pages;

import com.velvevo.m.co.composant.HComposantTypeLoader;

import org.xml.sax.Attributes;

public class HCompTypeLoaderPages extends HComposantTypeLoader {

   public static final String   TAG_PAGEDEFAUT          = "pagedefaut";
   public static final String   TAG_URLPAGE             = "urlPage";
   public static final String   TAG_STEP                = "step";
   public static final String   TAG_OUTLINESTATUS       = "outlineStatus";
   public static final String   TAG_PAGE                = "page";
   public static final String   TAG_PAGE_MODELE         = "modele";
   public static final String   TAG_PAGE_ZONE           = "zone";
   public static final String   TAG_PAGE_ACTIF          = "actif";
   public static final String   TAG_PAGE_SCRIPTAVANTENTREE = "scriptavantentree";
   public static final String   TAG_PAGE_SCRIPTAVANTSORTIE = "scriptavantsortie";
   public static final String   TAG_PAGE_INFO           = "info";
   public static final String   TAG_XXX_ATT_CODE        = "code";
   public static final String   TAG_XXX_ATT_CLE         = "cle";

   /**
    * The page whose child elements are being read. It is non-null only between a page start tag
    * and its end tag.
    */
   protected XPage            fCurrentPage                      = null;

   public HCompTypeLoaderPages() {
      super("page");
   }

   protected void xEndElement(final String uri, final String localName, final String name) throws Exception {
      // Closing an open page only clears the current page, and that end tag is not passed to the
      // base loader.
      if(fCurrentPage != null && "page" == localName) {
        fCurrentPage = null;
      } else {
        super.xEndElement(uri, localName, name);
      }
   }

   public Class xGetClassComposantType() {
      return composantTypeClass == null ? (composantTypeClass = classForName("com.velvevo.m.ge.composant.pages.HComposantTypePages")) : composantTypeClass;
   }

   protected boolean xStartElement(final String uri, final String localName, final String name, final Attributes attributes) throws Exception {
      boolean isOk = true;
      if (fCurrentCompType != null) {
         final HComposantTypePages currentComp = (HComposantTypePages)fCurrentCompType;
         // Tags are compared with ==, so a match needs localName to be the same String instance as
         // the constant. Type-level tags are tested before the open page, so a step element inside
         // a page sets the type's step.
         if (TAG_PAGEDEFAUT == localName) {
           currentComp.xSetPageDefaut(xNewDonnee(attributes));
         } else if (TAG_URLPAGE == localName) {
            currentComp.xSetUrlPage(xNewDonnee(attributes));
         } else if (TAG_STEP == localName) {
            currentComp.xSetStep(xNewDonnee(attributes));
         } else if (TAG_OUTLINESTATUS == localName) {
            currentComp.xSetOutlineStatus(xNewDonnee(attributes));
         } else  if (TAG_PAGE == localName) {
            // A missing code attribute gives null, which XPage turns into the code defaut.
            fCurrentPage = new XPage(attributes.getValue(TAG_XXX_ATT_CODE));
            currentComp.xAddPage(fCurrentPage);
         } else  if(fCurrentPage != null) {
           // The page's boolean result is not used, so an element the page does not know still
           // leaves isOk true.
           fCurrentPage.xStartElement(this, uri, localName, name, attributes);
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
