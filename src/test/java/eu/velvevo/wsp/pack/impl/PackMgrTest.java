/*
 * Tests the pack manager that PackMgrLoader builds from a packMgr element rooted in a temporary
 * folder. newPackMgr parses that element, attaches a resource manager without versions and only
 * then calls initPackMgr. Each test builds an in-memory zip containing a packdesc.xml and installs
 * it. The tests check install status, listing, storage on disk, lookup of types by key and
 * language, lookup of options by parent version, reloading by a fresh manager on the same folder,
 * uninstalling, and the refusal of a description with another format version. They also cover skin
 * classes and generators declared inside a type, and zips without folder entries.
 */
package eu.velvevo.wsp.pack.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.pack.IWspOptionDef;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.res.impl.ResMgrNoVersions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Packs installed from a zip by the pack manager its loader builds: the description is read, the
 * pack is listed and its types and options are found, it is found again by a new manager, and it
 * goes away when uninstalled.
 */
public class PackMgrTest {

  /**
   * A format-6 description with type doc in two languages (fr 1.2 and en 1.1) and one option,
   * review, that accepts a doc fr parent from 1.0 to 2.0; tests alter it with String.replace, so
   * the replaced substrings must stay exactly as written here.
   */
  public static final String PACKDESC = "<packdesc version='6' code='docPack' title='Documents'>"
      + "<wspTypeDef key='doc' lang='fr' version='1.2' title='Docs'/>"
      + "<wspTypeDef key='doc' lang='en' version='1.1' title='Docs'/>"
      + "<wspOptionDef key='review' version='1.0' parentKey='doc' parentLang='fr' parentMinVersion='1.0' parentMaxVersion='2.0' nature='opt'/>"
      + "</packdesc>";

  @TempDir
  Path fDir;

