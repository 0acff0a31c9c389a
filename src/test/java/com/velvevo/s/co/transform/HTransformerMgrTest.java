package com.velvevo.s.co.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velvevo.m.co.ant.TransformTask;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.s.co.transform.zip.HTransformerZip;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Transformers registered with HTransformerMgr as the init file does (a jeuTransformations without
 * code is the default manager; each transformation gives a code and a class), then reached by the
 * transform parameters of a source, of the Ant task, or of the manager itself.
 */
class HTransformerMgrTest {

  @TempDir
  Path fDir;

  File fZip;

  /** Le manager par défaut du programme (déclaré par son fichier d'initialisation), remis après chaque test. */
  IHTransformMgr fProgramMgr;

  static final String LISTING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<zip><entry name=\"a.txt\" size=\"3\"/><entry name=\"d/\"/><entry name=\"d/b.xml\" size=\"9\"/></zip>";

  @BeforeEach
  void setUp() throws Exception {
    fProgramMgr = HTransformerMgr.hGetTransformerMgr(null);
    HTransformerMgr.hSetTransformerMgr(null, null);
    fZip = fDir.resolve("pack.zip").toFile();
    try (ZipOutputStream vZip = new ZipOutputStream(new FileOutputStream(fZip))) {
      xEntry(vZip, "a.txt", "abc");
      xEntry(vZip, "d/", null);
      xEntry(vZip, "d/b.xml", "<b>é</b>");
    }
  }

  @AfterEach
  void tearDown() {
    HTransformerMgr.hSetTransformerMgr(null, fProgramMgr);
  }

  static void xEntry(ZipOutputStream pZip, String pName, String pContent) throws Exception {
    pZip.putNextEntry(new ZipEntry(pName));
    if (pContent != null) pZip.write(pContent.getBytes(StandardCharsets.UTF_8));
    pZip.closeEntry();
  }

  /** Same steps as the init file's transformation element: the class is named, then coded. */
  static IHTransformer xRegister(String pCode, String pType) throws Exception {
    IHTransformMgr vMgr = HTransformerMgr.hGetTransformerMgr(null);
    if (vMgr == null) {
      vMgr = new HTransformerMgr();
      HTransformerMgr.hSetTransformerMgr(null, vMgr);
    }
    IHTransformer vTransformer = (IHTransformer) Class.forName(pType).getDeclaredConstructor().newInstance();
    vTransformer.wSetCode(pCode);
    vMgr.hSetTransformer(vTransformer);
    return vTransformer;
  }

  static String xRead(IHStream pStream) throws Exception {
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    pStream.hWriteIn(vOut);
    pStream.hClose();
    return vOut.toString("UTF-8");
  }

  /** The source is transformed by the transformer its parameters name: a zip lists its entries. */
  @Test
  void sourceIsTransformedByTheRegisteredTransformer() throws Exception {
    xRegister("zip", HTransformerZip.class.getName());
    IHSource vSrc = new HSourceFs(null, fDir.toString()).hFindSource("pack.zip");

    assertEquals(LISTING, xRead(vSrc.hTransform(HTransformParams.hNewParamsTransformByQueryString("transform=zip", "UTF-8"))));
    // The other parameters reach the transformer: one entry is extracted.
    assertEquals("<b>é</b>", xRead(vSrc.hTransform(HTransformParams.hNewParamsTransformByQueryString("?transform=zip&path=d%2Fb.xml", "UTF-8"))));
    // An element without '=' (here the empty one after a trailing '&') is kept, with an empty key.
    assertEquals("<b>é</b>", xRead(vSrc.hTransform(HTransformParams.hNewParamsTransformByQueryString("?transform=zip&path=d%2Fb.xml&", "UTF-8"))));
    // A leading '&' is skipped as a '?' is.
    assertEquals("<b>é</b>", xRead(vSrc.hTransform(HTransformParams.hNewParamsTransformByQueryString("&transform=zip&path=d%2Fb.xml", "UTF-8"))));
  }

  /** The type selects by code, the first registered of a code wins; an unknown type finds none. */
  @Test
  void transformTypeSelectsTheFirstTransformerOfItsCode() throws Exception {
    IHTransformer vZip = xRegister("zip", HTransformerZip.class.getName());
    xRegister("zip", HTransformerZip.class.getName());
    IHTransformer vList = xRegister("list", HTransformerZip.class.getName());
    IHTransformMgr vMgr = HTransformerMgr.hGetTransformerMgr(null);

    assertSame(vZip, vMgr.hGetTransformer(HTransformParams.hNewParamsTransformByQueryString("path=x&transform=zip", "UTF-8")));
    assertSame(vList, vMgr.hGetTransformer(HTransformParams.hNewParamsTransformOfType("list")));
    assertNull(vMgr.hGetTransformer(HTransformParams.hNewParamsTransformOfType("xsl")));
    assertNull(new HSourceFs(null, fZip.getPath()).hTransform(HTransformParams.hNewParamsTransformOfType("xsl")));
    // Without a transform type there are no transform parameters at all.
    assertNull(HTransformParams.hNewParamsTransformByQueryString("path=x", "UTF-8"));
  }

  /** The Ant task runs the transformer its params name; an unknown one fails the build. */
  @Test
  void antTaskTransformsAndFailsOnUnknownTransformer() throws Exception {
    xRegister("zip", HTransformerZip.class.getName());
    File vDst = fDir.resolve("out/list.xml").toFile();
    vDst.getParentFile().mkdirs();

    TransformTask vTask = new TransformTask();
    vTask.setProject(new Project());
    vTask.setSrc(fZip.getPath());
    vTask.setDst(vDst.getPath());
    vTask.setParams("transform=zip");
    vTask.execute();
    assertEquals(LISTING, new String(Files.readAllBytes(vDst.toPath()), StandardCharsets.UTF_8));

    vTask.setParams("transform=unknown");
    assertThrows(BuildException.class, vTask::execute);
  }
}
