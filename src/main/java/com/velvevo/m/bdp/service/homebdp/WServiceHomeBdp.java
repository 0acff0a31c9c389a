/*
 * Holds the home service's configuration as IServiceData values, each IServiceData.NULL until
 * HServiceLoaderHomeBdp sets it from the matching tag, and creates HSDialogHomeBdp dialogs. The
 * dialog reads the root result page and asks hGetRepository for the repository. The repository is
 * resolved from the configured repository code on first use and cached after that. The getters
 * expose the codes, so callers such as the dialog can compare them with IServiceData.NULL to tell
 * whether a linked service was configured.
 */
package com.velvevo.m.bdp.service.homebdp;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IData;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.fw.log.HLogMgr;

public class WServiceHomeBdp extends WService {

	/**
	 * Codes of linked services. Each stays IServiceData.NULL when its tag is absent from the
	 * definition.
	 */
	protected IServiceData fCodeServiceNavigWsp = IServiceData.NULL;

	protected IServiceData fCodeServiceNavigAdmin = IServiceData.NULL;

	protected IServiceData fCodeServiceViewObject = IServiceData.NULL;

	protected IServiceData fCodeServiceSearch = IServiceData.NULL;

	protected IServiceData fCodeServiceRepos = IServiceData.NULL;

	/**
	 * Result page values, public because the loader writes them directly. The dialog evaluates the
	 * root page on each Root action and uses its static default when the value is empty.
	 */
	public IServiceData fPageResultRoot = IServiceData.NULL;

	public IServiceData fPageResultHomeWsp = IServiceData.NULL;

	public IServiceData fPageResultHomeRepos = IServiceData.NULL;

	public IServiceData fPageResultHomeAdmin = IServiceData.NULL;

	/**
	 * Transient, so a deserialised service resolves the repository again on its first use.
	 */
	protected transient IHRepository fRepos = null;

	public WServiceHomeBdp() {
		super();
	}

	public final IWSDialog hNewDialog() {
		return new HSDialogHomeBdp(this);
	}

	public final void xSetCodeServiceRepository(IServiceData pServiceData) throws Exception {
		fCodeServiceRepos = pServiceData;
	}

	/**
	 * On the first call the code is evaluated against that call's dialog, the named service is
	 * cast to WServiceRepos, and its repository is cached. Errors from evaluation, lookup or cast
	 * are rethrown with a message added. A null repository throws a new exception.
	 */
	public final IHRepository hGetRepository(IHDialog pDialog) throws Exception {
		if (fRepos == null) {
			String lCodeService = null;
			try {
				lCodeService = fCodeServiceRepos.getString(pDialog, this, null);
				WServiceRepos lServiceRepos = (WServiceRepos) hGetUnivers().hGetService(lCodeService);
				fRepos = lServiceRepos.hGetRepository();
			} catch (Exception pE) {
				throw (Exception) HLogMgr.hAddMessage(pE, "Le code de service '" + lCodeService + "' défini dans " + this + " n'est pas du type '" + WServiceRepos.class.getName()
						+ "'.");
			}
			if (fRepos == null) {
				throw HLogMgr.hNewException("Le service de code '" + lCodeService + "' défini dans " + this + " n'existe pas dans cet univers.");
			}
		}
		return fRepos;
	}

	public final IData hGetCodeServiceSearch() {
		return fCodeServiceSearch;
	}

	public final IData hGetCodeServiceViewObject() {
		return fCodeServiceViewObject;
	}

	public final IData hGetCodeServiceNavigWsp() {
		return fCodeServiceNavigWsp;
	}

	public final IData hGetCodeServiceNavigAdmin() {
		return fCodeServiceNavigAdmin;
	}

	public final IServiceData hGetPageResultHomeAdmin() {
		return fPageResultHomeAdmin;
	}

	public final IServiceData hGetPageResultHomeRepos() {
		return fPageResultHomeRepos;
	}

	public final IServiceData hGetPageResultHomeWsp() {
		return fPageResultHomeWsp;
	}

	public final IServiceData hGetPageResultRoot() {
		return fPageResultRoot;
	}

	private static final long	serialVersionUID	= -1L;

}
