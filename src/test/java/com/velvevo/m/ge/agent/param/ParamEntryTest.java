/*
 * Builds a universe on temporary folders with a valeur main class and two associate classes hosted
 * by it: paramText for text parameters and paramPage for a page that saves several parameters at
 * once. The loaders are named directly, so the test does not skip when they are missing. It
 * follows one parameter through its dialog, a customised value, a save with an unload and reload,
 * the removal of the value, and finally a Save action of the page.
 */
package com.velvevo.m.ge.agent.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.classecomp.HClasseComposant;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.univers.WUnivers;
import com.velvevo.m.co.univers.wsp.HContenuMgrWspLoader;
import com.velvevo.m.co.univers.wsp.HInstancesMgrWspLoader;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.fs.basic.FsBasicSystem;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Text parameters of an instance, loaded from a behaviour sheet by the paramText loader: a parameter answers its
 * sheet's default until the instance customises it, keeps the customised value over a save and reload of the
 * instance, and goes back to the default when the value is removed.
 */
class ParamEntryTest {

  /**
   * A new empty folder for each test; the Source and Formations espaces both live under it.
   */
  @TempDir
  Path fDir;

  /**
   * Borrows a pooled reader, lets the loader handle the root element, parses the text, and returns
   * the reader even when parsing throws.
   */
  static void load(FragmentSaxHandlerBase pLoader, String pXml) throws Exception {
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      pLoader.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader(pXml)));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
  }

  /**
   * A file-system espace rooted at the folder; the universe refers to it by the name given in
   * hSetEspace.
   */
  static FsBasicSystem espace(Path pDir) throws Exception {
    FsBasicSystem vSystem = new FsBasicSystem();
    vSystem.initRoot(pDir.toString());
    return vSystem;
  }

  @Test
  void textParameterAnswersItsDefaultUntilCustomisedAndKeepsItsValueInTheInstance() throws Exception {
    // Here vSrc is the fc folder itself, so the root sheet is written directly inside it.
    Path vSrc = Files.createDirectories(fDir.resolve("src/fc"));
    Files.createDirectories(fDir.resolve("src/co"));
    // titre has a default and an error text, auteur has only a default, and page is the paramPage
    // element.
    Files.write(vSrc.resolve("_root.xml"), ("<valeur><exp type='fixe'>Racine</exp>"
        + "<paramText code='titre'><valDefaut type='fixe'>Sans titre</valDefaut><erreur type='fixe'>Titre trop long</erreur></paramText>"
        + "<paramText code='auteur'><valDefaut type='fixe'>Anonyme</valDefaut></paramText><paramPage code='page'/></valeur>").getBytes(StandardCharsets.UTF_8));
    Files.write(fDir.resolve("src/co/demo.xml"), "<demo/>".getBytes(StandardCharsets.UTF_8));
    WUnivers vUnivers = new WUnivers("t");
    vUnivers.hSetEspace("Source", espace(fDir.resolve("src")));
    vUnivers.hSetEspace("Formations", espace(Files.createDirectories(fDir.resolve("formations"))));
    HClasseComposant vValeur = new HClasseComposant("valeur");
    vValeur.wSetLoaderClasse("com.velvevo.m.co.composant.valeur.HCompTypeLoaderValeur");
    HClasseComposant vParam = new HClasseComposant("paramText");
    vParam.wSetLoaderClasse("com.velvevo.m.ge.composant.param.text.HCompTypeLoaderParamText");
    // Each associate class is hosted by valeur and added to it, so paramText and paramPage
    // elements inside a valeur sheet are matched.
    vParam.wSetClasseComposantHebergeur(vValeur);
    vValeur.wAddClasseCompAssoc(vParam);
    HClasseComposant vPage = new HClasseComposant("paramPage");
    vPage.wSetLoaderClasse("com.velvevo.m.ge.composant.param.HCompTypeLoaderParamPage");
    vPage.wSetClasseComposantHebergeur(vValeur);
    vValeur.wAddClasseCompAssoc(vPage);
    vUnivers.wAddClasseComposantPrincipal(vValeur);
    // The content manager must be loaded before the instances manager that builds agents from the
    // sheets.
    HContenuMgrWspLoader vContenu = new HContenuMgrWspLoader();
    vContenu.setUniverse(vUnivers);
    load(vContenu, "<contenumgr checkBsUpdates='false'><memoryMgr maxInMemComp='20'/></contenumgr>");
    HInstancesMgrWspLoader vInstances = new HInstancesMgrWspLoader();
    vInstances.setUniverse(vUnivers);
    load(vInstances, "<instancesmgr espace='Formations'><prescription id='p1' jeuFc='/fc' contenu='/co/demo.xml'/>"
        + "<instanceformation id='i1' prescriptionid='p1'/></instancesmgr>");

    IWInstFormation vInstance = vUnivers.hGetInstancesMgr().hGetInstanceById("i1");
    // The parameter agent is found by its code directly from the instance.
    HAgentParamEntry vTitre = (HAgentParamEntry) vInstance.hGetAgentParRef("titre");
    HDialogParamEntry vDialog = (HDialogParamEntry) vTitre.hNewDialog();
    // Before any value is set, the dialog answers the sheet's default, is not personalised, and
    // gives the erreur text as its error.
    assertEquals("Sans titre", vDialog.hGetParamValue());
    assertFalse(vDialog.hIsPersonnalized());
    assertEquals("Titre trop long", vDialog.hGetParamError());

    vTitre.hSetValue("Mon titre");
    // After hSetValue the agent computes the customised value, while the default stays reachable
    // through hGetParamDefaultValue.
    assertEquals("Mon titre", ((IWAgentComputor) vTitre).computeAsString(vDialog, null));
    assertEquals("Sans titre", vDialog.hGetParamDefaultValue());
    assertTrue(vDialog.hIsPersonnalized());
    vInstance.wSaveIfNecessary(vDialog);
    // Unloading forces the next lookup to read the instance from the saved file.
    vUnivers.hGetInstancesMgr().wUnloadUnivers();
    IWInstFormation vReloaded = vUnivers.hGetInstancesMgr().hGetInstanceById("i1");
    HAgentParamEntry vTitre2 = (HAgentParamEntry) vReloaded.hGetAgentParRef("titre");
    // The value read from the reloaded agent is the one saved before the unload.
    assertEquals("Mon titre", vTitre2.hGetParamValue(vDialog));
    // auteur was never set, so it still answers its default.
    assertEquals("Anonyme", ((HAgentParamEntry) vReloaded.hGetAgentParRef("auteur")).hGetParamValue(vDialog));

    // Removing the value brings back the default and clears the personalised flag.
    vTitre2.hRemoveValue();
    assertEquals("Sans titre", vTitre2.hGetParamValue(vDialog));
    assertFalse(vTitre2.hIsPersonnalized());

    // The page saves "code<TAB>value<TAB>" pairs; the last value may end the text without its tab.
    HDialogParamPage vPage2 = (HDialogParamPage) vReloaded.hGetAgentParRef("page").hNewDialog();
    vPage2.hSetCdAction("Save");
    // One pair, "titre" then a tab then "Page", with no tab after the last value.
    vPage2.hSetParam("titre\tPage");
    // Runs the Save action on another thread and fails the test if it has not returned within ten
    // seconds.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> vPage2.hExecute());
    // The page's Save action sets titre on the reloaded instance, which vTitre2 now reads.
    assertEquals("Page", vTitre2.hGetParamValue(vDialog));
  }
}
