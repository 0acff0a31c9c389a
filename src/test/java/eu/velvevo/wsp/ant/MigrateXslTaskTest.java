/*
 * Runs MigrateXslTask over a temporary tree of xml files and checks each file afterwards. The
 * project's base directory is the temporary folder, where the stylesheet sits under the relative
 * name given to setStyle. The documents are reached through one source node on the docs folder, so
 * the task walks that folder and its sub folder.
 */
package eu.velvevo.wsp.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.ant.AntResourceSrcNode;
import com.velvevo.src.fs.mini.FsMiniFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The migrateXsl task on a tree of source nodes: each xml document that its filter keeps is
 * replaced, in place, by the stylesheet's result, which receives the document's path in the tree.
 */
class MigrateXslTaskTest {

  @TempDir
  Path fDir;

  /**
   * Missing parent folders are created first, so nested paths such as docs/sub/b.xml can be
   * written.
   */
  void write(String pPath, String pText) throws Exception {
    Files.createDirectories(fDir.resolve(pPath).getParent());
    Files.write(fDir.resolve(pPath), pText.getBytes(StandardCharsets.UTF_8));
  }

  String read(String pPath) throws Exception {
    return new String(Files.readAllBytes(fDir.resolve(pPath)), StandardCharsets.UTF_8);
  }

  @Test
  void stylesheetRewritesTheKeptDocumentsOfTheTree() throws Exception {
    write("docs/a.xml", "<doc v='1'><t>un</t></doc>");
    write("docs/sub/b.xml", "<doc v='2'/>");
    write("docs/c.xml", "<autre/>");
    // For each /doc the template writes the path parameter and @v + 1, then copies only the
    // children: v='1' in a.xml gives <v>2</v> followed by the copied <t>un</t>, and the v
    // attribute itself is not kept.
    write("migrate.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output omit-xml-declaration='yes'/><xsl:param name='pCurrentItemUri'/>"
        + "<xsl:template match='/doc'><doc uri='{$pCurrentItemUri}'><v><xsl:value-of select='@v + 1'/></v><xsl:copy-of select='node()'/></doc></xsl:template>"
        + "</xsl:stylesheet>");

    Project vProject = new Project();
    vProject.init();
    vProject.setBaseDir(fDir.toFile());
    MigrateXslTask vTask = new MigrateXslTask();
    vTask.setProject(vProject);
    vTask.setStyle("migrate.xsl");
    // c.xml has root autre, so the filter leaves it as it was, byte for byte; its assert is the
    // only one without trim.
    vTask.setFilterXPath("/doc");
    vTask.add(new AntResourceSrcNode(FsMiniFactory.newNodeFromPath(fDir.resolve("docs").toString(), true)));
    vTask.execute();

    assertEquals("<doc uri=\"a.xml\"><v>2</v><t>un</t></doc>", read("docs/a.xml").trim());
    // The path the stylesheet receives is relative to the docs node, so it includes the sub
    // folder.
    assertEquals("<doc uri=\"sub/b.xml\"><v>3</v></doc>", read("docs/sub/b.xml").trim());
    assertEquals("<autre/>", read("docs/c.xml"));
    assertTrue(Files.isDirectory(fDir.resolve("docs/sub")));
  }
}
