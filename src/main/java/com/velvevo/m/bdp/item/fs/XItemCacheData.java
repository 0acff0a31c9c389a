package com.velvevo.m.bdp.item.fs;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.co.transform.TransformContentException;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.helpers.util.SrcNodeFrontEnd;
import com.velvevo.src.helpers.util.SrcServerMultiSources;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;

import eu.velvevo.fw.log.LogMgr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * C'est le contenu d'un cache pour un item spécifique.<br>
 * Stocke tout les objets mis en cache.<br>
 */
public class XItemCacheData {
  
  /** 
   * La cache lié à cet item cache.
   */
  protected XItemCache fItemCache = null;
  
  /**
   * La source de cet itemCache.
   */
  protected WspSrcNodeItem fWspSrcNodeItem;
  
  protected TransfCacheMgr fCacheMgr = null;
  
  protected CachedObjectEntry fCachedObjects = null;

  protected long fLastRefresh = -1;
  
  protected static class CachedObjectEntry {
    protected Object fDef;
    protected Object fCache;
    protected CachedObjectEntry fNext = null;
    public CachedObjectEntry(Object pDef, Object pCache){
      fDef = pDef;
      fCache = pCache;
    }
    public String getUriRes(){
      return null;
    }
  } 
  protected static class CachedObjectResEntry extends CachedObjectEntry {
    protected String fUriRes;
    public CachedObjectResEntry(Object pDef, Object pCache, String pUriRes){
      super(pDef,pCache);
      fDef = pDef;
      fCache = pCache;
      fUriRes = pUriRes;
    }
    public String getUriRes(){
      return fUriRes;
    }
  } 
   
  public XItemCacheData(XItemCache pItemCache, ISrcNode pSource){
    fWspSrcNodeItem = new WspSrcNodeItem(pSource, this);
    fItemCache = pItemCache;
  }
  
  public XItemCache getItemCache(){
    return fItemCache;
  }
  public WspSrcNodeItem getWspSrcNodeItem(){
    return fWspSrcNodeItem;
  }

  /**
   * Noeud d'une ressource de cet item.
   */
  public WspSrcNodeRes getWspSrcNodeRes(ISrcNode pSubNode){
    return new WspSrcNodeRes(pSubNode, this);
  }

  
  public synchronized Object getCachedObject(ISrcAspectDef<ICachedObjectAspect> pCacheDef, String pUriRes){
    // Entries match on identity of the definition and equality of the resource uri, with two null
    // uris counting as equal.
    for(CachedObjectEntry vEntry = fCachedObjects; vEntry != null; vEntry = vEntry.fNext){
      if(vEntry.fDef == pCacheDef && (pUriRes == vEntry.getUriRes() || (pUriRes != null && pUriRes.equals(vEntry.getUriRes())))) return vEntry.fCache;
    }
    return null;
  }
  
