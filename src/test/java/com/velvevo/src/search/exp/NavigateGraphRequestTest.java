/*
 * Checks the navigateGraph search expression in two ways. First it is parsed from a request's XML:
 * the resulting tree of steps is inspected, and bad input must throw. Then it is run on a file
 * workspace whose items carry Ref attributes, and each walk's row uris are compared with an
 * expected list. item and nav both use the field fWsp, which walksTheLinksOfAWorkspace sets before
 * calling them.
 */
package com.velvevo.src.search.exp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.func.ImmutableFunc;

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
 * A navigateGraph expression as the search service reads it from a request: its steps, their
 * filters, and the criteria that follow it; then run on a workspace whose items link each other.
 */
class NavigateGraphRequestTest {

  static final String NG = "com.velvevo.src.search.exp.NavigateGraph";

  /**
   * Wraps pExps in a request's where element and returns the parsed main expression without
   * running it.
   */
  ISearchExp where(String pExps) throws Exception {
    return SrcFeatureSearch.parseXmlRequest(new StringReader("<request><where>" + pExps + "</where></request>")).getMainExpression();
  }

  @Test
  void readsStepsAndHandsBackTheReader() throws Exception {
    ISearchExp vMain = where("<exp type='" + NG + "' path='/a.txt'>"
        + "<children linkName='ref.*'/>"
        + "<repeat output='each'><parents orSelf='true'><exp type='com.velvevo.src.search.exp.RegexpUri' regexp='/b.*'/></parents><self/></repeat>"
        + "<fork><self/><branch><children/><children/></branch></fork>"
        + "</exp><exp type='com.velvevo.src.search.exp.RegexpUri' regexp='.*'/>");
    // The criterion after navigateGraph is read by the request again: both are ANDed.
    And vAnd = (And) vMain;
    // Member 0 is the navigateGraph, and member 1 is the RegexpUri that follows it in the XML.
    assertEquals(2, vAnd.getMembers().size());
    assertSame(RegexpUri.class, vAnd.getMembers().get(1).getClass());
    NavigateGraph vExp = (NavigateGraph) vAnd.getMembers().get(0);
    NavigateGraph.Branch vMainBranch = (NavigateGraph.Branch) vExp.getMainBranch();
    assertEquals(3, vMainBranch.size());
    NavigateGraph.Children vChildren = (NavigateGraph.Children) vMainBranch.get(0);
    assertEquals("ref.*", vChildren.getLinkNamePattern().evaluate(null));
    // A step without linkTrait keeps ImmutableFunc.NULL as its trait filter. A self step without
    // an inner exp has a null node filter.
    assertSame(ImmutableFunc.NULL, vChildren.getLinkTraitFilter());
    NavigateGraph.Repeat vRepeat = (NavigateGraph.Repeat) vMainBranch.get(1);
    assertEquals(NavigateGraph.ERepeatOutput.each, vRepeat.getOutput());
    NavigateGraph.Parents vParents = (NavigateGraph.Parents) vRepeat.get(0);
    assertEquals(true, vParents.isOrSelf());
    assertSame(RegexpUri.class, vParents.getNodeFilter().getClass());
    assertEquals(null, ((NavigateGraph.Self) vRepeat.get(1)).getNodeFilter());
    NavigateGraph.Fork vFork = (NavigateGraph.Fork) vMainBranch.get(2);
    // Member 0 of the fork is the self step; member 1 is the branch holding two children steps.
    assertEquals(2, ((NavigateGraph.Branch) vFork.get(1)).size());
  }

  @Test
  void refusesAnUnknownStepAndAMissingPath() {
    // siblings is not an accepted step, and the second exp lacks path. Both fail while parsing.
    assertThrows(Exception.class, () -> where("<exp type='" + NG + "' path='/a.txt'><siblings/></exp>"));
    assertThrows(Exception.class, () -> where("<exp type='" + NG + "'><self/></exp>"));
  }

  @TempDir
  Path fDir;

  HWorkspaceFs fWsp;

