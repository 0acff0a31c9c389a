/*
 * Runs two skin resolver actions on a skin tree in a temporary folder: a string replacer limited
 * to files whose names match a pattern, and a removal by URI. The write and read helpers store and
 * load node contents as UTF-8. unused builds proxies whose every call throws, so the test fails if
 * an action touches the workspace or the facet cache.
 */
package com.velvevo.m.bdp.facet.skinresolver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.m.bdp.facet.IFacetCache;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.fs.basic.FsBasicFactory;

import eu.velvevo.wsp.item.IWspSrc;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Skin resolver actions run on a skin tree in the file system.
 */
class SkinResolverActionsTest {

  private static <T> T unused(Class<T> pType) {
    // Each method of the proxy throws UnsupportedOperationException carrying the called method's
    // name.
    return pType.cast(Proxy.newProxyInstance(SkinResolverActionsTest.class.getClassLoader(), new Class<?>[] { pType }, (p, m, a) -> {
      throw new UnsupportedOperationException(m.getName());
    }));
  }

  private static void write(ISrcNode pRoot, String pUri, String pText) throws Exception {
    SrcFeatureStreams.writeFrom(pRoot.findNodeByUri(pUri), new ByteArrayInputStream(pText.getBytes(StandardCharsets.UTF_8)));
  }

  private static String read(ISrcNode pRoot, String pUri) throws Exception {
    return new String(pRoot.findNodeByUri(pUri).newInputStream(false).readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  void replaceStrRewritesSelectedContentsInOrderAndRemoveDropsANode(@TempDir Path pDir) throws Exception {
    // The canonical file is used as the root of the node tree.
    ISrcNode vRoot = FsBasicFactory.newNodeFromCanonicalFile(pDir.toFile().getCanonicalFile());
    write(vRoot, "/skin/main.css", "body{color:red} h1{color:red}");
    write(vRoot, "/skin/sub/été.css", "a{color:red}");
    write(vRoot, "/skin/notes.txt", "red");
    write(vRoot, "/skin/old.png", "png");

    // Only names matching .*\.css are rewritten, which is why notes.txt keeps "red".
    ReplaceStrSRAction vReplace = new ReplaceStrSRAction(Pattern.compile(".*\\.css"));
    vReplace.put(Pattern.compile("red"), "blue");
    // Starting from /skin, the action reaches files in sub folders too.
    vReplace.execute(vRoot.findNodeByUri("/skin"), unused(IWspSrc.class), null, unused(IFacetCache.class));
    assertEquals("body{color:blue} h1{color:blue}", read(vRoot, "/skin/main.css"));
    assertEquals("a{color:blue}", read(vRoot, "/skin/sub/été.css"), "sub folders are walked, UTF-8 names kept");
    assertEquals("red", read(vRoot, "/skin/notes.txt"), "outside the selector");

    // A URI without a leading slash is accepted, and removing a missing file does not fail.
    new RemoveSRAction("skin/old.png").execute(vRoot, unused(IWspSrc.class), null, unused(IFacetCache.class));
    new RemoveSRAction("/skin/missing.png").execute(vRoot, unused(IWspSrc.class), null, unused(IFacetCache.class));
    // After removal the node's content status is -1, while a file that was kept reports 1.
    assertEquals(-1, vRoot.findNodeByUri("/skin/old.png").getContentStatus());
    assertEquals(1, vRoot.findNodeByUri("/skin/main.css").getContentStatus());
  }
}
