/*
 * Builds a file-system workspace holding two text items under /docs and checks it two ways:
 * through the node and item-definition aspects, and through the asynchronous problems of an item
 * cache. Each test calls workspace() to get a fresh repository in its own temporary directory. The
 * first test walks from the root node down to an item node and its IItemDef. The second sets and
 * removes problems on the IItemCache of /docs/a.txt and reads them back as the content problems of
 * the item returned by hGetItem.
 */
package com.velvevo.m.bdp.item.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IItemCache;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.res.impl.ResMgr;
import eu.velvevo.wspfs.FsWspProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The nodes and item cache of a file-system workspace, seen through the eu.velvevo.wsp.item model:
 * node kinds, item definitions, and problems that workspace services set on an item.
 */
class WspItemNodesTest {

  /**
   * JUnit gives each test a new empty directory here, so every workspace() call starts with empty
   * workspace, resource and repository folders.
   */
  @TempDir
  Path fDir;

  /**
   * Sets up the repository with the system item types of the webapp, creates workspace "w" and
   * writes /docs/a.txt and /docs/b.txt, each holding "content of " followed by its uri. No call
   * creates /docs itself, yet the first test finds it as a space once its items are written.
   */
  HWorkspaceFs workspace() throws Exception {
    FsWspProvider vProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    // The system folder is a relative path, so the test has to run with the project root as its
    // working directory.
    vRepos.wInitRepository(vProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), new File("src/main/webapp/WEB-INF/repos/system"), false, true, true);
    vProvider.createWsp("w", null, null);
    // The cast to HWorkspaceFs gives access to xGetOrCreateItemCache, which the second test calls.
    HWorkspaceFs vWsp = (HWorkspaceFs) vRepos.getWsp("w", true);
    for (String vUri : new String[] { "/docs/a.txt", "/docs/b.txt" }) {
      ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vUri);
      SrcFeatureStreams.writeFrom(vNode, new ByteArrayInputStream(("content of " + vUri).getBytes(StandardCharsets.UTF_8)));
    }
    return vWsp;
  }

  /**
   * Drains the iterator and collects the code of each problem in iteration order; an empty
   * iterator gives an empty list. Every element must be an IHProblem, or the cast throws
   * ClassCastException and the test fails.
   */
  static List<String> codes(Iterator<?> pProblems) {
    List<String> vCodes = new ArrayList<>();
    while (pProblems.hasNext()) vCodes.add(((IHProblem) pProblems.next()).hGetCode());
    return vCodes;
  }

  @Test
  void workspaceNodesAreWspSrcWithTheirItemDefinition() throws Exception {
    HWorkspaceFs vWsp = workspace();
    IWspSrc vRoot = vWsp.findNodeByUri("");
    assertSame(IWspSrc.WspNodeType.wsp, vRoot.getWspNodeType());
    assertSame(vWsp, vRoot.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE));
    assertSame(IWspSrc.WspNodeType.space, vWsp.findNodeByUri("/docs").getWspNodeType());

    IWspSrc vNode = vWsp.findNodeByUri("/docs/a.txt");
    assertSame(IWspSrc.WspNodeType.item, vNode.getWspNodeType());
    assertSame(vWsp, vNode.getWorkspace());
    // For this item node, the sub-source node and the original sub-source node are the same
    // object.
    assertSame(vNode.getSubSrcNode(), vNode.getOriginalSubSrcNode());

    IItemDef vDef = vNode.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
    assertEquals("/docs/a.txt", vDef.getSrcUri());
    assertEquals(IItemDef.STATUS_OK, vDef.getStatus());
    assertEquals("file", vDef.getSignature());
    assertSame(vNode, vDef.getSrcNode());
    assertSame(vWsp, vDef.getWorkspace());
  }

  /**
   * Problems are keyed by their code: setting a code again replaces its problem, and removeAsyncPb
   * drops one code at a time.
   */
  @Test
  void problemsSetOnTheItemCacheJoinTheItemUntilRemoved() throws Exception {
    HWorkspaceFs vWsp = workspace();
    IItemCache vCache;
    // The cache is fetched while holding the workspace's monitor and is then used outside the
    // block.
    synchronized (vWsp) {
      vCache = vWsp.xGetOrCreateItemCache(vWsp.findNodeByUri("/docs/a.txt"));
    }
    assertEquals("/docs/a.txt", vCache.getUri());
    assertEquals("/docs/a.txt", vCache.getSource().getSrcUri());

    // For ctIdConflict the third argument is null and the fourth is a uri; for late it is the
    // other way round. The loop below reads the fourth argument back as the problem's content.
    vCache.setAsyncPb("ctIdConflict", IItemProblem.EItemProblemType.ERROR, null, "/docs/b.txt");
    vCache.setAsyncPb("late", IItemProblem.EItemProblemType.WARNING, "Late", null);
    // Setting a code again replaces its problem.
    vCache.setAsyncPb("ctIdConflict", IItemProblem.EItemProblemType.ERROR, null, "/docs/c.txt");
    IHItem vItem = vWsp.hGetItem("/docs/a.txt", null);
    // The codes are sorted because the iteration order is not asserted; "ctIdConflict" sorts
    // before "late".
    assertEquals(List.of("ctIdConflict", "late"), codes(vItem.hGetContentProblems()).stream().sorted().toList());
    Iterator<?> vPbs = vItem.hGetContentProblems();
    while (vPbs.hasNext()) {
      IHProblem vPb = (IHProblem) vPbs.next();
      // Only the uri of the replacing call, /docs/c.txt, remains as content; the WARNING problem
      // reads back with the type "Warning".
      if (vPb.hGetCode().equals("ctIdConflict")) assertEquals("/docs/c.txt", vPb.hGetContent());
      else assertEquals("Warning", vPb.hGetType());
    }

    vCache.removeAsyncPb("ctIdConflict");
    // Removing a code that was never set throws nothing and leaves "late" in place.
    vCache.removeAsyncPb("unknown");
    assertEquals(List.of("late"), codes(vWsp.hGetItem("/docs/a.txt", null).hGetContentProblems()));
    vCache.removeAsyncPb("late");
    // With every code removed the item still returns an iterator, and it is empty.
    assertFalse(vWsp.hGetItem("/docs/a.txt", null).hGetContentProblems().hasNext());
  }
}