  /**
   * Writes the uri's own bytes as content, then adds one Ref attribute per pair in pRefs (a name,
   * then a target uri) and saves the item.
   */
  void item(String pUri, String... pRefs) throws Exception {
    SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(fWsp.findNodeByUri(""), pUri), new ByteArrayInputStream(pUri.getBytes()));
    IHItem vItem = fWsp.hGetItem(pUri, null);
    for (int i = 0; i < pRefs.length; i += 2) vItem.hAddAttr("Ref", "", pRefs[i]).setRefUri(pRefs[i + 1]);
    fWsp.hSaveItem(vItem, null, -1);
  }

  /**
   * Runs the request from the workspace root and keeps the row uris in result order.
   */
  List<String> nav(String pPath, String pSteps) throws Exception {
    Iterator<ISearchResultRow> vRows = SrcFeatureSearch.executeSearch(SrcFeatureSearch.parseXmlRequest(new StringReader("<request><where><exp type='" + NG + "' path='" + pPath + "'>" + pSteps + "</exp></where></request>")), fWsp.findNodeByUri(""));
    List<String> vUris = new ArrayList<>();
    while (vRows.hasNext()) vUris.add(vRows.next().getRowUri());
    return vUris;
  }

  @Test
  void walksTheLinksOfAWorkspace() throws Exception {
    FsWspProvider vProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    vRepos.wInitRepository(vProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), new File("src/main/webapp/WEB-INF/repos/system"), false, true, true);
    vProvider.createWsp("w", null, null);
    fWsp = (HWorkspaceFs) vRepos.getWsp("w", true);
    item("/e.txt");
    item("/d.txt");
    item("/b.txt", "see", "/d.txt");
    item("/c.txt", "see", "/d.txt");
    item("/a.txt", "see", "/b.txt", "sc:part", "/c.txt");
    // /d.txt is saved again here, after /a.txt, with links to /a.txt and /e.txt. The graph is now:
    // a to b (see) and c (sc:part), b and c to d, and d to a (back) and to e.
    item("/d.txt", "back", "/a.txt", "see", "/e.txt");

    assertEquals(List.of("/b.txt", "/c.txt"), nav("/a.txt", "<children/>"));
    assertEquals(List.of("/b.txt", "/c.txt"), nav("/d.txt", "<parents/>"));
    // orSelf adds the start /a.txt, and linkName see drops the link to /c.txt.
    assertEquals(List.of("/a.txt", "/b.txt"), nav("/a.txt", "<children orSelf='true' linkName='see'/>"));
    // linkTrait part matches the link named sc:part.
    assertEquals(List.of("/c.txt"), nav("/a.txt", "<children linkTrait='part'/>"));
    // Chained steps; /d.txt, reached twice, is one row.
    assertEquals(List.of("/d.txt"), nav("/a.txt", "<children/><children/>"));
    // Both fork steps start from /a.txt. The part child gives /c.txt, and its parent through d's
    // back link gives /d.txt.
    assertEquals(List.of("/c.txt", "/d.txt"), nav("/a.txt", "<fork><children linkTrait='part'/><parents/></fork>"));
    // Repeated through the cycle a > b > d > a: every node once, or the dead end only.
    assertEquals(List.of("/a.txt", "/b.txt", "/c.txt", "/d.txt", "/e.txt"), nav("/a.txt", "<repeat output='each'><children/></repeat>"));
    // With output last, only /e.txt remains: it is the one node from which children leads nowhere.
    assertEquals(List.of("/e.txt"), nav("/a.txt", "<repeat output='last'><children/></repeat>"));
    // Node filters: another executor's expression, and a navigateGraph matched through its search.
    assertEquals(List.of("/b.txt"), nav("/a.txt", "<children><exp type='com.velvevo.src.search.exp.RegexpUri' regexp='/b.*'/></children>"));
    // Of the parents of /d.txt (b and c), only /c.txt is a row of the inner navigateGraph, the
    // part child of /a.txt.
    assertEquals(List.of("/c.txt"), nav("/d.txt", "<parents><exp type='" + NG + "' path='/a.txt'><children linkTrait='part'/></exp></parents>"));
    // Only an item starts a walk.
    assertEquals(List.of(), nav("/none.txt", "<children/>"));
  }
}
