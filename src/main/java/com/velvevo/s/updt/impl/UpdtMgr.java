package com.velvevo.s.updt.impl;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.s.updt.IUpdtMgr;
import com.velvevo.s.updt.IUpdtProvider;
import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.UpdtVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Gestionnaire de mises à jour.
 */
public class UpdtMgr implements IUpdtMgr {
	
/*****************************************************************
*** La propriété
*********************************************************************/
	/**
	 * Le tri des noms de dossiers numériques : d'abord par longueur, puis caractère par caractère.
	 */
	public static final Comparator sStringNumberComparator = new Comparator(){
		// Orders numeric folder names without parsing them, so values wider than an int do not
		// overflow. Shorter sorts first: "9" < "10". Leading zeros make a name longer: "010" >
		// "99".
		public int compare(Object oI1, Object oI2){
			String i1 = (String)oI1;
			String i2 = (String)oI2;
			// on compare en longueur
			int long1 = i1.length();
			int long2 = i2.length();
			if(long1 > long2)return 1;
			if(long1 < long2)return -1;
			// on compare caractère par caractère.
			for(int i=0; i<long1; i++){
				char c1 = i1.charAt(i);
				char c2 = i2.charAt(i);
				if(c1 > c2)return 1;
				if(c1 < c2)return -1;
			}
			return 0;
		}
		
		public boolean equals(Object oI1){
			// Equal only to itself: no two comparator instances are interchangeable.
			return oI1 == this;
		}
	};

/*****************************************************************
*** Les propriétés
*********************************************************************/
	protected String                                        fPathInstall            = "installResScenari.xml";
	protected String                                        fFileNameContent        = "content";
	protected String                                        fFileNameData          = "data";
	protected String                                        fFileNameTemp           = ".tmp";
	/**
	 * Dossier root de toutes les données de mises à jour.
	 */
	protected File                                          fRootUpdates            = null;
	/** dossier data des versions des ressources */
	protected File                                          fRootUpdatesData        = null;
	/** dossier temporaire des mises à jour à installer */
	protected File                                          fRootUpdatesTemp        = null;
	/**
	 * La liste des UpdtProvider chargés depuis cet UpdtMgr.
	 */
	protected List                                          fListProviders          = new ArrayList();
	/**
	 * La liste des installations en cours.
	 */
	protected List                                          fListCurrentInstalls    = new ArrayList();

	protected Object 										fProxy					= null;
	
/*****************************************************************
*** Cycle de vie.
*********************************************************************/
	/**
	 * Initialise le dossier root
	 * 
	 * @param rootDir La racine des installeurs par providers.
	 * @throws Exception
	 */
	public void initMgr(File rootDir)throws Exception{
		fRootUpdates = rootDir;
		if(!fRootUpdates.isDirectory()){
			// Retried with the canonical path before the directory is created or an error is
			// raised.
			fRootUpdates = rootDir.getCanonicalFile();
			if(!fRootUpdates.isDirectory()){
				if (fRootUpdates.exists()) {
					throw HLogMgr.hNewException("Le root de l'UpdateMgr '" + rootDir + "' n'est pas un dossier.");
				} else {
					if (!fRootUpdates.mkdirs()) {
						throw HLogMgr.hNewException("Le dossier root de l'UpdateMgr '" + rootDir + " - " + rootDir.getCanonicalPath() + "' n'a pu être créé.");
					}
				}
			}
		}
		// A null name makes the data and temp areas share the root folder itself. mkdir failures
		// here are not checked.
		if (fFileNameData != null) {
			fRootUpdatesData = new File(fRootUpdates, fFileNameData);
			fRootUpdatesData.mkdir();
		} else {
			fRootUpdatesData = fRootUpdates;
		}
		if (fFileNameTemp != null) {
			fRootUpdatesTemp = new File(fRootUpdates, fFileNameTemp);
			fRootUpdatesTemp.mkdir();
		} else {
			fRootUpdatesTemp = fRootUpdates;
		}
	}

	public void setProxy(Object proxy) {
		fProxy = proxy;
	}

/*****************************************************************
*** La recherche des versions locales.
*********************************************************************/
	/**
	 * On cherche parmi les versions stockées localement la version la plus haute possible
	 * entre max et min.
	 * <ul>
	 * <li>Si max est fixée, la recherche part de cette version, sinon de la plus haute version stockée.
	 * <li>Si min est fixée, la recherche s'arrête à cette version.
	 * </ul>
	 * @param fKey La clef de la ressource
	 * @param max La version max utilisée
	 * @param min La version min utilisée
	 * @return <ol><li>null si pas de version correspondant aux critères</li><li>La version la plus haute</li></ol>
	 */
	public UpdtVersion searchLocalVersion(String fKey, UpdtVersion max, UpdtVersion min){
		return (UpdtVersion)xSearchLocalVersion(UpdtVersion.class, fKey, max, min);
	}
	
