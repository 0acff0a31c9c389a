/*
 * Parses an XML string argument into a new document and returns that document as a node set. The
 * argument is evaluated, converted to a string and trimmed. A blank result gives an empty document
 * without parsing. Otherwise a pooled XMLReader feeds both content and lexical events into a
 * StreeDOMBuilder that fills the document.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Parse(String xml) : parser le xml en arg et le retourner comme nodeset
 */
public class ZXPathParseXml extends ZXPath {

   protected Expression fArg = null;

   private static final long serialVersionUID = -2056144456043594452L;

   public boolean canTraverseOutsideSubtree() {
      return fArg.canTraverseOutsideSubtree();
   }

   public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
      if (argNum != 1)
         throw new WrongNumberArgsException("1");
   }

   public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
      if (0 == argNum) {
         fArg = arg;
      } else {
         throw new WrongNumberArgsException("1");
      }
   }

   public XObject xExecute(XPathContext xctxt) throws Exception {
      // The document is created before the blank check, so an empty argument still returns a node
      // set holding an empty document.
      DocumentImpl contentTree = new DocumentImpl(false);
      String xml = wGetAsString(xctxt, fArg.execute(xctxt)).trim();
      if (xml.length()>0){
         XMLReader reader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
         try {
            StreeDOMBuilder domBuild = new StreeDOMBuilder(contentTree);
            reader.setContentHandler(domBuild);
            // Registering the builder as the standard SAX lexical handler also passes comments,
            // CDATA boundaries and DTD events to it.
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", domBuild);
            // A malformed string makes parse throw, and that exception leaves xExecute.
            reader.parse(new InputSource(new StringReader(xml)));
         } finally {
            // The reader is returned to the pool even when parsing fails, so a bad argument does
            // not keep a pooled reader.
            HPoolXmlReader.hGet().hFreeXmlReader(reader);
         }
      }
      return new XNodeSet(contentTree);
   }
}
