/*
 * Tests FacetWrapTransformer on an item of a file-system workspace built from the shipped system
 * folder. A request is a chain of HTransformParams: the wrap step, an optional overide step, then
 * an img step. The first test checks the served bytes, that overide's width lands on the img step
 * but overideOffset does not, and that the facet's default query string is unchanged. The second
 * test builds a facet with no defaults and checks that a chained step is still served.
 */
package com.velvevo.m.bdp.facet.wraptransf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.wsp.res.impl.ResMgr;
import eu.velvevo.wspfs.FsWspProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wrapping facet of an item of a workspace: it serves the item's file, and an "overide" step of
 * the request copies its parameters onto the step it points at, leaving the module's defaults as
 * they were.
 */
class FacetWrapTransformerTest {

  /**
   * JUnit gives each test its own empty folder, so the two tests share no workspace.
   */
  @TempDir
  Path fDir;

  @Test
  void overideStepsAndDefaults() throws Exception {
    FsWspProvider vProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    // The same setup is repeated in both tests. The system folder path is resolved from the
    // working directory.
    vRepos.wInitRepository(vProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), new File("src/main/webapp/WEB-INF/repos/system"), false, true, true);
    vProvider.createWsp("w", null, null);
    IHWorkspace vWsp = vRepos.getWsp("w", true);
    // The ref URI resolves to a node under the workspace root, and writing to it creates the
    // item's file.
    SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), "/docs/a.png"), new ByteArrayInputStream("png".getBytes(StandardCharsets.UTF_8)));
    IWspSrc vSrc = vWsp.findNodeByUri("/docs/a.png");

    FacetWrapTransformer vFacet = new FacetWrapTransformer(vWsp.hGetItem("/docs/a.png", null).hGetItemType(), "wrap", null);
    // These defaults belong to the facet; the last assertion shows that serving a request leaves
    // them unchanged.
    vFacet.xSetDefaultQs("transform=img&quality=80");
    HTransformParams vRequest = HTransformParams.hNewParamsTransformByQueryString("transform=wrap", "UTF-8");
    // The chain is wrap, overide, img. An offset of 1 from the overide step points at the img
    // step.
    vRequest.hAddNextTransformAtEnd(HTransformParams.hNewParamsTransformByQueryString("transform=overide&overideOffset=1&width=10", "UTF-8"));
    vRequest.hAddNextTransformAtEnd(HTransformParams.hNewParamsTransformByQueryString("transform=img&width=200", "UTF-8"));

    // Returns a node whose stream gives the item's bytes as written.
    ISrcNode vNode = vFacet.getFacet(vSrc, null, vRequest);
    assertEquals("png", new String(vNode.newInputStream(false).readAllBytes(), StandardCharsets.UTF_8));
    // The first next step is overide; its next step is img.
    HTransformParams vImg = vRequest.hGetNextTransform().hGetNextTransform();
    // The img step's own width of 200 has been replaced by the 10 from overide.
    assertEquals("10", vImg.hGetValueParam("width"));
    // overideOffset only directs the copy and is not copied itself.
    assertNull(vImg.hGetValueParam("overideOffset"));
    assertEquals("transform=img&quality=80", vFacet.fDefaultQS.hGetQueryStringFromThis());
  }

  @Test
  void chainedTransformWithoutDefaults() throws Exception {
    FsWspProvider vProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    vRepos.wInitRepository(vProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), new File("src/main/webapp/WEB-INF/repos/system"), false, true, true);
    vProvider.createWsp("w", null, null);
    IHWorkspace vWsp = vRepos.getWsp("w", true);
    SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), "/docs/a.png"), new ByteArrayInputStream("png".getBytes(StandardCharsets.UTF_8)));

    // A module declared without transformParams: a transform chained after it is served all the same.
    FacetWrapTransformer vFacet = new FacetWrapTransformer(vWsp.hGetItem("/docs/a.png", null).hGetItemType(), "wrap", null);
    HTransformParams vRequest = HTransformParams.hNewParamsTransformByQueryString("transform=wrap", "UTF-8");
    vRequest.hAddNextTransformAtEnd(HTransformParams.hNewParamsTransformByQueryString("transform=img&width=200", "UTF-8"));
    // No xSetDefaultQs call here, so the facet has no default query string.
    ISrcNode vNode = vFacet.getFacet(vWsp.findNodeByUri("/docs/a.png"), null, vRequest);
    assertEquals("png", new String(vNode.newInputStream(false).readAllBytes(), StandardCharsets.UTF_8));
  }
}
