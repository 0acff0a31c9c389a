/*
 * Tests WspTypeInst as it is read from and written to the xml of a workspace type with options,
 * and as it is written to JSON. It checks that a missing uri is taken from the key and that
 * versions come back in three-part form. It checks that isSameWspType compares options by uri
 * regardless of their order. The last tests create workspaces through FsWspProvider with a given
 * meta stream and load them with HRepositoryFs2. They check that the type and its options, nested
 * ones included, are what the repository reads.
 */
package eu.velvevo.wsp.repos.wsptype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.wsp.repos.wspmeta.WspMeta;
import eu.velvevo.wsp.res.impl.ResMgr;
import eu.velvevo.wspfs.FsWspProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A workspace type with its options, read from the xml of a .wspmeta and written back.
 */
class WspTypeInstTest {

  /**
   * Single quotes and an escaped ampersand on input; review has a uri and a version, draft only a
   * key, so the written form shows which attributes are derived.
   */
  static final String XML = "<wspType uri='doc_fr_1.2' key='doc' lang='fr' title='Docs &amp; co' version='1.2'>"
      + "<wspOption uri='review_1.0' key='review' version='1.0'/>"
      + "<wspOption key='draft'/>"
      + "</wspType>";

  /**
   * Serializes through an XmlWriterAppendable into a StringBuilder, so results can be compared as
   * plain strings.
   */
  static String xml(IWspTypeInst pType) throws Exception {
    StringBuilder vSb = new StringBuilder();
    pType.writeXml(new XmlWriterAppendable(vSb));
    return vSb.toString();
  }

  @Test
  void aTypeAndItsOptionsAreReadAndWrittenBack() throws Exception {
    WspTypeInst vType = WspTypeInst.parseWspType(XML);
    assertEquals("doc_fr_1.2", vType.getUri());
    assertEquals("doc", vType.getKey());
    assertEquals("fr", vType.getLang());
    assertEquals("Docs & co", vType.getTitle());
    // The version "1.2" comes back normalised to three parts, 1.2.000.
    assertEquals("1.2.000", vType.getVersion().toString());
    assertFalse(vType.isOption());
    assertEquals(2, vType.getOptions().size());
    // Options keep document order, so index 1 is draft.
    IWspTypeRef vDraft = vType.getOptions().get(1);
    assertTrue(vDraft.isOption());
    // Without uri, the key identifies the option.
    assertEquals("draft", vDraft.getUri());
    // The resource key is the key followed by ".wsp".
    assertEquals("draft.wsp", vDraft.getWspTypeKeyRes());

    String vXml = xml(vType);
    // On output, quotes become double, the ampersand is escaped again, versions are three-part,
    // and draft gains uri="draft"; attributes absent on input stay absent.
    assertEquals("<wspType uri=\"doc_fr_1.2\" key=\"doc\" lang=\"fr\" title=\"Docs &amp; co\" version=\"1.2.000\">"
        + "<wspOption uri=\"review_1.0\" key=\"review\" version=\"1.0.000\"/><wspOption uri=\"draft\" key=\"draft\"/></wspType>", vXml);
    // What is written reads back as the same type, so writing and parsing round-trip.
    assertTrue(WspTypeInst.parseWspType(vXml).isSameWspType(vType));
    // A type without options is a single element.
    assertEquals("<wspType uri=\"t\" key=\"t\"/>", xml(WspTypeInst.parseWspType("<wspType key='t'/>")));
    // A root element other than wspType gives null.
    assertNull(WspTypeInst.parseWspType("<other key='t'/>"));

    StringBuilder vJson = new StringBuilder();
    IJsonSerializer vSer = new JsonSerializer(vJson);
    vType.writeJson(vSer);
    // The JSON wraps the type in a wspType member whose first fields are isOption then key;
    // options follow under wspOptions with isOption true.
    assertTrue(vJson.toString().startsWith("{\"wspType\":{\"isOption\":false,\"key\":\"doc\""), vJson.toString());
    assertTrue(vJson.toString().contains("\"wspOptions\":[{\"isOption\":true,\"key\":\"review\""), vJson.toString());
  }

