package eu.velvevo.wsp.xpath;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.StreamUtils;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.gen.IGenDynamic;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.module.gen.IModuleGen;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.service.itemdyngen.SvcItemDynGen_Perms;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.util.Map;

/**
 * L'appel dynamique d'un générateur : 
	callDynGen(cdGen,sSourceFile,pageInfo)
	callDynGen(cdGen,sSourceFile,pageInfo,cdWsp)
	callDynGen(cdGen,sSourceFile,pageInfo,cdWsp,qsDialogParams)
	callDynGen(cdGen,sSourceFile,pageInfo,cdWsp,qsDialogParams,genProps)
	
	Le cdWsp est optionnel. 
	S'il n'est pas précisé la génération dynamique se fait contre le workspace de la source appelant.
	S'il est précisé le sSourceFile doit correspondre à l'item situé dans le workspace cible.
	
	Le qsDialogParams est optionnel.
	S'il n'est pas précisé il n'y a pas de qs appliqué à la génération.
	S'il est précisé alors la génération dispose des propriétés de dialogue avec ces paramètres.
	
	Le genProps est optionnel. C'est une map de propriété à transmettre à l'instance du générateur.
 */
public class CallDynGen extends ZXPath {

	/**
	 * Le code du workspace a contacter. Facultatif (par défaut le workspace courant)
	 */
	protected Expression fWspCd;

	/**
	 * Le code du module de génération
	 */
	protected Expression fGenCd;

	/**
	 * La ref de la source selon les ids
	 */
	protected Expression fSrcRef;

	/**
	 * Le path de l'agent du générateur
	 */
	protected Expression fPathAgtPage;

	/**
	 * Paramètres querystring
	 */
	protected Expression fDialogParamsQS;

	/**
	 * Map de propriétés du générateur (à transmettre à l'instancier le générateur).
	 */
	protected Expression fGenProps;
	
	/**
	 * The function takes 3 to 6 arguments: generator code, source ref and agent path are required;
	 * workspace code, query string and generator properties are optional.
	 */
	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		if ((pArgNum < 3) || (pArgNum > 6)) {
			throw new WrongNumberArgsException("3 to 6");
		}
	}

	/**
	 * Argument order matches the signature in the class comment. Optional arguments that are not
	 * supplied leave their field null.
	 */
	@Override
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if (0 == pArgNum) {
			fGenCd = pArg;
		} else if (1 == pArgNum) {
			fSrcRef = pArg;
		} else if (2 == pArgNum) {
			fPathAgtPage = pArg;
		} else if (3 == pArgNum) {
			fWspCd = pArg;
		} else if (4 == pArgNum) {
			fDialogParamsQS = pArg;
		} else if (5 == pArgNum) {
			fGenProps = pArg;
		} else {
			throw new WrongNumberArgsException("3 to 6");
		}
	}

	@Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
		// These arguments are evaluated outside the try block, so a failure here propagates to the
		// caller instead of being logged and returning XObject.NULL.
		String vGenCd = fGenCd.execute(pCtx).str();
		String vSrcRef = fSrcRef.execute(pCtx).str();
		String vPathAgt = fPathAgtPage.execute(pCtx).str();
		String vQs = (fDialogParamsQS != null) ? fDialogParamsQS.execute(pCtx).str() : null;
		@SuppressWarnings("unchecked")
		Map<String, Object> vGenProps = (fGenProps != null) ? (Map<String, Object>) fGenProps.execute(pCtx).object() : null;
		try {
			IDialog vFromDialog = (IDialog) wGetDialogFromCtx(pCtx);
			ISrcNode vFromSrcNode = wGetSrcNodeFromCtx(pCtx);
			IHWorkspace vFromWsp = (IHWorkspace) vFromSrcNode.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
			String vWspCd = (fWspCd != null) ? fWspCd.execute(pCtx).str() : null;
			IHWorkspace vWsp;
			// An absent or empty workspace code falls back to the caller's workspace. In that case
			// the source ref is resolved there.
			if (vWspCd == null || vWspCd.isEmpty()) {
				vWsp = vFromWsp;
			} else {
				vWsp = ((IRepository) vFromWsp.hGetRepository()).getWsp(vWspCd, true);
				if (vWsp == null) {
					throw LogMgr.newException("Workspace '" + vWspCd + "' unknown.");
				}
			}
			
			ISrcNode vSrcNode = SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vSrcRef);
			// A node with a negative content status is treated the same as a missing node.
			if (vSrcNode == null || vSrcNode.getContentStatus() < 0) {
				throw LogMgr.newException("Item source '" + vSrcRef + "' not found.");
			}
			IItemDef vItemDef = (IItemDef) vSrcNode.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
			IItemType vItemType = (IItemType) vSrcNode.getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE);
			if (vItemType == null) {
				throw LogMgr.newException("Item type for '" + vSrcRef + "' not found.");
			}
			// Module codes carry a "gen_" prefix. For example, generator "foo" is looked up as
			// module "gen_foo".
			String vCodeModule = "gen_".concat(vGenCd);
			IModuleGen vModuleGen = (IModuleGen) vItemType.getSgnModule(vCodeModule, vItemDef.getSignature());
			if (vModuleGen == null) {
				throw LogMgr.newException("Generator '" + vGenCd + "' not found.");
			}
			// Only an explicit FALSE denies access. A null answer lets the generation proceed.
			if (vWsp.hasPermission(SvcItemDynGen_Perms.Get, vSrcNode) == Boolean.FALSE) {
				throw LogMgr.newException("Get dynGen access to workspace '" + vWsp.hGetCodeWorkspace() + "' not allowed.");
			}
			IContext vContext = vModuleGen.createContext(vSrcNode, null, vFromDialog);
			IGenDynamic vGen = vModuleGen.popDynamicGenerator(vWsp);
			try {
				// The caller is set before the generator properties. A property in genProps with
				// the same key is therefore set last.
				vGen.setProperty("callerDialog", vFromDialog);
				if (vGenProps != null) {
					for (Map.Entry<String, Object> vEntry : vGenProps.entrySet()) {
						vGen.setProperty(vEntry.getKey(), vEntry.getValue());
					}
				}
				ISrcContent vContent = vGen.execute(vContext, vWsp.findNodeByUri(""), vPathAgt, vQs);
				// The generated content is read as UTF-8 and returned whole as a string.
				return new XString(StreamUtils.buildString(SrcFeatureStreams.newReader(vContent, "UTF-8")));
			} finally {
				// The generator was popped from the module, so it is handed back even when
				// execution fails.
				vModuleGen.freeGenerator(vGen);
			}
		} catch (Exception e) {
			// Any failure after argument evaluation is logged as a warning, and the function then
			// yields XObject.NULL instead of throwing.
			LogMgr.publishException(e, "callDynGen failed", ILogMsg.LogType.Warning);
		}
		return XOBJECT_NULL;
	}
}
