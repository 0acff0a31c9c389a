/*
 * Collects cross-references made while pages are generated and turns them into an XML index.
 * addEntry appends one CrossRefEntry to a list kept in the dialog context's buffers, under a key
 * built from the reference key. Each entry records the destination URI being generated at that
 * moment. getIndexAsIdSrcNode later reads that list back and merges references to the same target
 * into one entry with caller elements. It can also sort the entries and group them into letter
 * categories, which the static helpers edit in place by adding empty ranges, merging small
 * categories and rewriting labels.
 */
package com.velvevo.m.ge.generator.web;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.context.IHContextBuffers;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Une entrée des renvois (cross-reference).
 */
public class CrossRefEntry {
	/**
	 * Prefix for context buffer keys, keeping each reference key's list apart from other buffers.
	 */
	public static final String PREFIX_KEYBUFFER = "crossRef.";

	protected String fKeyRef;

	/**
	 * Identifier of the referenced node; references sharing it become one index entry whose
	 * idSrcNode is this value.
	 */
	protected String fValueEntry;

	/**
	 * Destination URI of the page being generated when the reference was added, later resolved
	 * into the caller URL.
	 */
	protected String fDestUriEntry;

	/**
	 * Optional anchor, appended to the caller URL as a fragment when non-empty.
	 */
	protected String fIdEntry;

	protected IWADialog fDialog;

	/**
	 * Requires a context that is both IHContextBuffers and HContextGenerator with a WebGenerator.
	 * The list is created on first use of a key, and entries keep insertion order with duplicates
	 * included.
	 */
	public static void addEntry(IWADialog pDialog, String pIdEntry, String pKeyRef, String pValueEntry) {
		IHContextBuffers vContextBuffers = (IHContextBuffers) pDialog.hGetContext();
		String vKeyBuffer = PREFIX_KEYBUFFER.concat(pKeyRef);
		List<CrossRefEntry> vBuffer;
		vBuffer = (List<CrossRefEntry>) vContextBuffers.getBuffer(vKeyBuffer);
		if (vBuffer == null) {
			vBuffer = new ArrayList<>();
			vContextBuffers.putBuffer(vKeyBuffer, vBuffer);
		}
		vBuffer.add(new CrossRefEntry(pDialog, getDestUri(pDialog), pIdEntry, pKeyRef, pValueEntry));
	}

	public static String getDestUri(IHDialog pDialog) {
		WebGenerator vGen = (WebGenerator) ((HContextGenerator) pDialog.hGetContext()).hGetGenerator();
		return vGen.getCurrentDestUri();
	}

