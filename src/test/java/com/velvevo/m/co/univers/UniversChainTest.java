/*
 * Tests that a universe gets its user manager and services from the loaders named by type in its
 * XML. It also checks that users are stored under the Acteur space and checked by their password
 * digest, and that a whole universe file, with its import and execution frame, loads through
 * HUniversMgr. The helpers univers and load give each test a new universe rooted in a temporary
 * folder, and feed a single XML fragment to a loader through a pooled SAX reader. Order matters in
 * each test: the universe is begun and its Acteur space set before any loader runs, because the
 * user store writes its files under that space.
 */
package com.velvevo.m.co.univers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.context.HContextInteractif;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HServicesMgr;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceLoader;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.fs.HUserMgrFsLoader;
import com.velvevo.m.co.user.fs.UserMgrFs;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.util.xml.HSaxParsingEnCours;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicSystem;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.core.service.ping.SvcPingDialog;
import eu.velvevo.fw.util.xml.IFragmentSaxHandler;
import eu.velvevo.universe.execframe.IExecFrame;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A universe filled by the loaders its file declares: users of espace Acteur, services by type.
 */
class UniversChainTest {

  /**
   * Roots a file system at pDir and sets it as the Acteur space of a new universe coded test;
   * xInitBegin is called before hSetEspace, and no end-of-init call follows here.
   */
  static WUnivers univers(Path pDir) throws Exception {
    FsBasicSystem vActeurs = new FsBasicSystem();
    vActeurs.initRoot(pDir.toString());
    WUnivers vUnivers = new WUnivers("test");
    vUnivers.xInitBegin();
    vUnivers.hSetEspace("Acteur", vActeurs);
    return vUnivers;
  }

