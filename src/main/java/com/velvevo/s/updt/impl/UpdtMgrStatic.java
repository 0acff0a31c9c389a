package com.velvevo.s.updt.impl;

import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.UpdtVersion;

import java.io.File;
import java.util.Map;

/**
 * Resources are given by a key-to-folder map, and the disk is never scanned. initMgr(File) is
 * never called, so the root folders stay null.
 */
public class UpdtMgrStatic extends UpdtMgr {

	protected Map fRes = null;

	/** Initialise un updateManager statique, avec une liste de ressources statiques<br>
	 * sous forme de couples Key/Value : la clé et le dossier contenant la ressource.<br>
	 * Il n'y a pas de versions.
	 */
	public void initMgr(Map pMap) throws Exception{
		// Attention ne pas utiliser de dossier versions, il n'y en a pas !
		fFileNameData = null;
		fRes = pMap;
	}

	@Override
	public IUpdtRes searchLocalRes(String pKey, UpdtVersion pMaxVersion, UpdtVersion pMinVersion){
		// fRes must have been set through initMgr(Map) before this call, otherwise it throws a
		// NullPointerException. The version bounds are ignored.
		File vFolderRes = (File)fRes.get(pKey);
		// Si <=> la ressource a été installé (à tout hasard)
		if(vFolderRes != null && vFolderRes.isDirectory()){
			UpdtResLocal vRes = new UpdtResLocal();
			vRes.fVersion = new UpdtVersion("0.0.0");
			vRes.fFile = vFolderRes;
			vRes.fKey = pKey;
			return vRes;
		}
		return null;
	}
	
	@Override
	public UpdtVersion searchLocalVersion(String pKey, UpdtVersion pMaxVersion, UpdtVersion pMinVersion){
		File vFolderRes = (File)fRes.get(pKey);
		// Si <=> la ressource a été installé (à tout hasard)
		if(vFolderRes != null && vFolderRes.isDirectory()){
			return new UpdtVersion("0.0.0");
		}
		return null;
	}

	protected File xGetFolderContentVersion(String pKey, UpdtVersion pVersion){
		return (File)fRes.get(pKey);
	}

	protected File xCreateTempFolderForInstall(String pKey, UpdtVersion pVersion){
		// No install folder exists for static resources.
		return null;
	}
	
}
