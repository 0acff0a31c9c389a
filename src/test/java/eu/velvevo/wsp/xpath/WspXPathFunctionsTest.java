/*
 * Runs workspace XPath functions through the XPath engine. Each test installs functions into the
 * engine's FunctionTable, either one at a time or through an init file that loads
 * InitXPathFunctions. It then binds the objects the functions need as variables on an
 * XPathContext, evaluates expressions with eval and checks the returned XObject. installFunction
 * is called on the class, so installed functions are shared state rather than per test. Two tests
 * also build a file-system repository holding one workspace "w" inside the temporary folder.
 */
package eu.velvevo.wsp.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.co.univers.WUnivers;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.s.fw.properties.loaders.xml.HPropertiesLoaderXML;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xml.utils.QName;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.compiler.FunctionTable;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.wsp.res.impl.ResMgr;
import eu.velvevo.wsp.wspsvc.ctid.WspSvcCtId;
import eu.velvevo.wsp.wspsvc.ctid.WspSvcCtIdDialog;
import eu.velvevo.wspfs.FsWspProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The workspace XPath functions, installed under the names InitXPathFunctions gives them and run by
 * the real DOM XPath engine with the dialog and workspace bound as variables.
 */
class WspXPathFunctionsTest {

  /**
   * JUnit gives each test a fresh empty folder; the workspaces, repository data and init file are
   * created inside it.
   */
  @TempDir
  Path fDir;

  /**
   * Compiles pExpr as a select expression with no locator or prefix resolver and runs it with an
   * empty DOM document as the context node. The functions therefore get their inputs only from
   * their arguments and the variables pushed on pCtx.
   */
  static XObject eval(String pExpr, XPathContext pCtx) throws Exception {
    return XPath.createXPath(pExpr, null, null, XPath.SELECT).execute(pCtx, new DocumentImpl(false));
  }

  /** itemCreateCtId: ids of the workspace ctid service, never twice the same in one dialog's set. */
  @Test
  void itemCreateCtIdKeepsTheDialogSetUnique() throws Exception {
    FunctionTable.installFunction("itemCreateCtId", new ItemCreateCtId());
    // The dialog holds the per-dialog variables the function fills. The function can reach it only
    // through the QNAME_VDIALOG variable pushed below.
    WspSvcCtIdDialog vDialog = new WspSvcCtIdDialog(new WspSvcCtId("ctid"));
    XPathContext vCtx = new XPathContext();
    vCtx.getVarStack().pushVariable(ZXPath.QNAME_VDIALOG, new XObject(vDialog));

    Set<String> vSeen = new HashSet<>();
    // Twenty calls with the same set name: each id must be six characters, a letter followed by
    // letters or digits, and must not be in vSeen yet.
    for (int i = 0; i < 20; i++) {
      String vId = eval("itemCreateCtId('ctIds')", vCtx).str();
      assertTrue(vId.matches("[A-Za-z][A-Za-z0-9]{5}"), vId);
      assertTrue(vSeen.add(vId), vId);
    }
    // After the loop, the dialog variable "ctIds" holds exactly the twenty returned ids, so each
    // id is both returned and recorded.
    assertEquals(vSeen, vDialog.getVar("ctIds"));
    // With no set name an id is still produced.
    assertNotEquals("", eval("itemCreateCtId()", vCtx).str());
  }

  /** wspExtPointValue: a pref and a list of the workspace's extension points, read from a workspace node. */
  @Test
  void wspExtPointValueReadsTheWorkspaceExtPoints() throws Exception {
    FunctionTable.installFunction("wspExtPointValue", new WspExtPointValue());
    WUnivers vUnivers = new WUnivers("u");
    FsWspProvider vProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(vUnivers);
    vRepos.wInitRepository(vProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), new File("src/main/webapp/WEB-INF/repos/system"), false, true, true);
    vProvider.createWsp("w", null, null);
    HWorkspaceFs vWsp = (HWorkspaceFs) vRepos.getWsp("w", true);
    // The theme is set only on the universe and the language only on the workspace, so each lookup
    // below shows which source answered.
    vUnivers.getExtPoints().setPref("editor.theme", "dark");
    vWsp.getExtPoints().setPref("editor.lang", "fr");
    vWsp.getExtPoints().addToList("tools", "spell", 10, "speller", 1f, false);

