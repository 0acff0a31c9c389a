/*
 * Tests that build a small universe on temporary folders and then drive the agents of instance i1.
 * The universe has a Source espace, holding behaviour sheets under fc and a content file under co,
 * and a Formations espace where instances and service data are written. Each test registers its
 * component classes and parses an XML configuration into the content-manager loader and then into
 * the instances-manager loader, through the pooled SAX reader. It then looks the instance up and
 * runs dialogs whose results are sent to a proxied HttpServletResponse, so the page text and
 * content type can be compared. Saves are checked by reading the written files, or by unloading
 * the instances manager so that the next lookup reads the instance back.
 */
package com.velvevo.m.co.univers.wsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.classecomp.HClasseComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.varprescription.WServiceVarPrescription;
import com.velvevo.m.co.univers.IWInstancesMgr;
import com.velvevo.m.co.univers.WUnivers;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.fs.basic.FsBasicSystem;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.universe.UniverseSubLoaderBase;
import eu.velvevo.universe.execframe.httpservlet.ISenderHttpResponse;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * An instance declared to the universe's instances manager, its agents built from the behaviour
 * sheets of the workspace content manager, and an agent dialog that answers with the agent's value.
 * The content manager and the component classes are named as the universe file names them: the
 * test is skipped when one of them is missing.
 */
class InstancesAgentsTest {

  /**
   * Resolved with Class.forName at run time: when the class is not on the classpath,
   * Assumptions.abort skips the test instead of failing it.
   */
  static final String LOADER_CONTENU = "com.velvevo.m.co.univers.wsp.HContenuMgrWspLoader";
  /**
   * Used as the loader of every "valeur" component class here; the first test also resolves it by
   * name so that a missing class aborts rather than fails.
   */
  static final String LOADER_VALEUR = "com.velvevo.m.co.composant.valeur.HCompTypeLoaderValeur";

  /**
   * JUnit gives each test its own empty folder, so the espaces, sheets and saved instances of one
   * test never meet those of another.
   */
  @TempDir
  Path fDir;

