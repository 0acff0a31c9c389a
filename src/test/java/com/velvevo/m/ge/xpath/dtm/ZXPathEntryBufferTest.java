/*
 * Installs three extension functions in ZXPath under the names the stylesheet calls, attaches a
 * new HContextGenerator to a minimal HDialog and seeds two buffers in it. A Xalan transform then
 * runs with the dialog passed as the vDialog parameter. The stylesheet drops buffer 'old', writes
 * each r/i pair into buffer 'ids' and reads back the value for key 'b'. The assertions check both
 * the output and the context afterwards, so the writes must land in the very context object the
 * test holds.
 */
package com.velvevo.m.ge.xpath.dtm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.m.co.dialog.HDialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dtm.ZXPath;
import com.velvevo.m.ge.context.HContextGenerator;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.junit.jupiter.api.Test;

/**
 * The generation buffers, shared by the stylesheets of one generation through the dialog's generator context:
 * setEntryBuffer fills a buffer of the context, getEntryBuffer reads it back, initBuffer without a value drops one.
 */
class ZXPathEntryBufferTest {

  /**
   * The calls to initBuffer and setEntryBuffer sit in value-of, yet the expected output is only
   * <out>2</out>, so they must add no text.
   */
  static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
      + ">"
      + "<xsl:param name='vDialog'/>"
      + "<xsl:template match='/'>"
      + "<xsl:value-of select=\"initBuffer('old')\"/>"
      + "<xsl:for-each select='r/i'><xsl:value-of select=\"setEntryBuffer('ids', string(@k), string(@v))\"/></xsl:for-each>"
      + "<out><xsl:value-of select=\"getEntryBuffer('ids', 'b')\"/></out>"
      + "</xsl:template></xsl:stylesheet>";

  @Test
  void stylesheetsShareTheGenerationBuffers() throws Exception {
    // The functions are installed before the transformer is built from the stylesheet that calls
    // them.
    ZXPath.hInstallFunction("initBuffer", new ZXPathInitBuffer());
    ZXPath.hInstallFunction("setEntryBuffer", new ZXPathSetEntryBuffer());
    ZXPath.hInstallFunction("getEntryBuffer", new ZXPathGetEntryBuffer());
    HContextGenerator vContext = new HContextGenerator();
    // Only the context matters here: the universe is null and hGoTo refuses any navigation.
    HDialog vDialog = new HDialog() {
      protected String wGetDefaultCdAction() {
        return "";
      }

      protected IHDialog xExecute() {
        return this;
      }

      public com.velvevo.m.co.univers.IWUnivers hGetUnivers() {
        return null;
      }

      public IHDialog hGoTo(String pUrl) {
        throw new UnsupportedOperationException(pUrl);
      }
    };
    vDialog.hSetContext(vContext);
    // 'ids' starts as an empty map for setEntryBuffer to fill; 'old' holds a value, so its removal
    // by initBuffer can be seen.
    vContext.putBuffer("ids", new java.util.HashMap());
    vContext.putBuffer("old", new StringBuffer("x"));

    Transformer vTransformer = new TransformerFactoryImpl().newTransformer(new StreamSource(new StringReader(XSL)));
    vTransformer.setParameter("vDialog", vDialog);
    StringWriter vOut = new StringWriter();
    // Trace: a→1, then b→2 go into 'ids', and getEntryBuffer('ids','b') then yields 2.
    vTransformer.transform(new StreamSource(new StringReader("<r><i k='a' v='1'/><i k='b' v='2'/></r>")), new StreamResult(vOut));

    // The XML declaration Xalan puts first is stripped before comparing.
    assertEquals("<out>2</out>", vOut.toString().replaceFirst("^<\\?xml[^>]*>", "").trim());
    assertEquals(Map.of("a", "1", "b", "2"), vContext.getBuffer("ids"));
    assertEquals(null, vContext.getBuffer("old"));
  }
}
