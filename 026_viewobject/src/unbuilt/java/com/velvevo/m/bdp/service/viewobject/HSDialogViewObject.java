/*
 * Serves view requests on repository items. xExecute dispatches on the action code, and each
 * branch first calls xParseUri, which splits the request parameter into workspace, space, item
 * code, resource URI, sub-item id and query string, and checks the user's right on the workspace.
 * Each branch leaves its outcome in fields: either fResultatStream, which holds bytes or an HTTP
 * error, or fPageResultat, which names a JSP. That page then reads the item, item network or error
 * through the hGet accessors and hWriteDataItem, so those accessors only make sense after xExecute
 * has run.
 */
package com.velvevo.m.bdp.service.viewobject;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.bdp.context.IContextBdp;
import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHReqItNet;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemcontent.IHResource;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.pres.IHModulePres;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatError;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.IHLogMessage;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.s.fw.utils.HParamsQueryString;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HSDialogViewObject extends HSDialog {

	/**
	 * Action codes compared with hGetCdAction() in xExecute; any other code is passed to the
	 * superclass.
	 */
	public static final String	CDACTION_GETITEM			= "GetItem";
	public static final String	CDACTION_GETITEMDEF			= "GetItemDef";
	public static final String	CDACTION_DOWNLOAD			= "Download";
	public static final String	CDACTION_SHOWCONTENT		= "ShowContent";
	public static final String	CDACTION_FILEPATH			= "GetFilePath";
	public static final String	CDACTION_REVALIDATE			= "Revalidate";
	public static final String	CDACTION_GETITEMNET			= "GetItemNet";

	/**
	 * Static, so it applies to every dialog at once; when false, GetFilePath answers 403 instead
	 * of a file path.
	 */
	public static boolean		sAllowSendFilePath			= true;

	static public String		sPageResultatGetItem		= "/serv/viewobject_getitem.jsp";
	static public String		sPageResultatGetItemDef		= "/serv/viewobject_getitemdef.jsp";
	static public String		sPageResultatGetItemNet		= "/serv/viewobject_getitemnet.jsp";
	static public String		sPageResultatError			= "/serv/viewobject_error.jsp";
	/**
	 * SimpleDateFormat keeps mutable state, so every use goes through xFormatDate, which locks
	 * this shared instance.
	 */
	static public SimpleDateFormat	sFormatDate				= new SimpleDateFormat("dd/MM/yy HH:mm:ss");

	/**
	 * Fields up to fIdSubItem are set by xParseUri from the request parameter.
	 */
	protected IHWorkspace		fWorkspace					= null;
	protected String			fUri						= null;
	protected String			fSpace						= null;
	protected String			fUriPrefix					= null;
	protected String			fCodeItem					= null;
	protected String			fUriRes						= null;
	protected String			fIdSubItem					= null;

	/**
	 * Text after the first '?' of the parameter; stays null when the parameter has none.
	 */
	protected String			fQS							= null;

	/**
	 * Holds whatever hGetItem, hCreateItem or hGetItemDef returned for the action, or a new
	 * HItemDef when GetItemDef has no code.
	 */
	protected IHItemDef			fItem						= null;
	protected HItemDefVersNet	fItemDefVersNet				= null;
	/**
	 * When set, it takes precedence over fPageResultat in hGetPageResultat.
	 */
	protected IHPageResultatServlet	fResultatStream					= null;

	/**
	 * Starts on the error page, so any branch that never picks a page ends there.
	 */
	protected String			fPageResultat				= sPageResultatError;

	protected IHLogMessage		fErrorMessage				= null;
	/**
	 * Only xParseUri changes it, to 403 when the right check fails; otherwise it stays 500.
	 */
	protected int				fErrorCode					= 500;

	public HSDialogViewObject(WServiceViewObject pService) {
		super(pService);
	}

	/***************************************************************************************************************************/
	/*************************************************** ServiceGetItem ********************************************************/
	/***************************************************************************************************************************/

	public final Object hGetPageResultat() {
		if (fResultatStream != null) return fResultatStream;
		return fPageResultat;
	}

	public final String hGetUriPrefix() {
		return fUriPrefix;
	}

	public final String hGetSpace() {
		// Values from the loaded item win over the ones parsed from the URI.
		if (fItem != null) return fItem.hGetSpace();
		return fSpace;
	}

	public final String hGetCodeItem() {
		if (fItem != null) return fItem.hGetCode();
		return fCodeItem;
	}

	public final String hGetUriRes() {
		return fUriRes;
	}

	public final String hGetIdSubItem() {
		return fIdSubItem;
	}

	public final String hGetUri() {
		return fUri;
	}



	/**
	 * The cast throws ClassCastException when fItem does not implement IHItem.
	 */
	public IHItem hGetItem() throws Exception {
		return (IHItem)fItem;
	}

	public HItemDefVersNet hGetItemDefVersNet() throws Exception {
		return fItemDefVersNet;
	}

	public IHItemDef hGetItemDef() throws Exception {
		return fItem;
	}


	public IHLogMessage hGetErrorMessage() throws Exception {
		return fErrorMessage;
	}

	public int hGetErrorCode() throws Exception {
		return fErrorCode;
	}

	public String hFormatDate(Date pDate) throws Exception {
		return xFormatDate(pDate);
	}

	private static String xFormatDate(Date pDate) {
		// Locking the shared formatter lets concurrent requests format dates without corrupting
		// its internal calendar.
		SimpleDateFormat vFormat = sFormatDate;
		synchronized (vFormat) {
			return vFormat.format(pDate);
		}
	}

	/**
	 * Requires fItem to be set; a null fItem throws NullPointerException here.
	 */
	public int hGetIdItem() throws Exception {
		return fItem.hGetId();
	}

	public final IHWorkspace hGetWorkspace() {
		return fWorkspace;
	}

	public boolean hIsHistoryActivated() throws Exception {
		return fWorkspace.hGetUseHistory();
	}

	/**
	 * Writes a <data> element holding the item's own XML, then a description of its stored
	 * content: a title tag, and either a resource list or a single resource with length and
	 * last-modified date.
	 */
	public void hWriteDataItem(Writer pWriter) throws Exception {
		IHContentAccess vContentAccess = hGetWorkspace().hGetRepository().hGetContentAccess();
		IHItem vItem = hGetItem();
		// Without an item nothing is written, not even the <data> wrapper.
		if (vItem == null) return;
		int vId = hGetIdItem();
		int vStatusItem = vItem.hGetStatus();
		XmlWriterAppendable vXmlWriter = new XmlWriterAppendable(pWriter);
		vXmlWriter.writeOpenTag("data");
		// The item writes straight to pWriter, which vXmlWriter also wraps, so its XML lands
		// inside <data>.
		vItem.hWriteItem(pWriter);
		// Items with status -1 get only their own XML and no content description.
		if (vStatusItem != -1) {
			IHItemType vItemType = vItem.hGetItemType();
			// An item without a type is described as one empty resource of length 0.
			if (vItemType == null) {
				vXmlWriter.writeStartTag("res");
				vXmlWriter.writeAttribute("len", "0");
				vXmlWriter.writeEndEmptyTag();
			} else {
				IHModulePres vModulePres = vItemType.hGetModulePres();
				if (vModulePres != null) {
					if (vModulePres.hGetTitleItemType() != null) {
						vXmlWriter.writeStartTag("ss");
						vXmlWriter.writeAttribute("title", vModulePres.hGetTitleItemType());
						vXmlWriter.writeEndEmptyTag();
					}
				}
				String vFormat = vItemType != null ? vItemType.hGetContentFormat() : null;
				// Multi-stream formats are listed as a folder of resources whose prefix comes from
				// the URI, defaulting to the root "/".
				if (vContentAccess.hIsMultiStream(vFormat)) {
					ArrayList<IHResourceDef> vListRes = new ArrayList<IHResourceDef>();
					String vPrefix =  hGetUriRes();
					if (vPrefix == null) vPrefix = "/";
					// The list is written when at least one resource is found, or whenever the
					// prefix is the root, giving nb="0" for an empty root. For example, prefix
					// "/img/x.png" with no children falls to the else branch and describes that
					// single resource.
					if (vContentAccess.hListResourceProps(vListRes, vId, vFormat, vPrefix, false, null) > 0 || "/".equals(vPrefix)) {
						vXmlWriter.writeStartTag("listeRes");
						vXmlWriter.writeAttribute("nb", HCharSeqUtil.hGetIntToString(vListRes.size()));
						vXmlWriter.writeAttribute("folder", vPrefix);
						vXmlWriter.writeEndOpenTag();
						for (int i = 0; i < vListRes.size(); i++) {
							IHResourceDef vRes = vListRes.get(i);
							vXmlWriter.writeStartTag("res");
							vXmlWriter.writeAttribute("uri", vRes.hGetUriRes());
							vXmlWriter.writeAttribute("len", Integer.toString(vRes.hGetLength()));
							vXmlWriter.writeAttribute("updt", xFormatDate(vRes.hGetLastModif()));
							vXmlWriter.writeEndEmptyTag();
						}
						vXmlWriter.writeCloseTag("listeRes");
					} else {
						IHResourceDef vRes = vContentAccess.hGetResourceDef(vId, vFormat, hGetUriRes(), null, null);
						vXmlWriter.writeStartTag("res");
						vXmlWriter.writeAttribute("uri", vRes.hGetUriRes());
						vXmlWriter.writeAttribute("len", Integer.toString(vRes.hGetLength()));
						vXmlWriter.writeAttribute("updt", xFormatDate(vRes.hGetLastModif()));
						vXmlWriter.writeEndEmptyTag();
					}
				} else {
					// Single-stream content has one resource with no URI, so only its length and
					// date are written.
					IHResourceDef vRes = vContentAccess.hGetResourceDef(vId, vFormat, null, null, null);
					vXmlWriter.writeStartTag("res");
					vXmlWriter.writeAttribute("len", Integer.toString(vRes.hGetLength()));
					vXmlWriter.writeAttribute("updt", xFormatDate(vRes.hGetLastModif()));
					vXmlWriter.writeEndEmptyTag();
				}
			}
		}
		vXmlWriter.writeCloseTag("data");
	}



	/***************************************************************************************************************************/
	/*********************************************** ContextServletDef *********************************************************/
	/***************************************************************************************************************************/

	protected final String wGetDefaultCdAction(){
		return CDACTION_GETITEMDEF;
	}


	/******** ContextServlet ********/
	protected IHDialog xExecute() throws Exception {
		// Returns this dialog unless the action is delegated to the superclass.
		IHDialog vResult = this;
		String vCdAction = hGetCdAction();
		if (vCdAction.equals(CDACTION_GETITEM)) {
			// A false result means the right check failed; xParseUri has already selected the
			// error page.
			if (xParseUri("Read")) {
				if (fCodeItem != null) {
					// An item that cannot be found is replaced by one built by hCreateItem, so the
					// page still gets an object for that code.
					fItem = fWorkspace.hGetItem(fSpace, fCodeItem, null);
					if (fItem == null) {
						fItem = fWorkspace.hCreateItem(null, fSpace, fCodeItem);
					}

				}
				fPageResultat = sPageResultatGetItem;
			}
		} else if (CDACTION_DOWNLOAD.equals(vCdAction) || vCdAction.equals(CDACTION_SHOWCONTENT) || vCdAction.equals(CDACTION_FILEPATH)) {
			try {
				if (xParseUri("Read")) {
					if (fCodeItem == null) throw HLogMgr.hNewException("L'uri définissant cet item est incorrecte.");
					IHItemDef vItemDef = fWorkspace.hGetItemDef(fSpace, fCodeItem, null);
					// Only definitions with a status above 0 have content; others answer 404.
					if (vItemDef != null && vItemDef.hGetStatus() > 0) {
						HTransformParams vQs = null;
						if (fQS != null && fQS.length() > 0) {
							// The query string is turned into transform parameters only when it is
							// non-empty.
							vQs = HTransformParams.hNewParamsTransformByQueryString(fQS, "UTF-8", "facet");
						}
						// A facet transform takes its content from the item type's module that
						// matches the "facet" parameter and the signature.
						if (vQs != null && vQs.hGetTransformType().equals("facet")) {
							IHItemType vItemType = fWorkspace.hGetItemType(vItemDef.hGetIdSs());
							if (vItemType != null) {
								// With a sub-item id, the signature comes from that sub-item of
								// the full item rather than from the definition.
								ISgnModule vSgnModule = vItemType.hGetSgnModule(vQs.hGetValueParam("facet"), fIdSubItem != null ? fWorkspace.hGetItem(fSpace, fCodeItem, null).hGetSubItemSgn(fIdSubItem) : vItemDef.hGetSignature());
								if (vSgnModule != null && vSgnModule instanceof IFacet) {
									IFacet vFacetModule = (IFacet)vSgnModule;
									IHSource vSrc = vFacetModule.getFacet(vItemDef, fIdSubItem, vQs);
									// Only a source with status 1 is served; any other status, or
									// a missing module, leaves the stream null and leads to the
									// 404 below.
									if (vSrc != null && vSrc.hGetStatus() == 1) {
										if (vCdAction.equals(CDACTION_FILEPATH)) {
											if (sAllowSendFilePath) {
												String vPath = vSrc.hGetUrlFileFormat();
												byte[] vRes = vPath != null ? vPath.getBytes("utf8") : new byte[0];
												// The path goes out as UTF-8 plain text; a null path
												// gives an empty body of length 0.
												fResultatStream = new HResultatStream(new ByteArrayInputStream(vRes), vRes.length, vSrc.hGetLastModifWithChilds(), null, "text/plain");
											} else {
												fResultatStream = new WResultatError(403);
											}
										} else {
											// ShowContent gets a null name, so only Download
											// carries a file name.
											String vName = xGetFileNameForDownload(vCdAction);
											fResultatStream = new HResultatStream(vSrc.hGetInputStream(), vSrc.hGetSize(), vSrc.hGetLastModif(), vName, vSrc.hGetContentType());
										}
									}
								}
							}
							if (fResultatStream == null) {
								fResultatStream = new WResultatError(404);
							}
						} else {
							if (vCdAction.equals(CDACTION_FILEPATH)) {
								if (sAllowSendFilePath) {
									String vPath = fWorkspace.hGetRepository().hGetContentAccess().hGetUrlFileFormat(vItemDef.hGetId(), null, hGetUriRes(), vQs, null);
									byte[] vRes = vPath != null ? vPath.getBytes("utf8") : new byte[0];
									// There is no source timestamp here, so the current time is
									// sent as last-modified.
									fResultatStream = new HResultatStream(new ByteArrayInputStream(vRes), vRes.length, System.currentTimeMillis(), null, "text/plain");
								} else {
									fResultatStream = new WResultatError(403);
								}
							} else {
								// Outside facets, the resource is looked up by item id, the type's
								// content format, the resource URI and any transform parameters.
								IHResource vRes = fWorkspace.hGetRepository().hGetContentAccess().hGetResource(vItemDef.hGetId(), fWorkspace.hGetItemType(vItemDef.hGetIdSs()).hGetContentFormat(), hGetUriRes(), vQs, null);
								if (vRes != null) {
									String vName = xGetFileNameForDownload(vCdAction);
									fResultatStream = new HResultatStream(vRes.hGetInputStream(), vRes.hGetLength(), vRes.hGetLastModif().getTime(), vName, vRes.hGetContentType());
								} else {
									fResultatStream = new WResultatError(404);
								}
							}
						}
					} else {
						fResultatStream = new WResultatError(404);
					}
				}
			} catch (Exception e) {
				// The failure is logged with the raw parameter, and its message is kept for the
				// error result built in finally.
				HLogMgr.hAddMessage(e, "Echec à la récupération du contenu de l'item d'uri : " + hGetParam());
				fErrorMessage = HLogMgr.hGetMessage(e);
			} finally {
				// This also runs when xParseUri refused access. Download then always receives an
				// error stream: 404 with any stored message. ShowContent and GetFilePath fall back
				// to the error page instead.
				if (fResultatStream == null) {
					if (CDACTION_DOWNLOAD.equals(vCdAction)) {
						fResultatStream = new WResultatError(404, fErrorMessage);
					} else {
						fPageResultat = sPageResultatError;
					}
				}
			}
		} else if (CDACTION_GETITEMDEF.equals(vCdAction)) {
			if (xParseUri("Read")) {
				if (fCodeItem != null) {
					fItem = fWorkspace.hGetItemDef(fSpace, fCodeItem, null);
				} else {
					// With no item code, an empty definition stands in so the page has something
					// to read.
					fItem = new HItemDef(fWorkspace, fSpace, fCodeItem);
				}
				fPageResultat = sPageResultatGetItemDef;
			}
		} else if (CDACTION_GETITEMNET.equals(vCdAction)) {
			if (xParseUri("Read")) {
				if (fCodeItem != null) {
					IHReqItNet[] vReqs = null;
					int vDepth = 0;
					if (fQS != null) {
						HParamsQueryString vParams = new HParamsQueryString(fQS);
						List<IHReqItNet> vListReq = new ArrayList<IHReqItNet>();
						// Each of the four parameters maps to a request type: RefDesc 1, RefAsc
						// -1, LinkDesc 2, LinkAsc -2. Each value becomes one request.
						xFillListReqItemNet(vListReq, vParams, "RefDesc", 1);
						xFillListReqItemNet(vListReq, vParams, "RefAsc", -1);
						xFillListReqItemNet(vListReq, vParams, "LinkDesc", 2);
						xFillListReqItemNet(vListReq, vParams, "LinkAsc", -2);
						if (vListReq.size() > 0) {
							vReqs = new IHReqItNet[vListReq.size()];
							vListReq.toArray(vReqs);
						}
						// Depth defaults to 0; an unparsable value is logged and leaves 0.
						String vDep = vParams.hGetValue("Depth");
						if (vDep != null && !vDep.equals("")) {
							try {
								vDepth = Integer.parseInt(vDep);
							} catch (Exception e) {
								HLogMgr.hPublishException(e);
							}
						}
					}
					// With no requests given, the defaults are types 1 and 2 with neither name nor
					// namespace, the same as RefDesc and LinkDesc without a filter.
					if (vReqs == null) {
						vReqs = new IHReqItNet[2];
						vReqs[0] = fWorkspace.hGetRepository().hCreateReqItemNet(IHReqItNetBase.class);
						((IHReqItNetBase)vReqs[0]).hSetValues(1, null, null);
						vReqs[1] = fWorkspace.hGetRepository().hCreateReqItemNet(IHReqItNetBase.class);
						((IHReqItNetBase)vReqs[1]).hSetValues(2, null, null);
					}
					fItemDefVersNet = fWorkspace.hGetItemDefVersNet(fSpace, fCodeItem, vReqs, vDepth, null);
					// The page is only set when an item code exists; otherwise the error page
					// stays.
					fPageResultat = sPageResultatGetItemNet;
				}
			}
		} else if (CDACTION_REVALIDATE.equals(vCdAction)) {
			// Revalidation needs the Write right instead of Read.
			if (xParseUri("Write")) {
				if (fCodeItem != null) {
					IHContentAccess vContentAccess = fWorkspace.hGetRepository().hGetContentAccess();
					HItemDef vItemDef = fWorkspace.hGetItemDef(fSpace, fCodeItem, null);
					if (vItemDef != null) {
						HStreamHandler vStream = null;
						IHItemType vItemType = null;
						try {
							// A missing stream leaves vStream null, and that null is passed on to
							// type identification and validation.
							InputStream vInputStream = vContentAccess.hReadStream(vItemDef.fId, null, null, null, null);
							if (vInputStream != null) {
								vStream = new HStreamHandler(vInputStream);
							}
							// The item type is identified again from the stored content before its
							// save module validates the item for this user's account and client
							// id.
							vItemType = HTreatIdentif.xFindItemType(this.fWorkspace, this.fSpace, this.fCodeItem, vStream);
							if (vItemType != null) {
								vItemType.hGetModuleSave().hValidateItem(vItemDef, vStream, hGetUser().hGetAccount(), ((IContextBdp)hGetContext()).getClientId() ,null);
							}
						} catch (Throwable e) {
							fErrorMessage =HLogMgr.hGetMessage(e);
							HLogMgr.hPublishMessage(fErrorMessage);
						} finally {
							if(vStream != null){
								vStream.hCloseAndPurgeCache();
							}
						}
					}
				}
				// The item is reloaded after validation whatever the outcome, and replaced by one
				// from hCreateItem if it is absent.
				fItem = fWorkspace.hGetItem(fSpace,fCodeItem,null);
				if(fItem == null){
					fItem = fWorkspace.hCreateItem(null, fSpace, fCodeItem);
				}
				// After a failure the page stays at its earlier value, the error page unless
				// something else set it.
				if (fErrorMessage == null) fPageResultat = sPageResultatGetItem;
			}
		} else {
			vResult = super.xExecute();
		}
		return vResult;
	}

	/**
	 * Only Download gets a name: the text after the last '/' of fUriRes, or the item code when
	 * there is no resource URI. "/img/logo.png" gives "logo.png". "/a.txt" keeps the whole string,
	 * because a slash at offset 0 does not count.
	 */
	private String xGetFileNameForDownload(String pCdAction) {
		String vName = null;
		if (pCdAction.equals(CDACTION_DOWNLOAD)) {
			if (fUriRes == null) vName = fCodeItem;
			else {
				int vOffsName = fUriRes.lastIndexOf('/');
				if (vOffsName > 0) vName = fUriRes.substring(vOffsName+1);
				else vName = fUriRes;
			}
		}
		return vName;
	}

	/**
	 * Returns false only when the right check fails. An unknown workspace throws instead.
	 */
	protected boolean xParseUri(String pWspAccess) throws Exception {
		String vParam = hGetParam();
		fUri = vParam;
		// Only a '?' after offset 0 splits the parameter; "?x" stays whole as the URI, and no
		// query string is set.
		int vOffset = vParam.indexOf('?');
		if (vOffset > 0) {
			fUri = vParam.substring(0, vOffset);
			fQS = vParam.substring(vOffset+1);
		}
		fUriPrefix = HQCode.hGetWspCdFromUri(fUri);
		fWorkspace = ((WServiceViewObject)fService).hGetRepository(this).hGetWorkspace(fUriPrefix, true);
		if (fWorkspace == null) throw HLogMgr.hNewException("Le workspace '" + fUriPrefix + "' est inconnu.");
		// A null access name skips the right check.
		if (pWspAccess != null && !fWorkspace.hCheckRight(hGetUser(), pWspAccess) ) {
			fErrorCode=403;
			fPageResultat=sPageResultatError;
			return false;
		}
		fSpace = HQCode.hGetSpaceFromUri(fUri);
		fCodeItem = HQCode.hGetCodeFromUri(fUri);
		fUriRes = HQCode.hGetUriResFromUri(fUri);
		fIdSubItem = HQCode.hGetIdSubItemFromUri(fUri);
		return true;
	}


	/**
	 * Appends one request of type pType for each value of pParam. A value "ns$name" gives
	 * namespace "ns" and name "name", split at the first '$'. A value without '$' becomes the
	 * namespace, with a null name.
	 */
	protected void xFillListReqItemNet(List pListToAppend, HParamsQueryString pQs, String pParam, int pType) throws Exception {
		String[] vQCode = pQs.hGetValues(pParam);
		if (vQCode != null) {
			for (int i = 0; i < vQCode.length; i++) {
				String vNameNs = vQCode[i];
				String vName = null;
				int vOffs = vQCode[i].indexOf('$');
				if (vOffs >= 0) {
					vName = vNameNs.substring(vOffs + 1);
					vNameNs = vNameNs.substring(0, vOffs);
				}
				IHReqItNetBase vReq = (IHReqItNetBase)fWorkspace.hGetRepository().hCreateReqItemNet(IHReqItNetBase.class);
				vReq.hSetValues(pType, vName, vNameNs);
				pListToAppend.add(vReq);
			}
		}
	}

}
