/*
 * Describes one statistics view for a StatDef: a code, a title, an output format and an optional
 * XSL stylesheet file. Setters configure it after construction, and ViewXsl then asks it for the
 * compiled stylesheet and for the MIME type that matches the format.
 */
package com.velvevo.m.eventlog.stat.viewer.core;

import com.velvevo.m.eventlog.stat.core.StatDef;
import com.velvevo.m.eventlog.stat.viewer.IViewDef;

import java.io.File;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.processor.TransformerFactoryImpl;

public class ViewDefXsl implements IViewDef {
  public final static String FORMAT_HTML="html";
  public final static String FORMAT_SVG="svg";
  public final static String FORMAT_XML="xml";
  
  protected String fCode=null;
  protected String fTitle=null;
  protected StatDef fStatDef=null;
  protected File fFileXsl=null;
  protected Templates fXsl=null;
  protected String fFormat=null;
  
  public ViewDefXsl(StatDef pStatDef){
    fStatDef=pStatDef;
  }
  public String getViewCode(){
    return fCode;
  }
  /**
   * @see com.velvevo.m.eventlog.stat.viewer.IViewDef#getViewEncoding()
   */
  public String getViewEncoding() {
    return null;
  }
  public String getViewMimeType(){
    // Any format other than svg or xml, including html, falls back to text/html.
    if(fFormat.equals(FORMAT_SVG)) return "image/svg+xml";
    if(fFormat.equals(FORMAT_XML)) return "text/xml";
    return "text/html";
  }
  public void setCode(String pCode){
    fCode=pCode;
  }
  public void setFormat(String pFormat){
    fFormat=pFormat;
  }
  public void setFileXsl(File pFileXsl){
    fFileXsl=pFileXsl;
  }
  public Templates getXsl() throws Exception{
    // The stylesheet is compiled with the Xalan factory only once, and only when a file was set.
    // Setting another file afterwards does not recompile it. With no file this returns null, which
    // ViewXsl treats as a plain copy.
    if(fXsl==null && fFileXsl!=null){
      TransformerFactory xTransfoFactory = new TransformerFactoryImpl();
      fXsl = xTransfoFactory.newTemplates(new StreamSource(fFileXsl));
    }
    return fXsl;
  }
  @Override
  public String getViewTitle() {
    return fTitle;
  }
  public void setTitle(String pTitle){
    fTitle=pTitle;
  }
  
}
