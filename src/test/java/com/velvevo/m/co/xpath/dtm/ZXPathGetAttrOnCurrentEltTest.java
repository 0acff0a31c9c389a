package com.velvevo.m.co.xpath.dtm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.apache.xpath.compiler.FunctionTable;
import org.junit.jupiter.api.Test;

/**
 * A stylesheet reads back an attribute of the element it is writing, prefixed or not, through the
 * serializer of the transformation.
 */
class ZXPathGetAttrOnCurrentEltTest {

  @Test
  void attributeOfTheElementBeingWritten() throws Exception {
    FunctionTable.installFunction("getAttrOnCurrentElt", new ZXPathGetAttrOnCurrentElt());
    String vXsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:p='urn:p'>"
        + "<xsl:output method='xml' omit-xml-declaration='yes'/>"
        + "<xsl:template match='/'><out a='1' p:b='2'>"
        + "<xsl:variable name='v' select=\"concat(getAttrOnCurrentElt('a'), getAttrOnCurrentElt('p:b'), getAttrOnCurrentElt('d'))\"/>"
        + "<xsl:attribute name='c'><xsl:value-of select='$v'/></xsl:attribute>"
        + "<in/><xsl:value-of select=\"getAttrOnCurrentElt('a')\"/></out></xsl:template></xsl:stylesheet>";
    StringWriter vOut = new StringWriter();
    new TransformerFactoryImpl().newTransformer(new StreamSource(new StringReader(vXsl)))
        .transform(new StreamSource(new StringReader("<r/>")), new StreamResult(vOut));
    assertEquals("<out xmlns:p=\"urn:p\" p:b=\"2\" a=\"1\" c=\"12\"><in/></out>", vOut.toString());
  }
}
