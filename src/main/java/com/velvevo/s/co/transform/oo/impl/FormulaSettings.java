/*
 * Rewrites an OpenDocument settings XML so that the config-item named BaseFontHeight carries a
 * value given by the caller instead of its original text. getFilteredContent parses the source
 * through this filter into a serializer that writes a temporary file, and returns that file as
 * content. startElement emits the replacement text right after the matching start tag and sets a
 * flag that makes characters drop the original text; every start tag resets that flag.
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

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class FormulaSettings extends XMLFilterImpl{

  /**
   * The value must be set on the filter before parse runs, because startElement reads it; a null
   * value leaves the document unchanged. Streams are closed in finally, and errors from closing
   * them are ignored.
   */
  public static ISrcContent getFilteredContent(ISrcContent pContent, String pBaseFontHeight) throws Exception{
    File mTmpFile = File.createTempFile("odfSettings", ".xml");
    InputStream mIn = pContent.newInputStream(false);
    OutputStream mOut = new FileOutputStream(mTmpFile);
    try{
      final XMLSerializer mSerializer = new XMLSerializer(mOut, new OutputFormat());
      mSerializer.setNamespaces(true);
      XMLReader mXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, true);
      mXmlReader = new FormulaSettings(mXmlReader);
      ((FormulaSettings)mXmlReader).fBaseFontHeight = pBaseFontHeight;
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
   * Expects the source path and the new height value as its two arguments, and prints the path of
   * the filtered file.
   */
  public static void main(String[] args){
    try{
      ISrcContent mFiltered = getFilteredContent(FsMiniFactory.newNodeFromPath(args[0],true), args[1]);
      System.out.print(SrcFeatureAlternateUrl.getFilePath(mFiltered));
    }catch(Exception e){
      System.err.println("Could not read file: " + args[0]);
      e.printStackTrace();
    }
  }

  /**
   * Replacement text for the BaseFontHeight item; null turns the rewrite off.
   */
  protected String fBaseFontHeight = null;
  /**
   * Stays true from the matching start tag until the next start tag of any element, so every text
   * event in between is dropped.
   */
  protected boolean fIsContentOverwrited = false;

  public FormulaSettings(){
    super();
  }

  public FormulaSettings(final XMLReader pParent){
    super(pParent);
  }

  @Override
  public void startElement(final String pUri, final String pLocalName, final String pQName, final Attributes pAtts) throws SAXException{
    super.startElement(pUri, pLocalName, pQName, pAtts);
    String mNamespaceUri = "urn:oasis:names:tc:opendocument:xmlns:config:1.0";
    // The attribute is looked up by namespace and local name, so it matches whatever prefix the
    // document binds to the config namespace.
    String attrName = pAtts.getValue(mNamespaceUri, "name"); 
    fIsContentOverwrited = false;
    // Example: <config:config-item config:name="BaseFontHeight"
    // config:type="short">12</config:config-item> with a value of "10" is written with 10 as its
    // text, because the 12 arrives afterwards and is suppressed.
    if(pLocalName == "config-item" && pUri == mNamespaceUri && attrName.equals("BaseFontHeight") && fBaseFontHeight != null){
      super.characters(fBaseFontHeight.toCharArray(), 0, fBaseFontHeight.length());
      fIsContentOverwrited = true;
    }
  }

  @Override
  public void characters(final char pCh[], final int pStart, final int pLength) throws SAXException{
    if(!fIsContentOverwrited){
      super.characters(pCh, pStart, pLength);
    }
  }

}
