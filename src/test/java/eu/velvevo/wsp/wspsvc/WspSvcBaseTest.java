/*
 * Checks that one service declared in a universe is copied for each workspace of its repository.
 * Two services are parsed into the universe from inline XML: a repository service "store", and a
 * service "watch" declared through ProbeLoader. The test then calls the declaration's link and
 * start steps itself, loading one workspace before that and one after. Each Probe copy registers
 * in its own workspace's "hints:providers" list and sets a flag from a chained start step, so the
 * asserts can tell the copies apart and check their workspaces. They also check that the
 * universe's list is left as it was.
 */
package eu.velvevo.wsp.wspsvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.service.repos.fs2.HServiceLoaderReposFs2;
import com.velvevo.m.co.service.HServicesMgr;
import com.velvevo.m.co.service.IWServiceLoader;
import com.velvevo.m.co.univers.WUnivers;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import eu.velvevo.core.service.IService.ISvcCycleChainedStep;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A workspace service declared in the universe: each workspace of the repository gets its own
 * copy when it loads, linked (it registers in the workspace's extension points, over the
 * universe's) and started, and reachable in the universe under "code@workspace".
 */
class WspSvcBaseTest {

  /**
   * Resolved against the working directory, so the test expects to run from the project root.
   */
  static final String SYSTEM = new File("src/main/webapp/WEB-INF/repos/system").getAbsolutePath();

  /** A workspace service that registers itself as a hints provider of its workspace. */
  public static class Probe extends WspSvcBase {
    /**
     * Set only when the chained start step runs, so it shows that this copy's steps were executed
     * and not just queued.
     */
    boolean fStarted;

    public Probe(String pSvcCode) {
      super(pSvcCode);
    }

    @Override
    public void initAndLinkSvcs() {
      // fWsp is the workspace this copy is bound to. The last asserts check that each workspace's
      // list ends with its own copy, after the universe's "uSpell".
      fWsp.getExtPoints().addToList("hints:providers", getSvcCode(), 1, this, 1.0f, false);
    }

    @Override
    public void startSvc(List<ISvcCycleChainedStep> pNextSteps) {
      // The flag changes when the step runs, not when startSvc is called.
      pNextSteps.add((pCurrent, pFollowing) -> fStarted = true);
    }
  }

  public static class ProbeLoader extends WspSvcLoaderBase {
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // The root element always makes a Probe with code "probe", whatever the XML's code attribute
      // says, so getSvcCode() is "probe" while the universe key is "watch". Child elements such as
      // codeServiceRepository go to the base loader, which is why getCodeServiceRepos() returns
      // "store".
      if (isRootElt()) {
        fSvc = new Probe("probe");
        return true;
      }
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
  }

  /**
   * Parses pXml with the loader registered under the class name pLoader, after binding that loader
   * to the universe, so the declared service becomes reachable there by its code.
   */
  static void declare(WUnivers pUnivers, String pLoader, String pXml) throws Exception {
    IWServiceLoader vLoader = HServicesMgr.hGetLoader(pLoader);
    vLoader.hSetUnivers(pUnivers);
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      vLoader.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader(pXml)));
    } finally {
      // The pooled reader goes back to the pool even when the parse throws.
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
  }

  @Test
  void eachLoadedWorkspaceGetsItsLinkedAndStartedCopy(@TempDir Path pDir) throws Exception {
    WUnivers vUnivers = new WUnivers("test");
    declare(vUnivers, HServiceLoaderReposFs2.class.getName(), "<service code='store' dataFolder='" + pDir + "' systemFolder='" + SYSTEM + "'/>");
    declare(vUnivers, ProbeLoader.class.getName(), "<service code='watch'><codeServiceRepository>store</codeServiceRepository></service>");
    // A universe-level entry with the same order as the probes' entries; it comes first in each
    // workspace list.
    vUnivers.getExtPoints().addToList("hints:providers", "spell", 1, "uSpell", 0.0f, false);
    IRepository vRepos = ((IRepositoryHandler) vUnivers.hGetService("store")).getRepository();

    // A workspace loaded before the services start gets its copy at start.
    vRepos.getWspProvider().createWsp("w1", null, null);
    IHWorkspace vW1 = vRepos.getWsp("w1", true);
    WspSvcBase.WspSvcInUniverse vDecl = (WspSvcBase.WspSvcInUniverse) vUnivers.hGetService("watch");
    // Link and start are called directly, after w1 is loaded and before w2 is, so both the copy
    // made at start and the copy made on a later load are checked.
    vDecl.initAndLinkSvcs();
    vDecl.startSvc(new ArrayList<ISvcCycleChainedStep>());
    vRepos.getWspProvider().createWsp("w2", null, null);
    IHWorkspace vW2 = vRepos.getWsp("w2", true);

    // Copies are registered in the universe under "code@workspace", here "watch@w1" and
    // "watch@w2".
    Probe vP1 = (Probe) vUnivers.hGetService("watch@w1");
    Probe vP2 = (Probe) vUnivers.hGetService("watch@w2");
    assertSame(vP1, vDecl.getWspService("w1"));
    assertSame(vW1, vP1.getWorkspace());
    assertSame(vW2, vP2.getWorkspace());
    assertNotSame(vP1, vP2);
    assertTrue(vP1.fStarted && vP2.fStarted);
    assertEquals("probe", vP2.getSvcCode());
    assertEquals("store", vP2.getCodeServiceRepos());
    // The master held by the declaration is bound to no workspace.
    assertNull(vDecl.getMaster().getWorkspace());

    // Each workspace lists its own provider after the universe's ones.
    assertEquals(List.of("uSpell", vP1), vW1.getExtPoints().getList("hints:providers"));
    assertEquals(List.of("uSpell", vP2), vW2.getExtPoints().getList("hints:providers"));
    assertEquals(List.of("uSpell"), vUnivers.getExtPoints().getList("hints:providers"));
  }
}
