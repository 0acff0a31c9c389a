package eu.velvevo.wsp.lifecycle.actions;

import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.drv.SrcFeatureDrv;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.impl.RequestEditable;
import com.velvevo.src.search.impl.RequestSaxHandler;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.LcActionBase;

import java.util.Iterator;

import org.xml.sax.Attributes;

/**
 * Parametres du service :
 * targetState = deleteDrvOverride ou markOverrideDone (par défaut markOverrideDone)
 * continueIfFailed = valeur retournée par l'action en cas d'échec (l'erreur est publiée dans tous les cas)
 * 
 * On peut ensuite appliquer le même état cible sur des sub-items selon la même synthaxe
 * que pour la feature search (on construit donc une action de requete dans le xml, puis
 * l'action est executée pour chaque sous enfant résultat de la requete. 
 * La requete doit donc ete une sub query.
 * <subTargetStateRequest jcrBasePath="" xpathAxes="descendant" nameSpaceFilter="" itemNameFilter="">
 */
public class DrvAction extends LcActionBase {

  protected enum DrvActionStates{
    deleteDrvOverride,
    markOverrideDone
  }

  /**
   * Si true, en cas d'echec la transition, l'auteur recoit une remontée d'erreur, mais la suite de l'execution continue
   */
  protected boolean fContinueIfFailed = true;

  protected DrvActionStates fTargetState = DrvActionStates.markOverrideDone;

  protected RequestEditable fSubTargetStateRequest;

  /**
   * Applies fTargetState to the item, then to each sub-item found by fSubTargetStateRequest,
   * inside one fields update batch. Unlike DrfAction, sub-items are neither filtered on conflict
   * nor on state. A failure is published and the action returns fContinueIfFailed.
   */
  @Override
  public boolean execAction(IDialog pDialog) {
    IWspSrc vRootSrcNode = (IWspSrc) pDialog.getVar("itemSrcNode");
    try {
      IFieldsUpdaterAspect vUpdater = (IFieldsUpdaterAspect) vRootSrcNode.findNodeByUri("").getAspect(IFieldsUpdaterAspect.TYPE);
      // If updates are already pending, no batch is opened here, so this action neither ends nor
      // cancels one it did not start.
      if(vUpdater != null && vUpdater.isUpdatesPending()) vUpdater = null;
      if(vUpdater != null) vUpdater.startUpdateFields();
      try {
        // Any state other than markOverrideDone deletes the overriden content.
        if(DrvActionStates.markOverrideDone.equals(fTargetState)) {
          SrcFeatureDrv.markOverrideDone(vRootSrcNode);
        } else {
          SrcFeatureDrv.deleteOverridenContent(vRootSrcNode);
        }
        if(fSubTargetStateRequest != null) {
          Iterator<ISearchResultRow> vResultIt = SrcFeatureSearch.executeSearch(fSubTargetStateRequest, vRootSrcNode);
          while(vResultIt.hasNext()) {
            ISrcNode vSrcNode = vResultIt.next().getSrcNode();
            if(DrvActionStates.markOverrideDone.equals(fTargetState)) {
              SrcFeatureDrv.markOverrideDone(vSrcNode);
            } else {
              SrcFeatureDrv.deleteOverridenContent(vSrcNode);
            }
          }
        }
      } catch(Throwable e) {
        // A started batch is cancelled on any Throwable before the rethrow. endUpdateFields runs
        // only after full success.
        if(vUpdater != null) vUpdater.cancelUpdateFields();
        throw TunneledException.wrap(e);
      }
      if(vUpdater != null) vUpdater.endUpdateFields();
    } catch(Exception e) {
      LogMgr.publishException(e, "Fail to change drf state for refUri : " + vRootSrcNode.getSrcUri());
      return fContinueIfFailed;
    }
    return true;
  }


  @Override
  public void initFromXml(final IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, Object pOwner) {
    fContinueIfFailed = Options.isTrue(pAttributes.getValue("continueIfFailed"));
    // valueOf needs exactly "deleteDrvOverride" or "markOverrideDone". Any other value throws
    // IllegalArgumentException at init time.
    if(pAttributes.getValue("targetState") != null) fTargetState = DrvActionStates.valueOf(pAttributes.getValue("targetState"));

    new FragmentSaxHandlerBase(pParentHandler.getContext()) {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttrs) throws Exception {
        // If several requests appear, the last one wins.
        if(pLocalName == "subTargetStateRequest") {
          RequestSaxHandler vHandler = new RequestSaxHandler();
          vHandler.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttrs);
          fSubTargetStateRequest = vHandler.getRequest();
        }
        return false;
      }
    }.initSaxHandlerForChildren(pParentHandler.getXMLReader());
  }
}
