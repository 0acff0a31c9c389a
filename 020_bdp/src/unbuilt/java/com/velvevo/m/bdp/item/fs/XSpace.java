package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HCollections;

import java.util.Collections;
import java.util.List;

/** Espace de l'index fs : arbre d'espaces enfants et liste chaînée d'items. */
public class XSpace {
	/**
	 * Profondeur de recherche d'un espace systemRoot parmi les espaces enfants, utilisée par hListSpaces.
	 */
	public static int sDepthForSearchingRootSystemSpace = 4;

	/**
	 * Nom réel de l'espace (sans les '.'), avec sa casse d'origine.
	 */
	protected String fRealName = null;
	/**
	 * Nom de l'espace <b>En upperCase (et sans les '.')</b>.
	 */
	protected char[] fName = null;

	protected XSpace fNextSpace = null;

	protected XSpace fFirstChildSpace = null;

	protected XItemCache fFirstChildItem = null;

	public XSpace(char[] pName, String pRealName) {
		fName = pName;
		fRealName = pRealName;
	}

	/**
	 * Obtenir le item enfant de "cet espace" correspondant au code en paramètre (sous réserve qu'il soit déjà en cache).
	 *
	 * @param pCode
	 * @return l'item trouvé ou null.
	 */
	public XItemCache hGetItem(CharSequence pCode) {
		// Linear, case-insensitive scan; only items already cached are found.
		XItemCache item = fFirstChildItem;
		while (item != null) {
			if (hEqualsIgnoreCase(item.fCode, pCode)) return item;
			item = item.fNextItem;
		}
		return null;
	}

	/**
	 * Rajoute le XItemCache enfant de "cet espace". <br>
	 * Si un item de même code existe déjà, il est remplacé et retourné ; sinon le nouvel item est ajouté en tête et null est retourné.
	 */
	public XItemCache hSetItem(XItemCache pItemCache) {
		CharSequence lCode = pItemCache.fCode;
		// The replacement takes the old item's place in the list. Codes are compared ignoring
		// case, so "ab" replaces "AB".
		final XItemCache[] lPrevPtr = { null };
		XItemCache currentItem = fFirstChildItem;
		while (currentItem != null) {
			if (hEqualsIgnoreCase(currentItem.fCode, lCode)) {
				pItemCache.fNextItem = currentItem.fNextItem;
				if (lPrevPtr[0] != null) {
					lPrevPtr[0].fNextItem = pItemCache;
				} else {
					fFirstChildItem = pItemCache;
				}

				// The replaced item is returned still holding its old fNextItem.
				return currentItem;
			} else {
				lPrevPtr[0] = currentItem;
				currentItem = currentItem.fNextItem;
			}
		}
		// No item has this code, so insert at the head.
		pItemCache.fNextItem = fFirstChildItem;
		fFirstChildItem = pItemCache;
		return null;
	}

	/**
	 * Requete d'obtention d'un <b>nouveau</b> iSource.
	 *
	 * @param pWksFs
	 * @param pSpace
	 * @param pCode
	 * @return la source de l'item.
	 */
	public IHSource hCreateSource(HWorkspaceFs pWksFs, String pSpace, String pCode) throws Exception {
		return pWksFs.fSourceRoot.hFindSource(xGetUriSource(pSpace, pCode));
	}

	/**
	 * Requete d'obtention du sourceElem de l'espace. Les sous-classes peuvent la redéfinir.
	 *
	 * @param pWksFs
	 * @param pSpace
	 * @return le sourceElem de l'espace.
	 */
	public IHSourceElem hGetSourceElem(HWorkspaceFs pWksFs, String pSpace) throws Exception {
		return pWksFs.fSourceRoot.hFindElemByUri(xGetUriSource(pSpace));
	}

	/**
	 * Requete d'obtention de la source d'un item de cet espace.
	 *
	 * @param pWksFs
	 * @param pSpace
	 * @param pCode
	 * @return la source de l'item.
	 */
	public IHSource hGetSourceItem(HWorkspaceFs pWksFs, String pSpace, String pCode) throws Exception {
		return pWksFs.fSourceRoot.hFindSource(xGetUriSource(pSpace, pCode));
	}

