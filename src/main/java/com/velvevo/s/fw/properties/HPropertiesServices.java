/*
 * Reads a definitions file whose header is a Type line for "Properties definitions" and a Version
 * line. For each remaining tab-separated line, it fetches or creates the properties object, builds
 * the named loader, sets the display name and loads. A failing line is logged and published, and
 * the loop goes on to the next one. Failures in opening or reading the file are logged and
 * rethrown.
 */
package com.velvevo.s.fw.properties;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.util.StringTokenizer;

public final class HPropertiesServices {
	
	/**
	 * Registered under the class name. When active, each raw definition line is published as a
	 * trace before parsing.
	 */
	static public HTrace sTrace = HTraceMgr.hRegister(HPropertiesServices.class.getName(), "");
	
	static public void hLoadPropertiesList(String pPathFile) throws Exception {
		try {
			HTextFileReader lFileIn = new HTextFileReader(pPathFile, "Properties definitions");
		    String lEverLine = null ;
		    String lPropCode = null ;
		    String lTypeCode = null ;
		    String lLoaderCode = null ;
		    String lPropLabel = null ;
		    String lLoaderInfo = null ;
		    int lFlags = 0 ;
		    while((lEverLine = lFileIn.hReadLine()) != null){
		      try {
                  if(sTrace.hIsActive()) {
                	  HLogMgr.hPublishTrace(lEverLine) ;
                  }
		        // Fields in order: type code, properties code, flags, loader code, loader
		        // parameters and label, for example "T\tmain\t2000\tText
		        // file\tconf/main.txt\tMain". A missing field throws NoSuchElementException and
		        // extra fields are ignored.
		        StringTokenizer lST = new StringTokenizer(lEverLine, "\t");
		        lTypeCode = lST.nextToken().trim() ;
		        lPropCode = lST.nextToken().trim() ;
		        // The flags field is not trimmed, so spaces around the number make parseInt throw.
		        lFlags = Integer.parseInt(lST.nextToken()) ;
		        IHProperties lProp = HPropertiesMgr.hGetOrCreateProperties(lTypeCode, lPropCode) ;
                IHPropertiesLoader lLoader = HPropertiesMgr.hNewPropertiesLoader(lTypeCode, lST.nextToken()) ;
                lLoader.hSetParameters(lST.nextToken().trim());
		        lPropLabel = lST.nextToken().trim();
		        // The display name is set before loading, so it is in place even if hLoad then
		        // fails.
		        lProp.hSetDisplayName(lPropLabel, lFlags);
		        lLoader.hLoad(lProp, lFlags) ;
		      } catch(Exception ex){
		        HLogMgr.hAddMessage(ex, "The properties '" + lEverLine + "' can't be loaded");
		        HLogMgr.hPublishException(ex) ;
		      }
		    }
		    lFileIn.hClose();
		} catch (Exception e) {
			HLogMgr.hAddMessage(e, "The file with the properties definition list '" + pPathFile + "' can't be loaded");
			throw e;
		}
	}
}
