/*
 * Runs the ScL10nTask Ant task over a source folder holding an XML page, a properties file in a
 * subfolder and a binary file, with one XLIFF file of translations. It checks the localized copies
 * written under out and the XLIFF export of every text found, translated or not.
 */
package com.velvevo.l10n.ant;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path.PathElement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScL10nTaskTest {

  @TempDir
  Path fDir;

  @Test
  void localizesAFolderIntoTheDestinationWithItsXliffAndExportsTheTexts() throws Exception {
    Path vSrc = Files.createDirectories(fDir.resolve("src/sub"));
    // The attribute holds a marker with key t, and the paragraph holds a marker with no key and
    // escaped characters in its text.
    Files.writeString(fDir.resolve("src/index.xml"), "<p a=\"~{?key=t;Accueil}~\">~{Non traduit &amp; &lt;b&gt;}~</p>\n", StandardCharsets.UTF_8);
    // The properties file has a comment and a value continued on the next line, and is written in
    // ISO-8859-1 as that format expects.
    Files.writeString(vSrc.resolve("msg.properties"), "# c\nhello = Bonjour \\\n   tous\nother=Autre\n", StandardCharsets.ISO_8859_1);
    // A file of no known format, which must come out byte for byte.
    Files.write(vSrc.resolve("logo.png"), new byte[] {1, 0, (byte) 0xff});
    Path vXliff = fDir.resolve("en.xlf");
    Files.writeString(vXliff, "<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">"
        + "<file original=\"/index.xml\"><body><trans-unit id=\"t\"><source>Accueil</source><target>Home &amp; \"more\"</target></trans-unit></body></file>"
        + "<file original=\"/sub/msg.properties\"><body><trans-unit id=\"hello\"><source>Bonjour tous</source><target>Hello: all</target></trans-unit></body></file>"
        + "</xliff>", StandardCharsets.UTF_8);

    Project vProject = new Project();
    vProject.init();
    ScL10nTask vTask = new ScL10nTask();
    vTask.setProject(vProject);
    vTask.setSourceFile(fDir.resolve("src").toFile());
    vTask.setDestFile(fDir.resolve("out").toFile());
    vTask.setExcludeRootFolderAsPrefix(true);
    // Turns on the handling of properties files, which the check of msg.properties below relies
    // on.
    vTask.setLocalizePropertiesFormat(true);
    vTask.setXliffExportFile(fDir.resolve("export/texts.xlf").toFile());
    org.apache.tools.ant.types.Path vXliffs = new org.apache.tools.ant.types.Path(vProject);
    PathElement vElem = vXliffs.createPathElement();
    vElem.setLocation(vXliff.toFile());
    vTask.addXliff(vXliffs);
    vTask.execute();

    // The keyed attribute takes its translation, with the quotes escaped as &quot;; the text
    // without a key loses its marker and keeps its escaped source.
    assertEquals("<p a=\"Home &amp; &quot;more&quot;\">Non traduit &amp; &lt;b&gt;</p>\n", Files.readString(fDir.resolve("out/index.xml"), StandardCharsets.UTF_8));
    // The continued value hello is replaced by one line with its colon escaped as \:, the
    // untranslated other stays, and the comment is kept.
    assertEquals("# c\nhello = Hello\\: all\nother=Autre\n", Files.readString(fDir.resolve("out/sub/msg.properties"), StandardCharsets.ISO_8859_1));
    assertArrayEquals(new byte[] {1, 0, (byte) 0xff}, Files.readAllBytes(fDir.resolve("out/sub/logo.png")));
    String vExport = Files.readString(fDir.resolve("export/texts.xlf"), StandardCharsets.UTF_8);
    // The export gives the translated unit with its target; the text without a key uses its source
    // as its id, where the closing angle bracket is left unescaped.
    assertTrue(vExport.contains("<file original=\"/index.xml\" datatype=\"plaintext\"><body><trans-unit id=\"t\"><source>Accueil</source><target>Home &amp; \"more\"</target></trans-unit>"
        + "<trans-unit id=\"Non traduit &amp; &lt;b>\"><source>Non traduit &amp; &lt;b&gt;</source></trans-unit>"), vExport);
    // The untranslated property is exported under its key with only its source.
    assertTrue(vExport.contains("<trans-unit id=\"other\"><source>Autre</source></trans-unit>"), vExport);
  }

}
