/*
 * Tests workspace services declared in a WUnivers by their loaders. univers builds the universe
 * with an Acteur espace, load registers one service from its xml, repos gives the xml of a
 * repository service named store, and dialog makes a dialog with the shared context, an action
 * code and a parameter. The tests create, update and delete workspaces and check the errors kept
 * in dialogs for missing packs or a bad repository reference. They also install, list and
 * uninstall packs, capture the JSON a sender writes, and read workspace sources through a content
 * espace over the repository.
 */
package eu.velvevo.wsp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.context.HContextInteractif;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HServicesMgr;
import com.velvevo.m.co.service.IWServiceLoader;
import com.velvevo.m.co.univers.WUnivers;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.fs.basic.FsBasicSystem;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.wsp.repos.IRepositoryHandler;
import eu.velvevo.wsp.repos.src.ContentReposSrcSystemLoader;
import eu.velvevo.wsp.pack.impl.PackMgrTest;
import eu.velvevo.wsp.service.adminpack.SvcAdminPackDialog;
import eu.velvevo.wsp.service.adminpack.SvcAdminPackSender;
import eu.velvevo.wsp.service.adminwsp.SvcAdminWspDialog;
import eu.velvevo.wsp.service.wspsrc.SvcWspSrcDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The workspace services as their loaders declare them in a universe: they reach the repository
 * through the service named by codeServiceRepository, administer its workspaces and keep the errors
 * of their actions for their senders.
 */
class WspServicesDialogTest {

  @TempDir
  Path fDir;

  WUnivers fUnivers;

  HContextInteractif fContext = new HContextInteractif();

  /**
   * The loader is found by class name and is given the universe before parsing, so the declared
   * service can then be found by its code in fUnivers.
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

  <D extends IHDialog> D dialog(String pService, String pCdAction, String pParam) throws Exception {
    // The caller's variable type picks D; a wrong type fails with a ClassCastException where the
    // result is assigned.
    @SuppressWarnings("unchecked")
    D vDialog = (D) fUnivers.hGetService(pService).hNewDialog();
    vDialog.hSetContext(fContext);
    vDialog.hSetCdAction(pCdAction);
    vDialog.hSetParam(pParam);
    return vDialog;
  }

  void univers() throws Exception {
    FsBasicSystem vActeurs = new FsBasicSystem();
    vActeurs.initRoot(fDir.resolve("Acteur").toString());
    // Runs xInitBegin while the anonymous subclass is constructed and turns any exception into an
    // IllegalStateException.
    fUnivers = new WUnivers("wsps") {
      {
        try {
          xInitBegin();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    };
    // The Acteur espace is a file system under fDir/Acteur.
    fUnivers.hSetEspace("Acteur", vActeurs);
  }

  /**
   * Builds the store service with dataFolder fDir/wsps and the absolute project system folder;
   * pChildren is placed inside the element, for example a packMgr element.
   */
  String repos(String pChildren) {
    return "<service code='store' dataFolder='" + fDir.resolve("wsps") + "' systemFolder='"
        + Path.of("src/main/webapp/WEB-INF/repos/system").toAbsolutePath() + "'>" + pChildren + "</service>";
  }

