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
import eu.velvevo.wsp.item.ISubItem;
import eu.velvevo.wsp.item.ISubItemSrc;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.LinkNameFilter;
import eu.velvevo.wsp.item.impl.SrcNodeSubItem;
import eu.velvevo.wsp.service.wspsrc.SvcWspSrcSender;
import eu.velvevo.wsp.service.wspsrc.SvcWspSrcSender.Stop;
import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.NodeSet;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XNodeSet;
import eu.velvevo.xml.xpath.objects.XObject;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * itemNetAgents( pDir, pAxis, pAgent, pLinksFilter, pItemTargeted, pMaxDepth, pMaxTracks, pResultGranularity, pFromGranularity).
 * <p>
 * Retourne les agents des items liés à l'agent de départ dans le réseau d'items, filtrés par les liens autorisés ("pattern:" pour une
 * expression régulière, sinon une formule) et, éventuellement, par une requête de recherche XML sur l'item cible.
 */
public class ItemNetAgents extends ZXPath {
	public static ChronoPoint sChrono = ChronoMgr.register(ItemNetAgents.class.getName());

	protected Expression fDirection = null; // Direction dans le réseau d'items : "asc" pour remonter, sinon descendant
	protected Expression fAxis = null; // Axe des cibles mémoires
	protected Expression fFromAgent = null; // Agent de départ
	protected Expression fLinksAllowed = null; // Liens autorisés
	protected Expression fItemTargeted = null; // Un éventuel item spécifique que l'on recherche (requête de recherche XML)
	protected Expression fMaxDepth = null; // la profondeur max à chercher à partir d'un agent. Si 0, on ne cherche qu'à 1 niveau de profondeur. Si 1, deux niveaux...
	protected Expression fMaxTracks = null; // le nombre maximal de tracks à retenir si on a une réference cible

