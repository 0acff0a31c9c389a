/*
 * Builds a universe with repository, adminwsp and lifeCycle services, creates a workspace with two
 * items, and runs life cycle transitions whose action calls another transition. Item states are
 * kept in a list through a proxy, so each executed transition appends its target state. The
 * universe must exist before any service is loaded, and the lifeCycle service must be started
 * before its workspace copy is asked for.
 */
package eu.velvevo.wsp.lifecycle.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.context.HContextInteractif;
import com.velvevo.m.co.service.HServicesMgr;
import com.velvevo.m.co.service.IWServiceLoader;
import com.velvevo.m.co.univers.WUnivers;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.lifecycle.ILifeCycleData;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.fs.basic.FsBasicSystem;

import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.ILifeCycle;
import eu.velvevo.wsp.repos.IRepositoryHandler;
import eu.velvevo.wsp.service.adminwsp.SvcAdminWspDialog;
import eu.velvevo.wsp.wspsvc.WspSvcBase;
import eu.velvevo.wsp.wspsvc.lifecycle.WspSvcLifeCycle;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Transitions of the wsp "lifeCycle" service, declared by its loader in a universe with a repository:
 * a transition whose action is a CallTransitionAction runs the next transition on the same item,
 * found through the item's workspace and that workspace's copy of the service.
 */
class CallTransitionActionTest {

  /**
   * The action class named in the transition declarations below.
   */
  static final String CALL = "eu.velvevo.wsp.lifecycle.actions.CallTransitionAction";

  @TempDir
  Path fDir;

  /**
   * Set by the test before load, which binds each loader to it.
   */
  WUnivers fUnivers;

