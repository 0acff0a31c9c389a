/*
 * Checks that the page parser refuses a stray '%' inside a tag. The page is written to a temporary
 * folder and parsed under a preemptive five-second limit, so a parse that does not end fails the
 * test rather than hanging it.
 */
package com.velvevo.s.fw.ksp;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HKspParserTest {

  /** Un '%' isolé dans une balise est refusé au lieu de bloquer l'analyse de la page. */
  @Test
  void strayPercentInTagIsRefused(@TempDir Path pDir) throws Exception {
    // The tag opens with '<%' and closes with '/%>', and the '%' of '50%' sits between them.
    Path vPage = Files.writeString(pDir.resolve("p.htm"), "<p><%Img width=50% /%></p>");
    HKspParser vParser = new HKspParser();
    // hCreateSource wraps the page file as the source that hParse reads.
    XWindowOnSource vSource = vParser.hCreateSource(vPage.toFile());
    // Any Exception subtype satisfies assertThrows; the timeout runs the parse on another thread
    // and stops it after five seconds.
    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(Exception.class, () -> vParser.hParse(vSource)));
  }
}
