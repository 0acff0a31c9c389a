/*
 * Base for data types used by both component types and services. A static value is kept inline in
 * fContent unless it is longer than the universe's in-memory limit. A longer value is written to a
 * new publication resource, fContent then holds that resource's path, and fRessource becomes true.
 * Every setter, whether given a string or a source, ends in xSetStaticValue; only the
 * component-type paths then call the xInitDonneeFc hook, which does nothing here and exists for
 * subclasses. By default, hCalculate wraps this object in an HDonneeCalculate bound to the dialog
 * and the two contexts.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.Writer;

public abstract class WDonnee implements IWADonnee, IWSDonnee, Serializable{

  /**
   * When fRessource is true, this holds a publication path rather than the value itself.
   */
  protected String				fContent			= "";																										// Valeur de la donnée si statique
  protected boolean				fRessource			= false;																									// Contient la donnée ou une référence à une ressource
  protected String				fMime				= null;																										// Si null c'est text/plain
  
  private static final long	serialVersionUID	= -6629197318668116608L;

  
  
  /**
   * Par d&eacute;faut, on retourne un HDonneeCalculate
   */
  public IHDonneeCalculate hCalculate(IHDialog pDia, Object pCompCtx, Object pDonnCtx) throws Exception{
    return new HDonneeCalculate(pDia,this, pCompCtx, pDonnCtx);
  }
  


  public final String hGetMime(IHDialog pDia, Object pCompCtx, Object pDonnCtx) throws Exception{
    return (fMime == null) ? "text/plain" : fMime;
  }
  
  /**
   * Default deserialization produces a fresh mime string, so it is interned again to match what
   * wSetMime stores.
   */
  private final void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException{
    pIn.defaultReadObject();
    if (fMime != null){
      fMime = fMime.intern();
    }
  }
  
  
  public String toString(){
    String wResult = "";
    // Keeps only the simple class name, for example "WDonneeFixe" from its fully qualified name.
    wResult += "<donnee type=\"" + getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1) + "\">";
    if (fContent != null)
      wResult += "<contenu><![CDATA[" + fContent + "]]></contenu>";
    if (fMime != null){
      wResult += "<mime>" + fMime + "</mime>";
    }

    wResult += "</donnee>";
    return wResult;
  }
  
  
  public void wSetMime(String pMime){
    fMime = (pMime == null) ? null : pMime.intern();
  }
  
  

  
  
  public void wSetValue(IHComposantType pComposant, String pValue, IHContextDonnee pContext) throws Exception{
    xSetStaticValue(pComposant, pValue);
    // Runs after the value is stored, so a subclass's hook sees the final fContent and fRessource.
    xInitDonneeFc(pComposant);
  }
  
  
  public final void wSetValue(IWService pService, String pValue, IHSource pSource) throws Exception{
    xSetStaticValue(pService, pValue);
  }
  
  
  
  /**
   * Par defaut, la source est chargee dans une chaine et enregistree en tant que valeur statique
   */
  public void wSetValueParRef(IHComposantType pComposant, IHSource pSource) throws Exception{
    // Reads the whole source into memory before the size test, so even a value that ends up in a
    // resource is fully loaded first.
    xSetStaticValue(pComposant,HStream.hGetString(pSource.hGetReader()));
    xInitDonneeFc(pComposant);
  }
  
  
  
  /**
   * Par defaut, la source est chargee dans une chaine et enregistree en tant que valeur statique
   */
  public void wSetValueParRef(IWService pService, IHSource pSource) throws Exception{
    xSetStaticValue(pService,HStream.hGetString(pSource.hGetReader()));
  }
  
  
  
  public boolean wSetValueParSaxHandler(IHComposantType pComposant, HExtraitSaxHandler pSaxHandler, IHContextDonnee pContext) throws Exception{
    // Returning false means this base type does not take its value from a SAX handler; subclasses
    // may override to accept one.
    return false;
  }
  
  
  public boolean wSetValueParSaxHandler(IWService pService, HExtraitSaxHandler pSaxHandler, IHSource pSource) throws Exception{
    return false;
  }
  
  
  
  protected void xInitDonneeFc(IHComposantType pComposant) throws Exception{
    
  }
  
  
  protected void xSetStaticValue(IHComposantType pComposant, String pValue) throws Exception{
    // A null value resets to empty inline content and clears any earlier resource flag.
    if (pValue == null){
      fRessource = false;
      fContent = "";
    }else{
      // The test is strictly greater than the limit. For example, with a limit of 1000, a
      // 1500-character value goes to a new ".htm" resource, while exactly 1000 characters stay
      // inline.
      if (pValue.length() > pComposant.hGetUnivers().hGetContenuMgr().hGetMaxSizeDonneeInMem(pComposant)){
        fRessource = true;
        String wPath = pComposant.wNewPublicationRessource(".htm");
        Writer wW=pComposant.hGetUnivers().hGetEspacePublications().hFindElemByPath(wPath).hGetWriter();
        wW.write(pValue);
        wW.close();
        // fContent switches to the path only after the text has been written and the writer
        // closed.
        fContent = wPath;
      }else{
        fRessource = false;
        fContent = pValue;
      }
    }
  }
  
  
  /**
   * Same logic as the component version, but the limit and the resource come from the service, and
   * no init hook follows.
   */
  protected void xSetStaticValue(IWService pService, String pValue) throws Exception{
    if (pValue == null){
      fRessource = false;
      fContent = "";
    }else{
      if (pValue.length() > pService.hGetUnivers().hGetContenuMgr().hGetMaxSizeDonneeInMem(pService)){
        fRessource = true;
        String wPath = pService.wNewPublicationRessource(".htm");
        Writer wW=pService.hGetUnivers().hGetEspacePublications().hFindElemByPath(wPath).hGetWriter();
        wW.write(pValue);
        wW.close();
        fContent = wPath;
      }else{
        fRessource = false;
        fContent = pValue;
      }
    }
  }
  


}