	/**
	 * Suppression des ItemCache enfants de "cet espace" et du contenu du cache des "espaces" (mais pas l'espace courant).
	 * Retourne false si un espace systemRoot a été rencontré.
	 */
	public boolean hRemoveContentSpace(HWorkspaceFs pWksFs) throws Exception {
		boolean lResult = true;
		XItemCache item = fFirstChildItem, nextItem;
		while (item != null) {
			// Read the successor before hRemove, which receives this space and may relink the
			// list.
			nextItem = item.fNextItem;
			item.hRemove(this);
			item = nextItem;
		}
		XSpace currentSpace = fFirstChildSpace;
		XSpace currentSpacePrev = null;
		while (currentSpace != null) {
			// System-root children and everything below them are kept, and their presence makes
			// the result false. The &= passes a false found deeper up to the caller.
			if (!(currentSpace instanceof XSpaceSystemRoot)) {
				lResult &= currentSpace.hRemoveContentSpace(pWksFs);
				// A child is unlinked only when neither an item nor a child space survived in it.
				if (currentSpace.fFirstChildItem == null && currentSpace.fFirstChildSpace == null) {
					if (currentSpacePrev != null) currentSpacePrev.fNextSpace = currentSpace.fNextSpace;
					else fFirstChildSpace = currentSpace.fNextSpace;
				} else currentSpacePrev = currentSpace;
			} else {
				lResult = false;
				currentSpacePrev = currentSpace;
			}

			// An unlinked child still holds its fNextSpace, so the walk continues from it.
			currentSpace = currentSpace.fNextSpace;
		}
		return lResult;
	}

	/**
	 * Rechercher l'espace enfant correspondant à l'espace de l'item et y retirer l'item. Si l'espace devient vide
	 * (et n'est pas un systemRoot) il est effacé.
	 */
	public void hRemoveItem(XItemCache item, int pParentSpacePos) {
		XSpace prev = null, current = this.fFirstChildSpace;
		// Same segment matching as hGetSpace, applied to item.fSpace, but tracking the previous
		// sibling so that an emptied child can be unlinked.
		CharSequence space = item.fSpace;
		while (current != null) {
			char[] currentName = current.fName;
			int posSpaceName = pParentSpacePos;
			int posSpace = posSpaceName + currentName.length;
			if (posSpace > space.length()) {
				// forcément dans la chaine à vérifier on aura pas le child courant, on peut donc chercher le next
				prev = current;
				current = current.fNextSpace;
				continue;
			}
			while (posSpaceName < posSpace) {
				if (currentName[posSpaceName - pParentSpacePos] != Character.toUpperCase(space.charAt(posSpaceName))) {
					// forcément dans la chaine à vérifier on aura pas le child courant, on peut donc chercher le next
					prev = current;
					current = current.fNextSpace;
					posSpaceName = -1;
					break;
				}
				posSpaceName++;
			}
			if (posSpaceName != -1) {
				if (posSpaceName == space.length()) {
					current.xRemoveItem(item);
					// This is an exact class test. Unlike the instanceof test in
					// hRemoveContentSpace, a subclass of XSpaceSystemRoot left empty is unlinked
					// here.
					if (current.fFirstChildItem == null && current.fFirstChildSpace == null && current.getClass() != XSpaceSystemRoot.class) {
						// Suppression du current car sans item et sans child
						if (prev != null) prev.fNextSpace = current.fNextSpace;
						else fFirstChildSpace = current.fNextSpace;
					}

					return;
				} else if (space.charAt(posSpaceName) != '.') {
					// forcément dans la chaine à vérifier on aura pas le child courant, on peut donc chercher le next
					prev = current;
					current = current.fNextSpace;
				} else {
					// After recursing, the walk goes on over the remaining siblings instead of
					// returning. This intermediate space is not unlinked even if it became empty.
					current.hRemoveItem(item, posSpaceName + 1);
					prev = current;
					current = current.fNextSpace;
				}
			}

		}
		return;
	}

