/*
 * Drives application start-up from an XML document whose root is initapplication, acting on each
 * element as the SAX parser reaches it. xStartElement compares the local name against a fixed
 * series of tags, in order. For each one it either acts at once (loading classes, booting,
 * toggling traces and chronos, setting paths and system properties), passes the element to a
 * sub-handler that shares the same XML reader, or starts a nested parse for an import. It returns
 * false only for a name that is neither built in nor declared earlier through declareTag. Two
 * pieces of state span elements: fCustomTags, filled by declareTag, and fCurrentPool, set by a
 * poolConnectionJdbc start tag and cleared by its end tag so that param tags inside it configure
 * that pool.
 */
package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.boot.HSystemProperties;
import com.velvevo.s.fw.boot.WBootServices;
import com.velvevo.s.fw.chrono.HChronoMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.pooljdbc.HPoolConnectionJdbcMgr;
import com.velvevo.s.fw.pooljdbc.IHPoolConnectionJdbc;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HInitAppSaxHandler extends HInitAppSaxHandlerBase implements Cloneable {

   // "declareTag"
   public final static String TAG_DECLARETAG = "declareTag";
   public final static String TAG_DECLARETAG_ATT_TAGNAME = "tagName";
   public final static String TAG_DECLARETAG_ATT_PARSER = "classParser";

   public final static String TAG_KSP = "ksp";

   public final static String TAG_BOOT = "boot";
   public final static String TAG_BOOT_ATT_CLASS = "class";

   public final static String TAG_CHRONO = "chrono";
   public final static String TAG_CHRONO_ATT_ACTIVE = "active";
   public final static String TAG_CHRONO_ATT_CODE = "code";

   public final static String TAG_CLASSLOAD = "classtoload";
   public final static String TAG_CLASSLOAD_ATT_CLASS = "class";

   public final static String TAG_IMPORT = "import";
   public final static String TAG_IMPORT_ATT_HREF = "href";

   public final static String TAG_INIT_APPLICATION = "initapplication";
   public final static String TAG_INIT_APPLICATION_ATT_VERSION = "version";
   public final static String VAL_INIT_APPLICATION_ATT_ATT_VERSION_1 = "1.0";

   public final static String TAG_LOGS = "logs";

   public final static String TAG_PATHS = "paths";
   public final static String TAG_PATHS_ATT_CUSTOM = "custom";
   public final static String TAG_PATHS_ATT_RESSOURCES = "ressources";

   public final static String TAG_TRACE = "trace";
   public final static String TAG_TRACE_ATT_ACTIVE = "active";
   public final static String TAG_TRACE_ATT_CODE = "code";
   
   // poolConnectionJdbc
   public final static String TAG_POOLJDBC = "poolConnectionJdbc";
   public final static String TAG_POOLJDBC_ATT_CODE = "code";
   public final static String TAG_POOLJDBC_ATT_TYPE = "type";
   
   // param de poolConnectionJdbc
   public final static String TAG_PARAM = "param";
   public final static String TAG_PARAM_ATT_KEY = "key";
   public final static String TAG_PARAM_ATT_VALUE = "value";
   
   public final static String TAG_SYSTEMPROPERTY = "systemProperty";

   /**
    * Maps a declared tag name to its handler class; a declaration must come before the elements it
    * covers, and declaring the same name again replaces the earlier class.
    */
   protected Map fCustomTags = new HashMap();
   
   /**
    * Pool opened by the enclosing poolConnectionJdbc element, or null outside one; param tags
    * reach a pool only while this is set.
    */
   protected IHPoolConnectionJdbc fCurrentPool = null;

   public HInitAppSaxHandler() {
      super();
      hSetTagRoot(TAG_INIT_APPLICATION);
   }
   
   public void hSetSource(URL pUrlSource){
      // Base URL against which import hrefs are resolved; it is also passed on to the handlers of
      // declared tags.
      fUrlSource = pUrlSource;
   }
   
   // Gestion de l'event de Fin de Tag ---------------------------------------------------------------------------------
   protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
      // Clearing on the end tag stops later param elements from being applied to a pool whose
      // element has already closed.
      if (fCurrentPool!= null && pLocalName.equals( TAG_POOLJDBC)) {
         fCurrentPool = null;
      }
   }

   // Traitement Defaut --------------------------------------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandlerBase#xStartElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
    */
   protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
      
      // Chargement immediat de la classe si possible
      if( pLocalName.equals(TAG_CLASSLOAD)) {
         String lClassName = pAttributes.getValue(TAG_CLASSLOAD_ATT_CLASS);
         if (lClassName != null && !lClassName.equals( "")) {
            try {
               // Loading runs the class's static initializer, so naming a class here is enough for
               // it to set itself up; each failure kind is logged and parsing continues.
               Class.forName( lClassName);
            } catch (ClassNotFoundException e) {
               HLogMgr.hPublishException(e, new StringBuffer().append( "Class '").append( lClassName).append( "' defined in the xml init file is missing.").toString());
            } catch (NoClassDefFoundError e) {
               HLogMgr.hPublishException( e, new StringBuffer().append( "Class '").append( lClassName).append( "' defined in the xml init file is missing.").toString());
            } catch (ExceptionInInitializerError e) {
               HLogMgr.hPublishException( e, new StringBuffer().append( "Class '").append( lClassName).append( "' defined in the xml init file failed to initialize.").toString());
            }
         }
      }
      // Appel du boot
      else if( pLocalName.equals( TAG_BOOT)) {
         String lClassName = null;
         try{
            lClassName = pAttributes.getValue( TAG_BOOT_ATT_CLASS);
            // A missing class attribute passes null to wBootClass; any exception it throws is
            // logged with the class name.
            WBootServices.wBootClass(lClassName);
         } catch (Exception e) {
            HLogMgr.hPublishException(e, new StringBuffer().append( "Boot class '").append( lClassName).append( "' defined in the xml init file failed.").toString());
         }
      }
      // Trace
      else if( pLocalName.equals( TAG_TRACE)) {
         String lCode = pAttributes.getValue( TAG_TRACE_ATT_CODE);
         try {
            if (lCode != null && !lCode.equals( "")) {
               String lActivate = pAttributes.getValue( TAG_TRACE_ATT_ACTIVE);
               // Activation needs a value starting with an upper-case Y, so "Yes" activates while
               // "yes" or a missing attribute switches the trace off.
               if (lActivate != null && lActivate.startsWith( "Y")) {
                  HTraceMgr.hSetStaticActiveTrace( lCode, true);
               } else {
                  HTraceMgr.hSetStaticActiveTrace( lCode, false);
               }
            }
         } catch (Exception e) {
            HLogMgr.hPublishException(e, new StringBuffer().append( "Trace tag '").append( lCode).append( "' defined in the xml init file failed.").toString());
         }
      }
      // Chrono
      else if (pLocalName.equals( TAG_CHRONO)) {
         String lCode = pAttributes.getValue( TAG_CHRONO_ATT_CODE);
         String lActivate = pAttributes.getValue( TAG_CHRONO_ATT_ACTIVE);
         try {
            // Unlike trace, a chrono with no active attribute is left untouched rather than
            // switched off.
            if (lCode != null && !lCode.equals( "") && lActivate != null) {
               if (lActivate.startsWith( "Y")) {
                  HChronoMgr.hSetChrono( lCode, true);
               } else {
                  HChronoMgr.hSetChrono( lCode, false);
               }
            }
         } catch (Exception e) {
            HLogMgr.hPublishException(e, new StringBuffer().append( "Chrono tag '").append( lCode).append( "' defined in the xml init file failed.").toString());
         }
      }
      // Import d'un xml d'initialisation
      else if (pLocalName.equals( TAG_IMPORT)) {
         String lUrl = pAttributes.getValue( TAG_IMPORT_ATT_HREF);
         if (lUrl != null && !lUrl.equals( "")) {
            try {
               HPropertiesLoaderXML lLoader = new HPropertiesLoaderXML();
               // The href is resolved against the current document's URL, so "more.xml" read from
               // "file:/conf/init.xml" becomes "file:/conf/more.xml".
               lLoader.hSetParameters( new URL( fUrlSource, lUrl).toExternalForm());
               // The nested parse runs on the handler returned by clone(); the loader sets its
               // reader and source on that handler, not on this one, which keeps its own for the
               // rest of the current document.
               lLoader.hInitApplication( (HInitAppSaxHandler) clone());
            } catch (Exception e) {
               HLogMgr.hPublishException(e, new StringBuffer().append( "Import init application '").append( lUrl).append( "' failed.").toString());
            }
         }
      }
      // Travail sur un fichier de properties
      else if (pLocalName.equals( HPropertiesLoaderXML.TAG_PROPERTIES)) {
         String lType = pAttributes.getValue( HPropertiesLoaderXML.TAG_PROPERTIES_ATT_TYPE);
         // The type attribute selects a class recorded through
         // HPropertiesLoaderXML.hRegisterSaxHandler; an unknown or missing type is logged as
         // unknown and the element still counts as handled.
         Class lClassHandler = HPropertiesLoaderXML.wGetSaxHandlerClass( lType);
         if (lType != null && lClassHandler != null) {
            WPropertiesSaxHandler lSubHandler = null;
            try {
               lSubHandler = (WPropertiesSaxHandler) lClassHandler.newInstance();
            } catch (Exception e1) {
               HLogMgr.hPublishException(e1, new StringBuffer().append( "Exception occured during instantiation class '").append( lClassHandler.getName()).append( "'.").toString());
            }
            try {
               lSubHandler.xSetXmlReader( fXMLReader);
               lSubHandler.xSetParent( this);
               // Once the reader's content handler is switched, the following SAX events go to the
               // sub-handler; it gets this handler as parent, and the start event it has already
               // missed is replayed to it directly.
               fXMLReader.setContentHandler( lSubHandler);
               lSubHandler.startElement( pUri, pLocalName, pQName, pAttributes);
            } catch (Exception e) {
               HLogMgr.hPublishException(e, "Load properties defined in the xml init file failed.");
            }
         } else {
            HLogMgr.hPublishException( HLogMgr.hNewException( new StringBuffer().append( "Properties Type ").append( lType).append( " is unknown.").toString()));
         }
      } 
      
      // Chemins 
      else if (pLocalName.equals( TAG_PATHS)) {
         String lPath = pAttributes.getValue( TAG_PATHS_ATT_CUSTOM);
         if (lPath != null) {
            // Each path attribute is optional and applied on its own; an absent one leaves that
            // setting unchanged.
            HSystemProperties.hSetPathCustom( lPath);
         }
         lPath = pAttributes.getValue( TAG_PATHS_ATT_RESSOURCES);
         if (lPath != null) {
            HSystemProperties.hSetPathRessources( lPath);
         }
      }
      
      // Logs
      else if (pLocalName.equals( TAG_LOGS)) {
         try{
            XLogParamSaxHandler lSubHandler = new XLogParamSaxHandler();
            lSubHandler.hSetTagRoot(TAG_LOGS);
            lSubHandler.hSetXmlReader(fXMLReader);
            // The log and ksp sub-handlers get the shared reader and the replayed start event;
            // unlike the properties branch, the reader's content handler is not switched here.
            lSubHandler.startElement( pUri, pLocalName, pQName, pAttributes);
         } catch (Exception e) {
            HLogMgr.hPublishException(e, "Log properties defined in the xml init file failed.");
         }         
      }
      // Ksp
      else if (pLocalName.equals( TAG_KSP)) {
         try{
            XKspSaxHandler lSubHandler = new XKspSaxHandler();
            lSubHandler.hSetTagRoot(TAG_KSP);
            lSubHandler.hSetXmlReader(fXMLReader);
            lSubHandler.startElement( pUri, pLocalName, pQName, pAttributes);
         } catch (Exception e) {
            HLogMgr.hPublishException(e, "Ksp properties defined in the xml init file failed.");
         }         
      }
      
      else if (pLocalName.equals(TAG_POOLJDBC)) {
         try{
            // Fetches or creates the pool named by the code and type attributes; if this throws,
            // fCurrentPool is not assigned and the error is logged.
            fCurrentPool =  HPoolConnectionJdbcMgr.hGet().hGetOrCreatePool(pAttributes.getValue(TAG_POOLJDBC_ATT_CODE), pAttributes.getValue(TAG_POOLJDBC_ATT_TYPE));
         } catch (Exception e) {
            HLogMgr.hPublishException(e, "Jdbc connection pool initialisation failed.");
         }         
      
      } else if (fCurrentPool!= null && pLocalName.equals(TAG_PARAM)) {
         try{
            fCurrentPool.wSetProperty(pAttributes.getValue(TAG_PARAM_ATT_KEY), pAttributes.getValue(TAG_PARAM_ATT_VALUE));
         } catch (Exception e) {
            HLogMgr.hPublishException(e, new StringBuffer().append("Jdbc connection pool initialisation failed : param = '").append(pAttributes.getValue(TAG_PARAM_ATT_KEY)).append("' value='").append(pAttributes.getValue(TAG_PARAM_ATT_VALUE)).append("'.").toString() );
         }         
      // Declaration d'un tag d'initialisation de l'application 
      } else if (pLocalName.equals(TAG_DECLARETAG)) {
         String lTagName = pAttributes.getValue(TAG_DECLARETAG_ATT_TAGNAME);
         String lClassName = pAttributes.getValue(TAG_DECLARETAG_ATT_PARSER);
         try {
            // A missing classParser attribute makes Class.forName throw, which is logged and
            // leaves the tag undeclared.
            Class lClass = Class.forName( lClassName);
            fCustomTags.put( lTagName, lClass);
         } catch (Exception e) {
            HLogMgr.hPublishException(e, new StringBuffer().append("Echec à la déclaration du tag d'initialisation d'application '").append(lTagName).append("' car la classe associée '").append(lClassName).append("' est introuvable.").toString());
         }
      
      // La propriété système
      } else if (pLocalName.equals(TAG_SYSTEMPROPERTY)) {
         String lKey = pAttributes.getValue(TAG_PARAM_ATT_KEY);
         String lValue = pAttributes.getValue(TAG_PARAM_ATT_VALUE);
         try {
            // Reuses the key and value attribute names of param; a missing value is stored as an
            // empty string, and a missing key makes setProperty throw, which is logged.
            System.setProperty(lKey, lValue != null?lValue:"");
         } catch (Exception e) {
            HLogMgr.hPublishException(e, new StringBuffer().append("Echec à l'affectation de la propriété système '").append(lKey).append("'.").toString());
         }
      
      }
      // Travail sur un tag d'initialisation declaré
      else {
         // Declared tags are looked up only after every built-in name, so declaring a built-in
         // name such as "import" never takes effect.
         Class lClassHandler = (Class)fCustomTags.get(pLocalName);
         if( lClassHandler!=null){
            try {
               // Each occurrence gets a fresh handler rooted at this tag, with the current source
               // URL and the shared reader; the class must extend HInitAppSaxHandlerBase and have
               // a no-argument constructor.
               HInitAppSaxHandlerBase lSubHandler = (HInitAppSaxHandlerBase)lClassHandler.newInstance();
               lSubHandler.hSetTagRoot( pLocalName);
               lSubHandler.hSetSource( fUrlSource);
               lSubHandler.hSetXmlReader( fXMLReader);
               lSubHandler.startElement( pUri, pLocalName, pQName, pAttributes);
            } catch (Exception e) {
               HLogMgr.hPublishException(e, new StringBuffer().append("Echec au cours de l'initialisation de l'application lors du tag '").append(pLocalName).append("'.").toString());
            }
         }
         else return false;
      } 
      // Every built-in branch reports the element as handled, even when its own work failed and
      // was only logged.
      return true;
   }



}
