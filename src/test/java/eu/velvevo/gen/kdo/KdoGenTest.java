/*
 * Builds a small publication and a small source tree on disk, then runs the static and the dynamic
 * KDO generators on them. The publication names its start doer in init.properties. StartDoer
 * declares one page per file in /docs and writes each page as the resolved links to lib-sc and
 * lib-md followed by the source file's bytes. The static generator writes into a destination that
 * it holds from initDestination until closeDestination. The dynamic generator builds only the page
 * asked for in each execute call. A start doer that cannot be found gives a warning status and a
 * line in the trace.
 */
package eu.velvevo.gen.kdo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicSystem;

import eu.velvevo.core.dialog.Context;
import eu.velvevo.kdo.doer.DoCtx;
import eu.velvevo.kdo.doer.IDoOut;
import eu.velvevo.kdo.doer.IDoerPage;
import eu.velvevo.kdo.doer.IDoerStart;
import eu.velvevo.kdo.dosite.IDoSitePage;
import eu.velvevo.kdo.material.IMaterial;
import eu.velvevo.kdo.util.DoProps;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A KDO site made from a small source tree, by the static and the dynamic generator. */
class KdoGenTest {

  /**
   * A material over one source node; a null root makes the material its own root, so the pages'
   * materials share the root of the top material.
   */
  static class Mat implements IMaterial {
    final ISrcNode fNode;
    final IMaterial fRoot;

    Mat(ISrcNode pNode, IMaterial pRoot) {
      fNode = pNode;
      fRoot = pRoot == null ? this : pRoot;
    }

    public IMaterial getRoot() {
      return fRoot;
    }

    public ISrcNode getSrcNode() {
      return fNode;
    }
  }

  /** One page per file of /docs; each page links to lib-sc and lib-md and copies its source. */
  public static class StartDoer implements IDoerStart, IDoerPage<IMaterial> {
    /**
     * No context set-up is needed.
     */
    public void initCtx(IMaterial pRoot, DoCtx pCtx) {
    }

    public void start(IMaterial pRoot, DoCtx pCtx) throws Exception {
      // listChildrenNodes(null) gives the files in /docs, here one.xml and two.xml; each page's
      // material keeps the top material as its root.
      for (ISrcNode vDoc : pRoot.getSrcNode().findNodeByUri("/docs").listChildrenNodes(null)) {
        pCtx.getSiteMgr().declarePage(this, new Mat(vDoc, pRoot), null);
      }
    }

    public String pageExtension(IMaterial pMaterial, DoProps pProps, DoCtx pCtx) {
      return ".html";
    }

    public void doPage(IDoSitePage<IMaterial> pSitePage, IDoOut pOut, DoCtx pCtx) throws Exception {
      // The generator resolves both links. Pages land in /co/docs/, two folders deep, so lib-sc
      // comes out as "../../lib-sc/a.js"; lib-md comes out as the server url when a location is
      // set for it.
      String vLinks = pCtx.getGenerator().resolveDestUri2DestUrl("/lib-sc/a.js") + " " + pCtx.getGenerator().resolveDestUri2DestUrl("/lib-md/b.js") + " ";
      pOut.asBinary().write(vLinks.getBytes(StandardCharsets.UTF_8));
      // The source bytes follow the links, and the try block closes the stream.
      try (InputStream vIn = pSitePage.getMaterial().getSrcNode().newInputStream(false)) {
        vIn.transferTo(pOut.asBinary());
      }
    }
  }

  static void write(Path pFile, String pText) throws Exception {
    // Creates the parent folders first so that nested paths such as site/index.html can be
    // written.
    Files.createDirectories(pFile.getParent());
    Files.write(pFile, pText.getBytes(StandardCharsets.UTF_8));
  }