  /**
   * Each call makes a new manager on the same packs folder, so a second call sees the packs that
   * an earlier manager installed; the resource manager is set before initPackMgr runs.
   */
  IPackMgr newPackMgr() throws Exception {
    PackMgrLoader vLoader = new PackMgrLoader();
    // The pooled reader is returned in the finally block even when parsing fails.
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      vLoader.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader("<packMgr rootFolder='" + fDir.resolve("packs") + "'/>")));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
    IPackMgr vPackMgr = vLoader.getLoadedObject();
    ResMgrNoVersions vResMgr = new ResMgrNoVersions();
    vResMgr.initMgr(fDir.resolve("res").toFile());
    vPackMgr.setUpdtResMgr(vResMgr);
    vPackMgr.initPackMgr();
    return vPackMgr;
  }

  /**
   * Builds a zip with a single entry, packdesc.xml, holding pPackDesc in UTF-8; the stream is
   * closed before toByteArray, so the central directory is already written.
   */
  public static byte[] zip(String pPackDesc) throws Exception {
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    try (ZipOutputStream vZip = new ZipOutputStream(vOut)) {
      vZip.putNextEntry(new ZipEntry("packdesc.xml"));
      vZip.write(pPackDesc.getBytes(StandardCharsets.UTF_8));
      vZip.closeEntry();
    }
    return vOut.toByteArray();
  }

  @Test
  void installFindUninstall() throws Exception {
    IPackMgr vPackMgr = newPackMgr();
    IPack vPack = vPackMgr.installPack(new ByteArrayInputStream(zip(PACKDESC)), false);
    assertEquals(IPack.InstallStatus.installed, vPack.getInstallStatus());
    assertEquals(List.of(vPack), vPackMgr.listAllPacks(null));
    // An installed pack is unpacked under packs/<idPack>, with its description at the root of that
    // folder.
    assertTrue(Files.isRegularFile(fDir.resolve("packs").resolve(vPack.getIdPack()).resolve("packdesc.xml")));

    // Type préféré par la langue, puis option de ce type.
    assertEquals("en", vPackMgr.findWspTypeDef("doc", "en", ScVersion.UNDEFINED_VERSION, ScVersion.UNDEFINED_VERSION).getLang());
    IWspTypeDef vFr = vPackMgr.findWspTypeDef("doc", "fr", ScVersion.UNDEFINED_VERSION, ScVersion.UNDEFINED_VERSION);
    // The fr type has version 1.2, so its medium component is 2, which tells it apart from the en
    // type at 1.1.
    assertEquals(2, vFr.getVersion().getMediumVersion());
    // An unknown key gives null, also when no language is given.
    assertNull(vPackMgr.findWspTypeDef("other", null, ScVersion.UNDEFINED_VERSION, ScVersion.UNDEFINED_VERSION));
    // Parent version 1.2 lies within the option's 1.0 to 2.0 range for doc fr, so review is found.
    List<IWspOptionDef> vOptions = vPackMgr.findWspOptionDefForParent("doc", "fr", new ScVersion("1.2"));
    assertEquals(1, vOptions.size());
    assertEquals("review", vOptions.get(0).getKey());
    // The parent type's uri is built as key_lang_version, here "doc_fr_" followed by the fr
    // version.
    assertEquals("doc_fr_" + vFr.getVersion(), ((WspTypeDef) vOptions.get(0).findParent()).getUri());
    // Two results: one latest type per language, without the option, as the later test with false
    // and true confirms.
    assertEquals(2, vPackMgr.findLatestWspTypeDef().size());
    StringBuilder vJson = new StringBuilder();
    new JsonSerializer(vJson).val(vPack);
    assertTrue(vJson.toString().contains("\"code\":\"docPack\""), vJson.toString());

    // Un nouveau gestionnaire retrouve le pack installé.
    IPackMgr vReloaded = newPackMgr();
    // The fresh manager finds the pack and its types only through what the first one left in the
    // packs folder.
    assertNotNull(vReloaded.getPack(vPack.getIdPack()));
    assertNotNull(vReloaded.findWspTypeDef("doc", "fr", ScVersion.UNDEFINED_VERSION, ScVersion.UNDEFINED_VERSION));

    vPackMgr.uninstallPack(vPack);
    assertTrue(vPackMgr.listAllPacks(null).isEmpty());
    // Uninstalling empties the list and also deletes the pack's folder.
    assertFalse(Files.exists(fDir.resolve("packs").resolve(vPack.getIdPack())));

    // Une description d'une autre version n'est pas installée.
    IPack vBad = vPackMgr.installPack(new ByteArrayInputStream(zip(PACKDESC.replace("version='6'", "version='5'"))), false);
    // A format-5 description ends as installFailed, and the lookup below shows that none of its
    // types became findable.
    assertEquals(IPack.InstallStatus.installFailed, vBad.getInstallStatus());
    assertNull(vPackMgr.findWspTypeDef("doc", "fr", ScVersion.UNDEFINED_VERSION, ScVersion.UNDEFINED_VERSION));
  }

  @Test
  void packListsItsTypesWithSkinClassesAndGenerators() throws Exception {
    IPackMgr vPackMgr = newPackMgr();
    // Replaces the en type with one carrying skin class web:site, holding skins bleu (with key and
    // path) and brut (code only), plus generator site.
    IPack vPack = vPackMgr.installPack(new ByteArrayInputStream(zip(PACKDESC.replace("<wspTypeDef key='doc' lang='en' version='1.1' title='Docs'/>",
        "<wspTypeDef key='doc' lang='en' version='1.1' title='Docs'><skinClass class='web:site'><skin code='bleu' key='doc.skin.bleu' path='s'/>"
            + "<skin code='brut'/></skinClass><generator code='site' skinClass='web:site'/></wspTypeDef>"))), false);
    assertNull(vPack.isSystemPack());
    List<IWspTypeDef> vTypes = vPack.listWspTypeDef(null);
    // Three entries, because the listing holds both language types and also the review option.
    assertEquals(3, vTypes.size());
    IWspTypeDef vEn = vTypes.stream().filter(pType -> "en".equals(pType.getLang())).findFirst().get();
    assertEquals("web:site", vEn.getSkinClasses().get(0).getCode());
    assertEquals(List.of("bleu", "brut"), vEn.getSkinClasses().get(0).getSkinSets().stream().map(WspTypeDef.SkinSet::getCode).toList());
    // The key attribute of a skin is what getKeyRes returns.
    assertEquals("doc.skin.bleu", vEn.getSkinClasses().get(0).getSkinSets().get(0).getKeyRes());
    assertEquals("site", vEn.getGeneratorDefs().get(0).getCode());

    // Le pack qui porte un type, retrouvé parmi les packs ; aucun pour un type absent.
    assertEquals(vPack, vPackMgr.inPacks(pPack -> pPack.listWspTypeDef(null).stream().anyMatch(pType -> pType.getKey().equals("review")) ? pPack : null));
    assertNull(vPackMgr.inPacks(pPack -> pPack.listWspTypeDef(null).stream().anyMatch(pType -> pType.getKey().equals("other")) ? pPack : null));
    // Les dernières versions, options comprises sur demande.
    assertEquals(2, vPackMgr.findLatestWspTypeDef(false).size());
    assertEquals(3, vPackMgr.findLatestWspTypeDef(true).size());
  }

  @Test
  void packWhoseFoldersHaveNoEntryInstalled() throws Exception {
    // Writes res/doc/a.txt before packdesc.xml with no entries for the folders res/ and res/doc/;
    // each putNextEntry closes the previous entry.
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    try (ZipOutputStream vZip = new ZipOutputStream(vOut)) {
      for (String vName : new String[] { "res/doc/a.txt", "packdesc.xml" }) {
        vZip.putNextEntry(new ZipEntry(vName));
        vZip.write((vName.endsWith(".xml") ? PACKDESC : "a").getBytes(StandardCharsets.UTF_8));
      }
    }
    IPack vPack = newPackMgr().installPack(new ByteArrayInputStream(vOut.toByteArray()), false);
    assertEquals(IPack.InstallStatus.installed, vPack.getInstallStatus());
  }
}
