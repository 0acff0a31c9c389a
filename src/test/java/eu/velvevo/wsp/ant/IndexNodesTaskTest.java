package eu.velvevo.wsp.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.co.ant.AntResourceSrcNode;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.wsp.res.impl.ResMgr;
import eu.velvevo.wsp.wspsvc.ctid.WspSvcCtId;
import eu.velvevo.wsp.wspsvc.ctid.WspSvcCtIdDialog;
import eu.velvevo.wspfs.FsWspProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.resources.Resources;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The indexNodes Ant task on the items of a workspace: an XPath run on each XML item fills a set
 * held in a variable of the dialog given to the build.
 */
class IndexNodesTaskTest {

  @TempDir
  Path fDir;

  @Test
  void collectsTheXPathValuesOfTheWorkspaceItemsIntoTheDialogVar() throws Exception {
    FsWspProvider vProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    vRepos.wInitRepository(vProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), new File("src/main/webapp/WEB-INF/repos/system"), false, true, true);
    vProvider.createWsp("w", null, null);
    HWorkspaceFs vWsp = (HWorkspaceFs) vRepos.getWsp("w", true);
    // "y" is in two items and must be gathered once; broken.xml isn't well-formed.
    String[][] vItems = { { "/d/a.xml", "<doc><ref k='x'/><ref k='y'/></doc>" }, { "/d/b.xml", "<doc><ref k='y'/><ref k='z'/></doc>" },
      { "/d/broken.xml", "<doc><ref k='w'/>" } };
    Resources vRes = new Resources();
    for (String[] vItem : vItems) {
      ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vItem[0]);
      SrcFeatureStreams.writeFrom(vNode, new ByteArrayInputStream(vItem[1].getBytes(StandardCharsets.UTF_8)));
      vRes.add(new AntResourceSrcNode(vWsp.findNodeByUri(vItem[0])));
    }

    Project vProject = new Project();
    vProject.init();
    WspSvcCtIdDialog vDialog = new WspSvcCtIdDialog(new WspSvcCtId("ctid"));
    vProject.addReference("vDialog", vDialog);
    IndexNodesTask vTask = new IndexNodesTask();
    vTask.setProject(vProject);
    vTask.add(vRes);
    vTask.setXpath("//ref/@k");
    // The values go into the dialog variable "keys", as a set.
    vTask.setToDialogVar("keys");
    vTask.execute();
    // The malformed item is skipped; the values of the others are gathered once each.
    assertEquals(Set.of("x", "y", "z"), vDialog.getVar("keys"));
    // Not skipping on a parse failure: the malformed item fails the build.
    vTask.setSkipOnXmlParsingFailed(false);
    // The same task, run a second time, now stops on broken.xml.
    assertThrows(BuildException.class, vTask::execute);
  }
}
