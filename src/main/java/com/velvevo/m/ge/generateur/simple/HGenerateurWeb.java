/*
 * Renders the pages of a web export with WebMacro templates and provides Jelly contexts built on a
 * shared root. For each dialog, wTraiterPage takes the page's dynamic file, checks that its model
 * is a ".wm" template, loads the template (cached in fTemplates by source URI) and writes it to
 * the destination with vDialog, vAgent and vContext in scope. Subclasses decide where a page
 * model's template lives through wGetUrlTemplate. A JavaScript scripter is used unless the
 * "url.noscript" property is set.
 */
package com.velvevo.m.ge.generateur.simple;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.jelly.HTagLibraryCore;
import com.velvevo.m.ge.generateur.GeneratorBase;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.IFileModel;
import com.velvevo.m.ge.generateur.IScripter;
import com.velvevo.m.ge.generateur.ScripterJs;
import com.velvevo.m.ge.jelly.HTagLibraryGen;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.io.OutputStream;
import java.io.Reader;

import org.apache.commons.jelly.JellyContext;
import org.webmacro.Broker;
import org.webmacro.Context;
import org.webmacro.FastWriter;
import org.webmacro.PropertyException;
import org.webmacro.Template;
import org.webmacro.engine.FileTemplate;
import org.webmacro.engine.StreamTemplate;

public abstract class HGenerateurWeb extends GeneratorBase{
  public static final String EXT_WM = ".wm";
  public static final String EXT_JELLY = ".jel";
  public static final String EXT_SCRIPT_JELLY = ".sjel";

  protected static JellyContext sJellyContextRoot = null;
  /**
   * Synchronized, so concurrent first callers still share one root context with both tag libraries
   * registered.
   */
  protected static synchronized JellyContext wGetJellyContextRoot(){
    if(sJellyContextRoot == null){
      sJellyContextRoot = new JellyContext();
      sJellyContextRoot.registerTagLibrary("scenari:core", new HTagLibraryCore());
      sJellyContextRoot.registerTagLibrary("scenari:generator", new HTagLibraryGen());
    }
    return sJellyContextRoot;
  }
  
  protected  Broker fBroker = null;

  /**
   * Used both for reading file templates and for writing page output.
   */
  protected String fEncoding = "ISO-8859-1";
  
  protected JellyContext fJellyContext = null;

  @Override
  public void reset() throws Exception {
    super.reset();
    // Only the variables are cleared; the child context itself is kept for reuse.
    if(fJellyContext != null){fJellyContext.getVariables().clear();}
  }

  protected JellyContext wGetJellyContext(){
    if(fJellyContext == null){
      // Each generator instance gets its own child of the shared root, so variables stay per
      // instance while tag libraries are shared.
      fJellyContext = wGetJellyContextRoot().newJellyContext();
      // Jelly 1.0 caches the tags of a script itself (its JellyContext has no setCacheTags).
    }else{
      // Variables left by a previous use are cleared on every later call.
      fJellyContext.getVariables().clear();
    }
    return fJellyContext;
  }
  
  
  
  
  public abstract String wGetUrlTemplate(IFileModel pFileModel,IHDialog pDialog) throws Exception;

  public void wTraiterPage(IHDialog pDialog) throws Exception{
    IDynamicFile vDynamicFile = (IDynamicFile)pDialog.hGetPageResultat();
    // Pages without a dynamic file or without a destination file are skipped silently.
    if (vDynamicFile == null || vDynamicFile.getDestFile() == null) return;
    String vUrnPage = vDynamicFile.getFileModel().hGetUrn();
    // The current page and dialog are set before the extension check, so they are already updated
    // when the method throws.
    fCurrentDestUri = vDynamicFile.getDestUri();
    fCurrentDialog = pDialog;
    if(!vUrnPage.endsWith(EXT_WM))throw HLogMgr.hNewException("L'extension du fichier pour le mod\u00E8le de page '"+vUrnPage+"' est inconnu.");
    if(fBroker == null)fBroker = Broker.getBroker();
    Context vContext = new Context(fBroker);
    vContext.put("vDialog", pDialog);
    // The dialog must be an IWADialog, or this cast fails.
    vContext.put("vAgent", ((IWADialog)pDialog).hGetAgent());
    vContext.put("vContext", wGetScriptableFunctions());
    fCurrentPubFile = fPubRoot.hFindSource(wGetUrlTemplate(vDynamicFile.getFileModel(),pDialog));
    Template vModele = (Template)fTemplates.get(fCurrentPubFile.hGetUri());
    // A template is built once per source URI and reused on later pages.
    if (vModele == null){
      String vUrlFormat = fCurrentPubFile.hGetUrlFileFormat();
      // Sources without a file path are read through a reader as a stream template.
      if(vUrlFormat==null){
        Reader vReader = fCurrentPubFile.hGetReader();
        if(vReader == null)throw HLogMgr.hNewException("Le modele '"+vUrnPage+"' est inconnu dans l'IHM '"+fPubRoot+"'.");
        vModele = new StreamTemplate(fBroker,vReader);
        vModele.setName(fCurrentPubFile.hGetUri());
        fTemplates.put (fCurrentPubFile.hGetUri (),vModele);
      }else{
        File vF = new File(vUrlFormat);
        if(!vF.isFile()) throw HLogMgr.hNewException("Le modele '"+vUrnPage+"' est inconnu dans l'IHM '"+fPubRoot+"'. Le fichier '"+vF.getAbsolutePath()+"' est introuvable.");
        vModele = new FileTemplate(fBroker,vF, fEncoding);
        vModele.setName(fCurrentPubFile.hGetUri());
        fTemplates.put(fCurrentPubFile.hGetUri (),vModele);
      }
    }
    OutputStream vOutStream = vDynamicFile.getDestFile().hGetOutputStream();
    if(vOutStream==null) throw HLogMgr.hNewException("L'\u00E9criture du fichier '"+fCurrentDestUri+"' est impossible.");
    FastWriter vWriter = fBroker.getFastWriter(vOutStream, fEncoding);
    try{
      vModele.write (vWriter,vContext);
    }catch (PropertyException e){
      // A wrapped Exception is logged and rethrown itself, so callers see the original failure
      // rather than the template exception.
      if(e.getCause()!=null && e.getCause() instanceof Exception){
        HLogMgr.hAddMessage(e.getCause(), e.getMessage());
        throw (Exception)e.getCause();
      }else{
        throw e;
      }
    }finally{
      // The writer is closed in every case, including when rendering fails.
      vWriter.close ();
    }
  }
  
  
  public IScripter wNewScripter() throws Exception{
    // Any value of "url.noscript", even an empty one, selects the base scripter.
    if(getProperty("url.noscript") != null){
      return super.wNewScripter();
    }
    IScripter vScript = new ScripterJs();
    vScript.init(this);
    return vScript;
  }
}