  @Test
  void servicesOfARepository() throws Exception {
    univers();
    load("com.velvevo.m.bdp.service.repos.fs2.HServiceLoaderReposFs2", repos(""));
    load("eu.velvevo.core.service.ping.SvcPingLoader", "<service code='ping'/>");
    // The repository code is padded with spaces, and the workspace creation below succeeds, so the
    // padding is tolerated.
    load("eu.velvevo.wsp.service.adminwsp.SvcAdminWspLoader", "<service code='adminwsp'><codeServiceRepository> store </codeServiceRepository></service>");
    load("eu.velvevo.wsp.service.wspsrc.SvcWspSrcLoader", "<service code='wspsrc'><codeServiceRepository>store</codeServiceRepository></service>");
    load("eu.velvevo.wsp.service.adminpack.SvcAdminPackLoader", "<service code='adminpack'><codeServiceRepository>store</codeServiceRepository></service>");
    // badsrc points at ping, which is not a repository, and nosrc names no repository at all; both
    // give errors only when executed.
    load("eu.velvevo.wsp.service.wspsrc.SvcWspSrcLoader", "<service code='badsrc'><codeServiceRepository>ping</codeServiceRepository></service>");
    load("eu.velvevo.wsp.service.wspsrc.SvcWspSrcLoader", "<service code='nosrc'/>");

    SvcAdminWspDialog vCreate = dialog("adminwsp", "CreateWsp", "w1");
    vCreate.setParamWspParams(Map.of("title", "First"));
    vCreate.setParamWspMeta(new ByteArrayInputStream("<wspType uri='t_1' key='t'/>".getBytes(StandardCharsets.UTF_8)));
    vCreate.hExecute();
    // hExecute returns normally here and in the failing cases below; failures are kept in the
    // dialog, and this one has none.
    assertNull(vCreate.getMessageException());
    assertEquals("w1", vCreate.getWspHanler().getCode());

    SvcAdminWspDialog vAgain = dialog("adminwsp", "CreateWsp", "w1");
    // Creating w1 a second time leaves an exception in the dialog instead of throwing.
    vAgain.hExecute();
    assertNotNull(vAgain.getMessageException());

    SvcAdminWspDialog vProps = dialog("adminwsp", "UpdateWspProps", "w1");
    vProps.setParamWspParams(Map.of("title", "Renamed"));
    vProps.hExecute();
    // The new title is read back from the provider's definition of w1.
    assertEquals("Renamed", vProps.getRepository().getWspProvider().getWspDefinition("w1").getWspTitle());

    SvcAdminWspDialog vDelete = dialog("adminwsp", "DeleteWsp", "none");
    vDelete.hExecute();
    // Deleting an unknown workspace reports it by code in the message.
    assertTrue(vDelete.getMessageException().readAsTextFormat(true).contains("Workspace 'none' unknown."));

    // Le dépôt n'a pas de gestionnaire de packs : l'erreur est gardée pour le sender.
    SvcAdminPackDialog vPacks = dialog("adminpack", null, null);
    vPacks.hExecute();
    assertNotNull(vPacks.getMessageException());

    // Un service de sources sans dépôt (le service désigné n'en est pas un, ou n'existe pas).
    SvcWspSrcDialog vBad = dialog("badsrc", "GetSrc", "w1");
    vBad.setParamRefUri("/a.txt");
    vBad.hExecute();
    // Source dialogs report through getError, here because the named service is not a repository.
    assertTrue(vBad.getError().readAsTextFormat(true).contains("n'est pas un service de dépôt"));
    SvcWspSrcDialog vNone = dialog("nosrc", "GetSrc", "w1");
    vNone.setParamRefUri("/a.txt");
    vNone.hExecute();
    // Without codeServiceRepository, the error mentions 'repos'.
    assertTrue(vNone.getError().readAsTextFormat(true).contains("'repos'"));
  }

