package com.velvevo.m.ge.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * A generated page goes through the DynamicInclWriter: the inclusion marks (!(...)!) are replaced by what the first
 * resolver that takes them writes, an inclusion nobody takes is written as its bare text, and an unfinished mark at
 * the close is written back as it came.
 */
class DynamicInclWriterTest {

  @Test
  void replacesInclusionMarksThroughResolvers() throws Exception {
    StringWriter vOut = new StringWriter();
    // The resolvers here ignore the dialog argument.
    DynamicInclWriter vWriter = new DynamicInclWriter(vOut, null);
    vWriter.addInclResolver((pIncl, pWriter, pDialog) -> {
      if (!pIncl.startsWith("date:")) return false;
      pWriter.write("[" + pIncl.substring(5) + "]");
      return true;
    });
    // Resolvers are tried in the order added; the first that returns true writes the inclusion.
    vWriter.addInclResolver((pIncl, pWriter, pDialog) -> {
      if (!pIncl.equals("menu")) return false;
      pWriter.write("<ul><li>a</li></ul>");
      return true;
    });
    // Marks may be split across writes, and a lone '(' or '!' is plain text.
    vWriter.write("<p>(a) !(b) (!(date:");
    vWriter.write("2026)!)</p>(!(menu)!)(!(unknown)!)");
    // "(!(date:x)" lacks its closing ")!", so close writes it back unchanged.
    vWriter.write(" end (!(date:x)");
    vWriter.close();
    assertEquals("<p>(a) !(b) [2026]</p><ul><li>a</li></ul>unknown end (!(date:x)", vOut.toString());
  }
}
