/*
 * Holds the definition of one instance: identifier, workspace, icon, title, prescription codes
 * and, for each role, its actor identifiers. createInstanceFromId chooses the concrete subclass
 * from the identifier. Role codes and actor rows are parallel arrays, so the row at index h
 * belongs to the role code at index h. Each wSet method stores its value and then notifies the
 * current WInstanceBdp through wDefinitionUpdated. Transient fields are null after
 * deserialization.
 */
package com.velvevo.m.bdp.univers.support;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.genpresc.IHModuleGenPresc;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * WInstanceDef : définition simple d'une instance.
 */
public abstract class HInstanceDefBase implements IWInstanceDef, Serializable {
	private static String[] sVide = new String[0];
	/**
	 * Default actor table: a single row holding an empty array, also returned by hGetActeursId
	 * when the field is null.
	 */
	private static String[][] sVide2 = new String[][] { sVide };
	protected String fIdInst = null;
	protected IHWorkspace fWsp = null;
	protected String fIcone = null;
	protected String fIntitule = null;
	protected String fSpPresc = null;
	protected String fCdPresc = null;
	protected String fCdGenPresc = null;
	protected transient IHItemDef fItemDefPresc = null;
	protected String[] fRolesCodes = sVide;
	protected String[][] fActeursId = sVide2;
	protected transient WInstancesMgrBdp fInstancesMgr = null;
	protected IWPrescription fPresc = null;
	protected transient WInstanceBdp fInst = null;
	protected transient IHModuleGenPresc fModuleGen = null;

	/**
	 * Identifiers starting with "D*" give a HInstanceDefDataInItem and any other a
	 * HInstanceDefNoData; a null identifier throws NullPointerException.
	 */
	public static HInstanceDefBase createInstanceFromId(WInstancesMgrBdp pInstancesMgr, String pIdInst) throws Exception {
		HInstanceDefBase rIDef = null;
		if (pIdInst.startsWith("D*")) {
			rIDef = new HInstanceDefDataInItem(pInstancesMgr, pIdInst);
		} else {
			rIDef = new HInstanceDefNoData(pInstancesMgr, pIdInst);
		}
		return rIDef;
	}

	public HInstanceDefBase(WInstancesMgrBdp pInstancesMgr) {
		fInstancesMgr = pInstancesMgr;
	}

	public HInstanceDefBase(WInstancesMgrBdp pInstancesMgr, String pIdInst) throws Exception {
		fInstancesMgr = pInstancesMgr;
		xSetIdInst(pIdInst);
	}

	final public String[][] hGetActeursId() {
		return fActeursId == null ? sVide2 : fActeursId;
	}

	/**
	 * Returns the actor row at the index of the first role code equal to pRole, or null when the
	 * role is unknown or the actor table is null. For example, with roles {"A","B"} and actors
	 * {{"x"}}, role "B" has index 1, which is past the only row, so the result is an empty array.
	 */
	final public String[] hGetActeursIdByRole(String pRole) {
		String[] r = null;
		if (fActeursId != null) {
			int cIndRole = -1;
			for (int h = 0; h < fRolesCodes.length; h++) {
				if (fRolesCodes[h].equals(pRole)) {
					cIndRole = h;
					if (cIndRole < fActeursId.length) {
						r = fActeursId[cIndRole];
						if (r == null) r = sVide;
					} else {
						return sVide;
					}
					break;
				}
			}
		}
		return r;
	}

	final public String hGetIcone() {
		return fIcone;
	}

	final public String hGetID() throws Exception {
		return fIdInst;
	}

	final public String hGetIntitule() {
		// Without an explicit title, one is built from the generation module: code "M1" and title
		// "Foo" give "M1 : Foo".
		if (fIntitule == null && fModuleGen != null) return fModuleGen.hGetCodeModule() + " : " + fModuleGen.hGetIntitule();
		return fIntitule;
	}

	@Override
	final public String hGetPrescriptionId() {
		return null;
	}

