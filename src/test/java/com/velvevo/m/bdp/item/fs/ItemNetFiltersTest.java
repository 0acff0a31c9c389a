package com.velvevo.m.bdp.item.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.wsp.item.LinkNameFilter;
import eu.velvevo.wsp.res.impl.ResMgr;
import eu.velvevo.wspfs.FsWspProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The item net of a workspace item, as itemNetAgents asks for it: the refs of its fields
 * (direction 1) or the refs that point at it (-1), kept by a filter on the field names; a ref to a
 * sub-item ("uri#id") gives the id of the sub-item reached.
 */
class ItemNetFiltersTest {

  @TempDir
  Path fDir;

  HWorkspaceFs fWsp;

  void item(String pUri, String... pRefs) throws Exception {
    // The file content is just its URI. Only the refs added afterwards matter.
    SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(fWsp.findNodeByUri(""), pUri), new ByteArrayInputStream(pUri.getBytes()));
    IHItem vItem = fWsp.hGetItem(pUri, null);
    // pRefs comes in pairs of field name and target URI. An odd count runs past the end of the
    // array.
    for (int i = 0; i < pRefs.length; i += 2) vItem.hAddAttr("Ref", "", pRefs[i]).setRefUri(pRefs[i + 1]);
    fWsp.hSaveItem(vItem, null, -1);
  }

  List<String> net(String pUri, int pDir, String pLinks) throws Exception {
    IHReqItNetBase vReq = fWsp.hCreateReqItemNet(IHReqItNetBase.class);
    // A null filter keeps every field name.
    vReq.setFilters(pDir, pLinks != null ? LinkNameFilter.compileRegExp(pLinks) : null);
    List<String> vPointers = new ArrayList<>();
    // Pointers form a singly linked list that starts at fFirstPointer.
    for (HItemDefVersNet.HPointer vPtr = fWsp.hGetItemDefVersNet(fWsp.findNodeByUri(pUri), vReq).fFirstPointer; vPtr != null; vPtr = vPtr.fNextPointer) {
      vPointers.add(vPtr.fName + ">" + vPtr.fUriDest + (vPtr.fSubItemIdDest != null ? " (" + vPtr.fSubItemIdDest + ")" : ""));
    }
    return vPointers;
  }

  @Test
  void filtersTheRefsOfTheNetByFieldName() throws Exception {
    FsWspProvider vProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    vRepos.wInitRepository(vProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), new File("src/main/webapp/WEB-INF/repos/system"), false, true, true);
    vProvider.createWsp("w", null, null);
    fWsp = (HWorkspaceFs) vRepos.getWsp("w", true);
    item("/b.txt");
    item("/c.txt");
    item("/a.txt", "see", "/b.txt", "part", "/c.txt#s2", "seeAlso", "/c.txt");

    assertEquals(List.of("see>/b.txt", "part>/c.txt#s2 (s2)", "seeAlso>/c.txt"), net("/a.txt", 1, null));
    // "see.*" matches both "see" and "seeAlso" but not "part".
    assertEquals(List.of("see>/b.txt", "seeAlso>/c.txt"), net("/a.txt", 1, "see.*"));
    // A ref to a sub-item points at "uri#id", not at the item itself.
    assertEquals(List.of("seeAlso>/a.txt"), net("/c.txt", -1, null));
    // The name regexp must match the whole field name, so "see" leaves out "seeAlso".
    assertEquals(List.of("see>/a.txt"), net("/b.txt", -1, "see"));
    assertEquals(List.of(), net("/b.txt", -1, "seeAlso"));
  }
}
