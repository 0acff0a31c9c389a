/*
 * Reads the root elements of an application init file through SAX and applies each one directly:
 * it loads classes, runs boot classes, switches traces and chronos, sets paths and system
 * properties, declares JDBC pools with their params, and imports other init files. For properties,
 * logs, ksp and tags declared by declareTag, it creates a sub-handler, gives it the shared XML
 * reader and passes it the opening element. Two pieces of state carry across elements.
 * fCurrentPool is set by a pool start tag and cleared at its end tag. fCustomTags is filled by
 * declareTag and consulted only when no built-in tag matches. fUrlSource resolves import hrefs and
 * is handed on to custom parsers.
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

/**
 * Handles the root tags of the application init file, either acting directly or handing the rest
 * of an element to a dedicated handler; it is cloned for each imported file.
 */
public class HInitAppSaxHandler extends HInitAppSaxHandlerBase implements Cloneable {
  /**
   * Attributes of declareTag: the tag name to recognise and the class name of its parser.
   */
  public final static String   TAG_DECLARETAG                                        = "declareTag";
  public final static String   TAG_DECLARETAG_ATT_TAGNAME                            = "tagName";
  public final static String   TAG_DECLARETAG_ATT_PARSER                             = "classParser";
                                                                                    
  public final static String   TAG_KSP                                               = "ksp";
  public final static String   TAG_BOOT                                              = "boot";
  public final static String   TAG_BOOT_ATT_CLASS                                    = "class";
  public final static String   TAG_CHRONO                                            = "chrono";
  public final static String   TAG_CHRONO_ATT_ACTIVE                                 = "active";
  public final static String   TAG_CHRONO_ATT_CODE                                   = "code";
  public final static String   TAG_CLASSLOAD                                         = "classtoload";
  public final static String   TAG_CLASSLOAD_ATT_CLASS                               = "class";
  public final static String   TAG_IMPORT                                            = "import";
  public final static String   TAG_IMPORT_ATT_HREF                                   = "href";
  public final static String   TAG_INIT_APPLICATION                                  = "initapplication";
  public final static String   TAG_INIT_APPLICATION_ATT_VERSION                      = "version";
  public final static String   TAG_LOGS                                              = "logs";
  public final static String   TAG_PATHS                                             = "paths";
  public final static String   TAG_PATHS_ATT_CUSTOM                                  = "custom";
  public final static String   TAG_PATHS_ATT_RESSOURCES                              = "ressources";
  public final static String   TAG_TRACE                                             = "trace";
  public final static String   TAG_TRACE_ATT_ACTIVE                                  = "active";
  public final static String   TAG_TRACE_ATT_CODE                                    = "code";
  public final static String   TAG_POOLJDBC                                          = "poolConnectionJdbc";
  public final static String   TAG_POOLJDBC_ATT_CODE                                 = "code";
  public final static String   TAG_POOLJDBC_ATT_TYPE                                 = "type";
  public final static String   TAG_PARAM                                             = "param";
  public final static String   TAG_PARAM_ATT_KEY                                     = "key";
  public final static String   TAG_PARAM_ATT_VALUE                                   = "value";
  public final static String   TAG_SYSTEMPROPERTY                                    = "systemProperty";

  public final static String   VAL_INIT_APPLICATION_ATT_ATT_VERSION_1                = "1.0";

  /**
   * Maps a declared tag's local name to its parser class. Because this is a HashMap, declaring the
   * same tag twice keeps only the later class.
   */
  protected Map<String, Class<?>> fCustomTags = new HashMap<String, Class<?>>();
  /**
   * Pool opened by the current poolConnectionJdbc element. Param elements apply to it only while
   * it is non-null. If creating the pool throws, this keeps its previous value, which is null
   * outside a pool element, so those params are not routed to any pool.
   */
  protected IHPoolConnectionJdbc fCurrentPool = null;

  public HInitAppSaxHandler() {
    // Declares initapplication as the root tag of this handler.
    hSetTagRoot(TAG_INIT_APPLICATION);
  }

