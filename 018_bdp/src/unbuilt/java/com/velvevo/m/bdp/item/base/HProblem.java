/*
 * Holds one problem record (type, code, message, optional content) and links records into a singly
 * linked chain through the next reference, which XIterator walks from a given head. The code,
 * message and content setters cap stored lengths at 80, 450 and 3800 characters, and hWriteXml
 * writes the record as one "pb" element.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class HProblem implements IHProblem{
	        
  protected String fType = null;
  protected String fCode = null;
  protected String fMsg = null;
  protected String fContent = null;
  protected HProblem fNext = null;
   
  public HProblem(String aType, 
                      String aCode, 
                      String aMessage, 
                      String aContent){
    super();
    
    // Type is stored as given, while the other three fields go through the length-capping setters.
    fType = aType;
    wSetCode(aCode);
    wSetMessage(aMessage);
    wSetContent(aContent);
  }

  
  
  public String hGetType() {
    return fType;
  }  
  public String hGetCode() {    
    return fCode;
  }  
  public String hGetMessage() {
    return fMsg;
  }  
  public String hGetContent() {
    return fContent;
  }  
  /**
   * Null content gives an empty element; otherwise the content becomes the element's text between
   * an open tag and a closing tag.
   */
  public void hWriteXml(IHXmlWriter aXmlWriter) throws Exception {
    aXmlWriter.hWriteStartTag("pb");
    aXmlWriter.hWriteAttribut("typ", hGetType());
    aXmlWriter.hWriteAttribut("cd", hGetCode());
    aXmlWriter.hWriteAttribut("msg", hGetMessage());
    String c = hGetContent();
    if (c != null) { 
      aXmlWriter.hWriteEndOpenTag();
      aXmlWriter.hWriteText(c);
      aXmlWriter.hWriteCloseTag("pb");
    }
    else {
      aXmlWriter.hWriteEndEmptyTag();
    }
  }  

     
  //-- Internal methods
  public void wSetCode(String aCode) {
    // Null stays null; a 100-character code keeps only its first 80 characters.
    if (aCode != null) {
      if (aCode.length()>80){
        fCode = aCode.substring(0,80);
      }
      else {
        fCode = aCode;
      }
    }
    else {
      fCode = null;
    }
  }
  public void wSetMessage(String aMessage) {
    if (aMessage != null) {
      if (aMessage.length()>450){
        fMsg = aMessage.substring(0,450);
      }
      else {
        fMsg = aMessage;
      }
    }
    else {
      fMsg = null;
    }
  }
  public void wSetContent(String aContent) {
    if (aContent != null) {
      if (aContent.length()>3800){
        fContent = aContent.substring(0,3800);
      }
      else {
        fContent = aContent;
      }
    }
    else {
      fContent = null;
    }
  }
  public HProblem wGetNextProblem() {
    
    return fNext;
  }
  /**
   * Passing null makes this problem the end of the chain.
   */
  public void wSetNextProblem(HProblem wNextProblem) {
    fNext = wNextProblem;
  }
  
  public Iterator wIterator(){
    return new XIterator(this);
  }
  
  public static class XIterator implements Iterator {
    protected HProblem fCurrentProblem = null;
    
    public XIterator(HProblem aProblem){
      fCurrentProblem = aProblem;
    }
    
    @Override
    public boolean hasNext() {
      return (fCurrentProblem != null);
    }

    @Override
    public Object next() {
      HProblem problem = fCurrentProblem;
      if (problem == null) {
        throw new NoSuchElementException();
      } 
      else {
        // The iterator steps forward before returning, so iteration yields the starting problem
        // first and hasNext is false after the last one.
        fCurrentProblem = fCurrentProblem.fNext;
        return problem;
      }
    }

    @Override
    public void remove() {
      // Links can only be changed through wSetNextProblem, not through the iterator.
      throw new UnsupportedOperationException();
    }
  }   
}