	/**
	 * Returns an index root with no children when nothing was recorded under the key.
	 */
	public static Document getIndexAsIdSrcNode(IWADialog pDialog, String pKeyRef, String pPathAgentSortKey, boolean pAddCallers, String pSortMode, String pCategMode, String pRegExpFilterCodeAgentHier) throws Exception {
		IHContextBuffers vContextBuffers = (IHContextBuffers) pDialog.hGetContext();
		String vKeyBuffer = PREFIX_KEYBUFFER.concat(pKeyRef);
		List<CrossRefEntry> vBuffer;
		vBuffer = (List<CrossRefEntry>) vContextBuffers.getBuffer(vKeyBuffer);
		WebGenerator vGen = (WebGenerator) ((HContextGenerator) pDialog.hGetContext()).hGetGenerator();
		Document vResult = new DocumentImpl();
		Element vRoot = (Element) vResult.appendChild(vResult.createElement("index"));
		if (vBuffer != null) {
			Element vEntry;
			// A null or empty filter accepts every dialog; otherwise the whole dialog URL must
			// match the pattern.
			Pattern vFilter = pRegExpFilterCodeAgentHier == null || pRegExpFilterCodeAgentHier.length() <= 0 ? null : Pattern.compile(pRegExpFilterCodeAgentHier);
			CrossRefEntry vCrossEntry;
			Element[] vEntries = new Element[vBuffer.size()];
			int vEntriesCount = 0;
			for (int i = 0; i < vBuffer.size(); i++) {
				vCrossEntry = vBuffer.get(i);
				vEntry = null;
				// Linear search over the entries built so far, so a target referenced many times
				// keeps a single entry placed where its first kept reference put it.
				for (int j = 0; j < vEntriesCount; j++) {
					if (vEntries[j].getAttribute("idSrcNode").equals(vCrossEntry.fValueEntry)) {
						vEntry = vEntries[j];
						break;
					}
				}
				if (vEntry == null) {
					// The filter is checked only when a new entry would be created. A reference
					// whose dialog fails it is skipped entirely, while later references to an
					// existing entry are added as callers without checking it.
					if (vFilter == null || vFilter.matcher(vCrossEntry.fDialog.hGetUrlInInstance()).matches()) {
						vEntry = vResult.createElement("entry");
						if (pSortMode != null && pSortMode.length() > 0) {
							String vSortKey = "";
							// The sort key comes from the agent reached by the target node id
							// followed by the given path; it stays empty when no agent is found.
							IWAgent vAgentSortKey = pDialog.hGoToAgent("@" + vCrossEntry.fValueEntry + pPathAgentSortKey);
							if (vAgentSortKey != null) {
								vSortKey = ((IWAgentComputor) vAgentSortKey).computeAsString(pDialog, null);
							}
							vEntry.setAttribute("sortKey", vSortKey);
						}
						vEntry.setAttribute("idSrcNode", vCrossEntry.fValueEntry);
						vEntries[vEntriesCount++] = vEntry;
					} else {
						continue;
					}
				}
				if (pAddCallers) {
					Element vCaller = vResult.createElement("caller");
					// Example: destination URL page.html with id p3 gives page.html#p3.
					String vUrl = vGen.resolveDestUri2DestUrl(vCrossEntry.fDestUriEntry);
					if (vCrossEntry.fIdEntry != null && vCrossEntry.fIdEntry.length() > 0) {
						vUrl = vUrl + "#" + vCrossEntry.fIdEntry;
					}
					vCaller.setAttribute("url", vUrl);
					vCaller.setAttribute("titlePage", vCrossEntry.fDialog.hGetAgent().hGetIntitule(vCrossEntry.fDialog));
					vCaller.setAttribute("dialog", vCrossEntry.fDialog.hGetUrlInInstance());
					vEntry.appendChild(vCaller);
				}
			}
			if (vEntriesCount > 0) {
				// Entries are sorted only for mode A, case-insensitively by sort key; any other
				// mode keeps first-seen order.
				if (pSortMode != null && pSortMode.equals("A")) {
					java.util.Arrays.sort(vEntries, 0, vEntriesCount, new Comparator() {
						@Override
						public int compare(Object pEntry1, Object pEntry2) {
							return ((Element) pEntry1).getAttribute("sortKey").compareToIgnoreCase(((Element) pEntry2).getAttribute("sortKey"));
						}
					});
					// Categories need a category mode starting with A, which also keeps the option
					// markers searched below at offsets above zero.
					if (pCategMode != null && pCategMode.startsWith("A")) {
						String vChar;
						String vNewChar;
						String vSortKey;
						int i = 0;
						// Groups consecutive sorted entries by the upper-cased first character of
						// their sort key; empty keys share a category with an empty label.
						// Example: apple, Avocado, banana give category A with two entries and B
						// with one.
						while (i < vEntriesCount) {
							vSortKey = vEntries[i].getAttribute("sortKey");
							vChar = vSortKey != null && vSortKey.length() > 0 ? vSortKey.substring(0, 1).toUpperCase() : "";
							Element vCateg = vResult.createElement("categ");
							vCateg.setAttribute("from", vChar);
							vCateg.setAttribute("to", vChar);
							vCateg.setAttribute("label", vChar);
							vRoot.appendChild(vCateg);
							do {
								vCateg.appendChild(vEntries[i]);
								i++;
								if (i < vEntriesCount) {
									vSortKey = vEntries[i].getAttribute("sortKey");
									vNewChar = vSortKey != null && vSortKey.length() > 0 ? vSortKey.substring(0, 1).toUpperCase() : "";
								} else {
									vNewChar = null;
								}
							} while (vNewChar != null && vNewChar.equals(vChar));
						}

						// J'ajoute les catégories vides décrites par des [range]
						int vOffsRange = pCategMode.indexOf("[range=");
						while (vOffsRange > 0) {
							addEmptyCateg(vRoot, pCategMode.charAt(vOffsRange + 7), pCategMode.charAt(vOffsRange + 8));
							vOffsRange = pCategMode.indexOf("[range=", vOffsRange + 8);
						}

						// Je supprime les catégories n'ayant pas assez d'éléments.
						int vOffsMin = pCategMode.indexOf("[min=");
						if (vOffsMin > 0) {
							int vMin = 0;
							try {
								vOffsMin += 5;
								// The minimum runs up to the next closing bracket. A missing
								// bracket or a non-number is logged and leaves the minimum at
								// zero, which skips merging.
								int vLastOffs = pCategMode.indexOf("]", vOffsMin);
								vMin = Integer.parseInt(pCategMode.substring(vOffsMin, vLastOffs));
							} catch (Exception e) {
								HLogMgr.hPublishException(e, "Echec à la lecture du minimum d'entrées dans une catégorie : " + pCategMode);
							}
							if (vMin > 0) {
								Element vNextCateg;
								Element vPrevCateg = null;
								int vCount;
								int vCountPrev;
								int vCountNext;
								Element vCurCateg = (Element) vRoot.getFirstChild();
								while (vCurCateg != null) {
									vNextCateg = (Element) vCurCateg.getNextSibling();
									vCount = countChildren(vCurCateg);
									// A category below the minimum merges with its smaller
									// neighbour, a missing neighbour counting as
									// Integer.MAX_VALUE, and the merged category is tested again.
									// Example with minimum 3 and counts 1, 5, 2: the first absorbs
									// the second giving 6, 2, then the last merges into it giving
									// one category of 8.
									if (vCount < vMin) {
										vCountPrev = vPrevCateg != null ? countChildren(vPrevCateg) : Integer.MAX_VALUE;
										vCountNext = vNextCateg != null ? countChildren(vNextCateg) : Integer.MAX_VALUE;
										if (vCountPrev > vCountNext) { // Je préfère fusioner avec la suivante
											mergeCategs(vCurCateg, vNextCateg);
											continue;
										} else if (vPrevCateg != null) { // Je préfère fusioner avec la précédente
											mergeCategs(vPrevCateg, vCurCateg);
											vCurCateg = vPrevCateg;
											continue; // Ainsi je teste le vCurCateg et non pas le vNextCateg
										} // Sinon c'est la premiere et je ne peux plus rien faire.
									}
									vPrevCateg = vCurCateg;
									vCurCateg = vNextCateg;
								}
							}
						}
						// When a single category holds everything, its entries move up to the root
						// and the category wrapper is dropped.
						if (pCategMode.indexOf("[offIfOne]") > 0 && countChildren(vRoot) == 1) {
							Node vCateg = vRoot.getFirstChild();
							Element vCh = (Element) vCateg.getFirstChild();
							while (vCh != null) {
								vRoot.appendChild(vCh);
								vCh = (Element) vCateg.getFirstChild();
							}
							vRoot.removeChild(vCateg);
						}
					} else {
						for (int j = 0; j < vEntriesCount; j++) {
							vRoot.appendChild(vEntries[j]);
						}
					}
				} else {
					for (int j = 0; j < vEntriesCount; j++) {
						vRoot.appendChild(vEntries[j]);
					}
				}
			}
		}
		return vResult;
	}

