/*
 * Contract for an item type's identification stages, each answering with a score: 0 rejects, 100
 * is a sure match, 1 is a weak maybe and -1 means the stage has no rule.
 */
package com.velvevo.m.bdp.module.identif;

import com.velvevo.m.bdp.module.IHModule;

import java.io.InputStream;

import org.apache.xml.dtm.DTM;
import org.apache.xpath.XPathContext;

public interface IHModuleIdentif extends IHModule {

	int MATCH_NO = 0;
	int MATCH_YES = 100;
	int MATCH_PERHAPS = 1;
	int MATCH_UNDEFINED = -1;

	int hMatchName(String aName) throws Exception;
	
	boolean hIsXmlType() throws Exception;
	
	int hMatchXmlTagRoot(String aRawTag, String aTagUri, String aTagLocalName) throws Exception;
	
	int hMatchXpath(XPathContext aXPathCtx, DTM aDtm) throws Exception;
	
	int hMatchStream(InputStream inputStream) throws Exception;

}