  @Test
  void optionsCompareByUriInAnyOrder() throws Exception {
    WspTypeInst vType = WspTypeInst.parseWspType(XML);
    WspTypeInst vBare = WspTypeInst.parseWspType("<wspType uri='doc_fr_1.2' key='doc'/>");
    // create copies the bare type with the given options; both options in swapped order still
    // match the parsed type.
    IWspTypeInst vSwapped = WspTypeInst.create(vBare, List.of(vType.getOptions().get(1), vType.getOptions().get(0)));
    assertTrue(vSwapped.isSameWspType(vType));
    // Same uri, but no options against two, so the types differ.
    assertFalse(vBare.isSameWspType(vType));
    // A null option list matches a type without options.
    assertTrue(WspTypeInst.create(vBare, null).isSameWspType(vBare));
    // Replacing draft with an unrelated x type makes the option sets differ, even with review
    // kept.
    IWspTypeInst vOther = WspTypeInst.create(vBare, List.of(vType.getOptions().get(0), WspTypeInst.parseWspType("<wspType key='x'/>")));
    assertFalse(vOther.isSameWspType(vType));
  }

  @Test
  void theWspMetaIsTheTypeThatTheRepositoryReads(@TempDir Path pDir) throws Exception {
    WspMeta vMeta = new WspMeta();
    // The WspMeta's xml is what the new workspace receives as its meta stream.
    vMeta.setWspType(WspTypeInst.parseWspType(XML));
    StringBuilder vSb = new StringBuilder();
    vMeta.writeXml(new XmlWriterAppendable(vSb));

    FsWspProvider vProvider = new FsWspProvider(pDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(pDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    // The data folder is wsps/.repos and the system folder is a path relative to the working
    // directory, so the test must run from the project root.
    vRepos.wInitRepository(vProvider, vResMgr, null, pDir.resolve("wsps/.repos").toFile(), new File("src/main/webapp/WEB-INF/repos/system"), false, true, true);
    vProvider.createWsp("w", null, new ByteArrayInputStream(vSb.toString().getBytes(StandardCharsets.UTF_8)));

    // The repository reads the type when it loads the workspace.
    vRepos.getWsp("w", true);
    // The workspace must be loaded first; its handler then gives the type the repository built
    // from the meta.
    eu.velvevo.wsp.repos.wsptype.WspType vLoaded = (eu.velvevo.wsp.repos.wsptype.WspType) vRepos.getWspHandler("w", true).getWspType();
    assertEquals("doc_fr_1.2", vLoaded.getUri());
    assertEquals("doc", vLoaded.getKey());
    // The repository keeps the version that was parsed from the meta.
    assertEquals(vMeta.getWspType().getVersion(), vLoaded.getWspVersion());
    assertEquals(2, vLoaded.getOptions().size());
    assertEquals("review", vLoaded.getOptions().get(0).getKey());
  }

  @Test
  void anOptionInsideAnOptionIsReadUnderItsParent(@TempDir Path pDir) throws Exception {
    FsWspProvider vProvider = new FsWspProvider(pDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(pDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    vRepos.wInitRepository(vProvider, vResMgr, null, pDir.resolve("wsps/.repos").toFile(), new File("src/main/webapp/WEB-INF/repos/system"), false, true, true);
    // Option b is nested inside option a rather than being a direct child of the type.
    String vMeta = "<wspType uri='doc_1.0' key='doc' version='1.0'><wspOption uri='a_1.0' key='a'><wspOption uri='b_1.0' key='b'/></wspOption></wspType>";
    vProvider.createWsp("w", null, new ByteArrayInputStream(vMeta.getBytes(StandardCharsets.UTF_8)));

    vRepos.getWsp("w", true);
    eu.velvevo.wsp.repos.wsptype.WspType vLoaded = (eu.velvevo.wsp.repos.wsptype.WspType) vRepos.getWspHandler("w", true).getWspType();
    assertEquals("doc", vLoaded.getKey());
    assertEquals(1, vLoaded.getOptions().size());
    assertEquals("a", vLoaded.getOptions().get(0).getKey());
    assertEquals("b", vLoaded.getOptions().get(0).getOptions().get(0).getKey());
    // b stays under a and is not flattened into the type's own options, which number one.
    assertEquals(1, vLoaded.getOptions().get(0).getOptions().size());
  }
}