  /**
   * Gets the loader registered for pType, binds it to fUnivers, lets it install its SAX handler
   * and parses the service declaration. The pooled reader is freed in finally, even when parsing
   * fails.
   */
  void load(String pType, String pXml) throws Exception {
    IWServiceLoader vLoader = HServicesMgr.hGetLoader(pType);
    vLoader.hSetUnivers(fUnivers);
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      vLoader.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader(pXml)));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
  }

  /** The item, its life cycle state held in memory (the states it received in pStates). */
  static IWspSrc withState(ISrcNode pItem, List<String> pStates) {
    // getLcState returns the last state appended, or null when none; updateLc only appends the new
    // state and ignores date, author and history.
    ILifeCycleAspect vLc = new ILifeCycleAspect() {
      public String getLcState() { return pStates.isEmpty() ? null : pStates.get(pStates.size() - 1); }
      public String getLcBy() { return null; }
      public long getLcDate() { return 0; }
      public List<ILifeCycleData> getHistory() { return List.of(); }
      public void updateLc(String pNewState, long pDate, String pBy, boolean pHistCurrent, ILcHistoController pHistoCtrl) { pStates.add(pNewState); }
    };
    // Only getAspect for ILifeCycleAspect.TYPE is answered by the in-memory aspect, and every
    // other call goes to the real node. The cause of an InvocationTargetException is rethrown, so
    // callers see the node's own exception.
    return (IWspSrc) Proxy.newProxyInstance(IWspSrc.class.getClassLoader(), new Class<?>[] {IWspSrc.class}, (p, m, a) -> {
      if (m.getName().equals("getAspect") && a[0] == ILifeCycleAspect.TYPE) return vLc;
      try {
        return m.invoke(pItem, a);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    });
  }

  @Test
  void transitionCallsTheNextOne() throws Exception {
    FsBasicSystem vActeurs = new FsBasicSystem();
    vActeurs.initRoot(fDir.resolve("Acteur").toString());
    // xInitBegin runs while the universe is constructed, and any failure is wrapped in an
    // IllegalStateException.
    fUnivers = new WUnivers("lc") {
      {
        try {
          xInitBegin();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    };
    fUnivers.hSetEspace("Acteur", vActeurs);
    // The repository comes first: its data folder is in the temporary folder and its system folder
    // comes from the webapp tree.
    load("com.velvevo.m.bdp.service.repos.fs2.HServiceLoaderReposFs2", "<service code='repos' dataFolder='" + fDir.resolve("wsps") + "' systemFolder='"
        + Path.of("src/main/webapp/WEB-INF/repos/system").toAbsolutePath() + "'/>");
    load("eu.velvevo.wsp.service.adminwsp.SvcAdminWspLoader", "<service code='adminwsp'/>");
    // submit moves draft to review and then calls publish, which is only declared from review;
    // keep and tryKeep start from draft, have no target state and also call publish, tryKeep with
    // continueIfFailed.
    load("eu.velvevo.wsp.wspsvc.lifecycle.WspSvcLifeCycleLoader", "<service code='lifeCycle' defaultState='draft'>"
        + "<transition code='submit' from='draft' to='review'><action class='" + CALL + "' transition='publish'/></transition>"
        + "<transition code='publish' from='review' to='published'/>"
        + "<transition code='keep' from='draft'><action class='" + CALL + "' transition='publish'/></transition>"
        + "<transition code='tryKeep' from='draft'><action class='" + CALL + "' transition='publish' continueIfFailed='true'/></transition>"
        + "</service>");

    // Creates workspace w1 through the adminwsp dialog, with a minimal workspace type as its meta.
    SvcAdminWspDialog vCreate = (SvcAdminWspDialog) fUnivers.hGetService("adminwsp").hNewDialog();
    vCreate.hSetContext(new HContextInteractif());
    vCreate.hSetCdAction("CreateWsp");
    vCreate.hSetParam("w1");
    vCreate.setParamWspMeta(new ByteArrayInputStream("<wspType uri='t_1' key='t'/>".getBytes(StandardCharsets.UTF_8)));
    vCreate.hExecute();
    ISrcNode vRoot = ((IRepositoryHandler) fUnivers.hGetService("repos")).getRepository().getWsp("w1", true).findNodeByUri("");
    ((WspSvcBase.WspSvcInUniverse) fUnivers.hGetService("lifeCycle")).startSvc(new ArrayList<>());
    // Writes the same small document to /a.xml and /b.xml in the new workspace.
    for (String vUri : new String[] {"/a.xml", "/b.xml"}) SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(vRoot, vUri), new ByteArrayInputStream("<a/>".getBytes(StandardCharsets.UTF_8)));
    // The service is looked up under lifeCycle@w1, the workspace's own copy, which exists after
    // startSvc above.
    ILifeCycle vLc = ((WspSvcLifeCycle) fUnivers.hGetService("lifeCycle@w1")).getLifeCycle();

    // Default state draft: publish is not available yet; submit gives review, then its action publishes.
    List<String> vStates = new ArrayList<>();
    IWspSrc vItem = withState(SrcFeatureIds.findNodeByRefUri(vRoot, "/a.xml"), vStates);
    assertNull(vLc.getTransition(vItem, "publish", null));
    vLc.getTransition(vItem, "submit", null).executeTransition(vItem, null);
    // publish is declared only from review, so it can succeed only because the state was already
    // review when the action ran, giving the order review, published.
    assertEquals(List.of("review", "published"), vStates);

    // The called transition is not available from draft: the failure reaches the caller, unless the
    // action is told to continue.
    List<String> vOther = new ArrayList<>();
    IWspSrc vItemB = withState(SrcFeatureIds.findNodeByRefUri(vRoot, "/b.xml"), vOther);
    // From draft, publish is not available for /b.xml, and the message names both the transition
    // and the item.
    Exception vE = assertThrows(Exception.class, () -> vLc.getTransition(vItemB, "keep", null).executeTransition(vItemB, null));
    assertTrue(vE.getMessage().contains("'publish' not found for '/b.xml'"), vE.getMessage());
    vLc.getTransition(vItemB, "tryKeep", null).executeTransition(vItemB, null);
    // Nothing is recorded: tryKeep has no target state, and its failed call to publish is passed
    // over.
    assertEquals(List.of(), vOther);
  }
}
