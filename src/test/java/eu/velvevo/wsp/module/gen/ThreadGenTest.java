/*
 * Checks that ThreadGen runs a KdoStaticGen publishing with a chosen doer, reports its steps to a
 * callback and hands the generator back to its module. generate builds a publication root whose
 * init.properties names the doer and the destination file path, a source root holding one
 * document, and a proxy module that records what freeGenerator receives. It then opens the
 * destination and runs the thread, recording one string per callback step. The passing test
 * expects the destination home path before closing, an OK status after it, the copied page, and a
 * destination that another generator can open again. The failing test expects a FAILED status and
 * the exception message in the destination's traces.
 */
package eu.velvevo.wsp.module.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicSystem;

import eu.velvevo.core.dialog.Context;
import eu.velvevo.gen.kdo.KdoGenContext;
import eu.velvevo.gen.kdo.KdoStaticGen;
import eu.velvevo.kdo.doer.DoCtx;
import eu.velvevo.kdo.doer.IDoOut;
import eu.velvevo.kdo.doer.IDoerPage;
import eu.velvevo.kdo.doer.IDoerStart;
import eu.velvevo.kdo.dosite.IDoSitePage;
import eu.velvevo.kdo.material.IMaterial;
import eu.velvevo.kdo.util.DoProps;
import eu.velvevo.wsp.module.gen.ThreadGen.ICallback.StepGen;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A static generation of a module run by ThreadGen: the KDO generator writes into a destination made here. */
class ThreadGenTest {

  /** One page per file of /docs, a copy of its source. */
  public static class CopyDoer implements IDoerStart, IDoerPage<IMaterial> {
    public void initCtx(IMaterial pRoot, DoCtx pCtx) {
    }

    public void start(IMaterial pRoot, DoCtx pCtx) throws Exception {
      // Declares one page per child of the /docs node of the root material; with the source built
      // by generate, that is just one.xml, so there is exactly one page.
      for (ISrcNode vDoc : pRoot.getSrcNode().findNodeByUri("/docs").listChildrenNodes(null)) {
        pCtx.getSiteMgr().declarePage(this, new Mat(vDoc), null);
      }
    }

    public String pageExtension(IMaterial pMaterial, DoProps pProps, DoCtx pCtx) {
      return ".html";
    }

    public void doPage(IDoSitePage<IMaterial> pSitePage, IDoOut pOut, DoCtx pCtx) throws Exception {
      // Copies the source bytes unchanged into the page output, which is why the first test reads
      // back exactly "<one/>".
      try (InputStream vIn = pSitePage.getMaterial().getSrcNode().newInputStream(false)) {
        vIn.transferTo(pOut.asBinary());
      }
    }
  }

  /** A start doer that fails: the generation ends in error. */
  public static class FailingDoer implements IDoerStart {
    public void initCtx(IMaterial pRoot, DoCtx pCtx) {
    }

    public void start(IMaterial pRoot, DoCtx pCtx) throws Exception {
      // This message is what the failure test later looks for in /meta/~Traces.xml of the
      // destination.
      throw new IllegalStateException("broken source");
    }
  }

  /**
   * Minimal material over one source node: it is its own root, so the root and each page material
   * stand alone without a parent chain.
   */
  static class Mat implements IMaterial {
    final ISrcNode fNode;

    Mat(ISrcNode pNode) {
      fNode = pNode;
    }

    public IMaterial getRoot() {
      return this;
    }

    public ISrcNode getSrcNode() {
      return fNode;
    }
  }

  /**
   * pFiles holds pairs: each even index is a path relative to pDir and the next one is its UTF-8
   * content, so an odd count fails on pFiles[i + 1]; for example ("a/b.txt", "x") creates folder a
   * and writes b.txt.
   */
  static ISrcNode root(Path pDir, String... pFiles) throws Exception {
    for (int i = 0; i < pFiles.length; i += 2) {
      Path vFile = pDir.resolve(pFiles[i]);
      Files.createDirectories(vFile.getParent());
      Files.write(vFile, pFiles[i + 1].getBytes(StandardCharsets.UTF_8));
    }
    // Created after the loop so that a call with no pairs, as for the destination, still yields an
    // existing folder to root the file system on.
    Files.createDirectories(pDir);
    FsBasicSystem vSystem = new FsBasicSystem();
    vSystem.initRoot(pDir.toString());
    return vSystem.getStartSrcNode();
  }