  static String read(ISrcContent pContent) throws Exception {
    try (InputStream vIn = pContent.newInputStream(false)) {
      return new String(vIn.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * The folder is created before initRoot so that the file system has an existing root.
   */
  static ISrcNode root(Path pDir) throws Exception {
    Files.createDirectories(pDir);
    FsBasicSystem vSystem = new FsBasicSystem();
    vSystem.initRoot(pDir.toString());
    return vSystem.getStartSrcNode();
  }

  /** Publication: site, lib-sc, lib-md (shared on a server), start doer named in init.properties. */
  static ISrcNode pub(Path pDir, String pDoer) throws Exception {
    write(pDir.resolve("init.properties"), "doer.root=" + pDoer + "\ndestination.libMd.location=http://cdn.test/md\n");
    write(pDir.resolve("site/index.html"), "home");
    write(pDir.resolve("lib-sc/a.js"), "a()");
    write(pDir.resolve("lib-md/b.js"), "b()");
    return root(pDir);
  }

  static IMaterial material(Path pDir) throws Exception {
    write(pDir.resolve("docs/one.xml"), "<one/>");
    write(pDir.resolve("docs/two.xml"), "<two/>");
    // A null root makes this top material its own root.
    return new Mat(root(pDir), null);
  }

  @Test
  void staticGeneratorWritesThePagesDeclaredByTheStartDoer(@TempDir Path pDir) throws Exception {
    KdoStaticGen vGen = new KdoStaticGen();
    vGen.setPubRoot(pub(pDir.resolve("pub"), StartDoer.class.getName()));
    ISrcNode vDest = root(pDir.resolve("dest"));
    vGen.setDestRoot(vDest);
    KdoGenContext vCtx = new KdoGenContext(new Context(), material(pDir.resolve("src")), null);

    // true means this generator now holds the destination.
    assertTrue(vGen.initDestination());
    // The destination is held: a generation into a folder inside it is refused.
    KdoStaticGen vOther = new KdoStaticGen();
    // /co lies inside the held destination, so initDestination returns false for it.
    vOther.setDestRoot(vDest.findNodeByUri("/co"));
    assertFalse(vOther.initDestination());
    vGen.generate(vCtx);
    // Releases the destination; after this the other generator can take /co, as checked at the
    // end.
    vGen.closeDestination(false);

    assertEquals("home", read(vDest.findNodeByUri("/index.html")));
    assertEquals("a()", read(vDest.findNodeByUri("/lib-sc/a.js")));
    // lib-md was not copied: its node reports a content status of -1.
    assertEquals(-1, vDest.findNodeByUri("/lib-md").getContentStatus());
    // Page names come from the source file names with the ".html" given by pageExtension, under
    // /co/docs.
    assertEquals("../../lib-sc/a.js http://cdn.test/md/b.js <one/>", read(vDest.findNodeByUri("/co/docs/one.html")));
    assertEquals("../../lib-sc/a.js http://cdn.test/md/b.js <two/>", read(vDest.findNodeByUri("/co/docs/two.html")));
    assertEquals(IGenerator.STATUSDEST_OK, vGen.getDestStatus());
    assertTrue(vOther.initDestination());
    vOther.closeDestination(false);
  }

  @Test
  void aMissingStartDoerIsTracedAndNoPageIsMade(@TempDir Path pDir) throws Exception {
    KdoStaticGen vGen = new KdoStaticGen();
    vGen.setPubRoot(pub(pDir.resolve("pub"), "no.such.Doer"));
    ISrcNode vDest = root(pDir.resolve("dest"));
    vGen.setDestRoot(vDest);
    assertTrue(vGen.initDestination());
    vGen.generate(new KdoGenContext(new Context(), material(pDir.resolve("src")), null));
    vGen.closeDestination(false);

    assertEquals(IGenerator.STATUSDEST_WARNING, vGen.getDestStatus());
    // The trace names the class that could not be found.
    assertTrue(read(vGen.getTraceSrc()).contains("No doer found: no.such.Doer"));
    // No page was made, so /co does not exist, like lib-md above.
    assertEquals(-1, vDest.findNodeByUri("/co").getContentStatus());
  }

  @Test
  void dynamicGeneratorMakesTheRequestedPageOrServesThePublication(@TempDir Path pDir) throws Exception {
    KdoDynGen vGen = new KdoDynGen();
    vGen.setPubRoot(pub(pDir.resolve("pub"), StartDoer.class.getName()));
    KdoGenContext vCtx = new KdoGenContext(new Context(), material(pDir.resolve("src")), null);

    // The dynamic generator resolves lib-md to a relative link as well, so the page starts with
    // "../../lib-sc/a.js ../../lib-md/b.js ".
    assertEquals("../../lib-sc/a.js ../../lib-md/b.js <two/>", read(vGen.execute(vCtx, null, "/co/docs/two.html", null)));
    // A page that the doer never declared gives null.
    assertNull(vGen.execute(vCtx, null, "/co/docs/three.html", null));
    // A publication file is served as it is.
    assertEquals("a()", read(vGen.execute(vCtx, null, "/lib-sc/a.js", null)));
    // Publication files may be cached, but generated pages may not.
    assertTrue(vGen.isCacheAllowed("/lib-sc/a.js", null));
    assertFalse(vGen.isCacheAllowed("/co/docs/two.html", null));
  }
}
