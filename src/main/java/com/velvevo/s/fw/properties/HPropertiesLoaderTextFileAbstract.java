/*
 * Base for loaders backed by a text file whose path is the custom path followed by the loader
 * parameters. It allows saving but leaves hSave to subclasses.
 */
package com.velvevo.s.fw.properties;

import com.velvevo.s.fw.boot.HSystemProperties;

public abstract class HPropertiesLoaderTextFileAbstract extends HPropertiesLoaderAbstract {
	public static final String LOADER_CODE = "Text file" ;
  
  /* Accessors */
  public final String hGetLoaderCode() {
    return LOADER_CODE;
  }
  
	public boolean hIsSaveAllowed() {
		return true ;
	}
	
  /* Methods */
  protected HTextFileReader hOpenAndReadHeader(IHProperties pProperties) throws Exception {
    HTextFileReader lFileIn = null ;
    String lCode = pProperties.hGetCode() ;
    // The reader constructor checks the Type, Code and Version lines, so the returned reader is
    // already past the header and ready for body lines.
    lFileIn = new HTextFileReader(HSystemProperties.hGetPathCustom().concat(fParameters), pProperties.hGetTypeCode(), lCode);
    return lFileIn ;
  }
  
  protected HTextFileWriter hOpenAndWriteHeader(IHProperties pProperties, String pVersion) throws Exception {
    HTextFileWriter lFileOut = null ;
    // The version is handed to the writer for its header, alongside the type and code that the
    // reader later checks.
    lFileOut = new HTextFileWriter(HSystemProperties.hGetPathCustom().concat(fParameters), pProperties.hGetTypeCode(), pProperties.hGetCode(), pVersion);
    return lFileOut ;
  }

	public abstract void hSave(IHProperties pProperties, int pLevel) throws Exception ;
}
