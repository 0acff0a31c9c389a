/*
 * Calls CallExternProcessInWsp with a command line whose ${...} variables are filled from the
 * material's source node, the generator's properties and the workspace. The node comes from a
 * basic file system rooted at a temporary folder, so no workspace holds it. The material is a
 * minimal one that is its own root.
 */
package eu.velvevo.wsp.kdo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicSystem;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.gen.kdo.KdoStaticGen;
import eu.velvevo.kdo.doer.DoCtx;
import eu.velvevo.kdo.gen.DoSiteStaticMgr;
import eu.velvevo.kdo.material.IMaterial;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An external program called from a doer, its command line variables resolved for the material. */
class CallExternProcessInWspTest {

  @Test
  void resolvesTheVariablesOfTheCommandLine(@TempDir Path pDir) throws Exception {
    Files.write(pDir.resolve("a.xml"), "<a/>".getBytes(StandardCharsets.UTF_8));
    FsBasicSystem vSystem = new FsBasicSystem();
    vSystem.initRoot(pDir.toString());
    ISrcNode vNode = vSystem.getStartSrcNode().findNodeByUri("/a.xml");
    IMaterial vMat = new IMaterial() {
      public IMaterial getRoot() {
        return this;
      }

      public ISrcNode getSrcNode() {
        return vNode;
      }
    };
    KdoStaticGen vGen = new KdoStaticGen();
    // A generator property becomes a command line variable: ${lang} resolves to fr.
    vGen.setProperty("lang", "fr");
    DoCtx vCtx = new DoCtx(vMat, vGen, new DoSiteStaticMgr(), null, null);
    CallExternProcessInWsp vCall = new CallExternProcessInWsp();

    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    // Outside a workspace, wspCd is empty.
    assertEquals(0, vCall.call(List.of("echo", "${srcUri}|${lang}|${wspCd}|"), vMat, vCtx, vOut));
    assertEquals("/a.xml|fr||\n", vOut.toString(StandardCharsets.UTF_8));
    // A variable with no value raises ScException; no output stream is passed here.
    assertThrows(ScException.class, () -> vCall.call(List.of("echo", "${nothing}"), vMat, vCtx, null));
  }
}
