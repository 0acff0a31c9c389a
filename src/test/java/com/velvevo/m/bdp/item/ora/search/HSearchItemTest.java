package com.velvevo.m.bdp.item.ora.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.m.bdp.item.ora.HWorkspace;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The where clause of a search of the Oracle repository, loaded from its XML: a query grouping
 * others ANDs its children, siblings are ORed, a queryNot negates its own expression only, and
 * NAny on several whole words excludes them all.
 */
class HSearchItemTest {

  @Test
  void whereClauseOfNestedAndNegatedQueries() throws Exception {
    HSearchExpLib vLib = new HSearchExpLib();
    vLib.hAddExp("code", HSearchExpOnCode.class);
    vLib.hAddExp("alpha", HSearchExpOnAttrAlpha.class);
    // A null workspace is enough here: this test only loads the XML and builds the where clause
    // from it.
    HSearchItem vSearch = new HSearchItem((HWorkspace) null);
    vSearch.hSetExpLib(vLib);
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    vReader.setContentHandler(vSearch.hGetSaxHandlerForLoad());
    // The outer query holds a queryNot and a query, so they become two ORed terms, and the not
    // wraps only the NAny expression.
    vReader.parse(new InputSource(new StringReader("<search><query>"
        + "<queryNot><exp type='alpha' ns='n' nm='m' op='NAny'><w>x</w><w>y</w></exp></queryNot>"
        + "<query><exp type='code' op='Eq' val='a'/></query>"
        + "</query></search>")));

    StringBuffer vBuf = new StringBuffer();
    vSearch.xBuildWhereClause(vBuf);
    // The spacing is the builder's own, including the double space after cd). The status > 0
    // filter comes first.
    assertEquals(" where i.xmldata.status > 0 and (( ((not(istr.ns = 'n' and istr.nm = 'm' and istr.sys_xdbbody$ != all ('x','y')) or "
        + "lower(i.xmldata.cd)  = lower('a'))) )) ", vBuf.toString());
  }
}
