/*
 * Builds docs/a.xml and docs/img/b.png in a temporary folder and checks the node features on that
 * tree. A fields collector built from a key spec is filled node by node. Relative paths resolve
 * from one node to another, and built relative links resolve back to their target. A relocated sub
 * tree maps its URIs to the same files. Both tests start from xTree, which returns the root node
 * of the canonical folder.
 */
package com.velvevo.src.feature.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.helpers.util.SrcNodeConflict;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fields, alternate url and paths of the nodes of a small tree made on disk.
 */
class SrcFeatureFieldsTest {

  static ISrcNode xTree(Path pDir) throws Exception {
    Files.createDirectories(pDir.resolve("docs/img"));
    Files.writeString(pDir.resolve("docs/a.xml"), "<a/>");
    Files.writeString(pDir.resolve("docs/img/b.png"), "png");
    // The canonical file keeps the node paths comparable with the canonical paths in the asserts,
    // even when the temporary folder lies behind a symbolic link.
    return FsBasicFactory.newNodeFromCanonicalFile(pDir.toFile().getCanonicalFile());
  }

  @Test
  void fieldsAreCollectedForEachNode(@TempDir Path pDir) throws Exception {
    ISrcNode vRoot = xTree(pDir);
    // The expected keys show that '*' separates names, that 'basis' gives srcUri, srcId, srcDt and
    // srcStamp in that order, and that the trailing srcUri is not added again, for 6 keys in all.
    FieldsCollector vFields = FieldsCollectorBuilder.newFieldsCollector("basis*srcFilePath*unknownKey*srcUri");
    List<String> vKeys = new ArrayList<String>();
    // startIterate comes before the nextDataKey loop, which ends when null is returned.
    vFields.startIterate();
    for (String vKey = vFields.nextDataKey(); vKey != null; vKey = vFields.nextDataKey()) vKeys.add(vKey);
    assertEquals(Arrays.asList("srcUri", "srcId", "srcDt", "srcStamp", "srcFilePath", "unknownKey"), vKeys, "alias expanded, repeated names dropped");

    ISrcNode vA = vRoot.findNodeByUri("/docs/a.xml");
    SrcFeatureFields.fillFields(vA, vFields);
    File vFileA = pDir.resolve("docs/a.xml").toFile();
    assertEquals("/docs/a.xml", vFields.getData(SrcFeatureFields.DATAKEY_URI));
    assertEquals(vFileA.getCanonicalFile().getAbsolutePath(), vFields.getData(SrcFeatureAlternateUrl.DATAKEY_FILEPATH));
    // srcDt holds the file's lastModified time.
    assertEquals(vFileA.lastModified(), vFields.getData(SrcFeatureFields.DATAKEY_LASTMODIF));
    assertNull(vFields.getData(SrcFeatureFields.DATAKEY_ID), "a plain file has no id");
    // vKeys.get(5) is 'unknownKey'.
    assertNull(vFields.getData(vKeys.get(5)), "no source fills an unknown key");

    // Clears a.xml's values before the same collector is filled for b.png.
    vFields.resetDatas();
    SrcFeatureFields.fillFields(vRoot.findNodeByUri("/docs/img/b.png"), vFields);
    assertEquals("/docs/img/b.png", vFields.getData(SrcFeatureFields.DATAKEY_URI));
    // getField reads one field from a node without a collector.
    assertEquals(vFileA.lastModified(), SrcFeatureFields.getField(vA, "srcDt"));
  }

  @Test
  void pathsAndAlternateUrlsResolveInTheTree(@TempDir Path pDir) throws Exception {
    ISrcNode vRoot = xTree(pDir);
    ISrcNode vA = vRoot.findNodeByUri("/docs/a.xml");

    // Resolved from a.xml's folder, the way a link inside a document is: img/b.png from
    // /docs/a.xml gives /docs/img/b.png.
    ISrcNode vImg = SrcFeaturePaths.findNodeByPath(vA, "img/b.png", true);
    assertEquals("/docs/img/b.png", vImg.getSrcUri());
    // Status 1 is what these tests expect for an existing file.
    assertEquals(1, vImg.getContentStatus());
    assertEquals(pDir.resolve("docs/img/b.png").toFile().getCanonicalPath(), SrcFeatureAlternateUrl.getFilePath(vImg));
    // From /docs/img, the first '..' reaches /docs and the second the root; then docs/./a.xml
    // gives /docs/a.xml, with '.' ignored.
    assertEquals("/docs/a.xml", SrcFeaturePaths.findNodeByPath(vImg, "../../docs/./a.xml", true).getSrcUri());
    // From /docs, the first '..' reaches the root and the next would go above it.
    assertSame(ISrcNode.NULL, SrcFeaturePaths.findNodeByPath(vA, "../../../x", true), "a path above the root resolves to nothing");
    // Relative links built between two uris resolve back to the target.
    for (String[] vLink : new String[][] {{"/docs/a.xml", "/docs/img/b.png"}, {"/docs/img/b.png", "/other/c.xml"}, {"/docs/a.xml", "/docs"}}) {
      // The third pair links a file to its own parent folder.
      String vPath = SrcFeaturePaths.buildRelativePathBetween2Uri(vLink[0], true, vLink[1]);
      // The built path is the assert message, so a failure shows it.
      assertEquals(vLink[1], SrcFeaturePaths.resolvePath2Uri(vPath, vLink[0], true), vPath);
    }

    // The docs folder seen as a sub tree at "/r": its uris are mapped, others are out of scope.
    ISrcNode vSub = SrcFeatureRelocate.relocateAsSubTree(vRoot.findNodeByUri("/docs"), "/r");
    // /r/img/b.png stands for /docs/img/b.png under the new root.
    ISrcNode vRelocatedImg = vSub.findNodeByUri("/r/img/b.png");
    assertEquals("/r/img/b.png", vRelocatedImg.getSrcUri());
    assertEquals(1, vRelocatedImg.getContentStatus());
    // The relocated node points to the same file on disk.
    assertEquals(SrcFeatureAlternateUrl.getFilePath(vImg), SrcFeatureAlternateUrl.getFilePath(vRelocatedImg));
    // A URI outside /r gives the URI_OUT_OF_SCOPE marker instead of a node.
    assertSame(SrcNodeConflict.URI_OUT_OF_SCOPE, vSub.findNodeByUri("/other"));
  }
}
