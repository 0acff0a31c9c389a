package com.velvevo.i8n.core;

import com.velvevo.i8n.II8nDictionary;
import com.velvevo.i8n.II8nFormat;
import com.velvevo.i8n.II8nScanner;
import com.velvevo.i8n.ILocalizer;
import com.velvevo.i8n.dictionaries.NaturalLanguageDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An OutputStream and Appendable that forwards every byte and char to the scanner chosen for the
 * current source. One instance serves one source at a time; initSource hands out a pooled clone
 * when this one is busy or belongs to a pool.
 */
public class Localizer extends OutputStream implements ILocalizer.ILocalizerForScanner, Appendable{

  /**
   * Local natural-language dictionary, used when no dictionary is configured.
   */
  protected final static NaturalLanguageDictionary NATURALLANG_DICTIONARY = new NaturalLanguageDictionary();
  
  /**
   * Configured dictionary (maybe the local NATURALLANG_DICTIONARY)
   */
  protected II8nDictionary fDictionary = NATURALLANG_DICTIONARY;
  
  /**
   * Configured handler
   */
  protected ILocalizer.ILocalizerHandler fLocHandler = null;
  
  /**
   * The exception conditions
   */
  protected int fThrowExceptionConditions = 0x03FF;
  
  /**
   * Configured handler
   */
  protected ILocalizer.ICommandErrorHandler fErrorHandler = null;
  
  /**
   * Global localizer properties
   */
  protected Map<String,Object> fProperties = new HashMap<>(3);
  
  /**
   * The list of known scanners
   */
  protected List<II8nScanner.IScannerForLocalizer> fScanners = new ArrayList<II8nScanner.IScannerForLocalizer>();
  
  /**
   * Current source uri
   */
  protected String fCurrentUriSource = null;
  
  /**
   * Current source format
   */
  protected II8nFormat fCurrentFormatSource = null;
  
  /**
   * the current scanner used
   */
  protected II8nScanner.IScannerForLocalizer fCurrentScanner = null;

  /**
   * the internal writer for wrappers
   */
  protected Writer fInternalWriter = null;

  /**
   * A pool of clones, shared between this localizer and its clones
   */
  protected List<Localizer> fPoolLocalizer = null;
  
  public II8nDictionary getDictionary() {
    return fDictionary;
  }

  public ILocalizer.ILocalizerHandler getLocalizerHandler(){
    return fLocHandler;
  }

  public ILocalizer.ICommandErrorHandler getCommandErrorHandler(){
    return fErrorHandler;
  }

  public int getThrowExceptionOnError(){
    return fThrowExceptionConditions;
  }


  public String getUriSource() {
    return fCurrentUriSource;
  }

  public II8nFormat getFormatSource() {
    return fCurrentFormatSource;
  }

  public Map<String, Object> getProperties() {
    return fProperties;
  }
  
  public void setProperty(String pKey, Object pValue) {
    fProperties.put(pKey, pValue);
  }

  
  /**
   * Init a new source to be localized. 
   * If this localizer is already initialized (uriSource!=null), the returned localizer is a clone ready to init.   
   */
  public ILocalizer initSource(String pUriSource, II8nFormat pFormatSource, Map pStartParams, Appendable pResult) throws Exception{
    // Free only while no source is open and no pool exists. Once a pool exists, this instance and
    // every clone go through it even when idle, because sourceEnded puts them into the pool and
    // they can be taken again from there.
    if(fCurrentUriSource==null && fPoolLocalizer==null){ // Can do directly with current localizer
      // xInitScanner must run first: it sets fCurrentScanner, which the next line dereferences.
      xInitScanner(pUriSource, pFormatSource, pStartParams);
      fCurrentScanner.initSource(pFormatSource, pStartParams, pResult);
      return this;
    } else{ // Not free, clone is required
      Localizer vClone = xGetPooledLocalizer();
      vClone.xInitScanner(pUriSource, pFormatSource, pStartParams);
      vClone.fCurrentScanner.initSource(pFormatSource, pStartParams, pResult);
      return vClone;
    }    
  }
  