  public synchronized void setCachedObject(ISrcAspectDef<ICachedObjectAspect> pCacheDef, String pUriRes, Object pCache){
    CachedObjectEntry vEntry;
    for(vEntry = fCachedObjects; vEntry != null; vEntry = vEntry.fNext){
      if(vEntry.fDef == pCacheDef){
        if(pUriRes == vEntry.getUriRes() || (pUriRes != null && pUriRes.equals(vEntry.getUriRes()))) break;
      }
    }
    if(vEntry != null) vEntry.fCache = pCache;
    else{
      // An entry without a resource uri uses the lighter base class; new entries are prepended, so
      // the most recent definition is found first.
      if(pUriRes == null)  vEntry = new CachedObjectEntry(pCacheDef,pCache);  
      else vEntry = new CachedObjectResEntry(pCacheDef,pCache,pUriRes);  
      vEntry.fNext = fCachedObjects;
      fCachedObjects = vEntry;
    }
  }

  
  /**
   * Parse le fichier via le ContentHandler de DomBuilder et met en cache le dom
   * @param pSrc la source dont l'uri de ressource sert de clé de cache.
   * @return Le Dom
   * @throws Exception
   */
  public synchronized Document getDom(WspSrcNodeItem pSrc) throws Exception{
    // The DOM is cached under the caller's resource uri, but is always parsed from this item's own
    // source node.
    Document vDom = (Document)getCachedObject(SrcFeatureCachedObjects.DOM_ASPECT_TYPE, pSrc.xGetUriRes());
    if(vDom == null){
      InputStream vInput = fWspSrcNodeItem.newInputStream(false);
      // A null stream leaves nothing cached and returns null.
      if(vInput != null){
        XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
        InputSource vSaxSource = new InputSource();
        try{
          vXmlReader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(fWspSrcNodeItem,null));
          vSaxSource.setByteStream(vInput);
          vSaxSource.setSystemId(SrcFeaturePaths.getXmlSystemId(fWspSrcNodeItem));
          StreeDOMBuilder vContentHandler;
          DocumentImpl vDoc = new DocumentImpl(false);
          vContentHandler = new StreeDOMBuilder(vDoc);
          vXmlReader.setContentHandler(vContentHandler);
          vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vContentHandler);
          vXmlReader.parse(vSaxSource);
          vInput.close(); 
          // The document is marked complete only after a successful parse, and only a complete one
          // goes into the cache.
          vDoc.setComplete(true);
          vDom = vDoc;
          setCachedObject(SrcFeatureCachedObjects.DOM_ASPECT_TYPE, pSrc.xGetUriRes(), vDoc);
        }catch(Exception e){
          if(vInput != null) vInput.close(); 
          throw (Exception)LogMgr.addMessage(e,"Le parsing du fichier " + fWspSrcNodeItem + " de l'espace source a échoué.");
        } finally {
          // The pooled reader is returned even when parsing fails.
          HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
        }
      }
    }
    return vDom;
  }
  
  public synchronized TransfCacheMgr getTransfCacheMgr(){
    if(fCacheMgr == null) fCacheMgr = new TransfCacheMgr(fItemCache.getWsp().fTransfCache, fItemCache.getUri(), fItemCache.fMemLastModif);
    return fCacheMgr;
  }

  public synchronized void deleteCaches(){
    fCachedObjects = null;
    // Without a manager, the cache directory is still derived from the workspace cache root and
    // item uri, so files from an earlier run are also removed.
    if(fCacheMgr != null) XItemCache.deleteFiles(fCacheMgr);
    else XItemCache.deleteFiles(new File(fItemCache.getWsp().fTransfCache, fItemCache.getUri()));
    fCacheMgr = null;
  }
  
  /**
   * Chained transforms recurse: each step's cached file becomes the source for the next, and the
   * last file is returned; returns null when no transformer matches.
   */
  public File transformAsStream(ISrcNode pOriginalSrc, boolean pSrcIsFolder, HTransformParams pTransforms, File pSrcPrevTransf) throws TransformContentException, Exception{
    File vFileResult = null;
    IHTransformMgr vTransformMgr = HTransformerMgr.hGetTransformerMgr(null);
    IHTransformer vTransformer = vTransformMgr.hGetTransformer(pTransforms);
    if(vTransformer != null){
      // Calcul du nom du fichier qui correspond à cet item pour cette transformation
      TransfCacheMgr vCacheMgr = getTransfCacheMgr();
      String vQs = null;
      TransfCacheMgr.CacheDef vCacheDef = null;
      // Only the first step of a chain tries a shortcut on the last transform's key, returning its
      // file if it is still present on disk.
      if(pSrcPrevTransf == null){
        vQs = pTransforms.hGetLastTransform().hGetQueryStringFromTop();  
        vCacheDef = vCacheMgr.getCacheDef(vQs);
        synchronized(vCacheDef){ // Verrou sur la définition cachée
          if(vCacheDef.fStatus == 1){
            // Bonne route, extraire l'uri du fichier cache du def
            int vStartName = vCacheDef.fDef.lastIndexOf('\t');
            vFileResult = new File(vCacheMgr, vCacheDef.fDef.substring(vStartName+1)).getCanonicalFile();
            // ok, c'est tout bon !
            if(vFileResult.exists()) return vFileResult;
          }
        }
      }
      // With further steps, or when no shortcut key was looked up, the key is the full query
      // string from the top.
      if(pTransforms.hGetNextTransform() != null || vCacheDef == null){
        vQs = pTransforms.hGetQueryStringFromTop();
        vCacheDef = vCacheMgr.getCacheDef(vQs);
      }
      // Locking the definition keeps two threads from generating the same cache file at once.
      synchronized(vCacheDef){ // Verrou sur la définition cachée
        switch(vCacheDef.fStatus){
          case 1:{
            // Bonne route, extraire l'uri du fichier cache du def
            int vStartName = vCacheDef.fDef.lastIndexOf('\t');
            vFileResult = new File(vCacheMgr, vCacheDef.fDef.substring(vStartName+1)).getCanonicalFile();
            // ok, c'est tout bon !
            // Mais le fichier a pu être supprimer via le back office
            if(vFileResult.exists()){
              if(pTransforms.hGetNextTransform() != null){
                return transformAsStream(pOriginalSrc,pSrcIsFolder,pTransforms.hGetNextTransform(),vFileResult);
              }
              return vFileResult;
            }
            // The stale file name is stripped before regeneration, so saveCacheDef can append the
            // new one.
            vCacheDef.fDef = vCacheDef.fDef.substring(0,vStartName);
            // pas de break : le fichier cache est régénéré
          }
          case 0:{
            // On crée le chemin de destination          
            if(!vCacheMgr.isDirectory()) vCacheMgr.mkdirs();
            try{
              // A unique temporary name in the cache directory avoids clashes between
              // transformations of the same item.
              vFileResult = File.createTempFile("cach", vTransformer.hGetFileExtension(pTransforms), vCacheMgr).getCanonicalFile();
            }catch(Exception e) {            
              LogMgr.publishException(e, "Temp file creation failed : "+vCacheMgr + "/cachXXXX" + vTransformer.hGetFileExtension(pTransforms));
              throw e;
            }
            // On détermine la source
            Object vIn = null;
            // On essaie le ISrcNode
            if(vTransformer.hIsSrcAllowed(ISrcNode.class,pTransforms)) {
              if(pSrcPrevTransf != null){
                int vLastSlah = pOriginalSrc.getSrcUri().lastIndexOf('/');
                String vSlashNameRes =  pOriginalSrc.getSrcUri().substring(vLastSlah);                              
                vIn = FsMiniFactory.newNodeFromCanonicalFile(pSrcPrevTransf.getCanonicalFile(), true);
                if(pSrcIsFolder){
                  SrcServerMultiSources vServerFolder = new SrcServerMultiSources();
                  // For a folder, the original tree and the previous result are both overlaid
                  // under the item's name, so relative paths from the earlier step still resolve.
                  vServerFolder.addOverlay(vSlashNameRes, SrcFeatureRelocate.relocateAsRoot(pOriginalSrc));
                  vServerFolder.addOverlay(vSlashNameRes+vSlashNameRes, (ISrcNode)vIn);
                  ((SrcServerMultiSources)vServerFolder).setOverlaysLocked(true);
                  vIn = new SrcNodeFrontEnd(vServerFolder, vSlashNameRes);
                }
              }else vIn = pOriginalSrc;
            }
            // On essaie le File
            if(vIn == null && vTransformer.hIsSrcAllowed(File.class,pTransforms)){
              if(pSrcPrevTransf != null) vIn = pSrcPrevTransf;
              else{
                String vPath = SrcFeatureAlternateUrl.getFilePath(pOriginalSrc); 
                if(vPath != null) vIn = new File(vPath); 
              }
            }
            // Par défaut, on prend le stream du pOriginalSrc.
            if(vIn == null){
              if(pSrcPrevTransf != null) vIn = new BufferedInputStream(new FileInputStream(pSrcPrevTransf));
              else vIn = pOriginalSrc.newInputStream(false);
            }
            
            // On détermine la manière d'obtenir le résultat
            Object vOut = null;
            // Si le transformer peut travailler sur un File, on lui donne le fichier cache à créer
            if(vTransformer.hIsResAllowed(File.class,pTransforms)) vOut = vFileResult;
            // Si le transformer peut travailler sur un stream vers la sortie, on lui donne le stream vers le fichier cache à créer
            else if(vTransformer.hIsResAllowed(OutputStream.class,pTransforms)){
              vOut = new BufferedOutputStream(new FileOutputStream(vFileResult));
            }
            // Sinon vOut = null, le transformer utilisera un flux interne (String, Node, Document, mémoire), et si c'est une erreur on le signalera à l'appelant
            try{
              vTransformer.hTransform(vIn, vOut, pTransforms);
              // Mettre à jour la définition de la transformation de la ressource
              if(vCacheDef.fStatus == 1){
                vCacheMgr.saveCacheDef(vCacheDef, vFileResult);              
              }else{
                vCacheMgr.saveNewCacheDef(vCacheDef, vFileResult);
              }
              // Un fichier transformé à partir d'un autre...
              if(pTransforms.hGetNextTransform() !=null){
                return transformAsStream(pOriginalSrc,pSrcIsFolder,pTransforms.hGetNextTransform(),vFileResult);
              }else return vFileResult;
            }catch(Throwable e){
              // On failure the partial file is deleted so a broken result is never referenced by
              // the definition.
              vFileResult.delete();
              vFileResult = null;
              if(e instanceof Exception) throw (Exception)LogMgr.addMessage(e,"Echec à la transformation '" + vQs + "' sur l'item " + fItemCache);
              else if(e instanceof Error) throw (Error)LogMgr.addMessage(e,"Echec à la transformation '" + vQs + "' sur l'item " + fItemCache);
              else throw (Exception)LogMgr.addMessage(new Exception("Echec à la transformation '" + vQs + "' sur l'item " + fItemCache), LogMgr.getMessage(e));
            }finally{
              // Only streams opened here are closed; File and node inputs need no closing.
              if(vIn != null && vIn instanceof InputStream) ((InputStream)vIn).close();
              if(vOut != null && vOut instanceof OutputStream) ((OutputStream)vOut).close();
            }
          }
          // Any other status falls through and returns null.
          default:
            break;
        }
        return vFileResult;
      }
    }else return vFileResult;
  }

}