	protected void xRemoveItem(XItemCache item) {
		XItemCache prev = null, current = this.fFirstChildItem;
		while (current != null) {
			// Identity, not code, selects the item. If it is absent, nothing changes.
			if (current == item) {
				if (prev != null) prev.fNextItem = current.fNextItem;
				else fFirstChildItem = current.fNextItem;
				return;
			}
			prev = current;
			current = current.fNextItem;
		}
		return;
	}

	/**
	 * Rechercher l'espace enfant correspondant à l'espace en paramètre, à partir de la position pParentSpacePos.
	 *
	 * @param pSpace
	 * @param pParentSpacePos
	 * @return l'espace trouvé ou null.
	 */
	public XSpace hGetSpace(CharSequence pSpace, int pParentSpacePos) {
		XSpace currentSpace = fFirstChildSpace;
		while (currentSpace != null) {
			char[] currentName = currentSpace.fName;
			int posSpaceName = pParentSpacePos;
			int posSpace = posSpaceName + currentName.length;
			// A name running past the end of the path cannot match. Skipping it here also keeps
			// charAt inside bounds.
			if (posSpace > pSpace.length()) {
				currentSpace = currentSpace.fNextSpace;
				continue;
			}
			while (posSpaceName < posSpace) {
				// fName is stored upper-case, so only the path character is upper-cased here. A
				// child whose fName held lower-case letters would never match.
				if (currentName[posSpaceName - pParentSpacePos] != Character.toUpperCase(pSpace.charAt(posSpaceName))) {
					currentSpace = currentSpace.fNextSpace;
					posSpaceName = -1;
					break;
				}
				posSpaceName++;
			}
			// posSpaceName is -1 when a character differed, and in that case currentSpace has
			// already moved to the next sibling. Otherwise the name matched from pParentSpacePos.
			// For example, for "A.BC.D" at level 0, child "A" ends at 1, and the '.' there sends
			// the search to position 2 inside that child.
			if (posSpaceName != -1) {
				if (posSpaceName == pSpace.length()) {
					return currentSpace;
				} else if (pSpace.charAt(posSpaceName) != '.') {
					currentSpace = currentSpace.fNextSpace;
				} else {
					return currentSpace.hGetSpace(pSpace, posSpaceName + 1);
				}
			}
		}
		return null;
	}

	/**
	 * Rechercher ou créer l'espace enfant correspondant à l'espace en paramètre, à partir de la position pParentSpacePos.
	 *
	 * @param pSpace
	 * @param pParentSpacePos
	 * @return l'espace trouvé ou créé.
	 */
	public XSpace hGetOrCreateSpace(CharSequence pSpace, int pParentSpacePos) throws Exception {
		// A null path designates this space itself.
		if (pSpace == null) return this;
		XSpace currentSpace = fFirstChildSpace;
		while (currentSpace != null) {
			char[] currentName = currentSpace.fName;
			int posSpaceName = pParentSpacePos;
			int posSpace = posSpaceName + currentName.length;
			if (posSpace > pSpace.length()) {
				currentSpace = currentSpace.fNextSpace;
				continue;
			}
			while (posSpaceName < posSpace) {
				if (currentName[posSpaceName - pParentSpacePos] != Character.toUpperCase(pSpace.charAt(posSpaceName))) {
					currentSpace = currentSpace.fNextSpace;
					posSpaceName = -1;
					break;
				}
				posSpaceName++;
			}
			if (posSpaceName != -1) {
				if (posSpaceName == pSpace.length()) {
					return currentSpace;
				} else if (pSpace.charAt(posSpaceName) != '.') {
					currentSpace = currentSpace.fNextSpace;
				} else {
					return currentSpace.hGetOrCreateSpace(pSpace, posSpaceName + 1);
				}
			}
		}
		// Search for the next point
		int nextPoint = -1;
		for (int i = pParentSpacePos; i < pSpace.length(); i++) {
			if (pSpace.charAt(i) == '.') {
				nextPoint = i;
				break;
			}
		}
		// Only a dot after position 0 splits the path. A '.' at position 0 is not a separator, so
		// the whole remainder becomes one name. Missing intermediate spaces are created one per
		// segment: for example, "a.b" under an empty tree creates "a" and then "b" inside it.
		if (nextPoint > 0) {
			XSpace newSpace = xCreateSpace(pSpace, pParentSpacePos, nextPoint);
			// New children are prepended, so sibling order is the reverse of creation order.
			newSpace.fNextSpace = fFirstChildSpace;
			fFirstChildSpace = newSpace;
			return newSpace.hGetOrCreateSpace(pSpace, nextPoint + 1);
		} else {
			XSpace newSpace = xCreateSpace(pSpace, pParentSpacePos, pSpace.length());
			newSpace.fNextSpace = fFirstChildSpace;
			fFirstChildSpace = newSpace;
			return newSpace;
		}
	}