  /** Le gestionnaire de packs que l'élément packMgr du loader du dépôt donne au service adminpack. */
  @Test
  void packsOfARepository() throws Exception {
    univers();
    // The packMgr child of the repository element gives the repository its pack manager, unlike in
    // servicesOfARepository.
    load("com.velvevo.m.bdp.service.repos.fs2.HServiceLoaderReposFs2", repos("<packMgr rootFolder='" + fDir.resolve("packs") + "'/>"));
    load("eu.velvevo.wsp.service.adminpack.SvcAdminPackLoader", "<service code='adminpack'><codeServiceRepository>store</codeServiceRepository></service>");

    SvcAdminPackDialog vInstall = dialog("adminpack", "InstallPack", null);
    // Reuses the zip and description of PackMgrTest, so the same two types and one option are
    // installed.
    vInstall.setParamStream(new ByteArrayInputStream(PackMgrTest.zip(PackMgrTest.PACKDESC)));
    vInstall.hExecute();
    assertNull(vInstall.getMessageException());
    String vId = vInstall.getPack().getIdPack();

    // Les types de wsp des packs (un par langue, sans les options), rendus en json par le sender de la dernière génération.
    SvcAdminPackDialog vTypes = dialog("adminpack", "ListWspTypesDef", null);
    vTypes.hExecute();
    // Two type definitions: fr and en, without the review option.
    assertEquals(2, vTypes.getWspTypesDef().size());
    ByteArrayOutputStream vBody = new ByteArrayOutputStream();
    // Captures every byte the sender writes into vBody.
    ServletOutputStream vOut = new ServletOutputStream() {
      public void write(int pByte) { vBody.write(pByte); }
      public boolean isReady() { return true; }
      public void setWriteListener(WriteListener pListener) { }
    };
    // The proxied response answers getOutputStream with vOut and null for every other call, which
    // would throw a NullPointerException if the sender called a method that returns a primitive.
    SvcAdminPackSender.SINGLETON.xSendDialogResult(vTypes, null, (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> m.getName().equals("getOutputStream") ? vOut : null));
    // The body is a JSON array of objects that includes the key doc.
    assertTrue(vBody.toString(StandardCharsets.UTF_8).startsWith("[{") && vBody.toString(StandardCharsets.UTF_8).contains("\"key\":\"doc\""), vBody.toString());

    SvcAdminPackDialog vList = dialog("adminpack", "ListPacks", null);
    vList.hExecute();
    assertEquals(1, vList.getRepository().getPackMgr().listAllPacks(null).size());
    assertNotNull(vList.getRepository().getPackMgr().findWspTypeDef("doc", "fr", ScVersion.UNDEFINED_VERSION, ScVersion.UNDEFINED_VERSION));

    // The pack id is passed as the dialog parameter.
    dialog("adminpack", "UninstallPack", vId).hExecute();
    SvcAdminPackDialog vGone = dialog("adminpack", "GetPack", vId);
    vGone.hExecute();
    // After uninstalling, GetPack reports the id as unknown.
    assertTrue(vGone.getMessageException().readAsTextFormat(true).contains("Pack '" + vId + "' unknown."));
  }

  /** An espace over the repository's content finds the workspaces of the repos service and their sources. */
  @Test
  void contentEspaceOfTheRepository() throws Exception {
    univers();
    load("com.velvevo.m.bdp.service.repos.fs2.HServiceLoaderReposFs2", repos(""));
    load("eu.velvevo.wsp.service.adminwsp.SvcAdminWspLoader", "<service code='adminwsp'><codeServiceRepository>store</codeServiceRepository></service>");
    dialog("adminwsp", "CreateWsp", "w1").hExecute();
    // The root of workspace w1, taken directly from the repository behind the store service.
    ISrcNode vRoot = ((IRepositoryHandler) fUnivers.hGetService("store")).getRepository().getWsp("w1", true).findNodeByUri("");
    // Writes "hello" into /docs/a.txt of w1 so the espace below can read it.
    SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(vRoot, "/docs/a.txt"), new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));

    ContentReposSrcSystemLoader vLoader = new ContentReposSrcSystemLoader();
    vLoader.setOwner(fUnivers);
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      vLoader.initSaxHandlerForRoot(vReader);
      // codeServiceRepos names the repository service that the espace reads from.
      vReader.parse(new InputSource(new StringReader("<espace><codeServiceRepos>store</codeServiceRepos></espace>")));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
    ISrcServer vEspace = (ISrcServer) vLoader.getSrcSystem();
    // The espace's top level lists workspace codes, here only w1.
    assertEquals(java.util.List.of("w1"), vEspace.findContentByUri("").listChildrenNames(null, -1));
    // An espace path is the workspace code followed by the path inside that workspace.
    assertEquals("hello", new String(((ISrcNode) vEspace.findContentByUri("/w1/docs/a.txt")).newInputStream(false).readAllBytes(), StandardCharsets.UTF_8));
    // An unknown workspace gives ISrcNode.NULL rather than null.
    assertEquals(ISrcNode.NULL, vEspace.findContentByUri("/none/a.txt"));
  }
}
