package com.velvevo.i8n.core;

import com.velvevo.i8n.II8nFormat;
import com.velvevo.i8n.II8nMethod;
import com.velvevo.i8n.II8nScanner;
import com.velvevo.i8n.ILocalizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base scanner: splits block writes into single write(byte) and append(char) calls, which
 * subclasses implement, and holds the per-source state that initSource resets.
 */
public abstract class ScannerBase implements II8nScanner, II8nScanner.IScannerForLocalizer{

  /**
   * One shared instance: its stack trace is captured when the class loads, not where it is thrown.
   */
  protected static final IOException EXCEPTION_NOENTRYDICTIONARY = new IOException("No entry found in dictionary.");

  protected ILocalizer.ILocalizerForScanner fLocalizer = null;

  /**
   * The start method of the current source 
   */
  protected II8nMethod fStartMethod = null;
  
  /**
   * The result outputStream for the current source
   */
  protected OutputStream fResultOutputStream = null;
  
  /**
   * The result appendable for the current source
   */
  protected Appendable fResultAppendable = null;
  
  /**
   * Current parameters for the current source
   */
  protected Map<String, Object> fCurrentParams = new HashMap<>();
 
  /**
   * The stack of methods
   */
  protected List<II8nMethod> fCurrentStackMethods = null;
  
  /**
   * Stack of methods for command executions; when empty, fCurrentStackMethods is used instead
   */
  protected List<II8nMethod> fCommandStackMethods = new ArrayList<II8nMethod>();
  
  /**
   * buffer for parse stream
   */
  protected byte[] fParseStreamBuf = null;
  
  /**
   * buffer for parse stream
   */
  protected char[] fParseStreamCharBuf = null;

  /**
   * the internal writer for wrappers
   */
  protected Writer fInternalWriter = null;

  
  
  /**
   * Get the current parameters
   */
  public Map<String, Object> getCurrentParams(){
    return fCurrentParams;
  }

  /**
   * Get the current call stack
   */
  public List<II8nMethod> getCurrentStackMethods(){
    return fCurrentStackMethods;
  }
  
  public int getCurrentLine(){
    // No line tracking here; -1 means unknown.
    return -1;
  }
  
  public List<II8nMethod> getCommandStackMethods(){
    // Falls back to the source's call stack while no command is running.
    return fCommandStackMethods.size()>0 ? fCommandStackMethods : fCurrentStackMethods;
  }
  
  
  public Appendable getResultAppendable(){
    return fResultAppendable;
  }
  

  public OutputStream getResultOutputStream(){
    return fResultOutputStream;
  }
  

  public II8nMethod getStartMethod(){
    return fStartMethod;
  }

  public void initScanner(ILocalizer.ILocalizerForScanner pLocalizer){
    fLocalizer = pLocalizer;
  }

  /**
   * Prepare the scanner for a new source.
   * @param pFormatSource The format of the source
   * @param pStartParams start params
   * @param pResult the result
   */
  public void initSource(II8nFormat pFormatSource, Map<String,Object> pStartParams, Appendable pResult) throws Exception{
    // Order matters: the two-argument initSource clears both results, so the result must be set
    // after it.
    initSource(pFormatSource, pStartParams);
    fResultAppendable = pResult;
  }
  
  /**
   * Prepare the scanner for a new source.
   * @param pFormatSource The format of the source
   * @param pStartParams start params
   * @param pResult the stream result
   */
  public void initSource(II8nFormat pFormatSource, Map<String,Object> pStartParams, OutputStream pResult) throws Exception{
    initSource(pFormatSource, pStartParams);
    fResultOutputStream = pResult;
  }

  public void initSource(II8nFormat pFormatSource, Map<String,Object> pStartParams) throws Exception{
    if(pFormatSource==null) throw new Exception("pFormatSource must be not null");
    fStartMethod = pFormatSource.getStartMethod();
    // A fresh stack per source, holding only the start method at the bottom.
    fCurrentStackMethods = new ArrayList<II8nMethod>(1);
    fCurrentStackMethods.add(fStartMethod);
    fCommandStackMethods.clear();
    fCurrentParams.clear();
    if(pStartParams!=null){
      // Entries are copied so later changes to fCurrentParams do not touch the caller's map; null
      // means no start parameters.
      Iterator<Map.Entry<String, Object>> vIt = pStartParams.entrySet().iterator();
      while(vIt.hasNext()){
        Map.Entry<String, Object> vEntry = vIt.next();
        fCurrentParams.put(vEntry.getKey(), vEntry.getValue());
      }
    }
    fResultOutputStream = null;
    fResultAppendable = null;
  }

  public void parseStream(InputStream pStream) throws IOException{   
    int vOffset = 0;
    try{
      if(fParseStreamBuf==null){
        // Allocated once and reused for every later source of this scanner.
        fParseStreamBuf = new byte[8192];
      }
      // Loops until read returns -1; a zero-length read writes nothing and continues. The stream
      // is closed in all cases, even when writing fails.
      while(vOffset>=0){
        vOffset = pStream.read(fParseStreamBuf);
        if(vOffset>0){
          write(fParseStreamBuf, 0, vOffset);
        }
      }
    }finally{
      pStream.close();
    }
  }

  public void parseStream(Reader pStream) throws IOException{
    int vOffset = 0;
    try{
      if(fParseStreamCharBuf==null){
        fParseStreamCharBuf = new char[4096];
      }
      while(vOffset>=0){
        vOffset = pStream.read(fParseStreamCharBuf);
        if(vOffset>0){
          write(fParseStreamCharBuf, 0, vOffset);
        }
      }
    }finally{
      pStream.close();
    }
  }
  
  @Override
  public void write(byte[] pBytes, int pOffset, int pLength) throws IOException{
    // No bounds check here; a range past the array throws ArrayIndexOutOfBoundsException from the
    // loop.
    int end = pOffset+pLength;
    for(int i=pOffset; i<end; i++){
      write(pBytes[i]);
    }
  }
  
  public void write(char[] pChars, int pOffset, int pLength) throws IOException{
    int end = pOffset+pLength;
    for(int i=pOffset; i<end; i++){
      append(pChars[i]);
    }
  }

  
  
  public Appendable append(CharSequence pCsq, int pStart, int pEnd) throws IOException{
    // pEnd is exclusive, as in Appendable.
    for (int i = pStart; i < pEnd; i++) {
      append(pCsq.charAt(i));
    } 
    return this;
  }

  public Appendable append(CharSequence pCsq) throws IOException{
    for (int i = 0, e = pCsq.length(); i < e; i++){
      append(pCsq.charAt(i));
    }
    return this;
  }
  
  public void sourceEnded() throws IOException{
    if(fResultOutputStream!=null){
      // The internal writer is closed before the result stream. Both results are then set to null,
      // so a second call does nothing.
      if(fInternalWriter!=null){
        fInternalWriter.close();
        fInternalWriter = null;
      }
      fResultOutputStream.close();
      fResultOutputStream = null;
    }
    if(fResultAppendable!=null){
      // Only a Writer is closed; any other Appendable is just released.
      if(fResultAppendable instanceof Writer){
        ((Writer)fResultAppendable).close();
      }
      fResultAppendable = null;
    }
  }

}
