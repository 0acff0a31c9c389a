/*
 * Base for loaders backed by a text file whose path is the custom path followed by the loader
 * parameters. It allows saving and opens readers and writers with a header naming the properties
 * type and code.
 */
package com.velvevo.s.fw.properties;

import com.velvevo.s.fw.boot.HSystemProperties;

public abstract class HPropertiesLoaderTextFileAbstract extends HPropertiesLoaderAbstract{

  public static final String LOADER_CODE="Text file";

  public final String hGetLoaderCode() {
    return LOADER_CODE;
  }

  public boolean hIsSaveAllowed(){
    return true;
  }

  public abstract void hSave(IHProperties aProperties, int aLevel) throws Exception;

  protected HTextFileReader hOpenAndReadHeader(IHProperties aProperties) throws Exception{
    HTextFileReader lFile=null;
    // Plain concatenation adds no separator, so one side must supply it.
    lFile=new HTextFileReader(HSystemProperties.hGetPathCustom().concat(fParameters),aProperties.hGetTypeCode(),aProperties.hGetCode());
    return lFile;
  }

  protected HTextFileWriter hOpenAndWriteHeader(IHProperties aProperties, String aVersion) throws Exception{
    HTextFileWriter lFile=null;
    lFile=new HTextFileWriter(HSystemProperties.hGetPathCustom().concat(fParameters),aProperties.hGetTypeCode(),aProperties.hGetCode(),aVersion);
    return lFile;
  }
}
