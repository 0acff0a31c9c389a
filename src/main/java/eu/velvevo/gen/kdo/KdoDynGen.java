/*
 * Serves generated site content on demand, one URL per call. execute picks a route from the URL
 * prefix. URLs under the co path get a fresh DoSiteDynMgr and DoCtx built from the KdoGenContext
 * adapted from the context, and the start doer named by "doer.root" makes the page. URLs under the
 * skin path are looked up in the skin source, and any other URL is looked up under the publication
 * root. execute reads the paths that wSetPubRoot derives, and getCurrentDestUri reads the manager
 * that the last co request stored.
 */
package eu.velvevo.gen.kdo;

import com.velvevo.m.ge.generator.web.WebGenUtils;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.helpers.util.SrcNodeForcedContentType;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.LogMsg;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.gen.GenDyn;
import eu.velvevo.kdo.doer.DoCtx;
import eu.velvevo.kdo.doer.IDoerStart;
import eu.velvevo.kdo.dosite.IDoSitePage;
import eu.velvevo.kdo.gen.DoSiteDynMgr;
import eu.velvevo.kdo.gen.IKdoGenInternal;
import eu.velvevo.kdo.gen.IKdoStaticGen;
import eu.velvevo.kdo.material.IMaterial;

import java.util.Properties;

/**
 * Générateur dynamique pour les sites KDO.
 */
public class KdoDynGen extends GenDyn implements IKdoGenInternal {

  /** Path local de la libsc (mutualisée) */
  protected String             fLibScPath;
  /** Path local de la libmd (mutualisée) */
  protected String             fLibMdPath;
  /** Path local pour le skin */
  protected String             fSkinPath;
  /** Path co */
  protected String             fCoPath;

  /** Gestionnaire d'exécution du site en cours. */
  protected DoSiteDynMgr          fSiteMgr;
  
  public boolean isDynGen() {
    return true;
  }
  
  public IKdoStaticGen getAsStaticGen() {
    return null;
  }

  @Override
  public String getCurrentDestUri(){
    // fSiteMgr stays null until the first co request, and the result is then "".
    IDoSitePage<?> vPage = fSiteMgr != null ? fSiteMgr.getDoingPage() : null;
    return vPage != null ? vPage.getDoer().pageBaseUri(vPage, fSiteMgr.doCtx) : "";
  }

  @Override
  public String resolveDestUri2DestUrl( String pDestUri){
    // Passes false where KdoStaticGen passes true for the same call.
    return WebGenUtils.resolveDestUri2DestUrl(pDestUri, this, false);
  }
  
  @Override
  protected void wSetPubRoot( ISrcNode pPubRoot) throws Exception{
    fPubRoot = pPubRoot;
    // A new Properties replaces the previous one before the init properties are read, and the four
    // paths are derived afterwards from this generator.
    fPubProperties = new Properties();
    readPubInitProperies( pPubRoot);
    fCoPath = WebGenUtils.getPathCo( this);
    fLibScPath = WebGenUtils.getLocationLibSc( this);
    fLibMdPath = WebGenUtils.getLocationLibMd( this);
    fSkinPath = WebGenUtils.getLocationSkin( this);
  }
  
  @Override
  public ISrcContent execute( IContext pContext, ISrcNode pSrcContentRoot, String pDestUrl, String pQueryString) throws Exception{
    // The skin is initialised before routing, because the skin branch below tests fSkin.
    initSkin(pContext);
    // The co prefix is tested first, so a URL matching both co and skin prefixes is treated as a
    // page.
    if( pDestUrl.startsWith(fCoPath)){
      KdoGenContext vCtx = pContext.getAdapted(KdoGenContext.class);
      IMaterial vRoot = vCtx.getRoot();
      // A new manager is made per request and also kept in fSiteMgr so that getCurrentDestUri can
      // see the page being made.
      DoSiteDynMgr vSiteMgr = fSiteMgr = new DoSiteDynMgr();
      DoCtx vDoCtx = new DoCtx( vRoot, this, vSiteMgr, vCtx.getClassLoader(), vCtx);
      vSiteMgr.initSiteMgr( vDoCtx);
      // The doer is cast to IDoerStart, so a doer of another type fails with ClassCastException,
      // while a missing one reaches the ScException below.
      IDoerStart vDoerStart = (IDoerStart)vDoCtx.doer((String)getProperty( "doer.root"));
      if( vDoerStart == null){
        throw new ScException("Start doer not found: "+getProperty( "doer.root"));
      }
      vDoerStart.initCtx( vRoot, vDoCtx);
      return fSiteMgr.makePage(vDoerStart, pDestUrl, pQueryString);
    }else if( fSkin != null && fSkinPath != null && pDestUrl.startsWith(fSkinPath)){
      // The skin prefix is cut off before lookup: with fSkinPath "/skin/" and URL
      // "/skin/css/a.css", the path searched in the skin source is "css/a.css".
      ISrcNode vFile = SrcFeaturePaths.findNodeByPath(fSkin.getSkinSrc(), pDestUrl.substring(fSkinPath.length()), false);
      // Only a node whose content status is 1 is served; otherwise a trace is added and the method
      // falls through to return null.
      if( vFile.getContentStatus() == 1){
        return buildResult(vFile);
      }
      addTrace( new LogMsg( "Path not found : %s", pDestUrl));
    }else{
      ISrcNode vFile = SrcFeaturePaths.findNodeByPath(fPubRoot, pDestUrl, false);
      if( vFile.getContentStatus() == 1){
        return buildResult(vFile);
      }
      addTrace( new LogMsg( "Path not found : %s", pDestUrl));
    }
    // Null is returned for any URL not found by the skin or publication lookups.
    return null;
  }

  
  
  /**
   * Only skin, lib-sc and lib-md resources may be cached; generated pages never are. A path
   * that wSetPubRoot left unset matches nothing.
   */
  @Override
  public boolean isCacheAllowed( String pPathPage, String pQueryString){
    return  (fSkinPath != null && pPathPage.startsWith( fSkinPath)) 
            || (fLibScPath != null && pPathPage.startsWith( fLibScPath)) 
            || (fLibMdPath != null && pPathPage.startsWith( fLibMdPath));
  }
  

  /**
   * The dynamic generator never skips a destination URI.
   */
  public boolean isDestUriSkipped( String destUri){
    return false;
  }


  /**
   * Au besoin, on encapsule pResult avec un forçage de son contentType.
   */
  protected ISrcContent buildResult( ISrcContent pResult) throws Exception{
    // Content with no content type is wrapped so a forced type is supplied; content with a type is
    // returned as is.
    return pResult.getContentType() == null ? new SrcNodeForcedContentType(pResult) : pResult;
  }

  /**
   * These helpers publish straight to LogMgr, not through addTrace.
   */
  public void logWarning( String txt, Object... params){
    LogMgr.publishTrace( txt, ILogMsg.LogType.Warning, params);
  }

  public void logWarning( Exception e, String txt, Object... params){
    LogMgr.publishException( e, txt, ILogMsg.LogType.Warning, params);
  }

  public void logError( String txt, Object... params){
    LogMgr.publishTrace( txt, ILogMsg.LogType.Error, params);
  }

  public void logError( Exception e, String txt, Object... params){
    LogMgr.publishException( e, txt, ILogMsg.LogType.Error, params);
  }

  public void logError( Exception e){
    LogMgr.publishException( e);
  }
}