  /**
   * Borrows a reader from HPoolXmlReader, lets the loader install itself as the handler of the
   * root element, parses the string, and gives the reader back.
   */
  static void load(FragmentSaxHandlerBase pLoader, String pXml) throws Exception {
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      // Must come before parse, or the loader would not receive the root element's events.
      pLoader.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader(pXml)));
    } finally {
      // In finally, so that a parse that throws still returns the reader to the pool.
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
  }

  /**
   * A file-system espace rooted at the given folder; the universe refers to it by the name it is
   * given in hSetEspace, "Source" or "Formations".
   */
  static FsBasicSystem espace(Path pDir) throws Exception {
    FsBasicSystem vSystem = new FsBasicSystem();
    vSystem.initRoot(pDir.toString());
    return vSystem;
  }

  @Test
  void agentOfADeclaredInstanceAnswersItsValueAndTheInstanceIsSaved() throws Exception {
    // Starts as null only for definite assignment: abort throws, so past the catch the variable
    // always holds the loaded class.
    Class<?> vLoaderClass = null;
    try {
      vLoaderClass = Class.forName(LOADER_CONTENU);
      // Only checked for presence; the class is later named by string in wSetLoaderClasse.
      Class.forName(LOADER_VALEUR);
    } catch (ClassNotFoundException e) {
      Assumptions.abort("Chain model class missing: " + e.getMessage());
    }
    Path vSrc = Files.createDirectories(fDir.resolve("src"));
    Files.createDirectories(vSrc.resolve("fc"));
    Files.createDirectories(vSrc.resolve("co"));
    // The root sheet holds a fixed title and expression, plus a nested valeur with code 'salut';
    // the escaped &amp; is parsed to a single '&', which the page later shows as "Salut &
    // bienvenue".
    Files.write(vSrc.resolve("fc/_root.xml"), ("<valeur><intitule type='fixe'>Racine</intitule><exp type='fixe'>Bonjour</exp>"
        + "<valeur code='salut'><exp type='fixe'>Salut &amp; bienvenue</exp></valeur></valeur>").getBytes(StandardCharsets.UTF_8));
    // The content file that the prescription names with contenu='/co/demo.xml'; only its presence
    // matters here.
    Files.write(vSrc.resolve("co/demo.xml"), "<demo/>".getBytes(StandardCharsets.UTF_8));

    WUnivers vUnivers = new WUnivers("t");
    vUnivers.hSetEspace("Source", espace(vSrc));
    vUnivers.hSetEspace("Formations", espace(Files.createDirectories(fDir.resolve("formations"))));
    HClasseComposant vValeur = new HClasseComposant("valeur");
    vValeur.wSetLoaderClasse(LOADER_VALEUR);
    // The sheet nests a valeur inside a valeur: a second class of the same name, hosted by the
    // main one and added as its associate, is what the inner element is matched against.
    HClasseComposant vValeurAssoc = new HClasseComposant("valeur");
    vValeurAssoc.wSetLoaderClasse(LOADER_VALEUR);
    vValeurAssoc.wSetClasseComposantHebergeur(vValeur);
    vValeur.wAddClasseCompAssoc(vValeurAssoc);
    vUnivers.wAddClasseComposantPrincipal(vValeur);
    // Built by reflection from the name checked above, then cast so that setUniverse can be called
    // before it parses.
    UniverseSubLoaderBase vContenu = (UniverseSubLoaderBase) vLoaderClass.getDeclaredConstructor().newInstance();
    vContenu.setUniverse(vUnivers);
    // The content manager is loaded first, before the instances manager that needs it to build
    // agents from the sheets.
    load(vContenu, "<contenumgr checkBsUpdates='false'><memoryMgr maxInMemComp='20'/></contenumgr>");
    HInstancesMgrWspLoader vInstances = new HInstancesMgrWspLoader();
    vInstances.setUniverse(vUnivers);
    // Prescription p1 pairs the sheet set /fc with the content file; instance i1 points to it
    // through prescriptionid, and espace='Formations' names where instances are stored, which the
    // save below writes under formations/in/i1.
    load(vInstances, "<instancesmgr espace='Formations'><prescription id='p1' jeuFc='/fc' contenu='/co/demo.xml'/>"
        + "<instanceformation id='i1' prescriptionid='p1' intitule='Démo'/></instancesmgr>");

    // An unknown id gives null, not an exception.
    assertNull(vUnivers.hGetInstancesMgr().hGetInstanceById("inconnue"));
    IWInstFormation vInstance = vUnivers.hGetInstancesMgr().hGetInstanceById("i1");
    IWAgent vRoot = vInstance.hGetAgentRoot();
    // The root agent's path is "@" followed by the root sheet's name without ".xml".
    assertEquals("@_root", vRoot.hGetAgentPath());
    assertEquals("Racine", vRoot.hGetIntitule(null));
    assertNull(vRoot.hGetAgentParRef("inconnu"));
    // A child agent is found by the code of its element; its path adds "/salut" to the root's.
    IWAgent vAgent = vRoot.hGetAgentParRef("salut");
    assertEquals("@_root/salut", vAgent.hGetAgentPath());

    // The agent dialog, as the agent servlet runs it: execute, send its result, save the instance.
    IWADialog vDialog = vAgent.hNewDialog();
    // The agent's dialog is executed first; the object it returns carries the result that is sent
    // below.
    IHDialog vResult = vDialog.hExecute();
    StringWriter vBody = new StringWriter();
    // A one-element array, because the lambda can only capture effectively final locals yet must
    // hand the content type back.
    String[] vContentType = new String[1];
    // Only getWriter and setContentType are handled; every other method returns null, so the
    // sender is expected to rely on these two.
    HttpServletResponse vResp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
      if (m.getName().equals("getWriter")) return new PrintWriter(vBody);
      if (m.getName().equals("setContentType")) vContentType[0] = (String) a[0];
      return null;
    });
    ((ISenderHttpResponse) vResult.getDialogResult(null)).sendDialogResult(vResult, null, vResp);
    assertEquals("Salut & bienvenue", vBody.toString());
    // Compared with startsWith because a charset may follow the media type.
    assertTrue(vContentType[0].startsWith("text/plain"));
    // A state value is set before the save so that the reload below has something to check.
    vInstance.hSetEtat("vu", "1");
    vInstance.wSaveIfNecessary(vDialog);

    String vSaved = new String(Files.readAllBytes(fDir.resolve("formations/in/i1/instance.xml")), StandardCharsets.UTF_8);
    // The saved instance holds an element named after the agent code salut; the file content is
    // passed as the failure message.
    assertTrue(vSaved.contains("<salut"), vSaved);
    // Unloading drops the instances in memory, so the next lookup builds a new object from the
    // saved file, which assertNotSame confirms.
    vUnivers.hGetInstancesMgr().wUnloadUnivers();
    IWInstFormation vReloaded = vUnivers.hGetInstancesMgr().hGetInstanceById("i1");
    assertNotSame(vInstance, vReloaded);
    assertEquals("1", vReloaded.hGetEtat("vu"));
    assertEquals("@_root/salut", vReloaded.hGetAgentParRef("salut").hGetAgentPath());
  }

  /**
   * A state set twice on an instance (the first of two attributes and the last), then saved and read
   * back: the values set last; a save that fails (a value the serializer can't write) leaves the file
   * as it was.
   */
  @Test
  void stateSetTwiceIsSavedAndReadBack() throws Exception {
    HClasseComposant vValeur = new HClasseComposant("valeur");
    vValeur.wSetLoaderClasse(LOADER_VALEUR);
    // The instance is reached from the root agent that rootAgent builds, because this test keeps
    // no universe of its own.
    IWInstFormation vInstance = rootAgent(vValeur, "_root.xml", "<valeur><exp type='fixe'>Bonjour</exp></valeur>").hGetInstance();
    vInstance.hSetEtat("a", "1");
    vInstance.hSetEtat("b", "2");
    vInstance.wSaveIfNecessary();
    vInstance.hSetEtat("a", "3");
    vInstance.hSetEtat("b", "4");
    // The second save replaces the values of the first: a becomes 3 and b becomes 4.
    vInstance.wSaveIfNecessary();
    vInstance.hSetEtat("c", null);
    // A null state makes the save throw; after the reload a and b still read 3 and 4 and c is
    // absent, so the file kept the second save.
    assertThrows(Exception.class, vInstance::wSaveIfNecessary);

    // The instances manager is found through the prescription and its universe, the only path from
    // the instance to it.
    IWInstancesMgr vInstances = vInstance.hGetPrescription().hGetUnivers().hGetInstancesMgr();
    vInstances.wUnloadUnivers();
    IWInstFormation vReloaded = vInstances.hGetInstanceById("i1");
    assertNotSame(vInstance, vReloaded);
    assertEquals("3", vReloaded.hGetEtat("a"));
    assertEquals("4", vReloaded.hGetEtat("b"));
    assertNull(vReloaded.hGetEtat("c"));
  }

  /** The root agent of instance i1, its behaviour sheets in fc (sheet _root.xml and files) of the given main component class. */
  IWAgent rootAgent(HClasseComposant pClasse, String... pFcFiles) throws Exception {
    // Same checks as the first test, except that only the content-manager loader is resolved; the
    // component classes come from the caller.
    Class<?> vLoaderClass = null;
    try {
      vLoaderClass = Class.forName(LOADER_CONTENU);
    } catch (ClassNotFoundException e) {
      Assumptions.abort("Chain model class missing: " + e.getMessage());
    }
    Path vSrc = Files.createDirectories(fDir.resolve("src"));
    Files.createDirectories(vSrc.resolve("fc"));
    Files.createDirectories(vSrc.resolve("co"));
    // pFcFiles alternates file names and contents, so the loop steps by two: ("_root.xml", xml)
    // writes one file; an odd count would throw ArrayIndexOutOfBoundsException.
    for (int i = 0; i < pFcFiles.length; i += 2) Files.write(vSrc.resolve("fc/" + pFcFiles[i]), pFcFiles[i + 1].getBytes(StandardCharsets.UTF_8));
    Files.write(vSrc.resolve("co/demo.xml"), "<demo/>".getBytes(StandardCharsets.UTF_8));
    WUnivers vUnivers = new WUnivers("t");
    vUnivers.hSetEspace("Source", espace(vSrc));
    vUnivers.hSetEspace("Formations", espace(Files.createDirectories(fDir.resolve("formations"))));
    // The caller must have attached any associate classes to pClasse before this call.
    vUnivers.wAddClasseComposantPrincipal(pClasse);
    UniverseSubLoaderBase vContenu = (UniverseSubLoaderBase) vLoaderClass.getDeclaredConstructor().newInstance();
    vContenu.setUniverse(vUnivers);
    load(vContenu, "<contenumgr checkBsUpdates='false'><memoryMgr maxInMemComp='20'/></contenumgr>");
    HInstancesMgrWspLoader vInstances = new HInstancesMgrWspLoader();
    vInstances.setUniverse(vUnivers);
    // Same configuration as the first test, without the intitule attribute.
    load(vInstances, "<instancesmgr espace='Formations'><prescription id='p1' jeuFc='/fc' contenu='/co/demo.xml'/>"
        + "<instanceformation id='i1' prescriptionid='p1'/></instancesmgr>");
    return vUnivers.hGetInstancesMgr().hGetInstanceById("i1").hGetAgentRoot();
  }

  /** The page that an agent's dialog answers, and its content type. */
  static String[] page(IWAgent pAgent) throws Exception {
    // Runs a new dialog of the agent and sends its result through a proxied response, as the first
    // test does.
    IHDialog vResult = pAgent.hNewDialog().hExecute();
    StringWriter vBody = new StringWriter();
    String[] vContentType = new String[1];
    // Static context, so the class loader comes from the class literal rather than getClass().
    HttpServletResponse vResp = (HttpServletResponse) Proxy.newProxyInstance(InstancesAgentsTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
      if (m.getName().equals("getWriter")) return new PrintWriter(vBody);
      if (m.getName().equals("setContentType")) vContentType[0] = (String) a[0];
      return null;
    });
    ((ISenderHttpResponse) vResult.getDialogResult(null)).sendDialogResult(vResult, null, vResp);
    // The body is trimmed, so surrounding whitespace plays no part in comparisons.
    return new String[] {vBody.toString().trim(), vContentType[0]};
  }

  /** An output agent: its source (a file named by the sheet) through the sheet's two stylesheets, the second fed by the first. */
  @Test
  void outputAgentWritesItsSourceThroughItsStylesheets() throws Exception {
    HClasseComposant vSortie = new HClasseComposant("sortie");
    vSortie.wSetLoaderClasse("com.velvevo.m.co.composant.sortie.HCompTypeLoaderSortie");
    IWAgent vRoot = rootAgent(vSortie,
        "_root.xml", "<sortie><intitule type='fixe'>Liste</intitule><source type='fixe' mime='text/html' href='liste.xml'/>"
            + "<xsl href='tri.xsl'/><xsl href='html.xsl'/></sortie>",
        "liste.xml", "<l><i>poire</i><i>abricot</i><i>kiwi &amp; co</i></l>",
        "tri.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/l'><l><xsl:for-each select='i'><xsl:sort select='.'/><xsl:copy-of select='.'/></xsl:for-each></l></xsl:template>"
            + "</xsl:stylesheet>",
        "html.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:output method='xml' omit-xml-declaration='yes'/>"
            + "<xsl:template match='/l'><ul><xsl:for-each select='i'><li><xsl:value-of select='.'/></li></xsl:for-each></ul></xsl:template>"
            + "</xsl:stylesheet>");
    assertEquals("Liste", vRoot.hGetIntitule(null));
    String[] vPage = page(vRoot);
    // tri.xsl sorts the items by text, giving abricot, "kiwi & co", poire; html.xsl turns them
    // into li elements, and XML output writes the '&' back as &amp;.
    assertEquals("<ul><li>abricot</li><li>kiwi &amp; co</li><li>poire</li></ul>", vPage[0]);
    // The content type comes from the mime attribute of the sheet's source.
    assertTrue(vPage[1].startsWith("text/html"), vPage[1]);
  }

  /** A 'resultat-dynamique' expression: the value of the agent it names, resolved from the agent that computes it; an unknown one gives nothing. */
  @Test
  void dynamicResultDataAnswersTheNamedAgentsResult() throws Exception {
    HClasseComposant vValeur = new HClasseComposant("valeur");
    vValeur.wSetLoaderClasse(LOADER_VALEUR);
    HClasseComposant vValeurAssoc = new HClasseComposant("valeur");
    vValeurAssoc.wSetLoaderClasse(LOADER_VALEUR);
    vValeurAssoc.wSetClasseComposantHebergeur(vValeur);
    vValeur.wAddClasseCompAssoc(vValeurAssoc);
    // The root's expression names the child salut; the child "vide" names an agent that does not
    // exist.
    IWAgent vRoot = rootAgent(vValeur, "_root.xml", "<valeur><exp type='resultat-dynamique'>agent=salut</exp>"
        + "<valeur code='salut'><exp type='fixe'>Salut &amp; bienvenue</exp></valeur>"
        + "<valeur code='vide'><exp type='resultat-dynamique'>agent=inconnu</exp></valeur></valeur>");
    // The root answers its child's value, "Salut & bienvenue".
    assertEquals("Salut & bienvenue", page(vRoot)[0]);
    // An unknown agent name gives an empty page, not an error.
    assertEquals("", page(vRoot.hGetAgentParRef("vide"))[0]);
  }

  /**
   * A variable agent answers the value that its management service of the prescription holds: the
   * variable's default, then the value recorded by the service's dialog (Enreg, "urn,value", saved in
   * the Formations espace); Editer hands over to the editing service; a param without urn is refused.
   */
  @Test
  void variableAnswersTheValueOfItsPrescriptionService() throws Exception {
    HClasseComposant vClasse = new HClasseComposant("variable");
    vClasse.wSetLoaderClasse("com.velvevo.m.co.composant.variable.HCompTypeLoaderVariable");
    // The sheet names "vars" as both its management and its editing service, and gives "rouge" as
    // the default.
    IWAgent vRoot = rootAgent(vClasse, "_root.xml", "<variable><servicegestion type='fixe'>vars</servicegestion>"
        + "<serviceedition type='fixe'>vars</serviceedition><valeurdefaut type='fixe'>rouge</valeurdefaut></variable>");
    // The service is built by hand, with the publication URL and the code "vars" that the sheet
    // names, and initialised on the instance's prescription.
    WServiceVarPrescription vService = new WServiceVarPrescription();
    vService.wSetUrlPublication("/p/p1/vars/");
    vService.wInit(vRoot.hGetInstance().hGetPrescription(), "vars");
    // No value has been recorded yet, so the default is answered.
    assertEquals("rouge", page(vRoot)[0]);

    IWSDialog vDialog = vService.hNewDialog();
    vDialog.hSetCdAction("Enreg");
    // The parameter is the agent path, a comma, and then the value; only the first comma splits,
    // so "@_root,vert, clair" records "vert, clair" for @_root.
    vDialog.hSetParam("@_root,vert, clair");
    vDialog.hExecute();
    assertEquals("vert, clair", page(vRoot)[0]);
    // Recording writes the variables to formations/p/p1/vars/variables.obj.
    assertTrue(Files.size(fDir.resolve("formations/p/p1/vars/variables.obj")) > 0);

    vDialog = vService.hNewDialog();
    vDialog.hSetCdAction("Editer");
    vDialog.hSetParam("@_root");
    IHDialog vEdition = vDialog.hExecute();
    // Editer returns a dialog other than the one executed, which still belongs to the same
    // service.
    assertNotSame(vDialog, vEdition);
    assertSame(vService, ((IWSDialog) vEdition).hGetService());

    IWSDialog vBad = vService.hNewDialog();
    vBad.hSetCdAction("Enreg");
    // "vert" has no comma and so no agent path, and executing it throws.
    vBad.hSetParam("vert");
    assertThrows(Exception.class, vBad::hExecute);
  }
}