	/**
	 * Counts direct child nodes of any type.
	 */
	protected static int countChildren(Node pNode) {
		int vCount = 0;
		Node vCh = pNode.getFirstChild();
		while (vCh != null) {
			vCount++;
			vCh = vCh.getNextSibling();
		}
		return vCount;
	}

	/**
	 * Moves every child of the second category to the end of the first, copies the second's to
	 * attribute onto the first and removes the second from its parent. When both boundary values
	 * are letters, the label becomes a range, e.g. A and B give A-B, and labels already ranged
	 * keep their outer ends. Otherwise the two labels are joined with a space.
	 */
	protected static void mergeCategs(Element pCateg1, Element pCateg2) {
		Element vCh = (Element) pCateg2.getFirstChild();
		while (vCh != null) {
			pCateg1.appendChild(vCh);
			vCh = (Element) pCateg2.getFirstChild();
		}
		// Je tente de fusionner correctement la fin de la catégorie, suivant les lettres et les valeurs
		String vCateg1To = pCateg1.getAttribute("to");
		String vCateg2From = pCateg2.getAttribute("from");
		if (vCateg1To.length() > 0 && vCateg2From.length() > 0 && Character.isLetter(vCateg1To.charAt(0)) && Character.isLetter(vCateg2From.charAt(0))) {
			String vCateg2To = pCateg2.getAttribute("to");
			String vCateg1From = pCateg1.getAttribute("from");
			if (vCateg2To.length() > 0) {
				if (vCateg1From.length() > 0 && Character.isLetter(vCateg1From.charAt(0))) {
					if (vCateg2To.length() > 0 && Character.isLetter(vCateg2To.charAt(0))) {
						pCateg1.setAttribute("label", pCateg1.getAttribute("from") + "-" + pCateg2.getAttribute("to"));
					} else {
						pCateg1.setAttribute("label", pCateg1.getAttribute("from") + "-" + extractEndLabel(pCateg2.getAttribute("label")));
					}
				} else {
					if (Character.isLetter(vCateg2To.charAt(0))) {
						pCateg1.setAttribute("label", extractStartLabel(pCateg1.getAttribute("label")) + "-" + pCateg2.getAttribute("to"));
					} else {
						pCateg1.setAttribute("label", extractStartLabel(pCateg1.getAttribute("label")) + "-" + extractEndLabel(pCateg2.getAttribute("label")));
					}
				}
			}
		} else if (pCateg2.getAttribute("label").length() > 0) {
			pCateg1.setAttribute("label", pCateg1.getAttribute("label") + " " + pCateg2.getAttribute("label"));
		}
		pCateg1.setAttribute("to", pCateg2.getAttribute("to"));
		pCateg2.getParentNode().removeChild(pCateg2);
	}

