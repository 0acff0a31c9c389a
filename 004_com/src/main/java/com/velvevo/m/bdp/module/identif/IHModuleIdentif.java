package com.velvevo.m.bdp.module.identif;

import com.velvevo.m.bdp.module.IHModule;
import org.apache.xml.dtm.DTM;
import org.apache.xpath.XPathContext;

import java.io.InputStream;

/**
 * Match methods return a score: 0 drops the type, MATCH_YES wins outright in findItemType, and
 * other values rank; -1 keeps a type without scoring it.
 */
public interface IHModuleIdentif extends IHModule {

  static public final int MATCH_NO = 0;

  static public final int MATCH_YES = Integer.MAX_VALUE;

  static public final int MATCH_PERHAPS = 1;

  static public final int MATCH_UNDEFINED = -1;

  int hMatchName(String pUri, String pName, String pContentType) throws Exception;

  boolean hIsXmlType() throws Exception;

  int hMatchXmlTagRoot(String pTagRoot, String pTagRootNs, String pLocalName) throws Exception;

  int hMatchXpath(XPathContext pXPathContext, DTM pDtm) throws Exception;

  int hMatchStream(InputStream pStream) throws Exception;

}
