package eu.velvevo.wsp.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer.ECanonizerMode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An Ant copy of a source tree seen through AntResourceCanonSc: xml documents arrive in their
 * canonical form (namespaces declared once on the root, unused ones dropped), other files as they are.
 */
class AntResourceCanonScTest {

  @TempDir
  Path fDir;

  @Test
  void copiesXmlSourcesInCanonicalForm() throws Exception {
    Files.createDirectories(fDir.resolve("src/sub"));
    // u is unused, a is declared again on a:t, c is declared on b: the canonical form declares a
    // and c once on the root and drops u and the repeated a.
    Files.writeString(fDir.resolve("src/a.xml"), "<a:doc xmlns:a='urn:a' xmlns:u='urn:unused'><a:t xmlns:a='urn:a'>x</a:t><b xmlns:c='urn:c' c:v='1'/></a:doc>");
    // A .txt file is copied as it is, although its text is xml.
    Files.writeString(fDir.resolve("src/sub/n.txt"), "<not xmlns:u='urn:unused'/> kept as is");

    Project vProject = new Project();
    vProject.init();
    Copy vCopy = new Copy();
    vCopy.setProject(vProject);
    vCopy.setTodir(fDir.resolve("out").toFile());
    vCopy.add(new AntResourceCanonSc(fDir.resolve("src").toString(), ECanonizerMode.normal));
    vCopy.execute();

    String vXml = Files.readString(fDir.resolve("out/a.xml"));
    // endsWith leaves out what comes before the root element; attributes are written with double
    // quotes.
    assertTrue(vXml.endsWith("<a:doc xmlns:a=\"urn:a\" xmlns:c=\"urn:c\"><a:t>x</a:t><b c:v=\"1\"/></a:doc>"), vXml);
    assertEquals("<not xmlns:u='urn:unused'/> kept as is", Files.readString(fDir.resolve("out/sub/n.txt")));
  }
}
