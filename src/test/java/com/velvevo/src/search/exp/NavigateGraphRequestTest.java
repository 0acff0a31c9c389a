package com.velvevo.src.search.exp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.func.ImmutableFunc;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

/**
 * A navigateGraph expression as the search service reads it from a request: its steps, their
 * filters, and the criteria that follow it.
 */
class NavigateGraphRequestTest {

  static final String NG = "com.velvevo.src.search.exp.NavigateGraph";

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
    assertEquals(2, vAnd.getMembers().size());
    assertSame(RegexpUri.class, vAnd.getMembers().get(1).getClass());
    NavigateGraph vExp = (NavigateGraph) vAnd.getMembers().get(0);
    NavigateGraph.Branch vMainBranch = (NavigateGraph.Branch) vExp.getMainBranch();
    assertEquals(3, vMainBranch.size());
    NavigateGraph.Children vChildren = (NavigateGraph.Children) vMainBranch.get(0);
    assertEquals("ref.*", vChildren.getLinkNamePattern().evaluate(null));
    assertSame(ImmutableFunc.NULL, vChildren.getLinkTraitFilter());
    NavigateGraph.Repeat vRepeat = (NavigateGraph.Repeat) vMainBranch.get(1);
    assertEquals(NavigateGraph.ERepeatOutput.each, vRepeat.getOutput());
    NavigateGraph.Parents vParents = (NavigateGraph.Parents) vRepeat.get(0);
    assertEquals(true, vParents.isOrSelf());
    assertSame(RegexpUri.class, vParents.getNodeFilter().getClass());
    assertEquals(null, ((NavigateGraph.Self) vRepeat.get(1)).getNodeFilter());
    NavigateGraph.Fork vFork = (NavigateGraph.Fork) vMainBranch.get(2);
    assertEquals(2, ((NavigateGraph.Branch) vFork.get(1)).size());
  }

  @Test
  void refusesAnUnknownStepAndAMissingPath() {
    assertThrows(Exception.class, () -> where("<exp type='" + NG + "' path='/a.txt'><siblings/></exp>"));
    assertThrows(Exception.class, () -> where("<exp type='" + NG + "'><self/></exp>"));
  }
}