	/**
	 * Rechercher ou créer l'espace systemRoot enfant correspondant à l'espace en paramètre, à partir de la position pParentSpacePos.
	 * Les espaces intermédiaires manquants sont créés. Si l'espace final existe déjà sans être un systemRoot, une exception est levée.
	 *
	 * @param pIHSrcRoot
	 * @param pSpace
	 * @param pParentSpacePos
	 * @return l'espace systemRoot trouvé ou créé.
	 */
	public XSpaceSystemRoot hGetOrCreateSpaceSystemRoot(IHSource pIHSrcRoot, CharSequence pSpace, int pParentSpacePos) throws Exception {
		XSpace currentSpace = fFirstChildSpace;
		while (currentSpace != null) {
			char[] currentName = currentSpace.fName;
			int posSpaceName = pParentSpacePos;
			int posSpace = posSpaceName + currentName.length;
			if (posSpace > pSpace.length()) {
				currentSpace = currentSpace.fNextSpace;
				continue;
			}
			while (posSpaceName < posSpace) {
				if (currentName[posSpaceName - pParentSpacePos] != Character.toUpperCase(pSpace.charAt(posSpaceName))) {
					currentSpace = currentSpace.fNextSpace;
					posSpaceName = -1;
					break;
				}
				posSpaceName++;
			}
			if (posSpaceName != -1) {
				if (posSpaceName == pSpace.length()) {
					// A space already at this path is reused only if it is a system root. A plain
					// space there is never converted.
					if (currentSpace instanceof XSpaceSystemRoot) return (XSpaceSystemRoot) currentSpace;
					throw HLogMgr.hNewException("Impossible de remplacer un espace 'normal' par un espace 'syst\u00e8me'.");
				}
				if (pSpace.charAt(posSpaceName) != '.') {
					currentSpace = currentSpace.fNextSpace;
				} else {
					return currentSpace.hGetOrCreateSpaceSystemRoot(pIHSrcRoot, pSpace, posSpaceName + 1);
				}
			}
		}

		// Search for the next point
		int nextPoint = -1;
		for (int i = pParentSpacePos; i < pSpace.length(); i++) {
			if (pSpace.charAt(i) == '.') {
				nextPoint = i;
				break;
			}
		}
		if (nextPoint > 0) {
			XSpace newSpace = xCreateSpace(pSpace, pParentSpacePos, nextPoint);
			newSpace.fNextSpace = fFirstChildSpace;
			fFirstChildSpace = newSpace;
			return newSpace.hGetOrCreateSpaceSystemRoot(pIHSrcRoot, pSpace, nextPoint + 1);
		} else {
			// Only the last segment becomes the system root. Its fSpace gets the whole path, and
			// its real name gets the remainder from pParentSpacePos.
			char[] realNameArray = new char[pSpace.length() - pParentSpacePos];
			for (int i = 0; i < realNameArray.length; i++) {
				realNameArray[i] = Character.toUpperCase(pSpace.charAt(pParentSpacePos + i));
			}
			String cleanSpace = pSpace.toString();
			XSpace newSpace = new XSpaceSystemRoot(cleanSpace, pIHSrcRoot, realNameArray, cleanSpace.substring(pParentSpacePos));
			newSpace.fNextSpace = fFirstChildSpace;
			fFirstChildSpace = newSpace;
			return (XSpaceSystemRoot) newSpace;
		}
	}

