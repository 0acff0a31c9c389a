/*
 * Builds a file workspace with three items carrying typed attributes. It checks which uris
 * attribute searches return, alone, negated, and combined with a uri regexp. Each request is
 * parsed from XML and run from the workspace root, so the root itself can be a row.
 */
package com.velvevo.wsp.src.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.wsp.res.impl.ResMgr;
import eu.velvevo.wspfs.FsWspProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Search requests on the properties (attributes) of a workspace's items, run as the search service
 * runs them: parsed from XML and executed from the workspace root, with the item executor of the
 * workspace.
 */
class ItemPropsSearchTest {

  static final String P = "com.velvevo.wsp.src.search.exp.";

  @TempDir
  Path fDir;

  HWorkspaceFs fWsp;

  /**
   * pAttrs comes in triples of attribute type, name and string value. A name may repeat, as tag
   * does for /a.txt.
   */
  void item(String pUri, String... pAttrs) throws Exception {
    SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(fWsp.findNodeByUri(""), pUri), new ByteArrayInputStream(pUri.getBytes()));
    IHItem vItem = fWsp.hGetItem(pUri, null);
    for (int i = 0; i < pAttrs.length; i += 3) vItem.hAddAttr(pAttrs[i], "", pAttrs[i + 1]).hSetStringValue(pAttrs[i + 2]);
    fWsp.hSaveItem(vItem, null, -1);
  }

  List<String> where(String pExps) throws Exception {
    Iterator<ISearchResultRow> vRows = SrcFeatureSearch.executeSearch(SrcFeatureSearch.parseXmlRequest(new StringReader("<request><where>" + pExps + "</where></request>")), fWsp.findNodeByUri(""));
    List<String> vUris = new ArrayList<>();
    while (vRows.hasNext()) vUris.add(vRows.next().getRowUri());
    return vUris;
  }

  @Test
  void selectsItemsByTheirProps() throws Exception {
    FsWspProvider vProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    vRepos.wInitRepository(vProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), new File("src/main/webapp/WEB-INF/repos/system"), false, true, true);
    vProvider.createWsp("w", null, null);
    fWsp = (HWorkspaceFs) vRepos.getWsp("w", true);
    // Only /a.txt has two tag values (x and y), and /c.txt has no attribute at all.
    item("/a.txt", "String", "author", "alice", "String", "tag", "x", "String", "tag", "y", "Number", "pages", "12", "Date", "issued", "2024-05-03T10:00:00");
    item("/b.txt", "String", "author", "bob", "String", "tag", "x", "Number", "pages", "3", "Date", "issued", "2023-11-20T08:30:00");
    item("/c.txt");

    assertEquals(List.of("/a.txt"), where("<exp type='" + P + "ItemPropsRegexp' propName='author' regexp='al.*'/>"));
    // The pattern and the prop name as child elements; one value of several is enough by default.
    assertEquals(List.of("/a.txt", "/b.txt"), where("<exp type='" + P + "ItemPropsRegexp'><propName value='tag'/><regexp value='x'/></exp>"));
    // With multiValued all, every tag value must match x, which /a.txt fails because of its y.
    assertEquals(List.of("/b.txt"), where("<exp type='" + P + "ItemPropsRegexp' propName='tag' regexp='x' multiValued='all'/>"));
    // pages 12 passes min 10 and 3 does not. /c.txt, without pages, is not a row either.
    assertEquals(List.of("/a.txt"), where("<exp type='" + P + "ItemPropsNumber' propName='pages' min='10'/>"));
    // The bound 2023-12 keeps the date 2023-11-20 and drops 2024-05-03.
    assertEquals(List.of("/b.txt"), where("<exp type='" + P + "ItemPropsDate' propName='issued' max='2023-12'/>"));
    // Trees of item props, and item props beside another executor's expression.
    // The workspace root is a source too, without props.
    assertEquals(List.of("", "/b.txt", "/c.txt"), where("<not><exp type='" + P + "ItemPropsNumber' propName='pages' min='4' max='20'/></not>"));
    // The uri regexp drops the root, and the negated author match drops both items that have an
    // author, leaving /c.txt.
    assertEquals(List.of("/c.txt"), where("<exp type='com.velvevo.src.search.exp.RegexpUri' regexp='/[a-c]\\.txt'/><not><exp type='" + P + "ItemPropsRegexp' propName='author' regexp='.*'/></not>"));
  }
}
