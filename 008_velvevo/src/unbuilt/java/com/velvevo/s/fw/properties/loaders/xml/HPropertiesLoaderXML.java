/*
 * Reads XML files for the framework, both the start-up document and individual property sets.
 * hInitApplication parses a start-up file with an HInitAppSaxHandler, while hLoad scans a file for
 * the properties block matching a type, code and level. Both borrow a parser from HPoolXmlReader
 * and return it in a finally block. A static table maps property types to the SAX handler classes
 * recorded by hRegisterSaxHandler, and a static block loads the built-in handler classes when this
 * class initialises.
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

public class HPropertiesLoaderXML extends HPropertiesLoaderAbstract {

   /**
    * The static block below runs after this initializer, so the map already exists while the
    * handler classes it loads are initialised.
    */
   private static HashMap fRegisteredSaxHandlers = new HashMap();
   
   public final static String LOADER_CODE = "XML";
   
   public final static String TAG_PROPERTIES = "properties";
   public final static String TAG_PROPERTIES_ATT_TYPE = "type";
   public final static String TAG_PROPERTIES_ATT_VERSION = "version";   
   public final static String TAG_PROPERTIES_ATT_LEVEL = "level";
   public final static String TAG_PROPERTIES_ATT_CODE = "code";
   public final static String TAG_PROPERTIES_ATT_NAME = "name";


   public String hGetLoaderCode() {
      return LOADER_CODE;
   }

	public void hInitApplication() throws Exception {
		HInitAppSaxHandler resolver = new HInitAppSaxHandler();
		hInitApplication( resolver);
	}

	public void hInitApplication(HInitAppSaxHandler pSaxHandler) throws Exception {
	   // Parameters are resolved against the working directory, so a relative path such as
	   // "conf/init.xml" and an absolute URL both work.
	   URL lPropURL = new URL(new File(".").toURL(), hGetParameters());
	   InputStream lInput = null;
	   XMLReader lReader = HPoolXmlReader.hGet().hGetXmlReader(true, false, false);
		try {
			lInput = lPropURL.openStream();
			InputSource lInputSource = new InputSource( lInput);
			// Setting the system id lets the parser resolve relative references inside the
			// document against the document's own URL.
			lInputSource.setSystemId(lPropURL.toExternalForm());
			// set redirector of content
			pSaxHandler.hSetXmlReader( lReader);
			pSaxHandler.hSetSource( lPropURL);
			// set resolver
			lReader.setContentHandler( pSaxHandler);
			lReader.parse( lInputSource);
		} catch (Exception e) {
			if ( lPropURL.getProtocol().equals("file")) {
				// For file URLs the message shows an absolute path built by dropping the first
				// five characters of the parameter, so "file:conf/init.xml" is shown as the
				// absolute form of "conf/init.xml".
				throw (Exception)HLogMgr.hAddMessage(e,new StringBuffer().append( "Echec à l'initilaisation de l'application ('").append( new File( hGetParameters().substring( 5)).getAbsolutePath()).append( "').").toString());
			} else {
				throw (Exception)HLogMgr.hAddMessage(e,new StringBuffer().append( "Echec à l'initilaisation de l'application ('").append( lPropURL.toExternalForm()).append( "').").toString());
			}
		}
		finally {
			// The reader goes back to the pool even when parsing failed, and only then is the
			// stream closed, if it was opened.
			HPoolXmlReader.hGet().hFreeXmlReader(lReader);
			if( lInput!=null) lInput.close();
		} 
	}

	public void hLoad(IHProperties pProperties, int pLevel) throws Exception {
			
		// Here the parameter is used directly as the system id, without resolution against the
		// working directory.
		InputSource lInputSource = new InputSource(hGetParameters());
	   XMLReader lReader = HPoolXmlReader.hGet().hGetXmlReader(true, false, false);
	   try{
	      XLookForProperties sdocHandler = new XLookForProperties(pProperties.hGetTypeCode(), pProperties.hGetCode(), pLevel);
	      sdocHandler.xSetXmlReader( lReader);
	      lReader.setContentHandler( sdocHandler);
	      lReader.parse( lInputSource);
	      
	   }finally{
	      HPoolXmlReader.hGet().hFreeXmlReader(lReader);
	   }
		
	}
	
	public final static synchronized void hRegisterSaxHandler(String pPropType, Class pClass) {
		fRegisteredSaxHandlers.put( pPropType, pClass);
		// Besides recording the handler, makes this loader available for the same property type in
		// HPropertiesMgr.
		HPropertiesMgr.hRegisterPropertiesLoader(pPropType, LOADER_CODE, classHPropertiesLoaderXML== null?classHPropertiesLoaderXML= classForName("com.velvevo.s.fw.properties.loaders.xml.HPropertiesLoaderXML"):classHPropertiesLoaderXML);
	}
	
	public final static Class wGetSaxHandlerClass(String pPropType) {
		// Returns null for a type that was never registered.
		return (Class)fRegisteredSaxHandlers.get(pPropType);
	}
	
	static {
		xLoadClass();
	}

	private static void xLoadClass() {
		// Each load has its own try, so one missing class does not stop the others; only Exception
		// is caught, so an Error raised while a class initialises still propagates.
		try {Class.forName("com.velvevo.s.fw.properties.loaders.xml.XAloneSaxHandler"); } catch (Exception e) {}
		try {Class.forName("com.velvevo.s.fw.properties.loaders.xml.XLogParamSaxHandler"); } catch (Exception e) {}
		try {Class.forName("com.velvevo.s.fw.properties.loaders.xml.XKspSaxHandler"); } catch (Exception e) {}

		try {Class.forName("com.velvevo.s.fw.properties.loaders.xml.XStringListSaxHandler"); } catch(Exception e){}
      try {Class.forName("com.velvevo.s.fw.properties.loaders.xml.XConnectionPoolSaxHandler"); } catch(Exception e){}
   }
	
	static Class classHPropertiesLoaderXML;
   static Class classForName(String className){
      try{
         return Class.forName(className);
      }catch(ClassNotFoundException e){
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

}