	/**
	 * Keeps the text before the last dash, e.g. A-C gives A; with no dash, or only one at index 0,
	 * the label is returned unchanged.
	 */
	protected static String extractStartLabel(String pLabel) {
		int vDash = pLabel.lastIndexOf('-');
		if (vDash > 0) {
			return pLabel.substring(0, vDash);
		}
		return pLabel;
	}

	/**
	 * Keeps the text after the first dash, e.g. A-C gives C, with the same rule for a leading or
	 * missing dash.
	 */
	protected static String extractEndLabel(String pLabel) {
		int vDash = pLabel.indexOf('-');
		if (vDash > 0) {
			return pLabel.substring(vDash + 1);
		}
		return pLabel;
	}

	/**
	 * Walks characters from pFrom to pTo, moving along categories ordered by from until one
	 * compares at or after the character. It inserts an empty category before that one when none
	 * starts with the character. Example: existing A and C with range A to D keeps A, inserts B
	 * before C, keeps C and appends D. The root must already hold at least one category.
	 */
	protected static void addEmptyCateg(Element pRoot, char pFrom, char pTo) {
		int vCodeLetter = pFrom;
		String vLetter = Character.toString(pFrom);
		// Recherche de la catégorie de départ
		Element vCateg = (Element) pRoot.getFirstChild();
		// A negative value means the first category starts before pFrom, so the search moves
		// forward. Past the last category the position is forced positive, and insertBefore with a
		// null reference appends.
		int vPos = vCateg.getAttribute("from").compareTo(vLetter);
		do {
			// Recherche de la position de la lettre courante
			while (vPos < 0) {
				vCateg = (Element) vCateg.getNextSibling();
				if (vCateg == null) {
					vPos = 1;
				} else {
					vPos = vCateg.getAttribute("from").compareTo(vLetter);
				}
			}
			// Ajout d'une catégorie vide le cas échéant.
			if (vPos > 0) {
				Element vNewCateg = pRoot.getOwnerDocument().createElement("categ");
				vNewCateg.setAttribute("from", vLetter);
				vNewCateg.setAttribute("to", vLetter);
				vNewCateg.setAttribute("label", vLetter);
				pRoot.insertBefore(vNewCateg, vCateg);
				vCateg = vNewCateg;
			}
			vCodeLetter++;
			if (vCodeLetter > pTo) {
				return;
			}
			vLetter = Character.toString((char) vCodeLetter);
			// Forces the search to step past the category just matched or inserted before
			// comparing the next character.
			vPos = -1;
		} while (true);
	}

	public CrossRefEntry(IWADialog pDialog, String pDestUriEntry, String pIdEntry, String pKeyRef, String pValueEntry) {
		fDialog = pDialog;
		fDestUriEntry = pDestUriEntry;
		fIdEntry = pIdEntry;
		fKeyRef = pKeyRef;
		fValueEntry = pValueEntry;
	}

}