	protected Object xSearchLocalVersion(Class theClass, String fKey, UpdtVersion max, UpdtVersion min){
		File dirVersion = new File(fRootUpdatesData, fKey);
		if(dirVersion.isDirectory()){
			// Undefined max numbers mean "start from the highest folder on disk" at that level.
			// Min numbers are floored at 0 to serve as loop bounds.
			int iMajor = (max != null ? max.getMajorVersion() : UpdtVersion.UNDEFINED_NUMBER);
			int iMedium = (max != null ? max.getMediumVersion() : UpdtVersion.UNDEFINED_NUMBER);
			int iMinor = (max != null ? max.getMinorVersion() : UpdtVersion.UNDEFINED_NUMBER);
			int iMinMajor = (min != null ? Math.max(0, min.getMajorVersion()) : 0);
			int iMinMedium = (min != null ? Math.max(0, min.getMediumVersion()) : 0);
			int iMinMinor = (min != null ? Math.max(0, min.getMinorVersion()) : 0);
			// Version majeure de départ
			String sMajor;
			if(iMajor == UpdtVersion.UNDEFINED_NUMBER){
				sMajor = xLookForMaxSubFolder(dirVersion);
				if(sMajor!=null)iMajor = Integer.parseInt(sMajor);
				// A highest major below the min major means nothing can match.
				if(iMajor < iMinMajor)sMajor = null;
			}else sMajor = HCharSeqUtil.hGetIntToString(iMajor);
			while(sMajor != null){
				File dirMajor = new File(dirVersion, sMajor);
				if(dirMajor.isDirectory()){
					// Version moyenne de départ
					String sMedium;
					if(iMedium == UpdtVersion.UNDEFINED_NUMBER){
						sMedium = xLookForMaxSubFolder(dirMajor);
						if(sMedium!=null)iMedium = Integer.parseInt(sMedium);
						// The medium floor applies only inside the min major. Higher majors are
						// searched down to medium 0.
						if(iMajor == iMinMajor && iMedium < iMinMedium)sMedium = null;
					}else sMedium = HCharSeqUtil.hGetIntToString(iMedium);
					while(sMedium != null){
						File dirMedium = new File(dirMajor, sMedium);
						if(dirMedium.isDirectory()){
							// Version mineure de départ
							String sMinor;
							if(iMinor == UpdtVersion.UNDEFINED_NUMBER){
								sMinor = xLookForMaxSubFolder(dirMedium);
								if(sMinor!=null)iMinor = Integer.parseInt(sMinor);
								if(iMajor == iMinMajor && iMedium == iMinMedium && iMinor < iMinMinor)sMinor = null;
							}else sMinor = HCharSeqUtil.hGetIntToString(iMinor);
							while(sMinor != null){
								File dirMinor = new File(dirMedium, sMinor);
								// Only the leaf folder has to exist. Its content file is not
								// checked here.
								if(dirMinor.exists()){
									UpdtVersion vers = new UpdtVersion();
									vers.setVersion(iMajor, iMedium, iMinor);
									if(theClass == UpdtVersion.class){
										return vers;
									}
									if(theClass == UpdtResLocal.class){
										UpdtResLocal res = new UpdtResLocal();
										res.fVersion = vers;
										res.fFile = new File(dirMinor, fFileNameContent);
										res.fKey = fKey;
										return res;
									}
								}
								//
								if(iMinor > (iMajor == iMinMajor && iMedium == iMinMedium ? iMinMinor : 0)){
									iMinor --;
									sMinor = HCharSeqUtil.hGetIntToString(iMinor);
								}else sMinor = null;
							}
						}
						//
						if(iMedium > (iMajor == iMinMajor ? iMinMedium : 0)){
							iMedium --;
							iMinor = UpdtVersion.UNDEFINED_NUMBER;
							sMedium = HCharSeqUtil.hGetIntToString(iMedium);
						}else sMedium = null;
					}
				}
				//
				if(iMajor > iMinMajor){
					iMajor --;
					iMedium = UpdtVersion.UNDEFINED_NUMBER;
					iMinor = UpdtVersion.UNDEFINED_NUMBER;
					sMajor = HCharSeqUtil.hGetIntToString(iMajor);
				}else sMajor = null;
			}
		}
		return null;
	}

/*****************************************************************
*** La recherche de la ressource locale.
*********************************************************************/
	/**
	 * On cherche parmi les versions stockées localement la ressource de version la plus haute possible
	 * entre max et min.
	 * @param fKey La clef de la ressource
	 * @param max La version max utilisée
	 * @param min La version min utilisée
	 * @return <ol><li>null si pas de version correspondant aux critères</li><li>La ressource de version la plus haute</li></ol>
	 */
	public IUpdtRes searchLocalRes(String fKey, UpdtVersion max, UpdtVersion min){
		return (UpdtResLocal)xSearchLocalVersion(UpdtResLocal.class, fKey, max, min);
	}

/*****************************************************************
*** Chargement des providers.
*********************************************************************/
	/**
	 * Charge le provider.<br>
	 * C'est un fichier .xml qui détaille les ressources disponibles au téléchargement et leurs
	 * versions disponibles.<br>
	 * Le provider est mémorisé par URL ; un provider déjà connu n'est rechargé que si reGetXmlFile est true.
	 * 
	 * @param wsUrl L'URL du provider
	 * @param reGetXmlFile true si doit forcer un rechargement de la configuration
	 * @return IUpdtProvider
	 * @throws Exception En cas d'erreur de chargement.
	 */
	public IUpdtProvider loadProvider(URL wsUrl, boolean reGetXmlFile) throws Exception{
		UpdtProvider provider = null;
		// Chercher le Provider en cache
		synchronized (fListProviders) {
			int i = 0;
			for(; i<fListProviders.size(); i++){
				provider = (UpdtProvider)fListProviders.get(i);
				// Providers are matched by URL.sameFile, so only the reference part of the URL is
				// ignored.
				if(provider.fUrl.sameFile(wsUrl))break;
			}
			// provider non trouvé : on le crée et on le mémorise
			if(i >= fListProviders.size()){
				provider = new UpdtProvider(this, wsUrl, false);
				fListProviders.add(provider);
				// A newly created provider has never been loaded, so it is loaded whatever the
				// caller asked.
				reGetXmlFile = true;		// Force le chargement de la description des ressources disponibles au téléchargement
			}
		}
		if (reGetXmlFile) {
			// Loading happens outside the lock, so two callers can refresh the same provider at
			// once.
			provider.xLoadOrRefresh();
		}
		return provider;
	}

