/*
 * Handles one request dialog for the home service. The Root action, which is also the default,
 * gets the repository from the owning WServiceHomeBdp and picks the result page; any other action
 * goes to the base HSDialog. The repository and result page are only set by xExecute, so the hGet
 * accessors return null until a Root action has run.
 */
package com.velvevo.m.bdp.service.homebdp;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.HSDialog;

public class HSDialogHomeBdp extends HSDialog {

	public static final String CDACTION_ROOT = "Root";

	/**
	 * Fallback page, used when the configured root page evaluates to an empty string.
	 */
	public static String sPageResultatRoot = "/serv/homebdp/root.jsp";

	protected String fPageResultat = null;

	protected IHRepository fRepository = null;

	protected IHWorkspace fWorkspace = null;

	public HSDialogHomeBdp(WServiceHomeBdp pWebService) {
		super(pWebService);
	}

	public final Object hGetPageResultat() {
		return fPageResultat;
	}

	public final IHWorkspace hGetWorkspace() {
		return fWorkspace;
	}

	/**
	 * Compared by reference with IServiceData.NULL, so this is true only when the loader replaced
	 * the default with a configured value.
	 */
	public boolean hIsServiceNavigAdminDefined() {
		WServiceHomeBdp lService = (WServiceHomeBdp) fService;
		return lService.hGetCodeServiceNavigAdmin() != IServiceData.NULL;
	}

	public boolean hIsServiceSearchDefined() {
		WServiceHomeBdp lService = (WServiceHomeBdp) fService;
		return lService.hGetCodeServiceSearch() != IServiceData.NULL;
	}

	public final IHRepository hGetRepository() {
		return fRepository;
	}

	protected final String wGetDefaultCdAction() {
		return CDACTION_ROOT;
	}

	protected final IHDialog xExecute() throws Exception {
		IHDialog lResult = this;
		String lCdAction = hGetCdAction();
		if (CDACTION_ROOT.equals(lCdAction)) {
			WServiceHomeBdp lService = (WServiceHomeBdp) fService;
			fRepository = lService.hGetRepository(this);
			fPageResultat = lService.hGetPageResultRoot().getString(this, this, null);
			// An empty configured value falls back to the static default. A null result is not
			// equal to "" and is kept as is.
			if ("".equals(fPageResultat)) fPageResultat = sPageResultatRoot;
		} else {
			lResult = super.xExecute();
		}
		return lResult;
	}

}
