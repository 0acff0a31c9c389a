/*
 * Registers seven Jelly tag names, each mapped to its implementation class. Each class is loaded
 * by name the first time it is needed and then kept in a static field that all instances share, so
 * later instances reuse the loaded class. A class that cannot be loaded stops construction with an
 * Error.
 */
package com.velvevo.m.co.jelly;

import org.apache.commons.jelly.TagLibrary;

public class HTagLibraryCore extends TagLibrary {

	static Class zTagParseXmlClass;
	static Class zTagResultatClass;
	static Class zTagFileClass;
	static Class zTagLogClass;
	static Class zTagZipClass;
	static Class zTagFormatNumberClass;
	static Class zTagWatermarkClass;

	public HTagLibraryCore() {
		
		// The conditional both reads the cache and fills it: when the field is null, the
		// assignment stores the loaded class and passes it to registerTag in the same expression.
		registerTag("parseXml", zTagParseXmlClass == null ? (zTagParseXmlClass = classForName("com.velvevo.m.co.jelly.ZTagParseXml")) : zTagParseXmlClass);
		registerTag("resultat", zTagResultatClass == null ? (zTagResultatClass = classForName("com.velvevo.m.co.jelly.ZTagResultat")) : zTagResultatClass);
		registerTag("file", zTagFileClass == null ? (zTagFileClass = classForName("com.velvevo.m.co.jelly.ZTagFile")) : zTagFileClass);
		registerTag("log",zTagLogClass == null ? (zTagLogClass = classForName("com.velvevo.m.co.jelly.ZTagLog")) : zTagLogClass);
		registerTag("zip",zTagZipClass == null ? (zTagZipClass = classForName("com.velvevo.m.co.jelly.ZTagZip")) : zTagZipClass);
		registerTag("formatnumber", zTagFormatNumberClass == null ? (zTagFormatNumberClass = classForName("com.velvevo.m.co.jelly.ZTagFormatNumber")) : zTagFormatNumberClass);
		registerTag("watermark", zTagWatermarkClass== null ? (zTagWatermarkClass = classForName("com.velvevo.m.co.jelly.ZTagWatermark")) : zTagWatermarkClass);
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
	 * original exception as its cause, so the constructor does not have to declare it.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// an error occurred while trying to load the class
			// so lets wrap it
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

}