	/**
	 * Recherche de manière recursive, jusqu'à la profondeur donnée, d'un fils dont l'espace est systemRoot
	 *
	 * @param pProfondeur
	 * @return l'espace systemRoot trouvé ou null.
	 */
	public XSpaceSystemRoot hSearchSystemRoot(int pProfondeur) {
		XSpace space = fFirstChildSpace;
		while (space != null) {
			// With pProfondeur 0, the children are not descended into. hListSpaces starts at
			// sDepthForSearchingRootSystemSpace.
			if (pProfondeur > 0) {
				XSpaceSystemRoot spaceRoot = space.hSearchSystemRoot(pProfondeur - 1);
				if (spaceRoot != null) return spaceRoot;
			}
			space = space.fNextSpace;
		}
		return null;
	}

	/**
	 * Ajoute dans pDestListeSpaces les noms qualifiés (<i>space.child</i>) des espaces enfants trouvés dans la source, puis ceux des
	 * espaces enfants en cache menant à un espace systemRoot et absents de la source.
	 *
	 * @param pDestListeSpaces
	 * @param pWorkspaceSpace
	 * @param pWorkspaceFs
	 * @return le nombre d'espaces ajoutés
	 */
	public int hListSpaces(List pDestListeSpaces, String pWorkspaceSpace, HWorkspaceFs pWorkspaceFs) throws Exception {
		int lResult = 0;
		IHSourceElem sourceElem = hGetSourceElem(pWorkspaceFs, pWorkspaceSpace);
		List pList = sourceElem.hGetNameChilds(2, null);
		if (pList != null) {
			for (int i = 0; i < pList.size(); i++) {
				String vSource = (String) pList.get(i);
				// Names containing '.' are items, not spaces.
				if (vSource.indexOf('.') < 0) { // On ne garde que les noms sans '.'
					if (pWorkspaceSpace != null) {
						StringBuffer vNewWorkspaceSpaceBuff = new StringBuffer(pWorkspaceSpace.length() + 1 + vSource.length());
						vNewWorkspaceSpaceBuff.append(pWorkspaceSpace).append('.').append(vSource);
						pDestListeSpaces.add(vNewWorkspaceSpaceBuff.toString());
					} else pDestListeSpaces.add(vSource);
					lResult++;
				}
			}
		}
		XSpace currentSpace = fFirstChildSpace;
		while (currentSpace != null) {
			XSpaceSystemRoot lSpaceAliasRoot = currentSpace.hSearchSystemRoot(sDepthForSearchingRootSystemSpace);
			if (lSpaceAliasRoot != null) {
				boolean trouve = false;
				if (pList != null) {
					for (int i = 0; i < pList.size(); i++) {
						String vSource = (String) pList.get(i);
						// Compared ignoring case with the upper-case fName.
						if (hEqualsIgnoreCase(currentSpace.fName, vSource)) {
							trouve = true;
							break;
						}
					}
				}
				if (!trouve) {
					String vSpace = lSpaceAliasRoot.fSpace;
					// Keeps the path only up to the first child segment below pWorkspaceSpace. For
					// example, with "a" and root "a.b.c", the dot at 3 gives "a.b"; with no
					// workspace space, "b.c" gives "b".
					int posPonctOnAliasRoot = vSpace.indexOf('.', (pWorkspaceSpace != null) ? pWorkspaceSpace.length() + 1 : 0);
					if (posPonctOnAliasRoot >= 0) vSpace = vSpace.substring(0, posPonctOnAliasRoot);
					pDestListeSpaces.add(vSpace);
					lResult++;
				}
			}
			currentSpace = currentSpace.fNextSpace;
		}

		return lResult;
	}

