/*
 * Runs the ScI8nTask Ant task on a folder holding one DTD, with one XLIFF file of translations.
 * Only the value of the declared general entity is replaced by its translation, escaped again for
 * a DTD, while the commented declaration and the parameter entity keep their text.
 */
package com.velvevo.i8n.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScI8nTaskTest {

  @TempDir
  Path fDir;

  @Test
  void localizesTheEntitiesOfADtdCatalog() throws Exception {
    Files.createDirectories(fDir.resolve("src"));
    // The DTD holds a declaration inside a comment, an entity value with &amp; and &#37;, and an
    // external parameter entity.
    Files.writeString(fDir.resolve("src/menu.dtd"), "<!-- <!ENTITY a \"no\"> -->\n<!ENTITY file.label \"Fichier &amp; 100&#37;\">\n<!ENTITY % ext SYSTEM \"x.dtd\">\n", StandardCharsets.UTF_8);
    Project vProject = new Project();
    vProject.init();
    ScI8nTask vTask = new ScI8nTask();
    vTask.setProject(vProject);
    vTask.setSourceFile(fDir.resolve("src").toFile());
    vTask.setDestFile(fDir.resolve("out").toFile());
    vTask.setExcludeRootFolderAsPrefix(true);
    vTask.setLocalizeDtdEntitiesFormat(true);
    // The file's original /menu.dtd is the DTD's path under src, since the root folder is excluded
    // as a prefix.
    Files.writeString(fDir.resolve("en.xlf"), "<xliff version=\"1.2\"><file original=\"/menu.dtd\"><body>"
        + "<trans-unit id=\"file.label\"><source>Fichier</source><target>File &amp; \"50%\"</target></trans-unit></body></file></xliff>", StandardCharsets.UTF_8);
    org.apache.tools.ant.types.Path vXliffs = new org.apache.tools.ant.types.Path(vProject);
    vXliffs.createPathElement().setLocation(fDir.resolve("en.xlf").toFile());
    vTask.addXliff(vXliffs);
    vTask.execute();
    // In the written value the double quotes become &quot;, the percent sign becomes &#37; and the
    // ampersand stays &amp;.
    assertEquals("<!-- <!ENTITY a \"no\"> -->\n<!ENTITY file.label \"File &amp; &quot;50&#37;&quot;\">\n<!ENTITY % ext SYSTEM \"x.dtd\">\n",
        Files.readString(fDir.resolve("out/menu.dtd"), StandardCharsets.UTF_8));
  }

}
