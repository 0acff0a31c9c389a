package com.velvevo.m.co.univers.wsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.classecomp.HClasseComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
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
 * test waits (is skipped) while they are not in the build.
 */
class InstancesAgentsTest {

  static final String LOADER_CONTENU = "com.velvevo.m.co.univers.wsp.HContenuMgrWspLoader";
  static final String LOADER_VALEUR = "com.velvevo.m.co.composant.valeur.HCompTypeLoaderValeur";

  @TempDir
  Path fDir;

  static void load(FragmentSaxHandlerBase pLoader, String pXml) throws Exception {
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      pLoader.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader(pXml)));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
  }

  static FsBasicSystem espace(Path pDir) throws Exception {
    FsBasicSystem vSystem = new FsBasicSystem();
    vSystem.initRoot(pDir.toString());
    return vSystem;
  }

  @Test
  void agentOfADeclaredInstanceAnswersItsValueAndTheInstanceIsSaved() throws Exception {
    Class<?> vLoaderClass = null;
    try {
      vLoaderClass = Class.forName(LOADER_CONTENU);
      Class.forName(LOADER_VALEUR);
    } catch (ClassNotFoundException e) {
      Assumptions.abort("Chain model not in the build yet: " + e.getMessage());
    }
    Path vSrc = Files.createDirectories(fDir.resolve("src"));
    Files.createDirectories(vSrc.resolve("fc"));
    Files.createDirectories(vSrc.resolve("co"));
    Files.write(vSrc.resolve("fc/_root.xml"), ("<valeur><intitule type='fixe'>Racine</intitule><exp type='fixe'>Bonjour</exp>"
        + "<valeur code='salut'><exp type='fixe'>Salut &amp; bienvenue</exp></valeur></valeur>").getBytes(StandardCharsets.UTF_8));
    Files.write(vSrc.resolve("co/demo.xml"), "<demo/>".getBytes(StandardCharsets.UTF_8));

    WUnivers vUnivers = new WUnivers("t");
    vUnivers.hSetEspace("Source", espace(vSrc));
    vUnivers.hSetEspace("Formations", espace(Files.createDirectories(fDir.resolve("formations"))));
    HClasseComposant vValeur = new HClasseComposant("valeur");
    vValeur.wSetLoaderClasse(LOADER_VALEUR);
    HClasseComposant vValeurAssoc = new HClasseComposant("valeur");
    vValeurAssoc.wSetLoaderClasse(LOADER_VALEUR);
    vValeurAssoc.wSetClasseComposantHebergeur(vValeur);
    vValeur.wAddClasseCompAssoc(vValeurAssoc);
    vUnivers.wAddClasseComposantPrincipal(vValeur);
    UniverseSubLoaderBase vContenu = (UniverseSubLoaderBase) vLoaderClass.getDeclaredConstructor().newInstance();
    vContenu.setUniverse(vUnivers);
    load(vContenu, "<contenumgr checkBsUpdates='false'><memoryMgr maxInMemComp='20'/></contenumgr>");
    HInstancesMgrWspLoader vInstances = new HInstancesMgrWspLoader();
    vInstances.setUniverse(vUnivers);
    load(vInstances, "<instancesmgr espace='Formations'><prescription id='p1' jeuFc='/fc' contenu='/co/demo.xml'/>"
        + "<instanceformation id='i1' prescriptionid='p1' intitule='Démo'/></instancesmgr>");

    assertNull(vUnivers.hGetInstancesMgr().hGetInstanceById("inconnue"));
    IWInstFormation vInstance = vUnivers.hGetInstancesMgr().hGetInstanceById("i1");
    IWAgent vRoot = vInstance.hGetAgentRoot();
    assertEquals("@_root", vRoot.hGetAgentPath());
    assertEquals("Racine", vRoot.hGetIntitule(null));
    assertNull(vRoot.hGetAgentParRef("inconnu"));
    IWAgent vAgent = vRoot.hGetAgentParRef("salut");
    assertEquals("@_root/salut", vAgent.hGetAgentPath());

    // The agent dialog, as the agent servlet runs it: execute, send its result, save the instance.
    IWADialog vDialog = vAgent.hNewDialog();
    IHDialog vResult = vDialog.hExecute();
    StringWriter vBody = new StringWriter();
    String[] vContentType = new String[1];
    HttpServletResponse vResp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
      if (m.getName().equals("getWriter")) return new PrintWriter(vBody);
      if (m.getName().equals("setContentType")) vContentType[0] = (String) a[0];
      return null;
    });
    ((ISenderHttpResponse) vResult.getDialogResult(null)).sendDialogResult(vResult, null, vResp);
    assertEquals("Salut & bienvenue", vBody.toString());
    assertTrue(vContentType[0].startsWith("text/plain"));
    vInstance.hSetEtat("vu", "1");
    vInstance.wSaveIfNecessary(vDialog);

    String vSaved = new String(Files.readAllBytes(fDir.resolve("formations/in/i1/instance.xml")), StandardCharsets.UTF_8);
    assertTrue(vSaved.contains("<salut"), vSaved);
    vUnivers.hGetInstancesMgr().wUnloadUnivers();
    IWInstFormation vReloaded = vUnivers.hGetInstancesMgr().hGetInstanceById("i1");
    assertNotSame(vInstance, vReloaded);
    assertEquals("1", vReloaded.hGetEtat("vu"));
    assertEquals("@_root/salut", vReloaded.hGetAgentParRef("salut").hGetAgentPath());
  }

  /** An output agent: its source (a file named by the sheet) through the sheet's two stylesheets, the second fed by the first. */
  @Test
  void outputAgentWritesItsSourceThroughItsStylesheets() throws Exception {
    Class<?> vLoaderClass = null;
    try {
      vLoaderClass = Class.forName(LOADER_CONTENU);
    } catch (ClassNotFoundException e) {
      Assumptions.abort("Chain model not in the build yet: " + e.getMessage());
    }
    Path vSrc = Files.createDirectories(fDir.resolve("src"));
    Files.createDirectories(vSrc.resolve("fc"));
    Files.createDirectories(vSrc.resolve("co"));
    Files.write(vSrc.resolve("fc/_root.xml"), ("<sortie><intitule type='fixe'>Liste</intitule><source type='fixe' mime='text/html' href='liste.xml'/>"
        + "<xsl href='tri.xsl'/><xsl href='html.xsl'/></sortie>").getBytes(StandardCharsets.UTF_8));
    Files.write(vSrc.resolve("fc/liste.xml"), "<l><i>poire</i><i>abricot</i><i>kiwi &amp; co</i></l>".getBytes(StandardCharsets.UTF_8));
    Files.write(vSrc.resolve("fc/tri.xsl"), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='/l'><l><xsl:for-each select='i'><xsl:sort select='.'/><xsl:copy-of select='.'/></xsl:for-each></l></xsl:template>"
        + "</xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
    Files.write(vSrc.resolve("fc/html.xsl"), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='xml' omit-xml-declaration='yes'/>"
        + "<xsl:template match='/l'><ul><xsl:for-each select='i'><li><xsl:value-of select='.'/></li></xsl:for-each></ul></xsl:template>"
        + "</xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
    Files.write(vSrc.resolve("co/demo.xml"), "<demo/>".getBytes(StandardCharsets.UTF_8));

    WUnivers vUnivers = new WUnivers("t");
    vUnivers.hSetEspace("Source", espace(vSrc));
    vUnivers.hSetEspace("Formations", espace(Files.createDirectories(fDir.resolve("formations"))));
    HClasseComposant vSortie = new HClasseComposant("sortie");
    vSortie.wSetLoaderClasse("com.velvevo.m.co.composant.sortie.HCompTypeLoaderSortie");
    vUnivers.wAddClasseComposantPrincipal(vSortie);
    UniverseSubLoaderBase vContenu = (UniverseSubLoaderBase) vLoaderClass.getDeclaredConstructor().newInstance();
    vContenu.setUniverse(vUnivers);
    load(vContenu, "<contenumgr checkBsUpdates='false'><memoryMgr maxInMemComp='20'/></contenumgr>");
    HInstancesMgrWspLoader vInstances = new HInstancesMgrWspLoader();
    vInstances.setUniverse(vUnivers);
    load(vInstances, "<instancesmgr espace='Formations'><prescription id='p1' jeuFc='/fc' contenu='/co/demo.xml'/>"
        + "<instanceformation id='i1' prescriptionid='p1'/></instancesmgr>");

    IWAgent vRoot = vUnivers.hGetInstancesMgr().hGetInstanceById("i1").hGetAgentRoot();
    assertEquals("Liste", vRoot.hGetIntitule(null));
    IHDialog vResult = vRoot.hNewDialog().hExecute();
    StringWriter vBody = new StringWriter();
    String[] vContentType = new String[1];
    HttpServletResponse vResp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
      if (m.getName().equals("getWriter")) return new PrintWriter(vBody);
      if (m.getName().equals("setContentType")) vContentType[0] = (String) a[0];
      return null;
    });
    ((ISenderHttpResponse) vResult.getDialogResult(null)).sendDialogResult(vResult, null, vResp);
    assertEquals("<ul><li>abricot</li><li>kiwi &amp; co</li><li>poire</li></ul>", vBody.toString().trim());
    assertTrue(vContentType[0].startsWith("text/html"), vContentType[0]);
  }
}
