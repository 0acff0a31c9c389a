package eu.velvevo.wsp.lifecycle.actions;

import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.drf.EDrfState;
import com.velvevo.src.feature.drf.SrcFeatureDrf;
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
 * do = la commande a executer sur la ressource : commit ou revert (par défaut commit)
 * continueIfFailed = valeur retournée par l'action en cas d'échec (l'erreur est publiée dans tous les cas)
 * 
 * On peut ensuite faire des commit ou revert de sub-items selon la même synthaxe
 * que pour la feature search (on construit donc une action de requete dans le xml, puis
 * l'action est executée pour chaque sous enfant résultat de la requete. 
 * La requete doit donc ete une sub query. Si un enfant est en conflict de draft, il est ignoré.
 * En revert, seuls les enfants dont le draft est overriden sont traités.
 * <subItemsRequest jcrBasePath="" xpathAxes="descendant" nameSpaceFilter="" itemNameFilter="">
 *   (ou subCommitRequest)
 */
public class DrfAction extends LcActionBase {

  protected enum EDrvDo{
    commit,
    revert
  }

  /**
   * Si true, en cas d'echec la transition, l'auteur recoit une remontée d'erreur, mais la suite de l'execution continue
   */
  protected boolean fContinueIfFailed = true;

  /**
   * La commande à executer : commit ou revert
   */
  protected EDrvDo fDo = EDrvDo.commit;

  protected RequestEditable fSubCommitsMatch;

  /**
   * Commits or reverts the item's draft, then the draft of each sub-item found by
   * fSubCommitsMatch, all inside one fields update batch. A failure is published and the action
   * returns fContinueIfFailed.
   */
  @Override
  public boolean execAction(IDialog pDialog) {
    IWspSrc vRootSrcNode = (IWspSrc) pDialog.getVar("itemSrcNode");
    try {
      IFieldsUpdaterAspect vUpdater = (IFieldsUpdaterAspect) vRootSrcNode.findNodeByUri("").getAspect(IFieldsUpdaterAspect.TYPE);
      // If updates are already pending, no batch is opened here. This action then neither ends nor
      // cancels a batch it did not start.
      if(vUpdater != null && vUpdater.isUpdatesPending()) vUpdater = null;
      if(vUpdater != null) vUpdater.startUpdateFields();
      try {
        if(fDo == EDrvDo.revert) {
          SrcFeatureDrf.revertDraft(vRootSrcNode);
        } else {
          SrcFeatureDrf.commitDraft(vRootSrcNode);
        }
        if(fSubCommitsMatch != null) {
          Iterator<ISearchResultRow> vResultIt = SrcFeatureSearch.executeSearch(fSubCommitsMatch, vRootSrcNode);
          while(vResultIt.hasNext()) {
            ISrcNode vSrcNode = vResultIt.next().getSrcNode();
            // Sub-items in draft conflict are skipped, for both commit and revert.
            if(!WspSrcUtil.isConflictUri(vSrcNode.getSrcUri())) {
              if(fDo == EDrvDo.revert){ // On ne peut revert que le draft overriden
                // A sub-item is reverted only when its draft state is overriden, and a null state
                // skips it. The root item is reverted without this check.
                EDrfState vState = SrcFeatureDrf.getDrfState(vSrcNode, true);
                if(vState!=null && vState.isOverriden())SrcFeatureDrf.revertDraft(vSrcNode);
              }else{
                SrcFeatureDrf.commitDraft(vSrcNode);
              }
            }
          }
        }
      } catch(Throwable e) {
        // Any Throwable cancels a batch this action started before it is rethrown, so the batch is
        // never ended after a partial run.
        if(vUpdater != null) vUpdater.cancelUpdateFields();
        throw TunneledException.wrap(e);
      }
      // Reached only when every commit or revert succeeded.
      if(vUpdater != null) vUpdater.endUpdateFields();
    } catch(Exception e) {
      LogMgr.publishException(e, "Fail to commit draft for refUri : " + vRootSrcNode.getSrcUri());
      return fContinueIfFailed;
    }
    return true;
  }


  @Override
  public void initFromXml(final IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, Object pOwner) {
    fContinueIfFailed = Options.isTrue(pAttributes.getValue("continueIfFailed"));
    // valueOf needs exactly "commit" or "revert". Any other value throws IllegalArgumentException
    // at init time.
    if(pAttributes.getValue("do") != null) fDo = EDrvDo.valueOf(pAttributes.getValue("do"));

    new FragmentSaxHandlerBase(pParentHandler.getContext()) {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttrs) throws Exception {
        // Both element names are accepted. If several appear, the last request wins.
        if((pLocalName == "subItemsRequest") || (pLocalName == "subCommitRequest")) {
          RequestSaxHandler vHandler = new RequestSaxHandler();
          vHandler.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttrs);
          fSubCommitsMatch = vHandler.getRequest();
        }
        return false;
      }
    }.initSaxHandlerForChildren(pParentHandler.getXMLReader());
  }
}
