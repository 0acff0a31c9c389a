package com.velvevo.m.bdp.service.repos;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;

/**
 * Service donnant accès aux espaces de travail d'un référentiel.
 */
public class WServiceRepos extends WService {

	protected transient IHRepository fRepos = null;

	public IWSDialog hNewDialog() {
		return null;
	}

	public final IHRepository hGetRepository() {
		return fRepos;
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