  /**
   * Init a new source to be localized. 
   * If this localizer is already initialized (uriSource!=null), the returned localizer is a clone ready to init.   
   */
  public ILocalizer initSource(String pUriSource, II8nFormat pFormatSource, Map pStartParams, OutputStream pResult) throws Exception{
    if(fCurrentUriSource==null && fPoolLocalizer==null){ // Can do directly with current localizer
      xInitScanner(pUriSource, pFormatSource, pStartParams);
      fCurrentScanner.initSource(pFormatSource, pStartParams, pResult);
      return this;
    } else{ // Not free, clone is required
      Localizer vClone = xGetPooledLocalizer();
      vClone.xInitScanner(pUriSource, pFormatSource, pStartParams);
      vClone.fCurrentScanner.initSource(pFormatSource, pStartParams, pResult);
      return vClone;
    }    
  }

  /**
   * Init a new source to be localized. 
   * If this localizer is already initialized (uriSource!=null), the returned localizer is a clone ready to init.   
   */
  public ILocalizer initSource(String pUriSource, II8nFormat pFormatSource, Map<String, Object> pStartParams) throws Exception{
    if(fCurrentUriSource==null && fPoolLocalizer==null){ // Can do directly with current localizer
      xInitScanner(pUriSource, pFormatSource, pStartParams);
      fCurrentScanner.initSource(pFormatSource, pStartParams);
      return this;
    } else{ // Not free, clone is required
      Localizer vClone = xGetPooledLocalizer();
      vClone.xInitScanner(pUriSource, pFormatSource, pStartParams);
      vClone.fCurrentScanner.initSource(pFormatSource, pStartParams);
      return vClone;
    }    
  }
  
  /**
   * Get a clone ready to init from the pool or create a new one.
   */
  protected Localizer xGetPooledLocalizer(){
    Localizer vClone = null;
    if(fPoolLocalizer!=null){ // Test if a clone is available in the pool
      if(fPoolLocalizer.size()>0){
        // Taken from the end, so the most recently returned clone is reused first.
        vClone = fPoolLocalizer.remove(fPoolLocalizer.size()-1);
      }
    } else{ // Create the pool
      // The pool is created on first need; from then on this instance also counts as pooled and is
      // no longer used directly by initSource.
      fPoolLocalizer = new ArrayList<>();
    }
    if(vClone==null){
      vClone = (Localizer) cloneLocalizer();
      // Every clone shares the same pool list, so its sourceEnded returns it to the pool of the
      // localizer that created it.
      vClone.fPoolLocalizer = fPoolLocalizer;
    }
    return vClone;
  }

  /**
   * Create a new localizer with the same dictionary, handlers and exception conditions.
   */
  public ILocalizer cloneLocalizer(){
    // Only the dictionary, handlers and exception conditions are copied; the clone starts with
    // empty properties, no known scanners and no open source.
    Localizer vClone = new Localizer();
    vClone.setDictionary(fDictionary);
    vClone.setLocalizerHandler(fLocHandler);
    vClone.setCommandErrorHandler(fErrorHandler);
    vClone.setThrowExceptionOnError(fThrowExceptionConditions);
    return vClone;
  }
  
  
  protected void xInitScanner(String pUriSource, II8nFormat pFormatSource, Map pStartParams) throws Exception{
    fCurrentUriSource = pUriSource;
    fCurrentFormatSource = pFormatSource;
    fCurrentScanner = null;
    // pFormatSource must not be null here, otherwise a NullPointerException is thrown before the
    // scanner's own null check is reached.
    Class<? extends II8nScanner.IScannerForLocalizer> vScannerType = pFormatSource.getScannerType(); 
    for (int i = 0; i < fScanners.size(); i++) {
      II8nScanner.IScannerForLocalizer vScanner = fScanners.get(i);
      // Exact class match: an instance of a subclass of the requested scanner type is not reused.
      if(vScanner.getClass()==vScannerType){
        fCurrentScanner = vScanner;
      }
    }
    if(fCurrentScanner==null){
      // Requires the scanner type to have an accessible no-arg constructor; the new scanner is
      // bound to this localizer.
      fCurrentScanner = vScannerType.newInstance();
      fCurrentScanner.initScanner(this);
    }
  }


  public void setDictionary(II8nDictionary pDictionary){
    // null selects the shared natural-language dictionary, so getDictionary never returns null.
    if(pDictionary==null){
      fDictionary = NATURALLANG_DICTIONARY;
    }else{
      fDictionary = pDictionary;
    }
  }

  public void setLocalizerHandler(ILocalizer.ILocalizerHandler pHandler){
    fLocHandler = pHandler;
  }

  public void setThrowExceptionOnError(int pThrow){
    fThrowExceptionConditions = pThrow;
  }

