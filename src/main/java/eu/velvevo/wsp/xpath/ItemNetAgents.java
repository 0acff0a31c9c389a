/*
 * Implements an XPath function that follows the item link network out from a starting agent's
 * source and returns a node-set of agents for the linked items. setArg stores the arguments by
 * position as unevaluated expressions, and xExecute evaluates them again on every call. With no
 * target search, or a depth of zero, only direct links are listed, with repeated destinations
 * removed. With a target search and a nonzero depth, a depth-first walk over a stack of Stop
 * frames collects the paths that end in a matching item, and one agent is built per collected
 * entry. Each call is timed through a shared chrono point.
 */
package eu.velvevo.wsp.xpath;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.HItemDefVersNet.HPointer;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.HReqItNetBase;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchRequestCompiled;

import eu.velvevo.commons.log.ChronoMgr;
import eu.velvevo.commons.log.ChronoPoint;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtPrincRef;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.ISubItem;
import eu.velvevo.wsp.item.ISubItemSrc;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.LinkNameFilter;
import eu.velvevo.wsp.item.impl.SrcNodeSubItem;
import eu.velvevo.uimoz.services.SvcWspSrcSender.Stop;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.NodeSet;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Node;

public class ItemNetAgents extends ZXPath {

	/**
	 * Timing point registered under the class name and shared by all instances; xExecute calls
	 * begin and then end in a finally block, so a call is recorded even when it throws.
	 */
	public static ChronoPoint sChrono = ChronoMgr.register(ItemNetAgents.class.getName());