  /**
   * Parses pXml as the loader's root element; the reader goes back to the pool in finally, so a
   * failing parse does not keep it out of the pool.
   */
  static void load(IFragmentSaxHandler pLoader, String pXml) throws Exception {
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      pLoader.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader(pXml)));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
  }

  @Test
  void usersAreSavedInEspaceActeurAndCheckedAgainstTheirDigest(@TempDir Path pDir) throws Exception {
    WUnivers vUnivers = univers(pDir);
    HUserMgrFsLoader vLoader = new HUserMgrFsLoader();
    vLoader.setUniverse(vUnivers);
    // The cast on the next line relies on this loader having installed a UserMgrFs as the
    // universe's user manager.
    load(vLoader, "<usermgr type='com.velvevo.m.co.user.fs.HUserMgrFsLoader'/>");
    ((UserMgrFs) vUnivers.getUserMgr()).updateUser("alice", "s3cret", "Martin", "Alice", "alice@example.org", false);

    // The account's definition lands at ac/<account>/acdef.xml below the Acteur root, with the
    // password stored as a digest tagged PBKDF2 and not in clear.
    String vFile = new String(Files.readAllBytes(pDir.resolve("ac/alice/acdef.xml")), StandardCharsets.UTF_8);
    assertTrue(vFile.contains("<digestPwd>{PBKDF2}"), vFile);
    assertFalse(vFile.contains("s3cret"), vFile);
    // The shipped admin's file keeps the former SHA digest.
    Files.createDirectories(pDir.resolve("ac/admin"));
    // Path.of is relative to the working directory, so the test must run from the project root,
    // where src/main/webapp exists.
    Files.copy(Path.of("src/main/webapp/WEB-INF/data/Acteur/ac/admin/acdef.xml"), pDir.resolve("ac/admin/acdef.xml"));

    // A fresh universe reads the user back from its file.
    WUnivers vReloaded = univers(pDir);
    // Setting the manager directly, without the loader, shows that reading users back depends only
    // on the files under the Acteur space.
    vReloaded.wSetUserMgr(new UserMgrFs(vReloaded, false, false));
    IUser vAlice = vReloaded.getUser("alice");
    // The name is the first name, a space, then the last name: updateUser was given nom Martin and
    // prenom Alice, which gives "Alice Martin".
    assertEquals("Alice Martin", vAlice.getName());
    assertTrue(vAlice.checkPassword("s3cret"));
    assertFalse(vAlice.checkPassword("wrong"));
    // Both digest formats verify: the PBKDF2 one written above and the older SHA one in the copied
    // admin file.
    assertTrue(vReloaded.getUser("admin").checkPassword("velvevo"));
    assertFalse(vReloaded.getUser("admin").checkPassword("wrong"));
    // An account with no folder gives null rather than an exception.
    assertNull(vReloaded.getUser("bob"));
  }

  @Test
  void aServiceDeclaredByItsLoaderTypeAnswersThroughItsDialogs(@TempDir Path pDir) throws Exception {
    WUnivers vUnivers = univers(pDir);
    // The loader is looked up by class name; a class that is not a service loader is refused with
    // an exception, as checked below.
    IWServiceLoader vLoader = HServicesMgr.hGetLoader("eu.velvevo.core.service.ping.SvcPingLoader");
    vLoader.hSetUnivers(vUnivers);
    load(vLoader, "<service code='ping' type='eu.velvevo.core.service.ping.SvcPingLoader'/>");
    IWService vPing = vUnivers.hGetService("ping");
    // The service's URN is its code under /u/.
    assertEquals("/u/ping", vPing.hGetUrn());
    assertThrows(Exception.class, () -> HServicesMgr.hGetLoader("java.lang.String"));

    SvcPingDialog vDialog = (SvcPingDialog) vPing.hNewDialog();
    HContextInteractif vContext = new HContextInteractif();
    vDialog.hSetContext(vContext);
    // hExecute returns the dialog to continue with; the default action stays on the same dialog,
    // and its result names the sender class.
    assertSame(vDialog, vDialog.hExecute());
    assertNull(vDialog.getError());
    assertEquals("SvcPingSender", vDialog.getDialogResult(null));

    // An unknown action code does not throw; the dialog records an error instead.
    vDialog.hSetCdAction("Unknown");
    vDialog.hExecute();
    assertNotNull(vDialog.getError());

    // GoTo hands over to the dialog of the service named by the url, which keeps the context.
    IWSDialog vFrom = vPing.hNewDialog();
    vFrom.hSetContext(vContext);
    vFrom.hSetCdAction("GoTo");
    vFrom.hSetParam("/u/ping?cdaction=Ping");
    IHDialog vTo = vFrom.hExecute();
    assertTrue(vTo instanceof SvcPingDialog && vTo != vFrom);
    assertSame(vFrom, vTo.hGetDialogPrec());
    assertSame(vContext, vTo.hGetContext());
    // A URN naming no service makes hExecute throw rather than return a dialog.
    vFrom.hSetParam("/u/none");
    assertThrows(Exception.class, vFrom::hExecute);
  }

  @Test
  void aUniverseFileIsLoadedThroughHUniversMgr(@TempDir Path pDir) throws Exception {
    // Bob's file has an empty acces element and no password, and the check below accepts any
    // password for him.
    Files.createDirectories(pDir.resolve("Acteur/ac/bob"));
    Files.write(pDir.resolve("Acteur/ac/bob/acdef.xml"), "<acteur compte='bob' version='1.0'><identite><nom>Bob</nom><prenom/><email/></identite><acces/></acteur>".getBytes(StandardCharsets.UTF_8));
    Files.write(pDir.resolve("more.xml"), "<services><service code='ping2' type='eu.velvevo.core.service.ping.SvcPingLoader'/></services>".getBytes(StandardCharsets.UTF_8));
    // Each part is declared by its loader type; the import element adds the services of more.xml,
    // which sits next to this file.
    Files.write(pDir.resolve("univers.xml"), ("<univers code='loaded' intitule='Loaded'>"
        + "<espace code='Acteur' type='com.velvevo.src.fs.basic.FsBasicSystemLoader' path='Acteur'/>"
        + "<usermgr type='com.velvevo.m.co.user.fs.HUserMgrFsLoader'/>"
        + "<executionFrame code='UiMoz' domaineUrl='http://host' webappPath='' servletAgentPath='/a' servletServicePath='/s'/>"
        + "<service code='ping' type='eu.velvevo.core.service.ping.SvcPingLoader'/>"
        + "<import href='more.xml'/>"
        + "</univers>").getBytes(StandardCharsets.UTF_8));
    // Loads the file and registers the universe under the given code, after which hGetUnivers
    // finds it; a code never registered throws.
    HUniversMgr.hGetUniversHandle("loaded", FsMiniFactory.newNodeFromPath(pDir.resolve("univers.xml").toString(), false));
    IWUnivers vUnivers = HUniversMgr.hGetUnivers("loaded");
    assertEquals("Loaded", vUnivers.hGetIntitule());
    assertNotNull(vUnivers.hGetService("ping2"));
    IExecFrame vFrame = vUnivers.getExecFrame("UiMoz");
    assertEquals("http://host/s/loaded/u/ping", vFrame.buildUrlService(vUnivers.hGetService("ping")));
    assertTrue(vUnivers.getUser("bob").checkPassword("any"));
    assertNull(vUnivers.getUser("nobody"));
    assertThrows(Exception.class, () -> HUniversMgr.hGetUnivers("unknown"));

    // Declared inside a file being parsed (the init file), the universe takes over its element.
    Files.write(pDir.resolve("init.xml"), "<initapplication><univers code='inline'><service code='ping' type='eu.velvevo.core.service.ping.SvcPingLoader'/></univers><after/></initapplication>".getBytes(StandardCharsets.UTF_8));
    ISrcNode vInit = FsMiniFactory.newNodeFromPath(pDir.resolve("init.xml").toString(), false);
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    // A one-element array lets the anonymous handler set a flag that the test reads after the
    // parse.
    boolean[] vAfter = {false};
    vReader.setContentHandler(new DefaultHandler() {
      @Override
      public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
        try {
          // The running reader and element are passed, so the universe reads this element's
          // content from the ongoing parse instead of opening the file again; the after flag
          // checks that control comes back to this handler for later elements.
          if (pLocalName.equals("univers")) HUniversMgr.hGetUniversHandle(pAtts.getValue("code"), vInit, new HSaxParsingEnCours(vReader, pUri, pLocalName, pQName, pAtts));
        } catch (Exception e) {
          // startElement may only throw SAXException, so a loading failure is wrapped in one.
          throw new SAXException(e);
        }
        vAfter[0] |= pLocalName.equals("after");
      }
    });
    vReader.parse(new InputSource(vInit.newInputStream(false)));
    HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    assertTrue(vAfter[0]);
    assertNotNull(HUniversMgr.hGetUnivers("inline").hGetService("ping"));
  }
}
