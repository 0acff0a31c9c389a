/*
 * Writes a whole site to the destination tree in one pass. xGenerate merges the publication's
 * /site folder into the destination root. It then copies lib-sc, lib-md and the skin to their
 * locations when WebGenUtils reports them local, and records each choice in a flag. Last it builds
 * a DoSiteStaticMgr and DoCtx, starts the doer named by PROP_doerRoot and has the manager make the
 * pages. isDestUriSkipped reads those flags, and fSiteMgr lives only until wResetAfterGenerate
 * clears it.
 */
package eu.velvevo.gen.kdo;

import com.velvevo.m.ge.generator.web.WebGenUtils;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.gen.GenStatic;
import eu.velvevo.kdo.doer.DoCtx;
import eu.velvevo.kdo.doer.IDoerStart;
import eu.velvevo.kdo.dosite.IDoSitePage;
import eu.velvevo.kdo.gen.DoSiteStaticMgr;
import eu.velvevo.kdo.gen.IKdoGenInternal;
import eu.velvevo.kdo.gen.IKdoStaticGen;
import eu.velvevo.kdo.material.IMaterial;

import org.jetbrains.annotations.NotNull;

/**
 * Générateur statique pour les sites KDO.
 */
public class KdoStaticGen extends GenStatic implements IKdoStaticGen, IKdoGenInternal {

  public static final String PROP_doerRoot = "doer.root";

  /** Gestionnaire d'exécution du site en cours. */
  protected DoSiteStaticMgr fSiteMgr;

  /** Indique si la lib-sc doit être générée ou si l'utilisation de la libSc mutualisée est préférable */
  protected boolean fLibScLocal;
  /** Indique si la lib-md doit être générée ou si l'utilisation de la libMd mutualisée est préférable */
  protected boolean fLibMdLocal;
  /** Indique si le skin doit être générée ou si celui par défaut (en scope sc) doit être utilisé */
  protected boolean fSkinLocal;

  public boolean isDynGen() {
    return false;
  }
  
  public IKdoStaticGen getAsStaticGen() {
    return this;
  }

  
  @Override
  protected void xGenerate( IContext pContext) throws Exception{
    // "/site" is merged into the destination root, URI "".
    xCopyPubFolder2Dest( fPubRoot.findNodeByUri( "/site"), "");
    String vLibSc = WebGenUtils.getLocationLibSc( this);
    fLibScLocal = WebGenUtils.isLocationLocal( vLibSc);
    if( fLibScLocal){
      // A local location is scope-checked before copying, and a failure throws, ending generation
      // before any page is made.
      if( !SrcFeaturePaths.checkPathScope(vLibSc, "", false)) throw new ScException( "Illegal location: "+vLibSc);
      xCopyPubFolder2Dest( fPubRoot.findNodeByUri( "/lib-sc"), vLibSc);
    }
    String vLibMd = WebGenUtils.getLocationLibMd( this);
    fLibMdLocal = WebGenUtils.isLocationLocal( vLibMd);
    if( fLibMdLocal){
      if( !SrcFeaturePaths.checkPathScope(vLibMd, "", false)) throw new ScException( "Illegal location: "+vLibMd);
      xCopyPubFolder2Dest( fPubRoot.findNodeByUri( "/lib-md"), vLibMd);
    }
    ISrcNode vSkinSrcNode = fSkin != null? fSkin.getSkinSrc() : null;
    // The skin is copied only when its source has content status 2. Otherwise, or with no skin,
    // fSkinLocal is set true so /skin/ URIs are not skipped.
    if( vSkinSrcNode != null && fSkin.getSkinSrc().getContentStatus() == 2){
      String vSkinLoc = WebGenUtils.getLocationSkin( this);
      fSkinLocal = WebGenUtils.isLocationLocal( vSkinLoc);
      if( fSkinLocal){
        if( !SrcFeaturePaths.checkPathScope(vSkinLoc, "", false)) throw new ScException( "Illegal location: "+vSkinLoc);
        // The target folder is found by path under fDestRoot and the skin copied into it.
        WebGenUtils.copySkin2Dest( vSkinSrcNode, SrcFeaturePaths.findNodeByPath( fDestRoot, vSkinLoc, false));
      }
    }else{
      fSkinLocal = true;
    }
    
    KdoGenContext vCtx = pContext.getAdapted(KdoGenContext.class);
    IMaterial vRoot = vCtx.getRoot();
    DoSiteStaticMgr vSiteMgr = fSiteMgr = new DoSiteStaticMgr();
    DoCtx vDoCtx = new DoCtx( vRoot, this, vSiteMgr, vCtx.getClassLoader(), vCtx);
    vSiteMgr.initSiteMgr( vDoCtx);
    // Unlike the dynamic generator, a missing start doer is only traced as an error, and
    // generation ends with no pages made.
    IDoerStart vDoerStart = (IDoerStart)vDoCtx.doer((String)getProperty( PROP_doerRoot));
    if( vDoerStart == null){
      addTrace( "No doer found: "+getProperty( PROP_doerRoot), ILogMsg.LogType.Error);
    }else{
      // initCtx, start and makePages run in this order on the same root and DoCtx.
      vDoerStart.initCtx( vRoot, vDoCtx);
      vDoerStart.start(vRoot, vDoCtx);
      vSiteMgr.makePages();
    }
  }
  
  protected void xCopyPubFolder2Dest( ISrcNode pPubFolder, String pDestUri) throws Exception{
    SrcFeatureCopyMove.copy( pPubFolder, fDestRoot.findNodeByUri( pDestUri), SrcFeatureCopyMove.ITEB_MERGE);
  }

  @Override
  public String getCurrentDestUri(){
    // fSiteMgr is read without a null check, so this call needs an active generation.
    IDoSitePage<?> vPage = fSiteMgr.getDoingPage();
    return vPage != null ? vPage.baseUri() : "";
  }

  @Override
  @NotNull
  public String resolveDestUri2DestUrl( String pDestUri){
    return WebGenUtils.resolveDestUri2DestUrl(pDestUri, this, true);
  }

  @Override
  protected void wResetAfterGenerate(){
    super.wResetAfterGenerate();
    // The manager is dropped after the base reset, so it does not outlive one generation.
    fSiteMgr = null;
  }

  @Override
  protected void wDeleteDynamicFiles( IContext pContext) throws Exception{
    // Any call fails, so diff-based generation is refused.
    throw new ScException( "Mode generateByDiff not implemented in KDO.");
  }

  public boolean isDestUriSkipped( String destUri){
    // The prefixes are fixed, not the configured locations, and need the trailing slash.
    // "/skin/a.css" is skipped when fSkinLocal is false, but "/skin" alone never is.
    if( destUri.startsWith( "/skin/")) return !fSkinLocal;
    if( destUri.startsWith( "/lib-sc/")) return !fLibScLocal;
    if( destUri.startsWith( "/lib-md/")) return !fLibMdLocal;
    return false;
  }

  /**
   * Same LogMgr helpers as the dynamic generator.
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
