package com.velvevo.src.feature.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.fs.basic.FsBasicSystem;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.wsp.src.search.ItemSrcTypeExecExp;
import com.velvevo.wsp.src.search.exp.ItemSrcType;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Requêtes XML compilées et exécutées sur l'arbre d'un système de fichiers : sélection par nom,
 * par type de source (fichier ou dossier), et requête sans résultat.
 */
class SrcFeatureSearchTest {

  static final String REGEXPURI = "com.velvevo.src.search.exp.RegexpUri";

  @TempDir
  Path fDir;

  ISrcNode fRoot;

  @BeforeEach
  void makeTree() throws Exception {
    for (String vFile : new String[] { "docs/a.txt", "docs/b.xml", "docs/notes/c.txt", "pics.d/logo.png", "readme.txt" }) {
      Path vPath = fDir.resolve(vFile);
      Files.createDirectories(vPath.getParent());
      Files.writeString(vPath, vFile);
    }
    FsBasicSystem vSystem = new FsBasicSystem();
    vSystem.initRoot(fDir.toString());
    fRoot = vSystem.getStartSrcNode();
  }

  List<String> search(String pRequest, ISrcServer pSrc) throws Exception {
    Iterator<ISearchResultRow> vRows = SrcFeatureSearch.executeSearch(SrcFeatureSearch.parseXmlRequest(new StringReader(pRequest)), pSrc);
    List<String> vUris = new ArrayList<>();
    while (vRows.hasNext()) vUris.add(vRows.next().getRowUri());
    return vUris;
  }

  List<String> where(String pExps) throws Exception {
    return search("<request><where>" + pExps + "</where></request>", fRoot);
  }

  @Test
  void selectsByNameUnderAFolder() throws Exception {
    assertEquals(List.of("/docs/a.txt", "/docs/notes/c.txt", "/readme.txt"), where("<exp type='" + REGEXPURI + "' regexp='.*\\.txt'/>"));
    // Le dossier de départ compte parmi les sources de RootFolder.
    assertEquals(List.of("/docs", "/docs/b.xml", "/docs/notes"),
        where("<exp type='com.velvevo.src.search.exp.RootFolder' path='/docs'/><not><exp type='" + REGEXPURI + "' regexp='.*\\.txt'/></not>"));
    assertEquals(List.of("/docs/b.xml", "/readme.txt"), where("<or><exp type='" + REGEXPURI + "' regexp='.*/b\\..*'/><exp type='" + REGEXPURI + "' regexp='/readme.txt'/></or>"));

    Iterator<ISearchResultRow> vCount = SrcFeatureSearch.executeSearch(SrcFeatureSearch.parseXmlRequest(new StringReader(
        "<request><select resultType='count'/><where><exp type='" + REGEXPURI + "' regexp='.*\\.txt'/></where></request>")), fRoot);
    assertEquals(3, vCount.next().getColumnValue("#count"));

    // Les lignes donnent les nœuds de l'arbre et les colonnes demandées, lues sur ces nœuds.
    ISearchResultRow vRow = SrcFeatureSearch.executeSearch(SrcFeatureSearch.parseXmlRequest(new StringReader(
        "<request><select><column name='file' dataKey='srcFilePath'/><column dataKey='srcUri'/></select>"
            + "<where><exp type='" + REGEXPURI + "' regexp='.*/c\\.txt'/></where></request>")), fRoot).next();
    assertEquals(fDir.toRealPath().resolve("docs/notes/c.txt").toString(), vRow.getColumnValue("file"));
    assertEquals("/docs/notes/c.txt", vRow.getColumnValue(1));
    ISrcNode vNode = vRow.getSrcNode();
    assertEquals(1, vNode.getContentStatus());
    assertEquals("docs/notes/c.txt", new String(vNode.newInputStream(false).readAllBytes(), "UTF-8"));

    ISearchRequestCompiled vRequest = SrcFeatureSearch.compileRequest(SrcFeatureSearch.parseXmlRequest(new StringReader(
        "<request><where><exp type='" + REGEXPURI + "' regexp='/docs/.*'/></where></request>")), fRoot);
    assertTrue(SrcFeatureSearch.executeMatch(fRoot.findNodeByUri("/docs/b.xml"), vRequest, vRequest.newContext()));
    assertFalse(SrcFeatureSearch.executeMatch(fRoot.findNodeByUri("/readme.txt"), vRequest, vRequest.newContext()));
  }

  @Test
  void selectsBySourceTypeWithTheExecutorsOfTheSource() throws Exception {
    // Exécuteur des types de source, proposé par la source comme le fait un atelier.
    ISearchExecutor vExecutor = new ISearchExecutor() {
      public ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext) {
        return pExp.getClass() == ItemSrcType.class ? new ItemSrcTypeExecExp(this).init((ItemSrcType) pExp, pMakeContext) : null;
      }

      public boolean isCoalescable(ISearchExecutor pOtherExecutor, ISearchExp pExp, IMakeExecutableExpContext pMakeContext) {
        return false;
      }

      public boolean isOptimizedForBooleanExp() {
        return false;
      }
    };
    ISrcServer vSrc = new ISrcServer() {
      public ISrcContent findContentByUri(String pUri) throws Exception {
        return fRoot.findContentByUri(pUri);
      }

      @SuppressWarnings("unchecked")
      public <T> T getAspect(ISrcAspectDef<T> pAspectDef) throws Exception {
        if (pAspectDef == ISearchAspect.TYPE) return (T) (ISearchAspect) pList -> pList.add(vExecutor);
        return fRoot.getAspect(pAspectDef);
      }
    };
    String vSrcType = "<exp type='com.velvevo.wsp.src.search.exp.ItemSrcType' srcTypes='%d'/>";
    // 8 | 32 : les contenus de statut 1 (fichiers) ; 4 : un dossier dont le nom a un point.
    assertEquals(List.of("/docs/a.txt", "/docs/b.xml", "/docs/notes/c.txt", "/pics.d/logo.png", "/readme.txt"),
        search("<request><where>" + String.format(vSrcType, 40) + "</where></request>", vSrc));
    assertEquals(List.of("/pics.d"), search("<request><where>" + String.format(vSrcType, 4) + "</where></request>", vSrc));
    assertEquals(List.of("/docs/b.xml"),
        search("<request><where>" + String.format(vSrcType, 40) + "<exp type='" + REGEXPURI + "' regexp='.*\\.xml'/></where></request>", vSrc));
  }

  @Test
  void requestThatMatchesNothingGivesNoRow() throws Exception {
    assertEquals(List.of(), where("<exp type='" + REGEXPURI + "' regexp='.*\\.pdf'/>"));
    assertEquals(List.of(), where("<exp type='com.velvevo.src.search.exp.RootFolder' path='/docs/notes'/><exp type='" + REGEXPURI + "' regexp='.*\\.xml'/>"));
  }
}