  public void setCommandErrorHandler(ILocalizer.ICommandErrorHandler pWriterOnError){
    fErrorHandler = pWriterOnError;
  }

  public void parseStream(InputStream pStream) throws IOException{
    // Only parseStream and the wrap methods check this; write and append dereference
    // fCurrentScanner directly and throw NullPointerException before initSource.
    if(fCurrentScanner==null) throw new IOException("UriSource must be initialized in the Localizer before calling parseStream() method.");
    fCurrentScanner.parseStream(pStream);
  }

  public void parseStream(Reader pStream) throws IOException{
    if(fCurrentScanner==null) throw new IOException("UriSource must be initialized in the Localizer before calling parseStream() method.");
    fCurrentScanner.parseStream(pStream);
  }
  
  public Appendable wrapLocalizerAsAppendable() throws IOException{
    if(fCurrentScanner==null) throw new IOException("UriSource must be initialized in the Localizer before calling wrapLocalizerAsAppendable() method.");
    return this;
  }

  public OutputStream wrapLocalizerAsOutputStream() throws IOException{
    if(fCurrentScanner==null) throw new IOException("UriSource must be initialized in the Localizer before calling wrapLocalizerAsOutputStream() method.");
    return this;
  }

  public Writer wrapLocalizerAsWriter() throws IOException{
    if(fCurrentScanner==null) throw new IOException("UriSource must be initialized in the Localizer before calling wrapLocalizerAsWriter() method.");
    return new Writer(){
      @Override
      public void close() throws IOException{
        // Closing the writer ends the source and may return this localizer to the pool.
        sourceEnded();
      }
      // Nothing is buffered in this wrapper, so flush has nothing to do.
      @Override
      public void flush() throws IOException{}
      @Override
      public void write(int pC) throws IOException{
        // The int is narrowed to its low 16 bits, as the Writer contract specifies.
        Localizer.this.append((char) pC);
      }
      @Override
      public void write(char[] pCbuf, int pOff, int pLen) throws IOException{
        Localizer.this.write(pCbuf, pOff, pLen);
      }
      @Override
      public void write(String pStr, int pOff, int pLen) throws IOException{
        Localizer.this.append(pStr, pOff, pLen);
      }
      @Override
      public void write(String pStr) throws IOException{
        Localizer.this.append(pStr, 0, pStr.length());
      }
      @Override
      public Writer append(char pC) throws IOException{
        Localizer.this.append(pC);
        return this;
      }
      @Override
      public Writer append(CharSequence pCsq, int pStart, int pEnd) throws IOException{
        Localizer.this.append(pCsq, pStart, pEnd);
        return this;
      }
      @Override
      public Writer append(CharSequence pCsq) throws IOException{
        Localizer.this.append(pCsq);
        return this;
      }
      @Override
      public void write(char[] pCbuf) throws IOException{
        Localizer.this.write(pCbuf, 0, pCbuf.length);
      }
    };
  }

  
  
  public II8nScanner getScanner() {
    return fCurrentScanner;
  }

  
  @Override
  public void write(int pByte) throws IOException{
    // Keeps only the low 8 bits, as the OutputStream contract specifies.
    fCurrentScanner.write((byte) pByte);
  }
  
  @Override
  public void write(byte[] pBytes, int pOffset, int pLength) throws IOException{
    fCurrentScanner.write(pBytes, pOffset, pLength);
  }

  public void write(char[] pChars, int pOffset, int pLength) throws IOException{
    fCurrentScanner.write(pChars, pOffset, pLength);
  }

  public Appendable append(char pC) throws IOException{
    return fCurrentScanner.append(pC);
  }

  public Appendable append(CharSequence pCsq, int pStart, int pEnd) throws IOException{
    return fCurrentScanner.append(pCsq, pStart, pEnd);
  }

  public Appendable append(CharSequence pCsq) throws IOException{
    return fCurrentScanner.append(pCsq);
  }

  public void sourceEnded() throws IOException{
    // The scanner is ended first; if it throws, the source stays marked as open and this localizer
    // is not returned to the pool.
    fCurrentScanner.sourceEnded();
    fCurrentUriSource = null; // End of the using of this localizer: it returns to the pool if any
    // This also adds the localizer that created the pool, so it can later be handed out like any
    // clone.
    if(fPoolLocalizer!=null && !fPoolLocalizer.contains(this)) fPoolLocalizer.add(this);
  }

  
  @Override
  public void close() throws IOException{
    sourceEnded();
  }


}
