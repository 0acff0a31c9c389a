/*
 * Checks that PathUtils writes a Path as slash-separated text and as a percent-encoded URL path
 * appended to a given builder. It also copies and deletes whole trees, here copying out of a zip
 * archive opened as a file system through SharedFs, whose instances are shared by URI.
 */
package eu.velvevo.commons.util.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathUtilsTest {

  @Test
  void pathAndUrlFormats() {
    Path vPath = Paths.get("lib-sc", "my pack", "100%", "été");
    assertEquals("lib-sc/my pack/100%/été", PathUtils.toPathFormat(vPath, new StringBuilder()).toString());
    // Trace: a space becomes %20, % becomes %25, and each é becomes its two UTF-8 bytes %C3%A9,
    // all appended after the builder's existing "/assets/".
    assertEquals("/assets/lib-sc/my%20pack/100%25/%C3%A9t%C3%A9", PathUtils.toUrlFormat(vPath, new StringBuilder("/assets/")).toString());
    // A single plain segment is appended as it is, with no leading or trailing slash.
    assertEquals("a", PathUtils.toUrlFormat(Paths.get("a"), new StringBuilder()).toString());
  }

  @Test
  void copyFromArchiveThenDelete(@TempDir Path pDir) throws Exception {
    Path vZip = pDir.resolve("pack.zip");
    try (ZipOutputStream vOut = new ZipOutputStream(Files.newOutputStream(vZip))) {
      vOut.putNextEntry(new ZipEntry("res/sub/a.txt"));
      vOut.write("A".getBytes(StandardCharsets.UTF_8));
      vOut.putNextEntry(new ZipEntry("res/b.txt"));
      vOut.write("B".getBytes(StandardCharsets.UTF_8));
    }
    Path vTarget = pDir.resolve("extracted");
    // The "jar:" scheme on the zip's URI opens the archive through the JDK's zip file system
    // provider.
    try (SharedFs vFs = SharedFs.getFs(URI.create("jar:" + vZip.toUri()))) {
      // The same archive is shared: a second user gets the same instance and keeps it open.
      SharedFs vAgain = SharedFs.getFs(URI.create("jar:" + vZip.toUri()));
      assertTrue(vAgain == vFs);
      // vFs is still read on the next line, so closing one holder's handle must leave the archive
      // open for the other; the try's close ends it.
      vAgain.close();
      PathUtils.copyPath(vFs.getFs().getPath("/res"), vTarget);
    }
    assertEquals("A", Files.readString(vTarget.resolve("sub/a.txt")));
    assertEquals("B", Files.readString(vTarget.resolve("b.txt")));

    // A directory is removed together with its files and subdirectories.
    PathUtils.deletePath(vTarget, false);
    assertFalse(Files.exists(vTarget));
    // A missing path is not an error.
    PathUtils.deletePath(vTarget);
    PathUtils.deletePath(vTarget, true);
    try (OutputStream vOut = Files.newOutputStream(pDir.resolve("f"))) {
      vOut.write(1);
    }
    // A plain file is deleted as well.
    PathUtils.deletePath(pDir.resolve("f"));
    assertFalse(Files.exists(pDir.resolve("f")));
  }
}
