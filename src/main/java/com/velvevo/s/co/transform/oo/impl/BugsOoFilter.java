/*
 * Adds a single no-break space before the end tag of each OpenDocument text paragraph that this
 * filter finds has no visible text, and passes the rest of the XML through. getFilteredContent
 * streams the source through a pooled SAX reader wrapped by this filter into a serializer that
 * writes a temporary file, then returns that file as content. The filter keeps one flag: it is
 * reset when a paragraph starts and cleared by any non-whitespace characters, including those
 * inside nested elements.
 */
package com.velvevo.s.co.transform.oo.impl;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.fs.mini.FsMiniFactory;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.CharBuffer;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class BugsOoFilter extends XMLFilterImpl{

  /**
   * find() succeeds when the chunk holds at least one non-whitespace character, so a paragraph
   * holding only spaces or line breaks still counts as empty.
   */
  public static final Pattern isText = Pattern.compile("\\S+");

  protected static final char[] NBSP = {'\u00A0'};
  /**
   * True from a paragraph's start until non-whitespace text is seen; endElement reads it to decide
   * whether to insert the no-break space.
   */
  protected boolean fIsPEmpty = true;

  /**
   * The whole filtered document is written to the temporary file before it is wrapped as content.
   * Both streams are closed even when parsing fails, and errors from closing them are ignored.
   */
  public static ISrcContent getFilteredContent(ISrcContent pContent) throws Exception{
    File mTmpFile = File.createTempFile("OoBugFilter", ".xml");
    InputStream mIn = pContent.newInputStream(false);
    OutputStream mOut = new FileOutputStream(mTmpFile);
    try{
      final XMLSerializer mSerializer = new XMLSerializer(mOut, new OutputFormat());
      mSerializer.setNamespaces(true);
      XMLReader mXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, true);
      // The filter wraps the pooled reader, so the serializer receives each event only after the
      // filter has seen it.
      mXmlReader = new BugsOoFilter(mXmlReader);
      mXmlReader.setContentHandler(mSerializer);
      mXmlReader.setDTDHandler(mSerializer);
      mXmlReader.parse(new InputSource(mIn));
    }finally{
      if (mIn != null) try{mIn.close();}catch(Exception e){}
      if (mOut != null) try{mOut.close();}catch(Exception e){}
    }
    return FsMiniFactory.newNodeFromCanonicalFile(mTmpFile.getCanonicalFile(), true);
  }

  /**
   * Takes the source path as the only argument and prints the path of the filtered temporary file.
   */
  public static void main(String[] args){
    try{
      ISrcContent mFiltered = getFilteredContent(FsMiniFactory.newNodeFromPath(args[0],true));
      System.out.print(SrcFeatureAlternateUrl.getFilePath(mFiltered));
    }catch(Exception e){
      System.err.println("Could not read file: " + args[0]);
      e.printStackTrace();
    }
  }

  public BugsOoFilter(){
    super();
  }

  public BugsOoFilter(final XMLReader pParent){
    super(pParent);
  }

  @Override
  public void startElement(final String pUri, final String pLocalName, final String pQName, final Attributes pAtts) throws SAXException{
    super.startElement(pUri, pLocalName, pQName, pAtts);
    if(pLocalName == "p" && pUri == "urn:oasis:names:tc:opendocument:xmlns:text:1.0"){
      fIsPEmpty = true;
    }
  }

  @Override
  public void endElement(final String pUri, final String pLocalName, final String pQName) throws SAXException{
    // Example: <text:p/> or <text:p>  </text:p> reaches here with the flag still true and comes
    // out as a paragraph holding one U+00A0 character.
    if(pLocalName == "p" && pUri == "urn:oasis:names:tc:opendocument:xmlns:text:1.0" && fIsPEmpty){
      super.characters(NBSP, 0, 1);
      fIsPEmpty = false;
    }
    super.endElement(pUri, pLocalName, pQName);
  }

  @Override
  public void characters(final char pCh[], final int pStart, final int pLength) throws SAXException{
    // Text is forwarded before the test so the output keeps every character; the length check
    // skips empty chunks.
    super.characters(pCh, pStart, pLength);
    if(fIsPEmpty && pLength > 0 && isText.matcher(CharBuffer.wrap(pCh, pStart, pLength)).find()){
      fIsPEmpty = false;
    }
  }

}
