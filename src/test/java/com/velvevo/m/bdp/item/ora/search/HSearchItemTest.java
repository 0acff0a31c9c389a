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
 * NAny on several whole words excludes them all; a LIKE on words declares the backslash that
 * escapes their wildcards.
 */
class HSearchItemTest {

  @Test
  void whereClauseOfNestedAndNegatedQueries() throws Exception {
    HSearchExpLib vLib = new HSearchExpLib();
    vLib.hAddExp("code", HSearchExpOnCode.class);
    vLib.hAddExp("alpha", HSearchExpOnAttrAlpha.class);
    HSearchItem vSearch = new HSearchItem((HWorkspace) null);
    vSearch.hSetExpLib(vLib);
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    vReader.setContentHandler(vSearch.hGetSaxHandlerForLoad());
    vReader.parse(new InputSource(new StringReader("<search><query>"
        + "<queryNot><exp type='alpha' ns='n' nm='m' op='NAny'><w>x</w><w>y</w></exp></queryNot>"
        + "<query><exp type='code' op='Eq' val='a'/></query>"
        + "</query></search>")));

    StringBuffer vBuf = new StringBuffer();
    vSearch.xBuildWhereClause(vBuf);
    assertEquals(" where i.xmldata.status > 0 and (( ((not(istr.ns = 'n' and istr.nm = 'm' and istr.sys_xdbbody$ != all ('x','y')) or "
        + "lower(i.xmldata.cd)  = lower('a'))) )) ", vBuf.toString());
  }

  @Test
  void likeOnWordsDeclaresItsEscape() throws Exception {
    HSearchExpOnAttrAlpha vExp = new HSearchExpOnAttrAlpha();
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    vReader.setContentHandler(vExp.hGetSaxHandlerForLoad());
    vReader.parse(new InputSource(new StringReader("<exp attr='attrTxt' ns='n' nm='m' op='All'><w>a_b</w><w>c\\%</w></exp>")));

    StringBuffer vBuf = new StringBuffer();
    vExp.hWriteSqlClause(vBuf);
    assertEquals("itxt.ns = 'n' and itxt.nm = 'm' and itxt.sys_xdbbody$ like 'a\\_b%' escape '\\' and "
        + "itxt.sys_xdbbody$ like '%c\\\\\\%%' escape '\\'", vBuf.toString());
  }
}
