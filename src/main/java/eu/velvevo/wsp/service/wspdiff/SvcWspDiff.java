/*
 * Provides the workspace diff service, which creates SvcWspDiffDialog instances and keeps a bag of
 * special providers. These providers turn pseudo reference URIs into diff sources. Starting the
 * service registers two of them: one for the reference workspace named in the base workspace
 * properties, and one for derivation content. Each provider returns a WspDiffSource, or null when
 * the URI is not one it handles.
 */
package eu.velvevo.wsp.service.wspdiff;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.drv.SrcFeatureDrv;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.IRefUriCanonizer;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.helpers.util.SrcNodeFromBlob;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.fw.stream.bytes.IBlob;
import eu.velvevo.fw.util.collections.SecuredBag;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SvcWspDiff extends SvcWspBase {

	public static final String SVC_CODE = "wspDiff";
	
	/**
	 * Reads the node's DOM through the cached-objects feature and canonizes ref URIs with the
	 * workspace definition. It checks a permission only when one was given; both special providers
	 * pass null.
	 */
	public static class WspDiffSource implements IDiffSource {
	
		protected IHWorkspace fWsp;
		protected ISrcNode fSrcNode;
		protected IPermission fPerm;
		
		public WspDiffSource(IHWorkspace pWsp, ISrcNode pSrcNode, IPermission pPerm) {
			fWsp = pWsp;
			fSrcNode = pSrcNode;
			fPerm = pPerm;
		}
		
		@Override
		public Document getSource() throws Exception {
			return SrcFeatureCachedObjects.getDom(fSrcNode, false);
		}
		
		@Override
		public IRefUriCanonizer getRefUriCanonizer() {
			return fWsp.getWspDefinition();
		}
		
		@Override
		public void checkPermission() {
			if(fPerm != null) {
				fWsp.checkPermission(fPerm, null);
			}
		}
	}

	protected SecuredBag<IDiffSourceProvider> fSpecialProviders = new SecuredBag<>();


	public SecuredBag<IDiffSourceProvider> getSpecialProviders() {
		return fSpecialProviders;
	}

	@Override
	public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) throws Exception {
		super.startSvc(pNextSteps);
		addDrfProvider();
		addDrvProvider();
	}

	@Override
	public ISvcDialog newDialog() {
		SvcWspDiffDialog vDialog = new SvcWspDiffDialog(this);
		return vDialog;
	}

	public void addDrfProvider() {
		fSpecialProviders.add((pRefUri, pDialog)->{
			// Handles only special:drf:ref. The workspace code comes from the drfRefWsp attribute
			// of the base workspace properties, and the node is found there by the dialog's base
			// ref URI.
			if(pRefUri.equals("special:drf:ref")) {
				Element vElt = ((SvcWspDiffDialog)pDialog).getBaseWorkspace().getWspDefinition().getWspProperties();
				String vCWspCode = vElt.getAttribute("drfRefWsp");
				IHWorkspace vWsp = getRepository(pDialog).getWsp(vCWspCode, true);
				
				String vCandRefUri = ((SvcWspDiffDialog)pDialog).getParamBaseRefUri();
				// When the base node lies in history or trash, its live URI is used instead, so
				// the lookup targets the current item.
				if(WspSrcUtil.isHistoryOrTrashUri(((SvcWspDiffDialog)pDialog).getBaseSrcNode().getSrcUri())) {
					vCandRefUri = SrcFeatureHistory.getLiveUri(((SvcWspDiffDialog)pDialog).getBaseSrcNode());
				}

				return new WspDiffSource(vWsp, SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vCandRefUri),
						null);
			}
			return null;
		});
	}

	public void addDrvProvider() {
		fSpecialProviders.add((pRefUri, pDialog)->{
			// Each special:drv key reads one blob from the derivation node: the default content,
			// the last done content, or the last done default content. A null blob breaks to the
			// final null, so no source is returned.
			switch (pRefUri) {
			case "special:drv:default":
				ISrcNode vDrv = getDrv((SvcWspDiffDialog) pDialog);
				IBlob vB = SrcFeatureDrv.getDefaultContent(vDrv);
				if(vB != null) {
					return new WspDiffSource(((SvcWspDiffDialog)pDialog).getBaseWorkspace(),
						new SrcNodeFromBlob(vDrv.getSrcUri(), vB), null);
				}
				break;
			case "special:drv:done":
				vDrv = getDrv((SvcWspDiffDialog) pDialog);
				vB = SrcFeatureDrv.getContentLastDone(vDrv);
				if(vB != null) {
					return new WspDiffSource(((SvcWspDiffDialog)pDialog).getBaseWorkspace(),
						new SrcNodeFromBlob(vDrv.getSrcUri(), vB), null);
				}
				break;
			case "special:drv:default:done":
				vDrv = getDrv((SvcWspDiffDialog) pDialog);
				vB = SrcFeatureDrv.getDefaultContentLastDone(vDrv);
				if(vB != null) {
					return new WspDiffSource(((SvcWspDiffDialog)pDialog).getBaseWorkspace(),
						new SrcNodeFromBlob(vDrv.getSrcUri(), vB), null);
				}
				break;
			}
			return null;
		});
	}
	/**
	 * A history or trash node is first replaced by its live node in the base workspace. Then, when
	 * a candidate workspace is set, the node with the same URI in that workspace is used.
	 */
	private ISrcNode getDrv(SvcWspDiffDialog pDialog) throws Exception {
		ISrcNode vCandInDrv = ((SvcWspDiffDialog)pDialog).getBaseSrcNode();
		if(WspSrcUtil.isHistoryOrTrashUri(vCandInDrv.getSrcUri())) {
			vCandInDrv = ((SvcWspDiffDialog)pDialog).getBaseWorkspace().findNodeByUri("").findNodeByUri(SrcFeatureHistory.getLiveUri(vCandInDrv));
		}
		if(((SvcWspDiffDialog)pDialog).getCandidateWorkspace() != null) {
			vCandInDrv = ((SvcWspDiffDialog)pDialog).getCandidateWorkspace().findNodeByUri(vCandInDrv.getSrcUri());
		}
		return vCandInDrv;
	}
}
