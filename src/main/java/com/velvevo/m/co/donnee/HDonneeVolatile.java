package com.velvevo.m.co.donnee;

import com.velvevo.m.co.dialog.IHDialog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.Writer;

/**
 * Donnee volatile, c'est une donne qui une fois creer et initialisee, n'est pas cree d'element de stockage de donnee
 * (ou de gestion de ressource)
 * Cela permet de creer en memoire des donnee codees en dure avec la possibilite de les moduler.
 * Par defaut, son type mime est text/plain, mais on peut en donner un autre.
 * 
 */
public class HDonneeVolatile implements IHDonnee, IHDonneeCalculate, Serializable{
  
  protected String fContent = null;
  protected String fMime = null;
  
  private static final long serialVersionUID = 1453882509898292385L;
  
  
  public HDonneeVolatile(){
  }
  
  public HDonneeVolatile(String pContent){
    fContent = pContent;
  }
  
  /**
   * No context is used, so the same instance serves as its own calculated value for every dialog.
   */
  public final IHDonneeCalculate hCalculate(IHDialog pDia, Object pCompCtx, Object pDonnCtx) throws Exception{
    return this;
  }


  public final int hGetLevel() throws Exception{
    return 3;
  }


  public final String hGetMime(IHDialog pDia, Object pCompCtx, Object pDonnCtx) throws Exception{
    // A null fMime reads as text/plain, but the field itself stays null.
    return (fMime==null)?"text/plain":fMime;
  }


  public final String hGetMime() throws Exception{
    return (fMime==null)?"text/plain":fMime;
  }


  public final String hGetUrlRessource(IHDialog pDia, Object pCompCtx, Object pDonnCtx) throws Exception{
    // Calling this is an error, because the content is always held in memory and never as a
    // resource.
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }


  public final String hGetUrlRessource() throws Exception{
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }


  public final String hGetValue(IHDialog pDia, Object pCompCtx, Object pDonnCtx) throws Exception{
    return fContent;
  }


  public final String hGetValue() throws Exception{
    return fContent;
  }


  public final boolean hIsRessourceRef(IHDialog pDia, Object pCompCtx, Object pDonnCtx) throws Exception{
    return false;
  }


  public final boolean hIsRessourceRef() throws Exception{
    return false;
  }


  public final void hWriteValue(Writer pWriter, IHDialog pDia, Object pCompCtx, Object pDonnCtx) throws Exception{
    pWriter.write(fContent);
  }


  public final void hWriteValue(Writer pWriter) throws Exception{
    pWriter.write(fContent);
  }
  
  
  private final void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException{
    pIn.defaultReadObject();
    // Re-interns after deserialization, keeping the rule set by hSetMime that fMime is either null
    // or interned.
    if (fMime != null){
      fMime = fMime.intern();
    }
  }
  
  
  public final void hSetMime(String pMime){
    fMime = (pMime == null) ? null : pMime.intern();
  }
  
  
  public final void hSetContent(String pContent){
    fContent = pContent;
  }
  
  
  
}