    XPathContext vCtx = new XPathContext();
    // The third argument is given once as the workspace's root node and once as the workspace
    // itself, so both forms are exercised.
    vCtx.getVarStack().pushVariable(new QName("node"), new XObject(vWsp.findNodeByUri("")));
    vCtx.getVarStack().pushVariable(new QName("wsp"), new XObject(vWsp));
    assertEquals("fr", eval("wspExtPointValue('editor.lang', 'pref', $node)", vCtx).str());
    // The workspace's ext points fall back to the universe's.
    assertEquals("dark", eval("wspExtPointValue('editor.theme', 'pref', $wsp)", vCtx).str());
    // A list lookup returns a map from each entry's key to its value, here "spell" to "speller".
    assertEquals("speller", ((java.util.Map<?, ?>) eval("wspExtPointValue('tools', 'list', $wsp)", vCtx).object()).get("spell"));
    // An empty key gives an empty string.
    assertEquals("", eval("wspExtPointValue('', 'pref', $wsp)", vCtx).str());
  }

  /**
   * search and searchCount, installed by InitXPathFunctions as an init file's classtoload loads it:
   * a search request (its XML) run from the source given as second argument.
   */
  @Test
  void searchFunctionsRunARequestFromASource() throws Exception {
    Path vInit = fDir.resolve("init.xml");
    // Here the function names come from InitXPathFunctions, run as the init file's class to load,
    // instead of from direct installFunction calls.
    Files.writeString(vInit, "<initapplication version='1.0'><classtoload class='" + InitXPathFunctions.class.getName() + "'/></initapplication>");
    HPropertiesLoaderXML vLoader = new HPropertiesLoaderXML();
    vLoader.hSetParameters(vInit.toUri().toURL().toExternalForm());
    vLoader.hInitApplication();
    FsWspProvider vProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    vRepos.wInitRepository(vProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), new File("src/main/webapp/WEB-INF/repos/system"), false, true, true);
    vProvider.createWsp("w", null, null);
    HWorkspaceFs vWsp = (HWorkspaceFs) vRepos.getWsp("w", true);
    // Three items whose content is their own uri; two of them match ".*\.txt".
    for (String vUri : new String[] { "/a.txt", "/b.txt", "/c.xml" }) {
      SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vUri), new ByteArrayInputStream(vUri.getBytes()));
    }

    XPathContext vCtx = new XPathContext();
    vCtx.getVarStack().pushVariable(new QName("root"), new XObject(vWsp.findNodeByUri("")));
    // The request is passed as an XML string; RegexpUri matches against each source uri.
    vCtx.getVarStack().pushVariable(new QName("req"), new XString("<request><where><exp type='com.velvevo.src.search.exp.RegexpUri' regexp='.*\\.txt'/></where></request>"));
    assertEquals(2, eval("searchCount($req, $root)", vCtx).num());
    List<String> vUris = new ArrayList<>();
    // search returns a list of source nodes, here in the order /a.txt then /b.txt.
    for (Object vNode : (List<?>) eval("search($req, $root)", vCtx).object()) vUris.add(((ISrcNode) vNode).getSrcUri());
    assertEquals(List.of("/a.txt", "/b.txt"), vUris);
    // "req" is pushed again, and this request asks for a count result itself; searchCount still
    // reports the one match for "/c.*".
    vCtx.getVarStack().pushVariable(new QName("req"), new XString("<request><select resultType='count'/><where><exp type='com.velvevo.src.search.exp.RegexpUri' regexp='/c.*'/></where></request>"));
    assertEquals(1, eval("searchCount($req, $root)", vCtx).num());
  }
}
