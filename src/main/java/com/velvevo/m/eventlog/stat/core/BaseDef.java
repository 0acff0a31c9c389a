package com.velvevo.m.eventlog.stat.core;

import com.velvevo.m.eventlog.stat.IFieldMgr;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Définition d'une base de stat : les entrées sont réparties selon la valeur du champ fCdField
 * (traduite par le gestionnaire de champ s'il y en a un). Une base peut contenir des sous-bases, qui
 * répartissent à nouveau les entrées de chacune de ses valeurs. Une base racine sans champ regroupe
 * toutes les entrées sous une valeur null.
 */
public class BaseDef {

	protected BaseDef fParentBase = null;
	protected String fCode = null;
	protected String fCdField = null;
	protected IFieldMgr fFieldMgr = null;
	protected String fTitle = null;
	/** Null tant qu'aucune sous-base n'est ajoutée. */
	protected List fSubBases = null;

	public BaseDef(BaseDef pParentBase, String pCode, String pCdField, IFieldMgr pFieldMgr, String pTitle) {
		fParentBase = pParentBase;
		fCode = pCode;
		fCdField = pCdField;
		fFieldMgr = pFieldMgr;
		fTitle = pTitle;
	}

	public void addSubBase(BaseDef pBaseDef) {
		if (fSubBases == null) {
			fSubBases = new ArrayList(3);
		}
		fSubBases.add(pBaseDef);
	}

	/**
	 * Ajoute à pBases les bases de l'entrée pour cette définition et ses sous-bases. Une entrée qui
	 * porte plusieurs fois le champ donne une base par valeur. Retourne pBases (créée au besoin), ou
	 * pBases inchangée (éventuellement null) si l'entrée ne donne aucune base.
	 */
	public List createBases(StatEntry pEntry, List pBases) {
		return xAddBases(pEntry, new String[0], pBases);
	}

	protected List xAddBases(StatEntry pEntry, String[] pParentValues, List pBases) {
		List vValues = new ArrayList(2);
		if (fCdField == null) {
			vValues.add(null);
		} else {
			// Every occurrence of the field is read, each search starting after the previous one,
			// until searchField gives a negative index.
			for (int vIdx = pEntry.searchField(fCdField, 0); vIdx >= 0; vIdx = pEntry.searchField(fCdField, vIdx + 1)) {
				String vValue = (fFieldMgr != null) ? fFieldMgr.translateValue(pEntry.getValue(vIdx)) : pEntry.getValue(vIdx);
				// Null translations are dropped and duplicates kept once. An entry with no usable
				// value gives neither this base nor any of its sub-bases.
				if (vValue != null && !vValues.contains(vValue)) {
					vValues.add(vValue);
				}
			}
		}
		for (int i = 0; i < vValues.size(); i++) {
			// The chain grows by one value. For example, parent values ["x"] plus value "y" give
			// ["x", "y"].
			String[] vBaseValues = new String[pParentValues.length + 1];
			System.arraycopy(pParentValues, 0, vBaseValues, 0, pParentValues.length);
			vBaseValues[pParentValues.length] = (String) vValues.get(i);
			// The list is created only when a base is added, so a null pBases stays null if the
			// entry gives nothing.
			if (pBases == null) {
				pBases = new ArrayList();
			}
			pBases.add(new Base(this, vBaseValues));
			if (fSubBases != null) {
				for (int j = 0; j < fSubBases.size(); j++) {
					// Sub-bases follow right after their parent base in the list, depth first.
					pBases = ((BaseDef) fSubBases.get(j)).xAddBases(pEntry, vBaseValues, pBases);
				}
			}
		}
		return pBases;
	}

	/**
	 * Définition désignée par la chaîne de codes pCdBases à partir de l'index pIdx, cette base
	 * portant le code pCdBases[pIdx]. Null si la chaîne ne correspond pas.
	 */
	public BaseDef getBaseDefFinal(String[] pCdBases, int pIdx) {
		// The code at pIdx must be this base's code. The first sub-base that matches the rest of
		// the chain wins.
		if (pIdx >= pCdBases.length || !fCode.equals(pCdBases[pIdx])) {
			return null;
		}
		if (pIdx == pCdBases.length - 1) {
			return this;
		}
		if (fSubBases != null) {
			for (int i = 0; i < fSubBases.size(); i++) {
				BaseDef vBaseDef = ((BaseDef) fSubBases.get(i)).getBaseDefFinal(pCdBases, pIdx + 1);
				if (vBaseDef != null) {
					return vBaseDef;
				}
			}
		}
		return null;
	}

	/**
	 * Ecrit le chemin de la base : "/code/valeur" pour chaque base de la chaîne, de la racine à
	 * celle-ci, la valeur de cette base étant pBaseValues[pIdx] (-1 : la dernière valeur). Une valeur
	 * null ne laisse que le code ; les valeurs sont encodées pour tenir dans un seul dossier.
	 */
	public void writeUriPart(StringBuffer pBuf, String[] pBaseValues, int pIdx) {
		if (pIdx < 0) {
			pIdx = pBaseValues.length - 1;
		}
		// The parent is written first with the previous index, so the path goes from the root to
		// this base. Writing stops at index 0.
		if (fParentBase != null && pIdx > 0) {
			fParentBase.writeUriPart(pBuf, pBaseValues, pIdx - 1);
		}
		pBuf.append('/').append(fCode);
		String vValue = pBaseValues[pIdx];
		if (vValue != null) {
			// URLEncoder turns '/' into "%2F" and a space into '+'. For example, root "a" with
			// null and sub "b" with "x y" give "/a/b/x+y".
			vValue = URLEncoder.encode(vValue, StandardCharsets.UTF_8);
			// URLEncoder leaves '.' as is, and "." or ".." would be read as the current or parent
			// folder.
			if (vValue.equals(".") || vValue.equals("..")) {
				vValue = vValue.replace(".", "%2E");
			}
			pBuf.append('/').append(vValue);
		}
	}

	public BaseDef getParentBase() {
		return fParentBase;
	}

	public String getCode() {
		return fCode;
	}

	public String getCdField() {
		return fCdField;
	}

	public IFieldMgr getFieldMgr() {
		return fFieldMgr;
	}

	public String getTitle() {
		return fTitle;
	}

	public List getSubBases() {
		return fSubBases;
	}
}
