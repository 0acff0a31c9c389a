/*
 * Reads a tab-separated definitions file line by line. For each line it gets or creates the named
 * properties object, builds the loader registered under the line's loader code, and sets the
 * loader's parameters and the object's display name at the line's level. It then runs the load. A
 * failing line is logged and published and the next line is read. Only a failure to open or read
 * the file propagates.
 */
package com.velvevo.s.fw.properties;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.util.StringTokenizer;

public final class HPropertiesServices{

  public static HTrace sTrace=HTraceMgr.hRegister(HPropertiesServices.class.getName(),"");

  public static void hLoadPropertiesList(String aPath) throws Exception{
  	HTextFileReader lFile=null;
  	try{
  	  lFile=new HTextFileReader(aPath,"Properties definitions");
  	  String lLine=null;
  	  IHProperties lProperties=null;
  	  String lName=null;
  	  int lLevel=0;
  	  String lLoaderCode=null;
  	  String lLoaderParams=null;
  	  IHPropertiesLoader lLoader=null;
  	  String lDef=null;
      String lType=null;
  	  StringTokenizer lToken=null;

  	  // Each line: type, code, level, loader code, loader parameters, display name (tab separated)
  	  while ((lLine=lFile.hReadLine())!=null){
  		  try{
  	      if (HPropertiesServices.sTrace.hIsActive()) HLogMgr.hPublishTrace(lLine);
          lToken=new StringTokenizer(lLine,"\t");

          lType=lToken.nextToken().trim();
          lName=lToken.nextToken().trim();
  	      // The level and loader code are not trimmed, so stray spaces make the line fail.
  	      lLevel=Integer.parseInt(lToken.nextToken());

          // The object is created before the loader lookup, so an unknown loader code still leaves
          // it registered.
          lProperties=HPropertiesMgr.hGetOrCreateProperties(lType,lName);
          lLoaderCode=lToken.nextToken();
          lLoader=HPropertiesMgr.hNewPropertiesLoader(lType, lLoaderCode);
          lLoaderParams=lToken.nextToken().trim();
          lDef=lToken.nextToken().trim();
  		  	lLoader.hSetParameters(lLoaderParams);
  	  		lProperties.hSetDisplayName(lDef,lLevel);
          lLoader.hLoad(lProperties,lLevel);
  		  }catch (Exception e){
  		    HLogMgr.hAddMessage(e,"The properties '"+lLine+"' can't be loaded");
  		    HLogMgr.hPublishException(e);
  		  }
  	  }
  	  lFile.hClose();
  	}catch (Exception e){
      HLogMgr.hAddMessage(e,"The file with the properties definition list '"+aPath+"' can't be loaded");
  	  throw e;
  	}
  }
}