  /**
   * Base URL for resolving import hrefs and for custom parsers. If it is null, a relative href
   * makes the URL constructor throw MalformedURLException, which the import branch logs.
   */
  public void hSetSource(URL pUrl) {
    fUrlSource = pUrl;
  }

  /**
   * Leaving the pool element ends the scope in which param tags apply to that pool.
   */
  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    // Only the pool end tag ends the pool scope; every other end tag is ignored here.
    if (fCurrentPool != null) {
      if (pLocalName.equals(TAG_POOLJDBC)) {
        fCurrentPool = null;
      }
    }
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtt) throws SAXException {
    // Handled elements return true, and so do ones whose handling failed and was logged. Only an
    // element matching no built-in tag and no declared tag returns false.
    if (pLocalName.equals(TAG_CLASSLOAD)) {
      String lClassName = pAtt.getValue(TAG_CLASSLOAD_ATT_CLASS);
      // A missing or empty class attribute skips the element without any log.
      if ((lClassName != null) && (!lClassName.equals(""))) {
        try {
          // Loading the class runs its static initialisers, which is how classes register
          // themselves.
          Class.forName(lClassName);
        } catch (ClassNotFoundException exp) {
          HLogMgr.hPublishException(exp, "Class '" + lClassName + "' defined in the xml init file is missing.");
        } catch (NoClassDefFoundError exp2) {
          HLogMgr.hPublishException(exp2, "Class '" + lClassName + "' defined in the xml init file is missing.");
        } catch (ExceptionInInitializerError exp3) {
          HLogMgr.hPublishException(exp3, "Class '" + lClassName + "' defined in the xml init file failed to initialize.");
        }
      }
      return true;
    } else if (pLocalName.equals(TAG_BOOT)) {
      String lBootClass = null;
      try {
        // The attribute is read inside the try so that the failure message can name the class.
        lBootClass = pAtt.getValue(TAG_BOOT_ATT_CLASS);
        WBootServices.wBootClass(lBootClass);
      } catch (Exception exp) {
        HLogMgr.hPublishException(exp, "Boot class '" + lBootClass + "' defined in the xml init file failed.");
      }
      return true;
    } else if (pLocalName.equals(TAG_TRACE)) {
      String lCodeParam = pAtt.getValue(TAG_TRACE_ATT_CODE);
      try {
        if ((lCodeParam != null) && (!lCodeParam.equals(""))) {
          String lActiveParam = pAtt.getValue(TAG_TRACE_ATT_ACTIVE);
          // Any value starting with "Y" activates; a missing or other value deactivates, whereas
          // chrono below ignores the tag when active is missing.
          if (lActiveParam != null && lActiveParam.startsWith("Y")) {
            HTraceMgr.hSetStaticActiveTrace(lCodeParam, true);
          } else {
            HTraceMgr.hSetStaticActiveTrace(lCodeParam, false);
          }
        }
      } catch (Exception exp) {
        HLogMgr.hPublishException(exp, "Trace tag '" + lCodeParam + "' defined in the xml init file failed.");
      }
      return true;
    } else if (pLocalName.equals(TAG_CHRONO)) {
      String lCodeParam = pAtt.getValue(TAG_CHRONO_ATT_CODE);
      String lActiveParam = pAtt.getValue(TAG_CHRONO_ATT_ACTIVE);
      try {
        // Unlike trace, chrono needs both the code and the active attribute. Otherwise nothing is
        // changed.
        if ((lCodeParam != null) && (!lCodeParam.equals("")) && (lActiveParam != null)) {
          if (lActiveParam.startsWith("Y")) {
            HChronoMgr.hSetChrono(lCodeParam, true);
          } else {
            HChronoMgr.hSetChrono(lCodeParam, false);
          }
        }
      } catch (Exception exp) {
        HLogMgr.hPublishException(exp, "Chrono tag '" + lCodeParam + "' defined in the xml init file failed.");
      }
      return true;
    } else if (pLocalName.equals(TAG_IMPORT)) {
      String lHref = pAtt.getValue(TAG_IMPORT_ATT_HREF);
      if ((lHref != null) && (!lHref.equals(""))) {
        try {
          // Each import uses its own loader. A failure in the imported file is logged and parsing
          // of the current file continues.
          HPropertiesLoaderXML lLoader = new HPropertiesLoaderXML();
          // The href is resolved relative to the current file, and a clone parses it so that
          // fields of this handler such as the source URL are not altered.
          lLoader.hSetParameters(new URL(fUrlSource, lHref).toExternalForm());
          lLoader.hInitApplication((HInitAppSaxHandler) clone());
        } catch (Exception exp) {
          HLogMgr.hPublishException(exp, "Import init application '" + lHref + "' failed.");
        }
      }
      return true;
    } else if (pLocalName.equals(HPropertiesLoaderXML.TAG_PROPERTIES)) {
      String lType = pAtt.getValue(HPropertiesLoaderXML.TAG_PROPERTIES_ATT_TYPE);
      // The handler class is looked up by the type attribute. Handlers register themselves in
      // static initialisers, as the string list handler does for its types, so they must already
      // be loaded, for example through a classtoload element.
      Class<?> lClassSax = HPropertiesLoaderXML.wGetSaxHandlerClass(lType);
      if ((lType != null) && (lClassSax != null)) {
        WPropertiesSaxHandler lSaxHandler = null;
        try {
          lSaxHandler = (WPropertiesSaxHandler) lClassSax.newInstance();
        } catch (Exception exp) {
          HLogMgr.hPublishException(exp, "Exception occured during instantiation class '" + lClassSax.getName() + "'.");
        }
        try {
          // If instantiation failed, lSaxHandler is null and the resulting exception is caught and
          // logged below.
          lSaxHandler.xSetXmlReader(fXMLReader);
          lSaxHandler.xSetParent(this);
          // From here the reader sends events to the properties handler. It first receives this
          // opening element so that it sees the properties element itself.
          fXMLReader.setContentHandler(lSaxHandler);
          lSaxHandler.startElement(pUri, pLocalName, pQName, pAtt);
        } catch (Exception exp) {
          HLogMgr.hPublishException(exp, "Load properties defined in the xml init file failed.");
        }
      } else {
        // A missing type attribute or an unregistered type is logged, and the element still counts
        // as handled.
        HLogMgr.hPublishException(HLogMgr.hNewException("Properties Type " + lType + " is unknown."));
      }
    } else if (pLocalName.equals(TAG_PATHS)) {
      // Each attribute is applied on its own, and a missing one leaves its path unchanged.
      String lCustomParam = pAtt.getValue(TAG_PATHS_ATT_CUSTOM);
      if (lCustomParam != null) {
        HSystemProperties.hSetPathCustom(lCustomParam);
      }
      String lRessourceParam = pAtt.getValue(TAG_PATHS_ATT_RESSOURCES);
      if (lRessourceParam != null) {
        HSystemProperties.hSetPathRessources(lRessourceParam);
      }
    } else if (pLocalName.equals(TAG_LOGS)) {
      try {
        // Logs and ksp follow the same pattern: a new handler with its root tag set to this
        // element's name and the shared reader, which then receives the opening element.
        XLogParamSaxHandler lSaxLog = new XLogParamSaxHandler();
        lSaxLog.hSetTagRoot(TAG_LOGS);
        lSaxLog.hSetXmlReader(fXMLReader);
        lSaxLog.startElement(pUri, pLocalName, pQName, pAtt);
      } catch (Exception exp) {
        HLogMgr.hPublishException(exp, "Log properties defined in the xml init file failed.");
      }
    } else if (pLocalName.equals(TAG_KSP)) {
      try {
        XKspSaxHandler lSaxKsp = new XKspSaxHandler();
        lSaxKsp.hSetTagRoot(TAG_KSP);
        lSaxKsp.hSetXmlReader(fXMLReader);
        lSaxKsp.startElement(pUri, pLocalName, pQName, pAtt);

      } catch (Exception exp) {
        HLogMgr.hPublishException(exp, "Ksp properties defined in the xml init file failed.");
      }
    } else if (pLocalName.equals(TAG_POOLJDBC)) {
      // Déclaration d'un pool jdbc
      try {
        // The code and type attributes are passed as read, even if they are missing.
        fCurrentPool = HPoolConnectionJdbcMgr.hGet().hGetOrCreatePool(
            pAtt.getValue(TAG_POOLJDBC_ATT_CODE), 
            pAtt.getValue(TAG_POOLJDBC_ATT_TYPE));
      } catch (Exception exp) {
        HLogMgr.hPublishException(exp, "Jdbc connection pool initialisation failed.");
      }
    } else if ((fCurrentPool != null) && pLocalName.equals(TAG_PARAM)) {
      // Affectation de propriété sur le pool jdbc en cour de déclaration
      try {
        // A failing param is logged with its key and value. Later params still apply to the same
        // pool.
        fCurrentPool.wSetProperty(
            pAtt.getValue(TAG_PARAM_ATT_KEY),
            pAtt.getValue(TAG_PARAM_ATT_VALUE));
      } catch (Exception exp) {
        HLogMgr.hPublishException(exp,
            "Jdbc connection pool initialisation failed : param = '"
                + pAtt.getValue(TAG_PARAM_ATT_KEY) + "' value='"
                + pAtt.getValue(TAG_PARAM_ATT_VALUE) + "'.");
      }
    } else if (pLocalName.equals(TAG_DECLARETAG)) {
      // Déclaration d'un tag a traiter par une classe étendant 
      // HInitAppSaxHandlerBase
      final String lTag = pAtt.getValue(TAG_DECLARETAG_ATT_TAGNAME);
      // A missing classParser attribute makes Class.forName throw NullPointerException, which is
      // caught and logged like a missing class. A tagName equal to a built-in tag is stored but
      // never used, because the earlier branches match that tag first.
      final String lParserClassName = pAtt.getValue(TAG_DECLARETAG_ATT_PARSER);
      try {
        final Class<?> lParserClass = Class.forName(lParserClassName);
        // The declared tag is only recognised for elements that appear later in this file or its
        // imports, not earlier.
        fCustomTags.put(lTag, lParserClass);
      } catch (Exception exp) {
        HLogMgr.hPublishException(exp, 
            "Echec à la déclaration du tag d'initialisation d'application '" + lTag + "' car la classe associée '" + lParserClassName + "' est introuvable.");
      }
    } else if (pLocalName.equals(TAG_SYSTEMPROPERTY)) {
      // Reuses the key and value attribute names of param. A missing key makes System.setProperty
      // throw, and the exception is logged.
      final String lKey = pAtt.getValue(TAG_PARAM_ATT_KEY);
      final String lValeur = pAtt.getValue(TAG_PARAM_ATT_VALUE);
      try {
        // A missing value sets the system property to an empty string.
        System.setProperty(lKey, (lValeur != null)?lValeur:"");
      } catch (Exception exp) {
        HLogMgr.hPublishException(exp, 
            "Echec à l'affectation de la propriété système '" + lKey + "'.");
      }
    } else {
      // A new parser instance is created for each occurrence of a declared tag.
      final Class<?> lParserClass = fCustomTags.get(pLocalName);
      // Each occurrence gets a new parser with its root tag, source URL and reader, then receives
      // the opening element.
      if (lParserClass != null) {
        try {
          // The class must extend HInitAppSaxHandlerBase and allow no-argument instantiation.
          // Otherwise the cast or newInstance fails and the exception is logged.
          final HInitAppSaxHandlerBase lTagParser = (HInitAppSaxHandlerBase) lParserClass.newInstance();
          lTagParser.hSetTagRoot(pLocalName);
          lTagParser.hSetSource(fUrlSource);
          lTagParser.hSetXmlReader(fXMLReader);
          lTagParser.startElement(pUri, pLocalName, pQName, pAtt);
        } catch (Exception exp) {
          HLogMgr.hPublishException(exp, 
              "Echec au cours de l'initialisation de l'application lors du tag '" + pLocalName + "'.");
        }
      } else {
        // Erreur, tag non déclaré
        return false; 
      }
    }
    return true;
  }
}