	/**
	 * Rafraichit les items enfants de l'espace : on compare la liste des enfants réels et les items existants en mémoire, on supprime de
	 * "la mémoire" ceux qui ne sont pas dans la liste des enfants réels, on rafraichit les autres et on charge les nouveaux.
	 *
	 * @param pWsSpace
	 * @param pWksFs
	 */
	public void hRefreshItemsChilds(String pWsSpace, HWorkspaceFs pWksFs) throws Exception {
		IHSourceElem sourceElem = hGetSourceElem(pWksFs, pWsSpace);
		List pList = sourceElem.hGetNameChilds(0, null);
		if (pList == null) {
			// With no child list from the source, the cached items are dropped, along with child
			// spaces except system roots.
			hRemoveContentSpace(pWksFs);
		} else {
			// Binary search needs the sorted list. Found names are set to null so that the final
			// loop only sees new ones, which means the search must tolerate these holes.
			Collections.sort(pList);
			XItemCache currentItemCache = fFirstChildItem, nextItemCache;
			while (currentItemCache != null) {
				int foundCode = HCollections.hBinarySearchWithHole(pList, currentItemCache.hGetCode());
				if (foundCode < 0) {
					// La source ne contient pas ce code
					nextItemCache = currentItemCache.fNextItem;
					currentItemCache.hRemove(this);
					currentItemCache = nextItemCache;
				} else {
					currentItemCache.hRefresh();
					currentItemCache = currentItemCache.fNextItem;
					pList.set(foundCode, null);
				}
			}
			for (int i = 0; i < pList.size(); i++) {
				String vSource = (String) pList.get(i);
				// Item names have a '.' after the first character and a valid code. Names without
				// '.' and names starting with '.' are ignored here.
				if (vSource != null && vSource.indexOf('.') > 0 && HQCode.hValidCode(vSource) == 0) {
					new XItemCache(pWksFs, hGetSourceItem(pWksFs, pWsSpace, vSource), pWsSpace, vSource, this).xLoadItemFromSource(false);
				}
			}
		}
	}

	/**
	 * Rafraichit récursivement les espaces et items enfants de l'espace : on compare la liste des enfants réels et les espaces/items
	 * existants en mémoire, on supprime de "la mémoire" ceux qui ne sont pas dans la liste des enfants réels et on charge les nouveaux.<br>
	 * Les espaces systemRoot ne sont rafraichis que si pWithRefresh est true.
	 *
	 * @param pWsSpace
	 * @param pWksFs
	 * @param pWithRefresh
	 */
	public void hRefreshAll(String pWsSpace, HWorkspaceFs pWksFs, boolean pWithRefresh) throws Exception {
		IHSourceElem sourceElem = hGetSourceElem(pWksFs, pWsSpace);
		List pList = sourceElem.hGetNameChilds(0, null);
		if (pList == null) {
			hRemoveContentSpace(pWksFs);
		} else {
			Collections.sort(pList);
			XItemCache currentItemCache = fFirstChildItem, nextItemCache;
			while (currentItemCache != null) {
				int foundCode = HCollections.hBinarySearchWithHole(pList, currentItemCache.hGetCode());
				if (foundCode < 0) {
					// La source ne contient pas ce code
					nextItemCache = currentItemCache.fNextItem;
					currentItemCache.hRemove(this);
					currentItemCache = nextItemCache;
				} else {
					currentItemCache.hRefresh();
					currentItemCache = currentItemCache.fNextItem;
					pList.set(foundCode, null);
				}
			}
			// On va faire le même traitement mais pour les espaces fils!! On fait une recherche dichotomique à chaque fois
			XSpace currentSpace = fFirstChildSpace, currentSpaceNext;
			while (currentSpace != null) {
				// Spaces are looked up by fRealName, the original-case name, in the same list as
				// item codes.
				int foundCode = HCollections.hBinarySearchWithHole(pList, currentSpace.fRealName);
				if (foundCode < 0 && !(currentSpace instanceof XSpaceSystemRoot)) {
					// La source ne contient pas ce code
					currentSpaceNext = currentSpace.fNextSpace;
					// on vide récursivement le contenu de l'espace
					currentSpace.hRemoveContentSpace(pWksFs);
					currentSpace = currentSpaceNext;
					continue;
				}
				// System roots are descended into only when pWithRefresh is true.
				if (pWithRefresh || !(currentSpace instanceof XSpaceSystemRoot)) {
					String vSourceName = (foundCode >= 0) ? (String) pList.get(foundCode) : currentSpace.fRealName;
					String vNewWorkspaceSpace = (pWsSpace != null) ? new StringBuffer(pWsSpace.length() + 1 + vSourceName.length()).append(pWsSpace).append('.').append(vSourceName).toString() : vSourceName;
					currentSpace.hRefreshAll(vNewWorkspaceSpace, pWksFs, pWithRefresh);
				}
				currentSpace = currentSpace.fNextSpace;
				// Marked after the recursive refresh so the final loop does not recreate this
				// space.
				if (foundCode >= 0) pList.set(foundCode, null);
			}
			// Enfin on va prendre tous les items et espaces restants et les rajouter
			for (int i = 0; i < pList.size(); i++) {
				String vSource = (String) pList.get(i);
				if (vSource != null) {
					int vPosPoint = vSource.indexOf('.');
					if (vPosPoint > 0) {
						// Items are loaded only below a named space. At the workspace root
						// (pWsSpace null), dotted names are ignored.
						if (pWsSpace != null && HQCode.hValidCode(vSource) == 0) {
							new XItemCache(pWksFs, hGetSourceItem(pWksFs, pWsSpace, vSource), pWsSpace, vSource, this).xLoadItemFromSource(false);
						}
					} else if (vPosPoint < 0) {
						if (HQCode.hValidSpace(vSource) == 0) {
							// A remaining name without '.' is a new space: it is created,
							// prepended, then filled recursively.
							XSpace newSpace = xCreateSpace(vSource, 0, vSource.length());
							newSpace.fNextSpace = fFirstChildSpace;
							fFirstChildSpace = newSpace;
							String vNewWorkspaceSpace = (pWsSpace != null) ? new StringBuffer(pWsSpace.length() + 1 + vSource.length()).append(pWsSpace).append('.').append(vSource).toString() : vSource;
							newSpace.hRefreshAll(vNewWorkspaceSpace, pWksFs, pWithRefresh);
						}
					}
				}
			}
		}
	}