	/**
	 * Argument expressions, held by position 0 to 8; xExecute treats a null one as an unset
	 * argument.
	 */
	protected Expression fDirection = null;
	protected Expression fAxis = null;
	protected Expression fFromAgent = null;
	protected Expression fLinksAllowed = null;
	protected Expression fItemTargeted = null;
	protected Expression fMaxDepth = null;
	protected Expression fMaxTracks = null;
	protected Expression fGranularity = null;
	protected Expression fGranularityFrom = null;
	
	
	/**
	 * All arguments are optional. Any count above 9 is rejected.
	 */
	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		if (pArgNum > 9) {
			throw new WrongNumberArgsException("< 10");
		}
	}

	@Override
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		// Positions follow the call's argument order; position 4 carries the XML search request
		// that describes the target items.
		if (0 == pArgNum) {
			fDirection = pArg;
		} else if (1 == pArgNum) {
			fAxis = pArg;
		} else if (2 == pArgNum) {
			fFromAgent = pArg;
		} else if (3 == pArgNum) {
			fLinksAllowed = pArg;
		} else if (4 == pArgNum) {
			fItemTargeted = pArg;
		} else if (5 == pArgNum) {
			fMaxDepth = pArg;
		} else if (6 == pArgNum) {
			fMaxTracks = pArg;
		} else if (7 == pArgNum) {
			fGranularity = pArg;
		} else if (8 == pArgNum) {
			fGranularityFrom = pArg;
		} else {
			throw new WrongNumberArgsException("< 9");
		}

	}

	@Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
		long vTime = sChrono.begin();
		try {
			IContext vGenContext = ((IDialog) wGetDialogFromCtx(pCtx)).getContext();
			ICtxAdapterAgtProvider vAgtProvider = vGenContext.getAdapted(ICtxAdapterAgtProvider.class);
			// With no from-agent argument, wGetRefAgentDefault receives null and decides the
			// starting agent itself; that agent's source is the origin of the walk.
			IAgent vFromAgent = (IAgent) wGetRefAgentDefault(pCtx, (fFromAgent != null) ? fFromAgent.execute(pCtx) : null);
			String vAxis = (fAxis != null) ? fAxis.execute(pCtx).str() : null;

			ISrcNode vFrom = vFromAgent.getSrc();
			IHWorkspace vWsp = (IHWorkspace) vFrom.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
			IHReqItNetBase vReq = vWsp.hCreateReqItemNet(IHReqItNetBase.class);
			String vDirection = (fDirection != null) ? fDirection.execute(pCtx).str() : null;
			// Only the exact value "asc" gives -1; any other value, or no argument, gives 1, and
			// setFilters receives this value together with the link filter.
			int vDir = (vDirection != null && vDirection.equals("asc")) ? -1 : 1;
			String vLinksStr = (fLinksAllowed != null) ? fLinksAllowed.execute(pCtx).str() : null;
			// A "pattern:" prefix means the rest is a regular expression (for example
			// "pattern:ref.*" compiles "ref.*"); any other non-empty text is compiled as a
			// formula, and null or empty text means no link filter.
			if (vLinksStr != null && vLinksStr.startsWith("pattern:")) {
				vReq.setFilters(vDir, LinkNameFilter.compileRegExp(vLinksStr.substring("pattern:".length())));
			} else {
				vReq.setFilters(vDir, ((vLinksStr != null) && (vLinksStr.length() > 0)) ? LinkNameFilter.compileFormula(vLinksStr) : null);
			}
			
			String vItemTargeted = (fItemTargeted != null) ? fItemTargeted.execute(pCtx).str() : null;
			ISearchRequestCompiled vTargetReq = null;
			ISearchContext vReqContext = null;
			// The target request is parsed from XML and compiled against the workspace root node;
			// one search context is created here and reused for every match in this call.
			if (vItemTargeted != null && vItemTargeted.length() > 0) {
				vTargetReq = SrcFeatureSearch.compileRequest(SrcFeatureSearch.parseXmlRequest(new StringReader(vItemTargeted)), vWsp.findNodeByUri(""));
				vReqContext = vTargetReq.newContext();
			}
			int vMaxDepth = ObjectConverter.getInt((fMaxDepth != null) ? fMaxDepth.execute(pCtx).str() : null);
			String vGranularity = (fGranularity != null) ? fGranularity.execute(pCtx).str() : null;
			String vGranularityFrom = (fGranularityFrom != null) ? fGranularityFrom.execute(pCtx).str() : null;
			// "subItem" granularity makes destinations subitem nodes whenever a pointer carries a
			// subitem id, and the de-duplication then compares subitem ids as well.
			boolean vGranSubItem = Objects.equals(vGranularity, "subItem");
			// The item-only flag is set only when the starting source has no ISubItemSrc aspect,
			// meaning it is not itself a subitem.
			if (Objects.equals(vGranularityFrom, "itemOnly") && vFrom.getAspect(ISubItemSrc.TYPE) == null) {
				((HReqItNetBase) vReq).fAscFromItemOnly = true;
			}
			
			NodeSet vListResultAgents = new NodeSet();
			// The recursive walk runs only when there is both a target request and a nonzero
			// depth; in every other case the else branch lists direct links.
			if (vTargetReq != null && vMaxDepth != 0) {
				int vMaxTracks = ObjectConverter.getInt((fMaxTracks != null) ? fMaxTracks.execute(pCtx).str() : null);
				HItemDefVersNet vItNet = vWsp.hGetItemDefVersNet(vFrom, vReq);
				if (vItNet != null) {
					Map<String, Stop[][]> vResults = new HashMap<>();
					// One reusable Stop per level from 0 to vMaxDepth is allocated up front, so
					// the walk can never go deeper than that; for example, a max depth of 2 gives
					// three frames.
					Stop[] vStack = new Stop[vMaxDepth + 1];
					for (int i = 0; i <= vMaxDepth; i++) {
						vStack[i] = new Stop();
					}
					int vStackOffset = 0;
					vStack[0].init(vItNet);
					// Depth-first walk: destinations already on the current path are skipped. A
					// matching node records the path through offset+1 as a solution and is not
					// descended into. A non-matching node is descended into while below max depth
					// and when it has a network. A frame whose pointers are used up is popped.
					stackLoop: while (vStackOffset >= 0) {
						Stop vStop = vStack[vStackOffset];
						HPointer vPointer = vStop.gotoNextPointer();
						while (vPointer != null) {
							if (!Stop.isInCycle(vStack, vStackOffset, vPointer.fUriDest)) {
								// The node is stored on the frame so that a recorded path can
								// later give the item reached at each level.
								ISrcNode vNode = vStop.fCurrentItem = buildDestNode(vWsp, vPointer, vGranSubItem);
								if (vNode != null && SrcFeatureSearch.executeMatch(vNode, vTargetReq, vReqContext)) {
									Stop.addSolution(vStack, vStackOffset + 1, vResults, vMaxTracks);
								} else if (vNode != null && vStackOffset < vMaxDepth) {
									vItNet = vWsp.hGetItemDefVersNet(vNode, vReq);
									if (vItNet != null) {
										vStackOffset++;
										vStack[vStackOffset].init(vItNet);
										// The new top frame is processed next; once it is popped,
										// the parent frame's gotoNextPointer resumes from where it
										// stopped.
										continue stackLoop;
									}
								}
							}
							vPointer = vStop.gotoNextPointer();
						}
						vStackOffset--;
					}
					// Each results entry gives one agent, built from the last Stop of its first
					// track; a failure on one entry is logged and skipped, so the other agents are
					// still returned.
					if (vResults.size() > 0) {
						for (Stop[][] vTracks : vResults.values()) {
							try {
								Stop[] vFirstTrack = vTracks[0];
								ISrcNode vNode = vFirstTrack[vFirstTrack.length - 1].fCurrentItem;
								IAgent vAgt = buildDestAgent(vGenContext, vFromAgent, vAxis, vNode, vGranSubItem);
								if (vAgt != null) {
									vListResultAgents.addElement((Node) vAgt);
								}
							} catch (Exception e) {
								LogMgr.publishException(e);
							}
						}
					}
				}
			} else {
				// Direct mode: each pointer is compared against every pointer before it in the
				// list, and a pointer with an equal earlier one is skipped, so each destination
				// appears once, in first-seen order.
				HItemDefVersNet vItNet = vWsp.hGetItemDefVersNet(vFrom, vReq);
				if (vItNet != null) {
					HPointer vPointer = vItNet.fFirstPointer;
					checkPointer: while (vPointer != null) {
						HPointer vPrevP = vItNet.fFirstPointer;
						while (vPrevP != vPointer) {
							if (isSameDestAndFrom(vPrevP, vPointer, vGranSubItem)) {
								vPointer = vPointer.fNextPointer;
								continue checkPointer;
							}
							vPrevP = vPrevP.fNextPointer;
						}
						ISrcNode vNode = buildDestNode(vWsp, vPointer, vGranSubItem);
						// L'item peut ne pas exister dans le workspace (en projection). De même si c'est un subItem existant, il se peut qu'il n'y ait
						// pas de contributeur pour ce subItem
						if (vNode != null && (vTargetReq == null || SrcFeatureSearch.executeMatch(vNode, vTargetReq, vReqContext))) {
							try {
								IAgent vAgt = buildDestAgent(vGenContext, vFromAgent, vAxis, vNode, vGranSubItem);
								if (vAgt != null) {
									vListResultAgents.addElement((Node) vAgt);
								}
							} catch (Exception e) {
								LogMgr.publishException(e);
							}
						}
						vPointer = vPointer.fNextPointer;
					}
				}
			}
			return new XNodeSet(vListResultAgents);
		} finally {
			sChrono.end(vTime);
		}
	}

	
	/**
	 * Destination URIs are compared by reference identity. Under subitem granularity, the
	 * destination subitem id is also compared by value, and the source subitem by identity.
	 */
	protected boolean isSameDestAndFrom(HPointer p1, HPointer p2, boolean pGranSubItem) {
		if (p1.fUriDest != p2.fUriDest) {
			return false;
		}
		if (pGranSubItem) {
			return Objects.equals(p1.fSubItemIdDest, p2.fSubItemIdDest) && (p1.fSubItemFrom == p2.fSubItemFrom);
		}
		return true;
	}
	
	
	/**
	 * Under subitem granularity, a pointer with a subitem id gets its found node wrapped in
	 * SrcNodeSubItem; in every other case the found node is returned unchanged.
	 */
	private ISrcNode buildDestNode(IHWorkspace pWsp, HPointer pPointer, boolean pGranSubItem) throws Exception {
		ISrcNode vNode = pWsp.findNodeByUri(pPointer.fUriDest);
		return pGranSubItem && pPointer.fSubItemIdDest != null ? new SrcNodeSubItem(vNode, pPointer.fSubItemIdDest) : vNode;
	}
	
	/**
	 * The agent is resolved from the node's ref URI, relative to the from agent and the axis; for
	 * a subitem node under subitem granularity, the subitem id is first appended to that URI as a
	 * fragment.
	 */
	private IAgent buildDestAgent(IContext pGenContext, IAgent pFromAgent, String pAxis, ISrcNode pNode, boolean pGranSubItem) throws Exception {
		ICtxAdapterAgtProvider vAgtProvider = pGenContext.getAdapted(ICtxAdapterAgtProvider.class);
		if (pGranSubItem && pNode instanceof ISubItem) {
			String vRefUri = SrcFeatureIds.getRefUri(pNode);
			IAgtPrincRef vAgtRef = vAgtProvider.resolveAgtPrincRefFromSrcPath(SrcFeaturePaths.appendFragment(vRefUri, ((ISubItem) pNode).getSid()), pFromAgent, null, pAxis);
			return vAgtProvider.getAgtPrincByRef(vAgtRef, pGenContext);
		}
		String vRefUri = SrcFeatureIds.getRefUri(pNode);
		IAgtPrincRef vAgtRef = vAgtProvider.resolveAgtPrincRefFromSrcPath(vRefUri, pFromAgent, null, pAxis);
		return vAgtProvider.getAgtPrincByRef(vAgtRef, pGenContext);
	}

	@Override
	public void serialize(StringBuilder pOut) {
		// Writes the function name and then the direction, axis, from-agent, links, depth, tracks
		// and both granularity arguments in that order, with "null" for any that is unset.
		pOut.append("itemNetAgents(");
		if (fDirection != null) {
			fDirection.serialize(pOut);
		} else {
			pOut.append("null");
		}
		if (fAxis != null) {
			fAxis.serialize(pOut);
		} else {
			pOut.append("null");
		}
		if (fFromAgent != null) {
			fFromAgent.serialize(pOut);
		} else {
			pOut.append("null");
		}
		if (fLinksAllowed != null) {
			fLinksAllowed.serialize(pOut);
		} else {
			pOut.append("null");
		}
		if (fMaxDepth != null) {
			fMaxDepth.serialize(pOut);
		} else {
			pOut.append("null");
		}
		if (fMaxTracks != null) {
			fMaxTracks.serialize(pOut);
		} else {
			pOut.append("null");
		}
		if (fGranularity != null) {
			fGranularity.serialize(pOut);
		} else {
			pOut.append("null");
		}
		if (fGranularityFrom != null) {
			fGranularityFrom.serialize(pOut);
		} else {
			pOut.append("null");
		}		

		pOut.append(")");
	}

}