	// Précision de la granulosité du calcul des references
	protected Expression fGranularity = null; // granulosité désirée au niveau du résultat
	protected Expression fGranularityFrom = null; // granulosité depuis l'agent initial.

	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		// Argument indexes 0 to 8 are accepted, matching the nine cases in setArg.
		if (pArgNum > 8)
			throw new WrongNumberArgsException("< 9");
	}

	@Override
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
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
			IContext vGenContext = wGetDialogFromCtx(pCtx).getContext();
			ICtxAdapterAgtProvider vAgtProvider = (ICtxAdapterAgtProvider) vGenContext.getAdapted(ICtxAdapterAgtProvider.class);
			// A null argument is passed on when no start agent expression was given, so the
			// default is resolved from the context.
			IAgent vFromAgent = wGetRefAgentDefault(pCtx, fFromAgent != null ? fFromAgent.execute(pCtx) : null);
			String vAxis = fAxis != null ? fAxis.execute(pCtx).str() : null;
			ISrcNode vFrom = vFromAgent.getSrc();
			IHWorkspace vWsp = (IHWorkspace) vFrom.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
			IHReqItNetBase vReq = vWsp.hCreateReqItemNet(IHReqItNetBase.class);
			String vDirection = fDirection != null ? fDirection.execute(pCtx).str() : null;
			// "asc" : -1, sinon (défaut) : 1.
			int vDir = (vDirection != null && vDirection.equals("asc")) ? -1 : 1;
			String vLinksStr = fLinksAllowed != null ? fLinksAllowed.execute(pCtx).str() : null;
			if (vLinksStr != null && vLinksStr.startsWith("pattern:")) {
				// 8 is the length of "pattern:", so only the regular expression that follows is
				// compiled.
				vReq.setFilters(vDir, LinkNameFilter.compileRegExp(vLinksStr.substring(8)));
			} else {
				// A null or empty links string sets no filter, so every link in the chosen
				// direction is followed.
				vReq.setFilters(vDir, vLinksStr != null && vLinksStr.length() > 0 ? LinkNameFilter.compileFormula(vLinksStr) : null);
			}

			String vItemTargeted = fItemTargeted != null ? fItemTargeted.execute(pCtx).str() : null;
			ISearchRequestCompiled vTargetReq = null;
			ISearchContext vReqContext = null;
			if (vItemTargeted != null && vItemTargeted.length() > 0) {
				vTargetReq = SrcFeatureSearch.compileRequest(SrcFeatureSearch.parseXmlRequest(new StringReader(vItemTargeted)), vWsp.findNodeByUri(""));
				vReqContext = vTargetReq.newContext();
			}
			int vMaxDepth = ObjectConverter.getInt(fMaxDepth != null ? fMaxDepth.execute(pCtx).str() : null);
			String vGranularity = fGranularity != null ? fGranularity.execute(pCtx).str() : null;
			String vGranularityFrom = fGranularityFrom != null ? fGranularityFrom.execute(pCtx).str() : null;
			// Any value other than "subItem", including null, means item granularity.
			boolean vGranSubItem = Objects.equals(vGranularity, "subItem");

			// Applies only when the start node is a whole item and not a sub-item.
			if (Objects.equals(vGranularityFrom, "itemOnly") && vFrom.getAspect(ISubItemSrc.TYPE) == null) {
				((HReqItNetBase) vReq).fAscFromExact = true;
			}

			// RESULTAT DU XPATH
			NodeSet vListResultAgents = new NodeSet();
			// CAS 1 : RECHERCHE D'UN item SPECIFIQUE
			// CALCUL DU NETBASE AVEC DEPART AGENT FROM
			if (vTargetReq != null && vMaxDepth != 0) {
				int vMaxTracks = ObjectConverter.getInt(fMaxTracks != null ? fMaxTracks.execute(pCtx).str() : null);
				HItemDefVersNet vItNet = vWsp.hGetItemDefVersNet(vFrom, vReq);
				if (vItNet != null) {
					Map<String, SvcWspSrcSender.Stop[][]> vResults = new HashMap<>();
					// One Stop per depth level, reused across branches: a max depth of 2 gives 3
					// Stops at offsets 0 to 2, so the walk can go at most three links deep.
					Stop[] vStack = new Stop[vMaxDepth + 1];
					for (int i = 0; i <= vMaxDepth; i++) {
						vStack[i] = new Stop();
					}
					int vStackOffset = 0;
					vStack[0].init(vItNet);
					search: while (vStackOffset >= 0) {
						Stop vStop = vStack[vStackOffset];
						HPointer vPointer = vStop.gotoNextPointer();
						while (vPointer != null) {
							// Si la cible est déjà dans la pile on ne la parcourt pas
							// Ca évite les bouclages infinis
							if (!Stop.isInCycle(vStack, vStackOffset, vPointer.fUriDest)) {
								ISrcNode vNode = vStop.fCurrentItem = buildDestNode(vWsp, vPointer, vGranSubItem);
								if (vNode != null && SrcFeatureSearch.executeMatch(vNode, vTargetReq, vReqContext)) {
									// A match ends this branch: its children are not explored.
									// vStackOffset + 1 is the number of Stops that make up the
									// track, and vMaxTracks caps how many tracks are kept per
									// result.
									Stop.addSolution(vStack, vStackOffset + 1, vResults, vMaxTracks);
								} else if (vNode != null && vStackOffset < vMaxDepth) {
									vItNet = vWsp.hGetItemDefVersNet(vNode, vReq);
									if (vItNet != null) {
										vStackOffset++;
										vStack[vStackOffset].init(vItNet);
										// This restarts the outer loop on the new level. When that
										// level runs out of pointers, the offset drops back and
										// the parent Stop resumes after the pointer it descended
										// through.
										continue search; // On descend au niveau suivant
									}
								}
							}
							vPointer = vStop.gotoNextPointer(); // On passe au pointeur suivant dans le même niveau
						}
						// This level is exhausted, so we go back to the parent. Leaving offset 0
						// ends the search.
						vStackOffset--;
					}
					if (vResults.size() > 0) {
						for (Stop[][] vTracks : vResults.values()) {
							try {
								// Every track under one key ends on the same target, so the first
								// track is enough to get the destination node.
								Stop[] vFirstTrack = vTracks[0];
								// fCurrentItem was set on the last Stop of the track when the
								// match happened.
								ISrcNode vNode = vFirstTrack[vFirstTrack.length - 1].fCurrentItem;
								IAgent vAgt = buildDestAgent(vGenContext, vFromAgent, vAxis, vNode, vGranSubItem);
								if (vAgt != null) {
									vListResultAgents.addElement(vAgt);
								}
							} catch (Exception e) {
								LogMgr.publishException(e);
							}
						}
					}
				}
			}
			// CAS 2 : RECHERCHE DES REFERENCES DIRECTES
			else {
				HItemDefVersNet vItNet = vWsp.hGetItemDefVersNet(vFrom, vReq);
				if (vItNet != null) {
					HPointer vPointer = vItNet.fFirstPointer;
					ptrsearch: while (vPointer != null) {
						// Est ce un autre pointeur du même item cible ?
						// dans ce cas on ne fait rien, la cible a déjà été traitée
						for (HPointer vPrevP = vItNet.fFirstPointer; vPrevP != vPointer; vPrevP = vPrevP.fNextPointer) {
							if (isSameDestAndFrom(vPrevP, vPointer, vGranSubItem)) {
								vPointer = vPointer.fNextPointer;
								continue ptrsearch;
							}
						}
						ISrcNode vNode = buildDestNode(vWsp, vPointer, vGranSubItem);
						if (vNode != null) {
							if (vTargetReq == null || SrcFeatureSearch.executeMatch(vNode, vTargetReq, vReqContext)) {
								try {
									IAgent vAgt = buildDestAgent(vGenContext, vFromAgent, vAxis, vNode, vGranSubItem);
									if (vAgt != null) {
										vListResultAgents.addElement(vAgt);
									}
								} catch (Exception e) {
									LogMgr.publishException(e);
								}
							}
						}
						vPointer = vPointer.fNextPointer;
					}
				}
			}
			// The node set keeps agents in the order they were found. In case 1 that order follows
			// the HashMap, so it is unspecified.
			return new XNodeSet(vListResultAgents);

		} finally {
			// Runs on every exit, including exceptions, so the timing is always closed.
			sChrono.end(vTime);
		}
	}

	/**
	 * Indique si deux pointeurs ont la même cible (et, en granularité sous-item, le même sous-item cible et la même source).
	 */
	protected boolean isSameDestAndFrom(HPointer pFirstPointer, HPointer pSecondPointer, boolean pGranSubItem) {
		if (pFirstPointer.fUriDest != pSecondPointer.fUriDest) {
			return false;
		}
		// Without sub-item granularity, the target uri alone decides. With it, pointers that reach
		// different sub-items, or leave from different sub-items, count as distinct.
		return pGranSubItem ? (Objects.equals(pFirstPointer.fSubItemIdDest, pSecondPointer.fSubItemIdDest) && pFirstPointer.fSubItemFrom == pSecondPointer.fSubItemFrom) : true;
	}

	private ISrcNode buildDestNode(IHWorkspace pWsp, HPointer pPointer, boolean pGranSubItem) {
		ISrcNode vNode = pWsp.findNodeByUri(pPointer.fUriDest);
		// Sub-item nodes are built only in sub-item granularity and only when the pointer names a
		// target sub-item. Otherwise the whole item node is used.
		return pGranSubItem && pPointer.fSubItemIdDest != null ? new SrcNodeSubItem(vNode, pPointer.fSubItemIdDest) : vNode;
	}

	private IAgent buildDestAgent(IContext pGenContext, IAgent pFromAgent, String pAxis, ISrcNode pNode, boolean pGranSubItem) throws Exception {
		ICtxAdapterAgtProvider vAgtProvider = (ICtxAdapterAgtProvider) pGenContext.getAdapted(ICtxAdapterAgtProvider.class);
		if (pGranSubItem && (pNode instanceof ISubItem)) {
			String vRefUri = SrcFeatureIds.getRefUri(pNode);
			// The sub-item id is appended as a fragment to the item's reference uri, so the agent
			// resolved is the sub-item's own agent.
			IAgtPrincRef vAgtRef = vAgtProvider.resolveAgtPrincRefFromSrcPath(SrcFeaturePaths.appendFragment(vRefUri, ((ISubItem) pNode).getSid()), pFromAgent, null, pAxis);
			return vAgtProvider.getAgtPrincByRef(vAgtRef, pGenContext);
		} else {
			String vRefUri = SrcFeatureIds.getRefUri(pNode);
			IAgtPrincRef vAgtRef = vAgtProvider.resolveAgtPrincRefFromSrcPath(vRefUri, pFromAgent, null, pAxis);
			return vAgtProvider.getAgtPrincByRef(vAgtRef, pGenContext);
		}
	}

	@Override
	public void serialize(StringBuilder pOut) {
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