	protected XSpace xCreateSpace(CharSequence pSpace, int pParentSpacePos, int pLimit) throws Exception {
		// name keeps the original case and is interned. fName gets the upper-cased copy used by
		// all path matching.
		String name = pSpace.subSequence(pParentSpacePos, pLimit).toString().intern();
		char[] realNameArray = new char[pLimit - pParentSpacePos];
		for (int i = pParentSpacePos; i < pLimit; i++) {
			realNameArray[i - pParentSpacePos] = Character.toUpperCase(pSpace.charAt(i));
		}
		XSpace newSpace = new XSpace(realNameArray, name);
		return newSpace;
	}

	/** Remove the space if empty */
	public XSpace hRemoveSpaceIfEmpty(CharSequence pSpace, int pParentSpacePos) {
		XSpace currentSpace = fFirstChildSpace, currentSpacePrev = null;
		while (currentSpace != null) {
			char[] currentName = currentSpace.fName;
			int posSpaceName = pParentSpacePos;
			int posSpace = posSpaceName + currentName.length;
			if (posSpace > pSpace.length()) {
				currentSpacePrev = currentSpace;
				currentSpace = currentSpace.fNextSpace;
				continue;
			}
			while (posSpaceName < posSpace) {
				if (currentName[posSpaceName - pParentSpacePos] != Character.toUpperCase(pSpace.charAt(posSpaceName))) {
					currentSpacePrev = currentSpace;
					currentSpace = currentSpace.fNextSpace;
					posSpaceName = -1;
					break;
				}
				posSpaceName++;
			}
			if (posSpaceName != -1) {
				if (posSpaceName == pSpace.length()) {
					// The target itself is removed whatever its class, but only when it has no
					// item and no child space; otherwise null is returned.
					if (currentSpace.fFirstChildItem == null && currentSpace.fFirstChildSpace == null) {
						// Remove this space
						if (currentSpacePrev != null) currentSpacePrev.fNextSpace = currentSpace.fNextSpace;
						else fFirstChildSpace = currentSpace.fNextSpace;
						return currentSpace;
					} else return null;
				} else if (pSpace.charAt(posSpaceName) != '.') {
					currentSpacePrev = currentSpace;
					currentSpace = currentSpace.fNextSpace;
				} else {
					XSpace ret = currentSpace.hRemoveSpaceIfEmpty(pSpace, posSpaceName + 1);
					// On the way back up, each level unlinks its child if the removal left it
					// empty, except exact XSpaceSystemRoot instances. For example, removing "a.b"
					// also unlinks "a" if "b" was its only content.
					if (currentSpace.fFirstChildItem == null && currentSpace.fFirstChildSpace == null && currentSpace.getClass() != XSpaceSystemRoot.class) {
						// Remove the current empty space
						if (currentSpacePrev != null) currentSpacePrev.fNextSpace = currentSpace.fNextSpace;
						else fFirstChildSpace = currentSpace.fNextSpace;
					}
					return ret;
				}
			}
		}
		return null;
	}

