/*
 * Loads property values from XML documents with SAX. hInitApplication resolves the loader
 * parameters against the current directory and parses that init document with a caller-supplied or
 * default HInitAppSaxHandler. hLoad parses the parameter document with XLookForProperties, which
 * searches for one property set by type code, code and level. Both borrow an XMLReader from
 * HPoolXmlReader and return it in finally. A static registry maps type codes to SAX handler
 * classes, and each registration also makes this class the XML loader for that type in
 * HPropertiesMgr.
 */
package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.properties.HPropertiesLoaderAbstract;
import com.velvevo.s.fw.properties.HPropertiesMgr;
import com.velvevo.s.fw.properties.IHProperties;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/*-----------------------------------------------------------------------------
   Il existe 2 types de loader XML.

   LE LOADER DE L'INIT.XML
   -----------------------

          <properties type="<type>" version="1.0" code="<code>" level="<level>">
              <other-tag? .../>
          </properties>

   Le loader de l'init est associé à une classe SAX qui va charger les valeurs
   dans les propriétés demandées.

   LES LOADERS DE PROPERTIES.XML
   -----------------------------

         <properties name="displayname" type="<type>" version="1.0" code="<code>" level="<level>">
            <object-tag? .../>
         </properties>

   Le loader n'instancie pas les propriétés : la méthode hLoad(...) scanne le
   fichier à la recherche des propriétés demandées.

---------------------------------------------------------------------------*/
public class HPropertiesLoaderXML extends HPropertiesLoaderAbstract {
   /**
    * Type code to handler Class; written only through the synchronized hRegisterSaxHandler, read
    * without locking by wGetSaxHandlerClass.
    */
   private static HashMap fRegisteredSaxHandlers = new HashMap ();
   public  static final String    LOADER_CODE                  = "XML";
   public  static final String  TAG_PROPERTIES                 = "properties";
   public  static final String  TAG_PROPERTIES_ATT_TYPE        = "type";
   public  static final String  TAG_PROPERTIES_ATT_VERSION     = "version";
   public  static final String  TAG_PROPERTIES_ATT_CODE        = "code";
   public  static final String  TAG_PROPERTIES_ATT_LEVEL       = "level";
   public  static final String  TAG_PROPERTIES_ATT_NAME        = "name";
   
   static {
      // Loading each known handler class runs its static block, which registers it here, as
      // XAloneSaxHandler does.
      xLoadClass();
   }

   @Override
   public String hGetLoaderCode() {
      return LOADER_CODE;
   }

   public HPropertiesLoaderXML () {
      super ();
   }
   
   /*---------------------------------------------------------------------------
      Initialisation de l'application : les paramètres du loader doivent être
      l'URL de l'init.xml
   ---------------------------------------------------------------------------*/
   public void hInitApplication () throws Exception {
      hInitApplication (new HInitAppSaxHandler ());
   }
   
   /*---------------------------------------------------------------------------
      Initialisation de l'application : les paramètres du loader doivent être
      l'URL de l'init.xml
   ---------------------------------------------------------------------------*/
   public void hInitApplication (HInitAppSaxHandler pInitAppSax) throws Exception {
      // Built outside the try, so a malformed parameter propagates without the added message. A
      // relative spec such as "conf/init.xml" resolves under the current directory, while an
      // absolute URL ignores that context.
      URL lInitAppUrl = new URL (new File (".").toURL (), hGetParameters());
      InputStream lIstr = null;
      // Borrowed before the try so the finally block always returns it to the pool.
      XMLReader lXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false, false);
      try {
         lIstr = lInitAppUrl.openStream ();
         InputSource lInput = new InputSource (lIstr);
         // The system id lets the parser resolve relative references in the document against the
         // init file's location.
         lInput.setSystemId (lInitAppUrl.toExternalForm ());
         // The handler gets the reader so it can switch content handlers during parsing.
         pInitAppSax.hSetXmlReader (lXmlReader);
         pInitAppSax.hSetSource(lInitAppUrl);
         lXmlReader.setContentHandler(pInitAppSax);
         lXmlReader.parse (lInput);
      } catch (Exception e) {
         // For file URLs the message shows the absolute path on disk; other protocols show the
         // full URL.
         if (lInitAppUrl.getProtocol ().equals ("file")) {
            // Retire le préfixe "file:" s'il est présent
            String lPath = hGetParameters ();
            if (lPath.startsWith ("file:")) {
               lPath = lPath.substring (5);
            }
            throw (Exception)HLogMgr.hAddMessage (e, 
            		("Echec à l'initilaisation de l'application ('"+new File (lPath).getAbsolutePath ()+"').") );
         } else {
            throw (Exception)HLogMgr.hAddMessage (e, "Echec à l'initilaisation de l'application ('"+lInitAppUrl.toExternalForm ()+"').");
         }
      } finally {
         // Reader goes back to the pool and the stream is closed whether parsing succeeded or
         // failed.
         HPoolXmlReader.hGet().hFreeXmlReader(lXmlReader);
         if (lIstr != null) {
            lIstr.close ();
         }
      }
   }

   /*---------------------------------------------------------------------------
      Charge un type de propriétés défini dans le document XML.
   ---------------------------------------------------------------------------*/
   @Override
   public void hLoad (IHProperties pProperties, int pLevel) throws Exception {
      // Here the parameters are used directly as the system id and the parser opens the stream;
      // they are not resolved against the current directory as in hInitApplication.
      InputSource lInput = new InputSource (hGetParameters ());
      XMLReader lXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false, false);
      try {
         XLookForProperties lLookFor = new XLookForProperties(
               pProperties.hGetTypeCode(),
               pProperties.hGetCode(),
               pLevel); 
         lLookFor.xSetXmlReader(lXmlReader);
         lXmlReader.setContentHandler(lLookFor);
         // Parse errors propagate unchanged to the caller, without an added message.
         lXmlReader.parse (lInput);
      } finally {
         HPoolXmlReader.hGet().hFreeXmlReader(lXmlReader);
      }
   }

   public final synchronized static void hRegisterSaxHandler(String pType, Class<?> pClassSax) {
	   // A later registration for the same type replaces the earlier handler class.
	   fRegisteredSaxHandlers.put(pType, pClassSax);
	   HPropertiesMgr.hRegisterPropertiesLoader(pType, LOADER_CODE, HPropertiesLoaderXML.class);
   }
   
   public final static Class<?> wGetSaxHandlerClass(String pType) {
	  // Returns null for a type with no registered handler.
	  return (Class<?>) fRegisteredSaxHandlers.get(pType);
   }

   private static void xLoadClass() {
      try {
         // A handler class that cannot be loaded is ignored, leaving its type without an XML
         // handler.
         Class.forName ("com.velvevo.s.fw.properties.loaders.xml.XAloneSaxHandler");
      } catch (Exception exp) {}
      try {
         Class.forName ("com.velvevo.s.fw.properties.loaders.xml.XLogParamSaxHandler");
      } catch (Exception exp) {}
      try {
         Class.forName ("com.velvevo.s.fw.properties.loaders.xml.XKspSaxHandler");
      } catch (Exception exp) {}
      try {
         Class.forName ("com.velvevo.s.fw.properties.loaders.xml.XStringListSaxHandler");
      } catch (Exception exp) {}
      try {
          Class.forName ("com.velvevo.s.fw.properties.loaders.xml.XConnectionPoolSaxHandler");
       } catch (Exception exp) {}
   }
}