	/**
	 * Crée un provider anonyme, ni mémorisé ni chargé.
	 */
	public IUpdtProvider createAnonymousProvider(URL url) {
		// Not added to fListProviders and not loaded.
		return new UpdtProvider(this, url, true);
	}

	public IUpdtProvider createProvider(URL url) throws Exception {
		UpdtProvider provider = new UpdtProvider(this, url, false);
		provider.xLoadOrRefresh();
		return provider;
	}

	/**
	 * Recherche le nom du sous-dossier numérique le plus grand.
	 * @param xmlFolder Le dossier parent
	 * @return Le nom du sous-dossier ou null si aucun
	 */
	protected String xLookForMaxSubFolder(File xmlFolder){
		String files[] = xmlFolder.list();
		String sNumber = null;
		if(files != null && files.length > 0){
			// list() returns names in no guaranteed order, so a full scan is needed. Non-numeric
			// names are ignored.
			int i = 0, len=files.length;
			// On cherche le premier nombre pas forcément le premier folder...
			while(i<len){
				if(isNumber(files[i])){
					sNumber = files[i++];
					break;
				}
				i++;
			}
			// on agit sur le restant
			while(i<len){
				if(isNumber(files[i])){
					if(sStringNumberComparator.compare(sNumber, files[i])<0)sNumber = files[i];
				}
				i++;
			}
		}
		return sNumber;
	}

	protected File xGetFolderContentVersion(String folder, UpdtVersion fVersion){
		return new File(fRootUpdatesData, fVersion.toLocalPath(folder, fFileNameContent));
	}

	protected File xGetTempFolderForInstall(String folder, UpdtVersion fVersion){
		return new File(fRootUpdatesData, fVersion.toLocalPath(folder, "temp"));
	}
	