	/**
	 * Comparaison de deux CharSequence sans casse.
	 *
	 * @param pString1
	 * @param pString2
	 * @return true si égales sans tenir compte de la casse.
	 */
	final public static boolean hEqualsIgnoreCase(CharSequence pString1, CharSequence pString2) {
		// Lengths are compared first; the characters are then compared upper-cased.
		int vLen = pString1.length();
		if (vLen != pString2.length()) return false;
		for (int i = 0; i < vLen; i++) {
			if (Character.toUpperCase(pString1.charAt(i)) != Character.toUpperCase(pString2.charAt(i))) return false;
		}
		return true;
	}

	/**
	 * Comparaison d'un char[] et d'un CharSequence sans casse.
	 *
	 * @param pString1 the string stored as char[]
	 * @param pString2 the string stored in a buffer
	 * @return true si égales sans tenir compte de la casse.
	 */
	final public static boolean hEqualsIgnoreCase(char[] pString1, CharSequence pString2) {
		int vLen = pString1.length;
		if (vLen != pString2.length()) return false;
		for (int i = 0; i < vLen; i++) {
			if (Character.toUpperCase(pString1[i]) != Character.toUpperCase(pString2.charAt(i))) return false;
		}
		return true;
	}

	/** Construit l'uri "/space/.../code" : les '.' de l'espace deviennent des '/'. */
	final protected String xGetUriSource(String pSpace, String pCode) {
		int lLength = pSpace.length();
		StringBuffer lBuff = new StringBuffer(lLength + pCode.length() + 2);
		char c;
		// For example, space "a.b" and code "x" give "/a/b/x".
		lBuff.append('/');
		for (int i = 0; i < lLength; i++) {
			c = pSpace.charAt(i);
			if (c == '.') lBuff.append('/');
			else lBuff.append(c);
		}
		lBuff.append('/');
		lBuff.append(pCode);
		return lBuff.toString();
	}

	/**
	 * Idem que xGetUriSource(String, String) mais sans code d'item ; retourne null si pSpace est null.
	 *
	 * @param pSpace
	 * @return l'uri de l'espace.
	 */
	final protected String xGetUriSource(String pSpace) {
		// For example, "a.b" gives "/a/b" and "" gives "/".
		if (pSpace == null) return null;
		int lLength = pSpace.length();
		StringBuffer lBuff = new StringBuffer(lLength + 1);
		char c;
		lBuff.append('/');
		for (int i = 0; i < lLength; i++) {
			c = pSpace.charAt(i);
			if (c == '.') lBuff.append('/');
			else lBuff.append(c);
		}
		return lBuff.toString();
	}

	@Override
	public String toString() {
		// Shows the upper-cased fName, not fRealName.
		return new StringBuffer().append("<indexSpace code=\"").append(new String(fName)).append("\"/>").toString();
	}

	protected final void xLinkAllItems() throws Exception {
		XItemCache currentItem = fFirstChildItem;
		while (currentItem != null) {
			// Only items whose fStatusItem is 21 are linked. All child spaces are then visited
			// depth-first.
			if (currentItem.fStatusItem == 21) currentItem.xLinkChilds();
			currentItem = currentItem.fNextItem;
		}

		XSpace currentSpace = fFirstChildSpace;
		while (currentSpace != null) {
			currentSpace.xLinkAllItems();
			currentSpace = currentSpace.fNextSpace;
		}
	}
}
