package com.velvevo.m.bdp.service.repos;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;

import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

/**
 * Service donnant accès aux espaces de travail d'un référentiel.
 */
public class WServiceRepos extends WService implements IRepositoryHandler {

	protected transient IHRepository fRepos = null;

	public IWSDialog hNewDialog() {
		return null;
	}

	public final IHRepository hGetRepository() {
		return fRepos;
	}

	/** Le référentiel vu comme dépôt de workspaces, null s'il n'en est pas un. */
	public IRepository getRepository() {
		return fRepos instanceof IRepository ? (IRepository) fRepos : null;
	}
	
	@Override
	public void wRemoveService() throws Exception {
		// The parent removal runs before the repository is unloaded; fRepos is transient and is
		// null after deserialisation.
		super.wRemoveService();
		fRepos.wUnload();
	}

	private static final long serialVersionUID = -918628364422195778L;

}
