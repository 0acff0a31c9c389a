/*
 * Serves the prescription tab: an action code and a parameter of the form "workspace/space/code"
 * pick an item, then the action streams one generated file for download, loads or resets the
 * item's stored instance, or runs a generation and lists each generation module's destination
 * state. Results stay in fields that the result page reads through the getters. Each generator is
 * taken from its module and handed back in a finally block. Every destination sits in the
 * workspace's generation folder at "/" + item uri without its leading slash + "/" + module code.
 */
package com.velvevo.m.bdp.service.tabpresc;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.genpresc.IHModuleGenPresc;
import com.velvevo.m.bdp.univers.support.HInstanceDefBase;
import com.velvevo.m.bdp.univers.support.WInstancesMgrBdp;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatError;
import com.velvevo.m.co.dialog.webdav.WResultatGet;
import com.velvevo.m.co.instance.HInstanceInMem;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.m.co.univers.HInstanceDef;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.ge.agent.param.HAgentParamPage;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.chrono.HChronoMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.mime.HMimeMgr;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HSDialogTabPresc extends HSDialog {
	/**
	 * Timing probe for the Generate action and for xGenerate; each use is guarded by a null check.
	 */
	public static HChrono sChrono = HChronoMgr.hRegister(HSDialogTabPresc.class);
	
	public static final String CDACTION_TABGENER = "TabGener";
	public static final String CDACTION_GENERATE = "Generate";
	public static final String CDACTION_DOWNLOAD = "Download";
	public static final String CDACTION_EDITINST = "EditInst";
	public static final String CDACTION_REDRAWINST = "RedrawInst";
	public static final String CDACTION_RESETINST = "ResetInst";
	public static final String CDACTION_GENERATEINST = "GenerateInst";
	
	/**
	 * Result page used whenever fPageRes stays null.
	 */
	public static String sPageResultat = "/serv/tabpresc_gener.jsp";

	/**
	 * Input parameters: its fModule picks the generation module and its fUriAgt picks the
	 * parameter page agent.
	 */
	protected HParamEntreeTabPresc fParamEntree = null;
	/**
	 * Set only by Download: a WResultatGet with the stream, or a WResultatError for 404 or 500.
	 */
	protected Object fPageRes = null;
	protected IHWorkspace fWorkspace = null;
	protected HItemDef fItem = null;
	protected IHItemType fItemType = null;
	/**
	 * Holds the modules found on the item type at first, and each entry is then replaced in place
	 * by its HInfoGen.
	 */
	protected List fListInfoGen = null;
	/**
	 * Stored instance from the instances manager, left null for items of status 3 and for Download
	 * and Generate.
	 */
	protected HInstanceDefBase fSupport = null;

	public HSDialogTabPresc(WServiceTabPresc pService) {
		super(pService);
		fParamEntree = new HParamEntreeTabPresc();
	}
	
	@Override
	public Object hGetParamsInitializer(Class pClass) {
		return fParamEntree;
	}
	
	public final Object hGetPageResultat() {
		return (fPageRes != null) ? fPageRes : sPageResultat;
	}
	
	public final IHWorkspace hGetWorkspace() {
		return fWorkspace;
	}
	
	public final HItemDef hGetItem() {
		return fItem;
	}
	
	public final List hGetListInfoGen() {
		return fListInfoGen;
	}

	public final HInstanceDefBase hGetSupportInstance() {
		return fSupport;
	}

	/**
	 * With no fUriAgt the agent reference is "@@/_pageParametres"; a leading slash is dropped, so
	 * "/a/b" is looked up as "a/b". Returns null when there is no support instance or the agent is
	 * not an HAgentParamPage.
	 */
	public final HAgentParamPage hGetParamPageRoot() throws Exception {
		HAgentParamPage vPage = null;
		if(fSupport != null) {
			String vUri = fParamEntree.fUriAgt != null ? fParamEntree.fUriAgt : "@@/_pageParametres";
			IWAgent vAgentPage = fSupport.hGetInstance().hGetAgentParRef(vUri.startsWith("/") ? vUri.substring(1) : vUri);
			if(vAgentPage != null && vAgentPage instanceof HAgentParamPage) {
				vPage = (HAgentParamPage)vAgentPage;
			}
		}
		return vPage;
	}

	@Override
	protected final String wGetDefaultCdAction() {
		return CDACTION_TABGENER;
	}
	
	@Override
	protected final IHDialog xExecute() throws Exception {
		IHDialog vResult = this;
		String vCdAction = hGetCdAction();
		// Any other action code goes to the parent dialog.
		if(
			vCdAction.equals(CDACTION_TABGENER)
			|| vCdAction.equals(CDACTION_GENERATE)
			|| vCdAction.equals(CDACTION_DOWNLOAD)
			|| vCdAction.equals(CDACTION_EDITINST)
			|| vCdAction.equals(CDACTION_REDRAWINST)
			|| vCdAction.equals(CDACTION_RESETINST)
			|| vCdAction.equals(CDACTION_GENERATEINST)
		) {
			// Example: "ws1/sp/doc.xml" gives workspace "ws1", space "sp" and code "doc.xml"; the
			// second slash is searched after the first, so the code keeps any later slashes.
			String vParam = hGetParam();
			int vOffset = vParam.indexOf('/');
			if(vOffset > 0) {
				String vWsp = vParam.substring(0, vOffset);
				fWorkspace = ((WServiceTabPresc)fService).hGetRepository(this).hGetWorkspace(vWsp, false);
				if(fWorkspace == null) {
					throw HLogMgr.hNewException("Le workspace '"+vWsp+"' est inconnu.");
				}
			}
			int vOffset2 = vParam.indexOf('/', vOffset + 1);
			String vSpace = vParam.substring(vOffset + 1, vOffset2);
			String vCode = vParam.substring(vOffset2 + 1);
			fItem = fWorkspace.hGetItemDef(vSpace, vCode, null);
			// A missing item counts as status 0, and only a positive status goes on; status 3
			// blocks the instance actions.
			int vStatus = fItem != null ? fItem.hGetStatus() : 0;
			if(fItem != null && vStatus > 0) {
				fItemType = fWorkspace.hGetItemType(fItem.fUriSs);
				if(vCdAction.equals(CDACTION_DOWNLOAD)) {
					// An unknown module name yields null here and so a 404 result.
					IHModuleGenPresc vModulePresc = (IHModuleGenPresc)fItemType.hGetModule(fParamEntree.fModule);
					if(vModulePresc != null) {
						IGenerator vGen = vModulePresc.hGetGenerator(hGetUnivers());
						try {
							IHSource vFolderDest = xGetFolderGeneration(fWorkspace).hFindSource(xCreateUriGenInWsp(vModulePresc));
							vGen.setDestRoot(vFolderDest);
							// A null content type means no single-stream download; fPageRes then
							// stays null and the default page is shown.
							String vMime = vGen.getContentTypeDestOneStream(null);
							if(vMime != null) {
								String vName = vGen.getNameDestOneStream(null);
								// Without a name from the generator, one is built from the code,
								// module and mime extension. Example: code "doc.xml", module
								// "pdf", extension "pdf" gives "doc_pdf.pdf"; code "doc" gives the
								// same. Only the part before the first dot is kept.
								if(vName == null) {
									String vExt = HMimeMgr.hGetMimeMgr(null).hGetExtFromContentType(vMime);
									vName = vCode;
									if(vExt != null) {
										int vIdxPoint = vCode.indexOf('.');
										if(vIdxPoint >= 0) {
											vName = vCode.substring(0, vIdxPoint)+'_'+fParamEntree.fModule+'.'+vExt;
										}
										else {
											vName = vCode+'_'+fParamEntree.fModule+'.'+vExt;
										}
									}
								}
								WResultatGet vRes = new WResultatGet();
								vRes.hSetStream(vGen.getDestOneStream(null));
								vRes.hSetDownloadNameFile(vName);
								vRes.hSetLastModifDate(System.currentTimeMillis());
								vRes.hSetContentType(vMime);
								fPageRes = vRes;
							}
						} catch (Exception e) {
							fPageRes = new WResultatError(500);
							HLogMgr.hPublishException(e, "Download generation failed");
						}
						finally {
							vModulePresc.hFreeGenerator(vGen);
						}
					}
					else {
						// le module demandé n'existe pas.
						fPageRes = new WResultatError(404);
					}
				}
				else if(vCdAction.equals(CDACTION_EDITINST)) {
					if(vStatus != 3) {
						// Unlike RedrawInst and ResetInst, EditInst passes true as the last
						// argument.
						fSupport = ((WInstancesMgrBdp)hGetUnivers().hGetInstancesMgr()).hGetInstanceDefNoData(fWorkspace, fItem, fParamEntree.fModule, true);
					}
				}
				else if(vCdAction.equals(CDACTION_REDRAWINST)) {
					if(vStatus != 3) {
						fSupport = ((WInstancesMgrBdp)hGetUnivers().hGetInstancesMgr()).hGetInstanceDefNoData(fWorkspace, fItem, fParamEntree.fModule, false);
					}
				}
				else if(vCdAction.equals(CDACTION_RESETINST)) {
					if(vStatus != 3) {
						fSupport = ((WInstancesMgrBdp)hGetUnivers().hGetInstancesMgr()).hGetInstanceDefNoData(fWorkspace, fItem, fParamEntree.fModule, false);
						// The instance is fetched first, then reset.
						fSupport.hResetInstance();
					}
				}
				else {
					if(vCdAction.equals(CDACTION_GENERATE)) {
						if(sChrono != null) {
							sChrono.hBegin("total");
						}
						IHModuleGenPresc vModulePresc = (IHModuleGenPresc)fItemType.hGetModule(fParamEntree.fModule);
						if(vModulePresc != null) {
							IWPrescription vPresc = null;
							vPresc = vModulePresc.hGetPrescription(hGetUnivers(), fItem);
							// Generate runs on a fresh in-memory instance with id "inst", built
							// from the module's prescription for this item, so no stored instance
							// is used.
							HInstanceDef vInstDef = new HInstanceDef();
							vInstDef.wSetId("inst");
							vInstDef.wSetIntitule(vModulePresc.hGetIntitule());
							xGenerate(vModulePresc, new HInstanceInMem(vPresc, vInstDef));
						}
						if(sChrono != null) {
							sChrono.hEnd("total");
						}
					}
					else if(vCdAction.equals(CDACTION_GENERATEINST)) {
						IHModuleGenPresc vModulePresc = (IHModuleGenPresc)fItemType.hGetModule(fParamEntree.fModule);
						// GenerateInst needs the module and a status other than 3, and generates
						// from the stored instance.
						if(vModulePresc != null && vStatus != 3) {
							fSupport = ((WInstancesMgrBdp)hGetUnivers().hGetInstancesMgr()).hGetInstanceDefNoData(fWorkspace, fItem, fParamEntree.fModule, false);
							xGenerate(vModulePresc, fSupport.hGetInstance());
						}
					}
					// TabGener, Generate and GenerateInst all end here by listing every generation
					// module of the item type with its destination state.
					fListInfoGen = new ArrayList();
					fItemType.hListModulesByClass(fListInfoGen, IHModuleGenPresc.class);
					for(int i=0; i < fListInfoGen.size(); i++) {
						IHModuleGenPresc vModule = (IHModuleGenPresc)fListInfoGen.get(i);
						HInfoGen vInfo = hGetInfoGen(fWorkspace, vModule, xCreateUriGenInWsp(vModule), xCreateUriPublication(vModule), hGetUnivers());
						fListInfoGen.set(i, vInfo);
					}
				}
			}
		}
		else {
			vResult = super.xExecute();
		}
		return vResult;
	}

	/**
	 * Reads a module's destination without generating. A status of 3 or more adds the trace file
	 * uri; a status of 2 or 3 adds the last generation date and download type. Example:
	 * publication "/ws/sp/doc.xml/pdf" and home path "index.html" give
	 * "/ws/sp/doc.xml/pdf/index.html".
	 */
	public static HInfoGen hGetInfoGen(IHWorkspace pWsp, IHModuleGenPresc pModule, String pUriDestInWsp, String pUriPublication, IWUnivers pUnivers) throws Exception {
		HInfoGen vInfo = new HInfoGen();
		vInfo.fModuleGen = pModule;
		IGenerator vGen = pModule.hGetGenerator(pUnivers);
		try {
			vGen.setDestRoot(xGetFolderGeneration(pWsp).hFindSource(pUriDestInWsp));
			String vPathHome = vGen.getDestHomeFilePath(null);
			if(vPathHome != null) {
				vInfo.fUriPublication = pUriPublication+"/"+vPathHome;
			}
			vInfo.fDestinationStatus = vGen.getDestStatus();
			if(vInfo.fDestinationStatus >= 3) {
				vInfo.fUriFileTrace = pUriPublication+"/"+vGen.getProperty("destination.trace.filepath");
			}
			if(vInfo.fDestinationStatus == 3 || vInfo.fDestinationStatus == 2) {
				vInfo.fLastGen = new Date(vGen.getDestLastGen());
				vInfo.fMimeDownload = vGen.getContentTypeDestOneStream(null);
			}
			vInfo.fDestRoot = vGen.getDestRoot();
		}
		finally {
			pModule.hFreeGenerator(vGen);
		}
		return vInfo;
	}

	/**
	 * Opens the destination, generates, then closes it with false. Any Exception or Error is
	 * written to the generator's trace as "FatalError" and the destination is closed with true.
	 * Nothing is rethrown, so the caller goes on to list the modules either way.
	 */
	protected final void xGenerate(IHModuleGenPresc pModule, IWInstFormation pInst) throws Exception {
		IGenerator vGen = pModule.hGetGenerator(hGetUnivers());
		try {
			if(sChrono != null) {
				sChrono.hBegin("contenus");
			}
			IHSource vFolderDest = xGetFolderGeneration(fWorkspace).hFindSource(xCreateUriGenInWsp(pModule));
			vGen.setDestRoot(vFolderDest);
			vGen.initDestination();
			if(sChrono != null) {
				sChrono.hEnd("contenus");
				sChrono.hBegin("generation");
			}
			// Lets the generator reach this dialog during the run.
			vGen.setProperty("callerDialog", this);
			vGen.generate(pInst, null, "", "", "");
			if(sChrono != null) {
				sChrono.hEnd("generation");
			}
			vGen.closeDestination(false);
		} catch (Exception e) {
			vGen.wAddTraceLogMessage("FatalError", HLogMgr.hGetMessage(e));
			vGen.closeDestination(true);
		} catch (Error e) {
			vGen.wAddTraceLogMessage("FatalError", HLogMgr.hGetMessage(e));
			vGen.closeDestination(true);
		}
		finally {
			pModule.hFreeGenerator(vGen);
		}
	}

	/**
	 * Dossier des générations du workspace comme source des générateurs (IHSource) : le dossier de
	 * fichiers du noeud que donne le workspace.
	 */
	protected static IHSource xGetFolderGeneration(IHWorkspace pWsp) throws Exception {
		return new HSourceFs(null, SrcFeatureAlternateUrl.getFilePath(pWsp.hGetFolderGeneration()), "/");
	}

	/**
	 * Example: workspace "ws", item uri "/sp/doc.xml" and module "pdf" give "/ws/sp/doc.xml/pdf";
	 * the extra 20 in the capacity covers the separators.
	 */
	protected final String xCreateUriPublication(IHModuleGenPresc pModule) throws Exception {
		String vCdWsp = fWorkspace.hGetCodeWorkspace();
		StringBuffer vBuf = new StringBuffer(vCdWsp.length() + fItem.getUri().length() + pModule.hGetCodeModule().length() + 20);
		vBuf.append('/');
		vBuf.append(vCdWsp);
		vBuf.append('/');
		vBuf.append(fItem.getUri().substring(1));
		vBuf.append('/');
		vBuf.append(pModule.hGetCodeModule());
		return vBuf.toString();
	}
	
	/**
	 * Same path without the workspace: "/sp/doc.xml/pdf", resolved inside the workspace's
	 * generation folder.
	 */
	protected final String xCreateUriGenInWsp(IHModuleGenPresc pModule) throws Exception {
		StringBuffer vBuf = new StringBuffer(fItem.getUri().length() + pModule.hGetCodeModule().length() + 20);
		vBuf.append('/');
		vBuf.append(fItem.getUri().substring(1));
		vBuf.append('/');
		vBuf.append(pModule.hGetCodeModule());
		return vBuf.toString();
	}
	
	/**
	 * Uri, dans le dossier des générations du workspace, de la destination du module pModule pour
	 * l'item d'uri pUriItem : "/" + uri de l'item + "/" + l'uri de la sous-instance pUriSubInst
	 * (les codes des générateurs joints par '_', comme la tâche generate), le code du module sans
	 * sous-instance (comme xCreateUriGenInWsp). Les générations de cet onglet n'ont pas de dossier
	 * par utilisateur : pUser n'entre pas dans l'uri.
	 */
	public static String createSrcUriGenInWsp(String pUriItem, IHModuleGenPresc pModule, IUser pUser, String pUriSubInst) throws Exception {
		return "/" + pUriItem.substring(1) + "/" + (pUriSubInst != null ? pUriSubInst : pModule.hGetCodeModule());
	}

	/**
	 * Per-module summary for the result page. Fields that the destination status does not call for
	 * keep their defaults.
	 */
	public static class HInfoGen {
		public IHModuleGenPresc fModuleGen = null;
		public String fUriPublication = null;
		public String fUriFileTrace = null;
		public int fDestinationStatus = 0;
		public Date fLastGen = null;
		public String fMimeDownload = null;
		public IHSource fDestRoot = null;
	}
}