  /** Runs one generation of a module whose generator publishes with pDoer; returns the steps seen, the module's freed generators in pFreed. */
  static List<String> generate(Path pDir, String pDoer, ISrcNode pDest, List<Object> pFreed) throws Exception {
    KdoStaticGen vGen = new KdoStaticGen();
    // doer.root names the doer class to publish with and destination.root.filepath sets the path
    // that the first test sees as the destination home path, co/docs/one.html.
    vGen.setPubRoot(root(pDir.resolve("pub"), "init.properties", "doer.root=" + pDoer + "\ndestination.root.filepath=co/docs/one.html\n",
        "site/index.html", "home", "lib-sc/a.js", "a()", "lib-md/b.js", "b()"));
    vGen.setDestRoot(pDest);
    // Only freeGenerator is answered, by recording its argument; any other call on the module
    // throws, so the test fails if ThreadGen uses the module in any other way.
    IModuleGen vModule = (IModuleGen) Proxy.newProxyInstance(IModuleGen.class.getClassLoader(), new Class<?>[] { IModuleGen.class }, (pProxy, pMethod, pArgs) -> {
      if (pMethod.getName().equals("freeGenerator")) {
        pFreed.add(pArgs[0]);
        return null;
      }
      throw new UnsupportedOperationException(pMethod.getName());
    });
    ISrcNode vSrc = root(pDir.resolve("src"), "docs/one.xml", "<one/>");
    KdoGenContext vCtx = new KdoGenContext(new Context(), new Mat(vSrc), null);

    List<String> vSteps = new ArrayList<>();
    ThreadGen vThread = new ThreadGen();
    vThread.setProps(vModule, vGen, vCtx);
    // Records "step:value", with the destination home path for beforeCloseDest and the destination
    // status for every other step; any exception from these getters is rethrown unchecked.
    vThread.setCallback((pThreadGen, pStep) -> {
      try {
        if (pStep == StepGen.beforeCloseDest) vSteps.add(pStep + ":" + pThreadGen.getGen().getDestHomePath());
        else vSteps.add(pStep + ":" + pThreadGen.getGen().getDestStatus());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    // The destination is opened here, before run, and the assertion makes sure this generator
    // acquired it.
    assertTrue(vGen.initDestination());
    // run is called directly, and the assertions below rely on the steps and the freed generator
    // having been recorded by the time it returns.
    vThread.run();
    // The first object freed must be this very generator instance, not a copy.
    assertSame(vGen, pFreed.get(0));
    return vSteps;
  }

  static String read(ISrcNode pNode) throws Exception {
    try (InputStream vIn = pNode.newInputStream(false)) {
      return new String(vIn.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void theModuleGeneratorWritesTheSiteThenHandsBackItsDestination(@TempDir Path pDir) throws Exception {
    ISrcNode vDest = root(pDir.resolve("dest"));
    List<Object> vFreed = new ArrayList<>();
    List<String> vSteps = generate(pDir, CopyDoer.class.getName(), vDest, vFreed);

    // Exactly two steps, in this order: the home path is read before closing and the OK status
    // after it.
    assertEquals(List.of("beforeCloseDest:co/docs/one.html", "afterCloseDest:" + IGenerator.STATUSDEST_OK), vSteps);
    assertEquals("<one/>", read(vDest.findNodeByUri("/co/docs/one.html")));
    // The destination is free again: another generation may take it.
    KdoStaticGen vNext = new KdoStaticGen();
    vNext.setDestRoot(vDest);
    // Opening succeeds only if the finished generation released the destination; closing it again
    // leaves the folder free for the temporary directory cleanup.
    assertTrue(vNext.initDestination());
    vNext.closeDestination(false);
  }

  @Test
  void aFailedGenerationStillClosesItsDestinationWithAFailedStatus(@TempDir Path pDir) throws Exception {
    ISrcNode vDest = root(pDir.resolve("dest"));
    List<String> vSteps = generate(pDir, FailingDoer.class.getName(), vDest, new ArrayList<>());

    // Index 1 is the second step, afterCloseDest; the destination is closed even though the doer
    // threw.
    assertEquals("afterCloseDest:" + IGenerator.STATUSDEST_FAILED, vSteps.get(1));
    assertTrue(read(vDest.findNodeByUri("/meta/~Traces.xml")).contains("broken source"));
  }
}
