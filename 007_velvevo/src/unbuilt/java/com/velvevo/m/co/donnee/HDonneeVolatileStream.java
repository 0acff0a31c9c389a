/*
 * Holds a data value as a Reader instead of a string and returns itself from hCalculate, so it
 * also serves as its own computed result. Every contextual method ignores the dialog and the
 * contexts and gives the same answer as its context-free twin. The mime falls back to text/plain
 * when unset, resource-reference queries return false, and both resource URL methods throw. A
 * Reader cannot be serialized, so the content is transient, and writeObject and readObject carry
 * it as a String instead.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;

/**
 * Donnnee volatile, c'est une donnee qui une fois creee et initialisee, n'est pas cree d'element de stockage de donnee
 * (ou de gestion de ressource)
 * Contrairement a la HDonneeVolatile, elle possde un lecteur et non pas une zone memoire
 * Par defaut, son type mime est text/plain, mais on peut en donner un autre.
 * 
 */
public class HDonneeVolatileStream implements IHDonnee, IHDonneeCalculate, Serializable{
  
  /**
   * Transient, so default serialization skips this field, and writeObject writes its text
   * separately after the default fields.
   */
  protected transient Reader fContent = null;
  protected String fMime = null;
  
  private static final long serialVersionUID = 1453882509898298385L;
  
  
  public HDonneeVolatileStream(){
  }
  
  public HDonneeVolatileStream(Reader pContent){
    fContent = pContent;
  }
  
  public final IHDonneeCalculate hCalculate(IHDialog pDia, Object pCompCtx, Object pDonnCtx) throws Exception{
    return this;
  }


  public final int hGetLevel() throws Exception{
    return 3;
  }


  public final String hGetMime(IHDialog pDia, Object pCompCtx, Object pDonnCtx) throws Exception{
    return (fMime==null)?"text/plain":fMime;
  }


  public final String hGetMime() throws Exception{
    return (fMime==null)?"text/plain":fMime;
  }


  public final String hGetUrlRessource(IHDialog pDia, Object pCompCtx, Object pDonnCtx) throws Exception{
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }


  public final String hGetUrlRessource() throws Exception{
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }


  public final String hGetValue(IHDialog pDia, Object pCompCtx, Object pDonnCtx) throws Exception{
    return HStream.hGetString(fContent);
  }


  public final String hGetValue() throws Exception{
    return HStream.hGetString(fContent);
  }


  public final boolean hIsRessourceRef(IHDialog pDia, Object pCompCtx, Object pDonnCtx) throws Exception{
    return false;
  }


  public final boolean hIsRessourceRef() throws Exception{
    return false;
  }


  public final void hWriteValue(Writer pWriter, IHDialog pDia, Object pCompCtx, Object pDonnCtx) throws Exception{
    HStream.hWrite(fContent, pWriter);
  }


  public final void hWriteValue(Writer pWriter) throws Exception{
    HStream.hWrite(fContent, pWriter);
  }
  
  
  private final void writeObject(ObjectOutputStream pOut) throws IOException{
    pOut.defaultWriteObject();
    String vContent = null;
    if (fContent != null){
      try{
        vContent = HStream.hGetString(fContent);
      }catch(Exception e){
        // writeObject may only throw IOException, so any other failure while reading the content
        // is wrapped, keeping the original exception as its cause.
        IOException vEx = new IOException(e.getMessage());
        vEx.initCause(e);
        throw vEx;
      }
      // Draining the reader to serialize it uses up the original, so it is replaced with a
      // StringReader over the same text to keep the live object readable after serialization.
      fContent = (vContent == null) ? null : new StringReader(vContent);
    }
    // Writes the text, or null when there was no reader, after the default fields; readObject
    // reads it back in the same order.
    pOut.writeObject(vContent);
  }
  
  
  private final void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException{
    pIn.defaultReadObject();
    String vContent = (String) pIn.readObject();
    if (vContent != null){
      fContent = new StringReader(vContent);
    }
    if (fMime != null){
      // Deserialized strings are new instances, so the mime is interned again to match the form
      // that hSetMime stores.
      fMime = fMime.intern();
    }
  }
  
  
  public final void hSetMime(String pMime){
    fMime = (pMime == null) ? null : pMime.intern();
  }
  
  
  public final void hSetContent(String pContent){
    // A null argument makes the StringReader constructor throw NullPointerException; use the
    // Reader overload to clear the content.
    fContent = new StringReader(pContent);
  }

  public final void hSetContent(Reader pContent){
    fContent = pContent;
  }

}
