package com.velvevo.l10n.apps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class L10nDevCompilerTest {

  @TempDir
  Path fDir;

  @Test
  void localizesByExtensionWithItsDictionaryAndCopiesUnknownFormats() throws Exception {
    Path vHtml = fDir.resolve("page.html");
    Files.writeString(vHtml, "<link href=\"~{§conf&amp;key=skin.url;x}~/a.css\"/><p>~{?key=none;Tom &amp; Jerry}~</p>", StandardCharsets.UTF_8);
    L10nDevCompiler.main(new String[] {vHtml.toString(), fDir.resolve("out/page.html").toString()});
    assertEquals("<link href=\"http://127.0.0.1:8134/~static/skin/a.css\"/><p>Tom &amp; Jerry</p>",
        Files.readString(fDir.resolve("out/page.html"), StandardCharsets.UTF_8));

    Path vJs = fDir.resolve("app.js");
    Files.writeString(vJs, "var a = \"~{§conf&key=lib.url;x}~\", b = '~{Il dit \\\"oui\\\"}~';", StandardCharsets.UTF_8);
    L10nDevCompiler.main(new String[] {vJs.toString(), fDir.resolve("out/app.js").toString()});
    assertEquals("var a = \"http://127.0.0.1:8134/~static/lib\", b = 'Il dit \\\"oui\\\"';",
        Files.readString(fDir.resolve("out/app.js"), StandardCharsets.UTF_8));

    byte[] vRaw = "raw ~{§conf&key=lib.url;x}~ \u0000\u00ff".getBytes(StandardCharsets.ISO_8859_1);
    Files.write(fDir.resolve("data.bin"), vRaw);
    L10nDevCompiler.main(new String[] {fDir.resolve("data.bin").toString(), fDir.resolve("out/data.bin").toString()});
    assertArrayEquals(vRaw, Files.readAllBytes(fDir.resolve("out/data.bin")));
  }

}