	final public String[] hGetRolesCodes() {
		return fRolesCodes == null ? sVide : fRolesCodes;
	}
	
	public final IHModuleGenPresc hGetModuleGenPresc() { return fModuleGen; }
	
	final public String hGetSpPresc() {
		return fSpPresc;
	}

	final public String hGetCdPresc() {
		return fCdPresc;
	}
	
	/* (non-Javadoc)
	 * @see com.velvevo.m.co.univers.IWInstanceDef#hGetCdGen()
	 */
	public String hGetCdGen() {
		return fCdGenPresc;
	}

	/**
	 * Looks up the item type of the prescription item definition and collects its modules of the
	 * IHModuleGenPresc class, caching the Class object in a static field. The list stays empty if
	 * the workspace, item definition or item type is null.
	 */
	final public List hListModuleGenPresc() throws Exception {
		ArrayList rModules = new ArrayList();
		if (fWsp != null && fItemDefPresc != null) {
			IHItemType cItemType = fWsp.hGetItemType(fItemDefPresc.hGetIdSs());
			if (cItemType != null) cItemType.hListModulesByClass(rModules, classIHModuleGenPresc == null ? (classIHModuleGenPresc = classForName("com.velvevo.m.bdp.module.genpresc.IHModuleGenPresc")) : classIHModuleGenPresc);
		}
		return rModules;
	}

	/**
	 * Returns false for a null actor, an unknown role, or an actor absent from the role's row.
	 */
	final public boolean hIsUserRole(String pRole, String pActeurID) {
		if (pActeurID != null) {
			String[] uActeurs = hGetActeursIdByRole(pRole);
			// Rôle inconnu : aucun acteur.
			if (uActeurs == null) return false;
			int nU = uActeurs.length;
			for (int i = 0; i < nU; i++) {
				if (pActeurID.equals(uActeurs[i])) return true;
			}
		}
		return false;
	}

	final public IWInstFormation hGetInstance() throws Exception {
		return fInst;
	}

	/**
	 * Stores the value and then notifies fInst, so fInst must already be set, by hResetInstance or
	 * a subclass, or the call throws NullPointerException.
	 */
	final public void wSetActeursId(String[][] pActeursId) throws Exception {
		fActeursId = pActeursId;
		fInst.wDefinitionUpdated(this);
	}

	final public void wSetIcone(String pIcone) throws Exception {
		fIcone = pIcone;
		fInst.wDefinitionUpdated(this);
	}

	/**
	 * Called from the two-argument constructor, before any subclass field initializers have run.
	 */
	protected abstract void xSetIdInst(String pIdInst) throws Exception;

	final public void wSetIntitule(String pIntitule) throws Exception {
		fIntitule = pIntitule;
		hGetInstance().wDefinitionUpdated(this);
	}

	@Override
	final public void wSetPrescriptionId(String pPrescriptionId) throws Exception {
		throw HLogMgr.hNewException("Méthode non implémentée pour cet InstanceDef de type "+getClass().getName());
	}

	final public void wSetRolesCodes(String[] pCodes) throws Exception {
		fRolesCodes = pCodes;
		fInst.wDefinitionUpdated(this);
	}

	/**
	 * Implémentation spécifique par sous type pour l'enregistrement.
	 */
	public void hSave(IHDialog pDialog) throws Exception {}

	/**
	 * Replaces the current instance with a new WInstanceBdp built from this definition and fPresc;
	 * later setters notify only the new one.
	 */
	final public void hResetInstance() throws Exception {
		fInst = new WInstanceBdp(this, fPresc, true);
	}

	protected void xUnload(){
	}
	
	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the same message.
	 */
	static Class classForName(String pClass) {
		try {
			return Class.forName(pClass);
		} catch (ClassNotFoundException ncf) {
			throw new NoClassDefFoundError(ncf.getMessage());
		}
	}

	private static final long serialVersionUID = 846766141178812226L;
	static Class classIHModuleGenPresc;
}
