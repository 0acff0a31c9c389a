/*
 * Uses the same temporary repository setup as the other module tests, but writes doc.ss.xml and
 * the schema doc.rng into the system folder. Two items are then written through the source
 * streams: /a.doc.xml matches the schema and /b.doc.xml does not. The test makes no explicit save
 * call. It gets each item and reads its content problems through problems(), which turns the
 * problem iterator into a list of codes. The good item must have none, and the bad one must have
 * at least one, each of them the RelaxNG code.
 */
package com.velvevo.m.bdp.module.validng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.wsp.res.impl.ResMgr;
import eu.velvevo.wspfs.FsWspProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An item type whose save module runs a RelaxNG validation module: the schema is an item of the
 * system folder, and an item that does not match it is saved with the validator's errors.
 */
class HModuleValidRelaxNgTest {

  /**
   * The enregistrement element points to the module coded "save", whose genItem names "valid", so
   * the RelaxNG module runs as part of saving. The schema is referenced by sc:refUri
   * /~system/doc.rng, which is the doc.rng file written into the system folder.
   */
  static final String DOC_SS = "<itemType><bdp classSignature='doc'><identification codeModule='identif'/><enregistrement codeModule='save'/></bdp>"
      + "<module type='com.velvevo.m.bdp.module.identif.HModuleIdentifLoaderBase' code='identif' nomFichier='.*\\.doc\\.xml' certittudeResultat='2'/>"
      + "<module type='com.velvevo.m.bdp.module.validng.HModuleValidRelaxNgLoader' code='valid'>"
      + "<schema xmlns:sc='http://www.utc.fr/ics/scenari/v3/core' sc:refUri='/~system/doc.rng'/></module>"
      + "<module type='com.velvevo.m.bdp.module.save.HModuleSaveLoader' code='save'><genItem codeModule='valid'/></module>"
      + "</itemType>";

  /**
   * Accepts a doc element with exactly one title child holding text. For example,
   * <doc><title>A</title></doc> matches, while <doc><para/></doc> has no title and an extra para.
   */
  static final String RNG = "<element name='doc' xmlns='http://relaxng.org/ns/structure/1.0'><element name='title'><text/></element></element>";

  @TempDir
  Path fDir;

  /**
   * A null iterator counts as no problems. Codes are kept in iteration order, with duplicates.
   */
  static List<String> problems(IHItem pItem) throws Exception {
    List<String> vCodes = new ArrayList<>();
    for (Iterator<?> vIt = pItem.hGetContentProblems(); vIt != null && vIt.hasNext();) vCodes.add(((IHProblem) vIt.next()).hGetCode());
    return vCodes;
  }

  @Test
  void itemsAreValidatedAgainstTheSchemaWhenSaved() throws Exception {
    Path vSystem = Files.createDirectories(fDir.resolve("system"));
    // The relative source path requires the project root as the working directory.
    for (String vName : new String[] { "root.ss.xml", "file.ss.xml" }) Files.copy(Path.of("src/main/webapp/WEB-INF/repos/system", vName), vSystem.resolve(vName));
    Files.writeString(vSystem.resolve("doc.ss.xml"), DOC_SS);
    Files.writeString(vSystem.resolve("doc.rng"), RNG);
    FsWspProvider vProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    vRepos.wInitRepository(vProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), vSystem.toFile(), false, true, true);
    vProvider.createWsp("w", null, null);
    IHWorkspace vWsp = vRepos.getWsp("w", true);
    // Each pair holds a refUri and the XML content written to it.
    for (String[] vDoc : new String[][] { { "/a.doc.xml", "<doc><title>A</title></doc>" }, { "/b.doc.xml", "<doc><para/></doc>" } }) {
      SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vDoc[0]), new ByteArrayInputStream(vDoc[1].getBytes(StandardCharsets.UTF_8)));
    }

    IHItem vGood = vWsp.hGetItem("/a.doc.xml", null);
    // Checks that identification matched .*\.doc\.xml; otherwise the schema would not apply and an
    // empty problem list would prove nothing.
    assertEquals("/~system/doc.ss.xml", vGood.hGetItemType().getUri());
    // The message argument prints the codes if the assertion fails.
    assertTrue(problems(vGood).isEmpty(), problems(vGood).toString());
    List<String> vBad = problems(vWsp.hGetItem("/b.doc.xml", null));
    // Needed because allMatch on an empty stream is true, so the next line alone would pass with
    // no errors.
    assertFalse(vBad.isEmpty());
    // The number of validator errors is not fixed; only their code is checked.
    assertTrue(vBad.stream().allMatch("system.module.valid.relaxng"::equals), vBad.toString());
  }
}
