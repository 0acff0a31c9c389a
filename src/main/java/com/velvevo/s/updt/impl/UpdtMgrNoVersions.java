package com.velvevo.s.updt.impl;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.UpdtVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * A manager without versions. Each key maps to a single folder, either taken from the
 * delocalization properties or placed under the root.
 */
public class UpdtMgrNoVersions extends UpdtMgr {

	/** Extension des fichiers descripteurs des ressources délocalisées.*/
	public static String sDelocalizedResExtension = ".properties";

	/** Nom du fichier de délocalisation par défaut.*/
	public String fDelocalizedResPropsPath = "delocalizedRes.properties";
	
	protected Properties fDelocalizedRes = null;
	
	/** Initialise un racine des updates, sans version <p>Idem {@link UpdtMgr#initMgr(File)}.
	 * <ul><li class="conf">Seul une racine des updates pour un updateManager est demandée.</li>
	 * <li class="conf">Le dossier des versions <code>fFileNameData</code> est null</li>
	 * <li class="conf">On initialise les ressources délocalisées, en cherchant un fichier dans la racine : le fichier "delocalizedRes.properties" (par défaut ce nom est configurable via attribut 'fDelocalizedResPropsPath')<br>
	 * s'il n'existe pas, on charge tous les fichiers properties de la racine.</li>
	 * </ul>
	 */
	public void initMgr(File pRootUpdates) throws Exception{
		// Attention ne pas utiliser de dossier versions, il n'y en a pas !
		fFileNameData = null;
		InputStream vIn = null;
		try{
			// S'il y a un fichier de ressources délocalisé ?
			if(pRootUpdates.canRead()){
				File vPropsFile = new File(pRootUpdates, fDelocalizedResPropsPath);
				if(vPropsFile.canRead() && vPropsFile.isFile()){
					try{
						fDelocalizedRes = new Properties();
						vIn = new FileInputStream(vPropsFile);
						// A read failure discards every entry and falls back to the folder lookup
						// under the root.
						fDelocalizedRes.load(vIn);
					}
					catch (Exception vEx){
						fDelocalizedRes = null;
						HLogMgr.hPublishException(vEx, "Echec à la lecture du fichier "+vPropsFile);
					}
					finally{
						if(vIn != null){
							try {
								vIn.close();
							}
							catch (Throwable vThr) {
								HLogMgr.hPublishException(vThr);
							}
						}
					}
				}
				// Sinon, on cherche tous les fichier de ressource, comme "*.properties"
				else{
					File[] vList = pRootUpdates.listFiles();
					if(vList != null){
						// Without the default file, every readable "*.properties" file in the root
						// is merged. For a duplicate key, the file listed last wins, and the
						// listing order is not defined.
						fDelocalizedRes = new Properties();
						for (int i = 0; i < vList.length; i++) {
							File vF = vList[i];
							if(vF.getName().endsWith(sDelocalizedResExtension) && vF.isFile() && vF.canRead()){
								try{
									Properties vProps = new Properties();
									vIn = new FileInputStream(vF);
									vProps.load(vIn);
									fDelocalizedRes.putAll(vProps);
								}
								catch (Exception vEx){
									HLogMgr.hPublishException(vEx, "Echec à la lecture du fichier "+vF);
								}
								finally{
									if(vIn != null){
										try {
											vIn.close();
										}
										catch (Throwable vThr) {
											HLogMgr.hPublishException(vThr);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception vEx) {
			fDelocalizedRes = null;
			HLogMgr.hPublishException(vEx, "Echec à la lecture du fichier / dossier :"+pRootUpdates);
		}
		// Appelle au initMgr super
		super.initMgr(pRootUpdates);
	}

	@Override
	public IUpdtRes searchLocalRes(String pKey, UpdtVersion pMaxVersion, UpdtVersion pMinVersion){
		File vFolderRes = null;
		if(fDelocalizedRes != null){
			String vPath = fDelocalizedRes.getProperty(pKey);
			if(vPath != null){
				// A property value is a path, and it may contain {sys.prop} patterns.
				vFolderRes = new File(xReplaceSystProps(vPath));
			}
		}
		if(vFolderRes == null){
			vFolderRes = new File(fRootUpdates, pKey);
		}
		// Si <=> la ressource a été installé (à tout hasard)
		if(vFolderRes.exists()){
			UpdtResLocal vRes = new UpdtResLocal();
			// Every resource found gets version 0.0.0, and the version bounds are ignored.
			vRes.fVersion = new UpdtVersion("0.0.0");
			vRes.fFile = vFolderRes;
			vRes.fKey = pKey;
			return vRes;
		}
		return null;
	}
	
	@Override
	public UpdtVersion searchLocalVersion(String pKey, UpdtVersion pMaxVersion, UpdtVersion pMinVersion){
		File vFolderRes = null;
		if(fDelocalizedRes != null){
			String vPath = fDelocalizedRes.getProperty(pKey);
			if(vPath != null){
				vFolderRes = new File(xReplaceSystProps(vPath));
			}
		}
		if(vFolderRes == null){
			vFolderRes = new File(fRootUpdates, pKey);
		}
		// Si <=> la ressource a été installé (à tout hasard)
		if(vFolderRes.exists()){
			return new UpdtVersion("0.0.0");
		}
		return null;
	}

	protected File xGetFolderContentVersion(String pKey, UpdtVersion pVersion){
		if(fDelocalizedRes != null){
			String vPath = fDelocalizedRes.getProperty(pKey);
			if(vPath != null){
				return new File(xReplaceSystProps(vPath));
			}
		}
		return new File(fRootUpdatesData, pKey);
	}

	protected File xCreateTempFolderForInstall(String pKey, UpdtVersion pVersion){
		return new File(fRootUpdatesTemp, pKey);
	}
	
	/** Remplace les motifs {clé} par la valeur de la propriété système correspondante (ou la clé si elle n'est pas définie).*/
	public static String xReplaceSystProps(String pSrc){
		StringBuffer vRes = null;
		if(pSrc != null){
			int vIdx = pSrc.indexOf('{');
			if(vIdx >= 0){
				vRes = new StringBuffer(pSrc.length() + 128);
				if(vIdx > 0) vRes.append(pSrc.substring(0, vIdx));
				int vIdxEnd = vIdx;
				while(vIdx >= 0){
					vIdxEnd = pSrc.indexOf('}', vIdx+1);
					if(vIdxEnd < 0){
						 // When the closing brace is missing, the tail is copied from vIdx on, so
						 // the '{' stays. For example, "a{b" gives "a{b".
						 vIdxEnd = vIdx - 1;
						 break;
					}
					String vKey = pSrc.substring(vIdx+1, vIdxEnd);
					String vValue = System.getProperty(vKey);
					if(vValue == null){
						// An undefined property is replaced by its own name without the braces.
						// For example, "{x}/y" gives "x/y".
						vRes.append(vKey);
					}
					else{
						// Property values are expanded recursively, so a value that refers back to
						// itself never terminates.
						vRes.append(xReplaceSystProps(vValue));
					}
					vIdx = pSrc.indexOf('{', vIdxEnd+1);
					if(vIdx >= 0) vRes.append(pSrc.substring(vIdxEnd+1, vIdx));
				}
				vRes.append(pSrc.substring(vIdxEnd+1, pSrc.length()));
			}
		}
		return vRes != null ? vRes.toString() : pSrc;
	}
	
}