	protected static final boolean isNumber(String s){
		// Empty names are rejected before the do-while loop reads the first character.
		int i = 0, length = s.length();
		if(length == 0)return false;
		do{
			if(!Character.isDigit(s.charAt(i)))return false;
		}while(++i<length);
		return true;
	}

/*****************************************************************
*** Rafraichir tous les UpdtProvider
*********************************************************************/
	/**
	 * Rafraichit tous les providers gérés par cet UpdtMgr.
	 */
	public void refreshAllProviders(){
		synchronized (fListProviders) {
			// The lock is held for the whole refresh. A failing provider is logged and the loop
			// continues with the others.
			for(int i=0; i<fListProviders.size();i++){
				UpdtProvider provider = (UpdtProvider) fListProviders.get(i);
				try{
					provider.xLoadOrRefresh();
				}catch (Exception e) {
					HLogMgr.hPublishException(e, "Echec au chargement d'un fournisseur de mises à jour ('provider'): " + provider.fUrl);
				}
			}
		}
	}

/*****************************************************************
*** Installer un jar.
*********************************************************************/
	public void installResFromJar(InputStream inputJar, int length, boolean appendFiles, boolean installOnly, boolean silent) throws Exception {
		File fichierJar = null;
		try {
			// Créer le fichier temporaire
			fichierJar = File.createTempFile("install", ".jar", fRootUpdatesTemp);
			// Stocker le jar en local
			OutputStream outputJar = new FileOutputStream(fichierJar);
			byte[] buffer = HPoolBuffer.get().hGetBytes4096();
			int reads = 0;
			int totRead = 0;
			// A negative length means "read until the end of the stream".
			if (length < 0) {
				length = Integer.MAX_VALUE;
			}
			try {
				while (reads >= 0) {
					// Caps each read so that no more than length bytes are copied. The loop stops
					// at end of stream (read returns -1) or when the cap is reached.
					int max = Math.min(buffer.length, length - totRead);
					if (max <= 0) {
						break;
					}
					reads = inputJar.read(buffer, 0, max);
					if (reads > 0) {
						outputJar.write(buffer, 0, reads);
						totRead += reads;
					}
				}
			} finally {
				// The input stream is closed here even though the caller supplied it.
				inputJar.close();
				outputJar.close();
				HPoolBuffer.get().hFreeBytes(buffer);
			}
			// Installer le jar...
			installResFromJar(fichierJar, appendFiles, installOnly, silent);
		} finally {
			if (fichierJar != null) {
				// The copied jar is always removed, whether or not installation succeeds.
				fichierJar.delete();
			}
		}
	}
	
	public void installResFromJar(File fileJar, boolean appendFiles, boolean installOnly, boolean silent) throws Exception {
		// Créer un répertoire temporaire
		File fldWork = null;
		int iTrialCount = 0;
		// A random numeric name between 0 and 100000. Gives up after 100 collisions with existing
		// folders.
		while ((fldWork = new File(fRootUpdatesTemp, Long.toString(Math.round(Math.random() * 100000))))
				.exists()) {
			iTrialCount++;
			if (iTrialCount > 100) {
				throw new Exception("Impossible de créer un dossier temporaire dans " + fRootUpdatesTemp);
			}
		}
		fldWork.mkdirs();
		// Extraire le jar
		ZipFile zipJar = null;
		try {
			zipJar = new ZipFile(fileJar, ZipFile.OPEN_READ);
			for (Enumeration enumZipEntries = zipJar.entries(); enumZipEntries.hasMoreElements();) {
				ZipEntry zipEntry = (ZipEntry) enumZipEntries.nextElement();
				if (zipEntry.isDirectory()) {
					// Entries are resolved through xGetEntryFile, so no entry can be written
					// outside fldWork.
					xGetEntryFile(fldWork, zipEntry.getName()).mkdir();
				} else {
					File fileTempDest = xGetEntryFile(fldWork, zipEntry.getName());
					fileTempDest.getParentFile().mkdirs();
					fileTempDest.createNewFile();
					OutputStream outputStreamFile = new FileOutputStream(fileTempDest);
					InputStream inputStreamFile = zipJar.getInputStream(zipEntry);
					try {
						HStream.hWrite(inputStreamFile, outputStreamFile);
					} finally {
						outputStreamFile.close();
					}
				}
			}
		} catch (Exception e) {
			// Cleanup happens only on failure here. After a successful extraction, cleanup is left
			// to the finally block below.
			xDeleteFile(fldWork);
			throw e;
		} finally {
			if (zipJar != null) {
				zipJar.close();
			}
		}
		try {
			// Installer le jar à partir des fichiers décompressés
			File fichierInstallParJar = new File(fldWork, fPathInstall);
			// The extracted archive must contain fPathInstall at its root. It is loaded as a
			// provider that is not cached.
			IUpdtProvider provider = createProvider(fichierInstallParJar.toURL());
			provider.installAllRes(appendFiles, installOnly, silent);
		} finally {
			xDeleteFile(fldWork);
		}
	}

	/**
	 * Retourne le fichier d'une entrée d'archive en refusant les entrées qui sortent du dossier de travail.
	 */
	private static File xGetEntryFile(File folder, String name) throws Exception {
		File file = new File(folder, name);
		String root = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The separator is appended so that a sibling folder such as "1234x" does not pass as
		// being inside "1234".
		if (!path.equals(root) && !path.startsWith(root + File.separator)) {
			throw new Exception("Entrée d'archive invalide : " + name);
		}
		return file;
	}

	protected static boolean xDeleteFile(File file) {
		if (file.isDirectory()) {
			File[] listFiles = file.listFiles();
			// listFiles may return null if the folder cannot be read. Deletion stops at the first
			// file that cannot be removed.
			for (int i = 0; i < listFiles.length; i++) {
				if (!xDeleteFile(listFiles[i])) {
					return false;
				}
			}
		}
		return file.delete();
	}

}
