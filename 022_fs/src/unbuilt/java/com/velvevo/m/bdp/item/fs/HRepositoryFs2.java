package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.user.HActorMgrInMem;
import com.velvevo.m.co.user.IHActorMgr;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.externes.HSourceOneShot;
import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.s.fw.log.HLogMessage;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToXml;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.updt.IUpdtContentHanlder;
import com.velvevo.s.updt.IUpdtMgr;
import com.velvevo.s.updt.IUpdtProvider;
import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.IUpdtResInstaller;
import com.velvevo.s.updt.UpdtVersion;
import com.velvevo.s.updt.impl.UpdtMgrNoVersions;
import com.velvevo.s.updt.impl.UpdtMgrStatic;
import com.velvevo.s.updt.impl.UpdtRes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Cette implémentation concrete de IHRepository (à travers la classe pe perdage HRepositoryFsBase) doit permettre de lire et écrire dans une structure de repository.
 * 
 */
public class HRepositoryFs2 extends HRepositoryFsBase implements IHRepository {
	/** Nom du fichier de définition d'un type d'atelier dans une ressource d'un updateManager. */
	protected static final String FILENAMEINRES_WSPTYPE = "wsptype.xml";
	/** Nom du fichier de métadonnées pour un atelier */
	public static String sNameFileWspMeta = ".wspmeta";
	public static String sNameFolderContent = "sources";
	public static String sNameFolderGen = "generations";
	public static String sWspListPath = "wsplist.xml";
	public static String sTransformCachePath = "transformCache";

	/** Racine de tous les fichiers internes de la structure fs du repository. */
	protected IHSource fRootInternData = null;
	/** Dossier par défaut des ateliers */
	protected IHSource fDefaultFolderWsp = null;
	/** Indique si tous les items des ateliers doivent être chargés. */
	protected boolean fModeAllItemsLoaded = false;
	/** Permet d'activer ou non la vérification de mise à jour des WItems venant d'être créés */
	protected boolean fCheckUpdateItems = true;

	/** Liste des WorkspaceHandler */
	protected List fListWsp = new ArrayList();
	protected IHSource fFolderSsOfSs = null;
	protected IUpdtMgr fUpdtMgr = null;

	protected java.io.File fUpdtMgrFolder = null;
	public String fNameFileWspMeta = sNameFileWspMeta;

	/** Contient les infos d'un atelier. Ce conteneur pourra maintenir l'atelier de manière persistante ou non en cache. */
	public class WspHandler {
		public static final int STATUS_NOTINIT = 0;
		public static final int STATUS_LOADING = 1;
		public static final int STATUS_DOWNLOADING_RES = 2;
		/** L'atelier est disponible */
		public static final int STATUS_OK = 3;
		/** L'atelier est en cours de migration */
		public static final int STATUS_MIGRATING = 4;
		public static final int STATUS_FAILED = -1;
		/** Droit requis pour modifier le type d'atelier */
		public static final String RIGHT_UPDATE_WSP_TYPE = "UpdateWspType";
		/** Droit indique qu'un utilisateur peut modifier la liste des utilisateurs d'un atelier */
		public static final String RIGHT_ADMIN_USERS = "AdminUsers";
		/** Droit indique qu'un utilisateur peut modifier les réglages d'un atelier */
		public static final String RIGHT_ADMIN_WSP = "AdminWsp";

		//
		// Les attributs seront chargés depuis la liste xml des ateliers
		//

		/** Code de l'atelier. */
		public String fCode = null;
		/** Type de l'atelier : fileSystem, db, ... */
		public String fTypeContent = null;
		/** Chemin des fichiers principaux de cet atelier (contenu et métadonnées). */
		public String fPathContent = null;
		/**
		 * Chemin des fichiers de generations. Ce chemin et celui du contenu sont souvent identiques. Mais ils peuvent être différents. Attention si les dossiers de
		 * contenu et de généartion sont dans 2 dossiers différents, ce la doit être complétement différent (ni l'un ne peut être contenu dans l'autre, ni system
		 * des 2 dossiers ne peut être le dossier parent de l'autre).
		 */
		public String fPathGeneration = null;

		/**
		 * Définition pour chaque atelier des responsables de mise à jour s'il est différent du global (null par defaut). Ce système de mise à jour permet de
		 * cacher dese ressources générales et pas mal de logique autour. Il pointe donc vers un dossier de ressources.
		 */
		public String fUpdtMgrPath = null;

		/**
		 * Gestionnaire de mise à jour sans version qui contient juste les dossiers de ressources pour chaque clef.
		 */
		public Map fUpdtMgrMapRes = null;

		/** Gestionnaire de mise à jour utilisé par cet atelier. */
		protected IUpdtMgr fUpdtMgrWsp = null;

		/** Les utilisateurs autorisés sur l'atelier */
		public HActorMgrInMem fActorMgr = null;
		public WspType fWspType = null;

		/**
		 * Statut de cache mémoire de l'atelier (voir les constantes STATUS_*).
		 */
		protected volatile int fStatusWsp = STATUS_NOTINIT;
		/** Dernière java.exception remontée lors du chargement. */
		public Throwable fExceptionOnLoad = null;
		protected HWorkspaceFs fWsp;

		// Paramètrage de la lecture/écriture

		/** Dossier régissant le contenu */
		protected IHSource fRootWsp = null;
		protected IHSource fFolderGeneration = null;
		/** Chemin du métafichier de cet atelier */
		public IHSource fPathWspType = null;

		/** Mise à jour des environnements de l'atelier */
		protected WspTypeUpdater fUpdater = null;
		/** Gestionnaire de migration de contenu de l'atelier */
		protected WspMigrator fMigrator = null;

		/** Liste des téléchargements de ressources en attente de l'atelier */
		public List fListDownloads = null;

		/** Pour savoir s'il faut sauvegarder ce wspType vu que certaines données qui lui sont propre on évolué. */
		protected boolean fNeedSaveWspType = false;
		protected boolean fNeedMigration = false;

		public WspHandler(String code) {
			fCode = code;
			// Start with the repository-wide update manager; xLoadWspHandler may replace it with a
			// per-workspace one.
			fUpdtMgrWsp = fUpdtMgr;
			xCreateWsp();
		}

		public boolean isMigrationNeeded() {
			return fNeedMigration;
		}

		public boolean checkRight(IWUser curUser, String role) {
			// Without an actor manager, every user has every right. A system admin bypasses the
			// role check, and any exception denies the right.
			if (fActorMgr == null) {
				return true;
			} else {
				try {
					if (curUser.hHasRight(HRepositoryFsBase.sRightAdminSystem) != 0) {
						return true;
					}
					return fActorMgr.hIsUserRole(curUser.hGetAccount(), role);
				} catch (Exception e) {
					HLogMgr.hPublishException(e);
					return false;
				}
			}
		}

		public int getStatus() {
			// The status is read once from the volatile field. Only STATUS_DOWNLOADING_RES is
			// re-evaluated here, by polling the installers. An empty download list counts as fully
			// installed.
			int aStatus = fStatusWsp;
			if (aStatus == STATUS_DOWNLOADING_RES) {
				boolean aAllInstalled = true;
				for (int i = 0; i < fListDownloads.size(); i++) {
					IUpdtResInstaller iDownload = (IUpdtResInstaller) fListDownloads.get(i);
					short aDownLoadPhase = iDownload.getCurrentPhase();
					// Phase 4 : échec de l'installation, phase 3 : ressource installée.
					if (aDownLoadPhase == 4) {
						// Phase 4 marks a failed install; one failure is enough to fail the whole
						// workspace and wake every thread waiting in getWsp.
						synchronized (this) {
							HLogMgr.hPublishException(new StringBuffer().append(
									"Echec à l'installation de la ressource ").append(iDownload.getRes()).toString());
							fStatusWsp = STATUS_FAILED;
							notifyAll();
							aStatus = fStatusWsp;
						}
						return aStatus;
					} else if (aDownLoadPhase != 3) {
						aAllInstalled = false;
					}
				}
				// Activation runs under the lock so that two pollers cannot both start it;
				// xActivateWsp also needs the monitor for its notifyAll.
				if (aAllInstalled) {
					synchronized (this) {
						if (fStatusWsp == STATUS_DOWNLOADING_RES) {
							xActivateWsp();
						}
						aStatus = fStatusWsp;
					}
				}
			}
			return aStatus;
		}

		public HWorkspaceFs getWsp() {
			// getStatus is re-evaluated on each pass. NOTINIT triggers a load and loops again,
			// LOADING waits until notified, and OK returns the workspace. FAILED, DOWNLOADING_RES
			// and MIGRATING return null without waiting.
			while (true) {
				switch (this.getStatus()) {
					case STATUS_LOADING:
						synchronized (this) {
							while (fStatusWsp == STATUS_LOADING) {
								try {
									// Interruptions are swallowed; the loop exits only when the
									// status leaves STATUS_LOADING.
									wait();
								} catch (Exception e) {
								}
							}
						}
						break;
					case STATUS_NOTINIT:
						xLoadWspHandler();
						break;
					case STATUS_OK:
						return fWsp;
					default:
						return null;
				}
			}
		}

		public synchronized WspTypeUpdater getUpdater() {
			if (fStatusWsp == STATUS_NOTINIT) {
				xLoadWspHandler();
			}
			if (fUpdater == null) {
				fUpdater = new WspTypeUpdater(fWspType);
			}
			return fUpdater;
		}

		public synchronized WspTypeUpdater newUpdater() {
			if (fStatusWsp == STATUS_MIGRATING) {
				// Rien à faire, on attend que ça se finisse.
				return null;
			} else {
				if (fStatusWsp == STATUS_NOTINIT) {
					xLoadWspHandler();
				}
				if (fUpdater != null) {
					fUpdater.killMe();
				}
				fUpdater = new WspTypeUpdater(fWspType);
				return fUpdater;
			}
		}

		public synchronized WspMigrator getMigrator() {
			return fMigrator;
		}

		public synchronized void reload() {
			// Unlike the first load, this keeps the folders and update manager resolved earlier,
			// and resets the updater, pending downloads and the save and migration flags.
			try {
				fStatusWsp = STATUS_LOADING;
				fUpdater = null;
				fListDownloads = null;
				fNeedSaveWspType = false;
				fNeedMigration = false;
				xRemoveWsp(fWsp);
				xCreateWsp();
				// Rechargement du type de workspace
				fWspType = xLoadWspType(fPathWspType);
				fWspType = xCheckLocalAutoUdate(fWspType);

				// Rechargement du contenu de l'atelier
				xActivateWsp();
				if (fWsp != null && fModeAllItemsLoaded) {
					fWsp.hSetModeLoadAllItems(true, false);
				}
			} catch (Throwable e) {
				fExceptionOnLoad = e;
				fStatusWsp = STATUS_FAILED;
				notifyAll();
				xRemoveWsp(fWsp);
				HLogMgr.hPublishException(e, new StringBuffer().append("Echec au chargement de l'atelier ").append(fCode).toString());
			}
		}

		protected void xCreateWsp() {
			// The workspace copies fCheckUpdateItems and fActorMgr as they are now. Later changes
			// to fActorMgr reach fWsp only when copied again, as xUpdateListUsers does.
			fWsp = new HWorkspaceFs(HRepositoryFs2.this, fCode);
			fWsp.fCheckUpdateItems = fCheckUpdateItems;
			fWsp.fActorMgr = fActorMgr;
		}

		protected synchronized void xLoadWspHandler() {
			// Loading happens at most once; reload, not this method, restarts a workspace that was
			// already loaded or has failed.
			if (fStatusWsp != STATUS_NOTINIT) {
				return;
			}
			fStatusWsp = STATUS_LOADING;
			try {
				xInitWspHandler();

				// UpdateManager à utilier pour cet atelier.
				fUpdtMgrWsp = fUpdtMgr;
				if (fUpdtMgrPath != null) {
					fUpdtMgrWsp = new UpdtMgrNoVersions();
					((UpdtMgrNoVersions) fUpdtMgrWsp).initMgr(new java.io.File(fUpdtMgrPath));
				} else if (fUpdtMgrMapRes != null) {
					fUpdtMgrWsp = new UpdtMgrStatic();
					((UpdtMgrStatic) fUpdtMgrWsp).initMgr(fUpdtMgrMapRes);
				}

				// Chargement du type de workspace
				fWspType = xLoadWspType(fPathWspType);
				// TODO C'est à mon avis à ce stade là qu'il faut déplacer le traitement du statut de migration du wspType. Sinon double chargement.
				fWspType = xCheckLocalAutoUdate(fWspType);

				// Chargement du contenu de l'atelier
				xActivateWsp();
				if (fWsp != null && fModeAllItemsLoaded) {
					fWsp.hSetModeLoadAllItems(true, false);
				}
			} catch (Throwable e) {
				fExceptionOnLoad = e;
				fStatusWsp = STATUS_FAILED;
				notifyAll();
				xRemoveWsp(fWsp);
				HLogMgr.hPublishException(e, new StringBuffer().append("Echec au chargement de l'atelier ").append(fCode).toString());
			}
		}

		protected WspType xCheckLocalAutoUdate(WspType pWspType) throws Exception, IOException {
			WspType aNewType = pWspType;
			// fWspCurrentVersion defaults to UNDEFINED_VERSION, so it is never null unless set
			// explicitly.
			if (aNewType.fLocalAutoUpdate != null) {
				UpdtVersion aStartVersion = aNewType.fWspCurrentVersion;
				UpdtVersion aEndVersion = new UpdtVersion(aNewType.fWspCurrentVersion.toString());
				// Worked example for current version 2.3.5: "minor" bounds the local search with
				// 2.3, "medium" with 2, and "major" or "always" leave the bound undefined. Any
				// other value keeps 2.3.5 itself as the bound.
				if (aNewType.fLocalAutoUpdate.equals("minor")) {
					aEndVersion.setVersion(aNewType.fWspCurrentVersion.getMajorVersion(), aNewType.fWspCurrentVersion.getMediumVersion());
				} else if (aNewType.fLocalAutoUpdate.equals("medium")) {
					aEndVersion.setVersion(aNewType.fWspCurrentVersion.getMajorVersion());
				} else if (aNewType.fLocalAutoUpdate.equals("major")) {
					aEndVersion.setVersionUndefined();
				} else if (aNewType.fLocalAutoUpdate.equals("always")) {
					aEndVersion.setVersionUndefined();
					// Pour être certain d'activer la mise à jour.
					aStartVersion = UpdtVersion.UNDEFINED_VERSION;
				}
				UpdtVersion aLocalMaxVersion = fUpdtMgrWsp.searchLocalVersion(aNewType.fWspUpdateKey, aEndVersion, aNewType.fWspCurrentVersion);
				if (aLocalMaxVersion != null && (aStartVersion.equals(UpdtVersion.UNDEFINED_VERSION) || aLocalMaxVersion.compareTo(aNewType.fWspCurrentVersion) > 0)) {
					IUpdtRes iRes = fUpdtMgrWsp.searchLocalRes(aNewType.fWspUpdateKey, aLocalMaxVersion, aLocalMaxVersion);
					IHSource aRootUpdt = new HSourceFs(null, iRes.getLocalFile().getCanonicalPath());
					aNewType = xLoadWspType(aRootUpdt.hFindSource(FILENAMEINRES_WSPTYPE));
					aNewType.fWspCurrentVersion = aLocalMaxVersion;
					// If the local update needs a content migration, the old type is kept and only
					// fNeedMigration is raised, so the workspace keeps running on its current
					// definition. Otherwise the new type takes over the existing options and is
					// saved.
					if (WspMigrator.isMigrationNeeded(pWspType, aNewType, aRootUpdt)) {
						fNeedMigration = true;
						aNewType = pWspType;
					} else {
						aNewType.fOptions = pWspType.fOptions;
						// L'atelier a été mis à jour localement.
						fNeedSaveWspType = true;
					}
				}
			}
			if (aNewType.fOptions != null) {
				for (int i = 0; i < aNewType.fOptions.size(); i++) {
					// The recursive call never returns null, because it returns its argument or a
					// freshly loaded type. So whenever options exist, each option is replaced and
					// the type is always marked for saving.
					WspType aNewOptType = xCheckLocalAutoUdate((WspOption) aNewType.fOptions.get(i));
					if (aNewOptType != null) {
						aNewType.fOptions.set(i, aNewOptType);
						fNeedSaveWspType = true;
					}
				}
			}
			return aNewType;
		}

		protected void xInitWspHandler() throws Exception {
			// Initialisation des dossiers de stockage
			fRootWsp = new HSourceFs(null, fPathContent);
			fFolderGeneration = new HSourceFs(null, fPathGeneration, "");
			// -1 : le dossier n'existe pas encore.
			if (fFolderGeneration.hGetStatus() == -1) {
				fFolderGeneration.hNewFolder();
			}
			fPathWspType = fRootWsp.hFindSource(fNameFileWspMeta);
		}

		/**
		 * Sauvegarde le nouveau wspType puis recharge l'atelier.
		 */
		protected synchronized void xSaveAndReloadWsp(WspType pWspType) throws Exception {
			// While the status is LOADING, getWsp callers wait. The old workspace is removed and a
			// new one created before the type is saved and activated. Saving first clears
			// fNeedSaveWspType, so activation only saves again if resolving the spaces changed a
			// version.
			fStatusWsp = STATUS_LOADING;
			try {
				xRemoveWsp(fWsp);
				xCreateWsp();
				xSaveWspType(pWspType);
			} catch (Exception e) {
				fExceptionOnLoad = e;
				fStatusWsp = STATUS_FAILED;
				notifyAll();
				throw e;
			}
			fWspType = pWspType;
			xActivateWsp();
			if (fWsp != null && fModeAllItemsLoaded) {
				fWsp.hSetModeLoadAllItems(true, false);
			}
		}

		/** Charge le wspType depuis une source donnée et l'initialize avec les valeurs */
		protected WspType xLoadWspType(IHSourceElem pPathWspType) throws Exception {
			// Every type gets an anonymous provider rooted at the content folder URL. This relies
			// on fPathContent and fUpdtMgrWsp being set.
			WspType aWspType = new WspType(fUpdtMgrWsp.createAnonymousProvider(new java.io.File(fPathContent).toURL()));
			xParseWspType(pPathWspType, aWspType);
			return aWspType;
		}

		/** Charge et active l'atelier sur base du wspType déclaré au préalable. Le cas échéant on log la trace de l'erreur. */
		protected void xActivateWsp() {
			try {
				// Loading completes only if resolving the system spaces queued no new download,
				// which is why the download count is compared before and after. If something was
				// queued, the status stays STATUS_DOWNLOADING_RES, and getStatus calls this method
				// again once every installer reports phase 3. On any failure the exception is kept
				// in fExceptionOnLoad, the status becomes STATUS_FAILED and waiters are woken.
				// This method is called only with the handler's monitor held, which the notifyAll
				// calls require.
				int aNbDownloadBeforeLoading = fListDownloads != null ? fListDownloads.size() : 0;
				HWorkspaceFs aWsp = fWsp;
				List aListSsDef = new ArrayList();
				xLoadSystemSpaces(fWspType, aListSsDef);

				// S'il y avait 0 donwlad au départ et que la taille n'a pas changé alors on a bien récupéré tous les SS en local.
				// Donc on continu le chargement.
				// S'il y avait des downloads au départ, mais qu'entre temps ça a tout installé on aurai pu appeler la méthode récursive. On la déclenche pas
				// pour
				// l'instant car c un cas exceptionnel et à terme des tests hésitant dans tous les sens et après un update c'est pas une erreur. Si ça plantait
				// pour cette raison on serait un peu emmerdé mais ne pas traiter le plantage permet d éviter des boucles infinis.
				int aNewNbDownload = fListDownloads != null ? fListDownloads.size() : 0;
				if (aNbDownloadBeforeLoading == aNewNbDownload) {
					// Chargement du wsp
					aWsp.wInit(fRootWsp, fFolderSsOfSs, fFolderGeneration, aListSsDef, new java.io.File(fTransfCache, fCode), xFillOverlaysSs(fWspType, new ArrayList()));
					if (fNeedSaveWspType) {
						xSaveWspType(fWspType);
					}
					fStatusWsp = STATUS_OK;
					notifyAll();
				}
			} catch (Throwable e) {
				fExceptionOnLoad = e;
				fStatusWsp = STATUS_FAILED;
				notifyAll();
				xRemoveWsp(fWsp);
				HLogMgr.hPublishException(e, new StringBuffer("Echec au chargement de l'atelier '").append(fCode).append(
						"' (après tentative de téléchargement de ressources distantes).").toString());
			}
		}

		protected List xFillOverlaysSs(WspType pWspType, List xListSsDef) {
			// Depth-first: a type's own overlays come before those of its options, in list order.
			if (pWspType.fOverlaysSs != null) {
				xListSsDef.addAll(pWspType.fOverlaysSs);
			}
			if (pWspType.fOptions != null) {
				List aListOpt = pWspType.fOptions;
				for (int i = 0; i < aListOpt.size(); i++) {
					WspType aWspType = (WspType) aListOpt.get(i);
					xFillOverlaysSs(aWspType, xListSsDef);
				}
			}
			return xListSsDef;
		}

		/**
		 * Charge les paramètres système de l'atelier. Rempli la liste avec tous les systemSpaces grâce aux providers qui vont lire la configuration de chaque
		 * système spaces. Si d'autres options de workspaces sont accessibles alors on relance l'opération sur chacune de ses options.
		 */
		protected void xLoadSystemSpaces(WspType pWspType, List ioSystemSpaces) throws Exception {
			// System spaces of the type are resolved before those of its options, and each found
			// resource is appended to ioSystemSpaces. Non-optional spaces are marked for preload.
			List aListSs = pWspType.fSystemSpaces;
			for (int i = 0; i < aListSs.size(); i++) {
				WspType.SystemSpace aSS = (WspType.SystemSpace) aListSs.get(i);
				// Récupération de la ressource à installer localement
				UpdtVersion aSSVersion = new UpdtVersion(aSS.fCurrentVersion);
				if (aSS.fLocalAutoUpdate != null) {
					// Gestion de la mise à jour locale automatique
					UpdtVersion aSearchSSVersion = new UpdtVersion(aSSVersion.toString());
					// These tests are separate ifs rather than else-ifs, but the values exclude
					// each other. For current 1.4.2, "minor" searches with 1.4, "medium" with 1,
					// and "major" with an undefined bound.
					if (aSS.fLocalAutoUpdate.equals("minor")) {
						aSearchSSVersion.setVersion(aSSVersion.getMajorVersion(), aSSVersion.getMediumVersion());
					}
					if (aSS.fLocalAutoUpdate.equals("medium")) {
						aSearchSSVersion.setVersion(aSSVersion.getMajorVersion());
					}
					if (aSS.fLocalAutoUpdate.equals("major")) {
						aSearchSSVersion.setVersionUndefined();
					}
					UpdtVersion aMaxVersion = fUpdtMgrWsp.searchLocalVersion(aSS.fUpdateKey, aSearchSSVersion, aSSVersion);
					if (aMaxVersion != null && aMaxVersion.compareTo(aSSVersion) > 0) {
						aSSVersion = aMaxVersion;
						// The newer version must be saved; otherwise the next load would ask for
						// the old one again.
						aSS.fCurrentVersion = aSSVersion.toString();
						// Il est indispensable de sauvegarder la nouvelle version correspondant à la ressource téléchargée. Sinon, on rechargera toujours la même.
						fNeedSaveWspType = true;
					}
				}
				IUpdtRes aLocalRes = fUpdtMgrWsp.searchLocalRes(aSS.fUpdateKey, aSSVersion, aSSVersion);

				// TODO Si le local res est null alors je cherche la version marquée en général par le provider. S'il faut autodownlaod alors on vérifie le distant.
				// Si on a pu télécharger alors on installe et on remont dans la liste des sytem spaces. En revanche, si le téléchargement est impossible et que la
				// ressource n'est pas optionnelle on renvoi une exception. Sinon si la ressource est optionnelle mais ne peut être téléchargée, on place la
				// version à null.
				if (aLocalRes == null) {
					// strictReload accepts only the exact recorded version, locally or from the
					// provider. A missing resource throws even if it is optional.
					if (aSS.fStrictReload) {
						if (!aSS.fAutoDownload) {
							// The version is cleared before throwing, so a later save records no
							// version for this space.
							aSS.fCurrentVersion = null;
							throw HLogMgr.hNewException(new StringBuffer().append("Echec à la récupération locale de la ressource : '").append(aSS.fUpdateKey).append(
									"' dans la version '").append(aSSVersion).append("'").toString());
						} else {
							IUpdtRes aDistantRes = null;
							try {
								aDistantRes = pWspType.fUpdtProvider.lookForUpdates(aSS.fUpdateKey, true, true, aSSVersion, aSSVersion);
							} catch (Exception e) {
								// On va générer une exception plus tard car on ne pourra pas l'installer.
								HLogMgr.hPublishException(e);
							}
							if (aDistantRes == null) {
								aSS.fCurrentVersion = null;
								throw HLogMgr.hNewException(new StringBuffer().append(
										"Echec à la récupération locale et distante de la ressource : '").append(aSS.fUpdateKey).append(
										"' dans la version '").append(aSSVersion).append("'").toString());
							} else {
								xAddToDownloads(aDistantRes);
							}
						}
					} else {
						// Est-ce qu'il y a une version déjà marquée ?
						UpdtVersion aMaxVersionMark = pWspType.fUpdtProvider.getMaxVersionForRes(aSS.fUpdateKey);
						UpdtVersion aMinVersionMark = pWspType.fUpdtProvider.getMinVersionForRes(aSS.fUpdateKey);
						aLocalRes = fUpdtMgrWsp.searchLocalRes(aSS.fUpdateKey, aMaxVersionMark, aMinVersionMark);
						if (aLocalRes == null) {
							if (aSS.fAutoDownload) {
								// Faut il téléchargé la ressource en distant ?
								IUpdtRes aDistantRes = null;
								try {
									aDistantRes = pWspType.fUpdtProvider.lookForUpdates(aSS.fUpdateKey, true, true, aMaxVersionMark, aMinVersionMark);
								} catch (Exception e) {
									// On va générer une exception plus tard car on ne pourra pas l'installer.
									HLogMgr.hPublishException(e);
								}
								if (aDistantRes != null) {
									xAddToDownloads(aDistantRes);
								} else {
									// On n'a rien trouvé en local ou en distant
									aSS.fCurrentVersion = null;
									if (!aSS.fOptional) {
										throw HLogMgr.hNewException(new StringBuffer().append(
												"Echec à la récupération locale et distante de la ressource : '").append(aSS.fUpdateKey).append(
												"' dans la plage de version spécifiée '").append(aMinVersionMark).append("' et '").append(aMaxVersionMark).append("'").toString());
									}
								}
							} else {
								// On n'a rien trouvé en local. On recherche pas en distant
								aSS.fCurrentVersion = null;
								if (!aSS.fOptional) {
									throw HLogMgr.hNewException(new StringBuffer().append(
											"Echec à la récupération locale de la ressource : '").append(aSS.fUpdateKey).append(
											"' dans la plage de version spécifiée '").append(aMinVersionMark).append("' et '").append(aMaxVersionMark).append("'").toString());
								}
							}
						}
					}
				}
				if (aLocalRes != null) {
					// Peut-être qu'on a téléchargé la ressource qui permet d'avoir un atelier fonctionnel mais pas la version de métadonnée qui est cohérente. Il
					// faut la mettre à jour.
					if (!aLocalRes.getVersion().equals(aSSVersion)) {
						fNeedSaveWspType = true;
						aSS.fCurrentVersion = aLocalRes.getVersion().toString();
					}
					HSystemSpaceDef aNSpace = new HSystemSpaceDef();
					aNSpace.hSetSpace(aSS.fSpace);
					aNSpace.hSetPath(aLocalRes.getLocalFile().getCanonicalPath());
					aNSpace.setNeedPreload(!aSS.fOptional);
					ioSystemSpaces.add(aNSpace);
				} else {
					aSS.fCurrentVersion = null;
				}
			}
			if (pWspType.fOptions != null) {
				List aListOpt = pWspType.fOptions;
				for (int i = 0; i < aListOpt.size(); i++) {
					WspType aWspType = (WspType) aListOpt.get(i);
					xLoadSystemSpaces(aWspType, ioSystemSpaces);
				}
			}
		}

		/**
		 * This method calls notifyAll, so it must run while this handler's monitor is held. It is
		 * reached only through xActivateWsp, and every caller of that method holds the lock. A
		 * null installer is not queued, yet the status still switches to STATUS_DOWNLOADING_RES.
		 * With an empty queue, the next getStatus finds everything installed and activates again.
		 */
		protected void xAddToDownloads(IUpdtRes pDistantRes) {
			if (fListDownloads == null) {
				fListDownloads = new ArrayList();
			}
			IUpdtResInstaller iInstaller = pDistantRes.install(false, false);
			if (iInstaller != null) {
				fListDownloads.add(iInstaller);
			}
			if (fStatusWsp != STATUS_DOWNLOADING_RES) {
				fStatusWsp = STATUS_DOWNLOADING_RES;
				notifyAll();
			}
		}

		protected void xSaveWspType(WspType pWspType) throws Exception {
			// Writes the .wspmeta file in the content root as UTF-8. The save flag is cleared only
			// after a successful write.
			OutputStream outMetaWsp = fRootWsp.hFindElemByPath(fNameFileWspMeta).hGetOutputStream();
			Writer aWriter = new OutputStreamWriter(outMetaWsp, "UTF-8");
			// Je mets un try / finally pour être sûr de fermer normalement mon stream.
			try {
				IHXmlWriter iXmlWriter = new HXmlWriterIO(aWriter);
				iXmlWriter.hWriteHeaderXml("UTF-8");
				pWspType.writeXml(iXmlWriter);
			} finally {
				aWriter.close();
			}
			// On vient de sauvegarder, inutile de le refaire. On fait ça un peu vite ici. Mais bon, là ça ne nous pose pas de soucis.
			fNeedSaveWspType = false;
		}

		/** Recharge les droits des utilisateurs. */
		protected synchronized void xUpdateListUsers(InputStream pListUsersWspXml) throws Exception {
			// The manager is reset so that the parsed list starts from the "no access" state. The
			// reused list handler points at this workspace, so "access" and "user" elements apply
			// here, while a "wsp" element would create and register another handler. On failure
			// the previous manager is restored. The previous status is restored in every case.
			int aBkupStatus = fStatusWsp;
			fStatusWsp = STATUS_LOADING;
			HActorMgrInMem aBkupUsersMgr = fActorMgr;
			try {
				fActorMgr = null;
				WspListDefContentHandler aXmlListDefHandler = new WspListDefContentHandler(HRepositoryFs2.this);
				aXmlListDefHandler.fCurrentWspHandler = this;
				XMLReader aXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
				try {
					aXmlReader.setContentHandler(aXmlListDefHandler);
					aXmlReader.parse(new InputSource(pListUsersWspXml));
				} finally {
					HPoolXmlReader.hGet().hFreeXmlReader(aXmlReader);
				}
				fWsp.fActorMgr = fActorMgr;
			} catch (Exception e) {
				fActorMgr = aBkupUsersMgr;
				throw (Exception) HLogMgr.hAddMessage(e, "Echec au parsing de la liste des users de cet atelier.");
			} finally {
				fStatusWsp = aBkupStatus;
				notifyAll();
			}
		}

		protected synchronized WspMigrator xStartMigration(WspTypeUpdater aBkupWspTypeUpdater) {
			// A loading workspace cannot start a migration, and a running migration is returned
			// instead of starting a second one.
			if (fStatusWsp == STATUS_LOADING) {
				return null;
			} else if (fStatusWsp == STATUS_MIGRATING) {
				return fMigrator;
			} else {
				fMigrator = new WspMigrator(WspHandler.this, aBkupWspTypeUpdater);
				fStatusWsp = STATUS_MIGRATING;
				new Thread(fMigrator).start();
				return fMigrator;
			}
		}

		protected synchronized void xMigrationFailed() {
			// This only restores availability; the migrator and the old type are kept as they are.
			fStatusWsp = STATUS_OK;
		}

		/** Par les mises à jour. */
		public class WspTypeUpdater {
			/**
			 * Scan states. getGlobalResultScan relies on their numeric order.
			 */
			protected static final int SCANRESULT_NOT_CALCULATED = 0;
			public static final int SCANRESULT_PROCESSING = 1;
			public static final int SCANRESULT_UPDATES_AVAILABLE = 2;
			public static final int SCANRESULT_NO_UPDATES_ACCESS_FAILED = 3;
			public static final int SCANRESULT_NO_UPDATES = 4;

			protected volatile int fScanResult = SCANRESULT_NOT_CALCULATED;
			protected WspType fOldWspType = null;
			protected WspType fNewWspType = null;
			protected IUpdtRes fNewWspTypeRes = null;
			protected List fListUpdates = new ArrayList();
			protected List fListNewDownloads = null;
			protected List fOptionsUpdater = null;
			
			protected boolean fBackUpNeedMigration;

			public WspTypeUpdater(WspType pOldWspType) {
				fOldWspType = pOldWspType;
				// The migration flag is saved so that abort can restore it after a scan or
				// preparation has overwritten it.
				fBackUpNeedMigration = fNeedMigration;
			}

			public synchronized void scanUpdates() {
				// A scan runs at most once per updater. newUpdater is the way to rescan.
				if (fScanResult != SCANRESULT_NOT_CALCULATED) {
					return;
				}
				fScanResult = SCANRESULT_PROCESSING;
				if (fListDownloads != null) {
					fListDownloads.clear();
				}
				// Machin incompréhénsible je me fais pas trop confiance.
				fNeedMigration = false;
				fUpdtMgrWsp.refreshAllProviders();
				xScanUpdates();
			}

			// La différence est sur le nb de propositions.
			protected void xScanUpdates() {
				// The whole workspace type is checked first. If a newer type can be installed
				// locally, spaces are compared against that new type, matched to old spaces by
				// fSpace. Otherwise updates are looked for on each existing space. The result
				// state is always set in the finally block, even after an exception.
				boolean aAccessFailed = false;
				try {
					fNewWspType = fOldWspType;
					try {
						// The version bounds are undefined and the version just after the current
						// one, so only strictly newer resources are proposed.
						fNewWspTypeRes = fOldWspType.fUpdtProvider.lookForUpdates(fOldWspType.fWspUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION,
								fOldWspType.fWspCurrentVersion.getNextVersion());
					} catch (Exception e) {
						HLogMgr.hPublishException(e);
						aAccessFailed = true;
					}
					if (fNewWspTypeRes != null) {
						fNewWspTypeRes.install(true, false);
						if (fNewWspTypeRes.isLocallyAvailable()) {
							try {
								IHSource aRootUpdt = new HSourceFs(null, fNewWspTypeRes.getLocalFile().getCanonicalPath());
								fNewWspType = xLoadWspType(aRootUpdt.hFindSource(FILENAMEINRES_WSPTYPE));
								if (WspMigrator.isMigrationNeeded(fOldWspType, fNewWspType, aRootUpdt)) {
									fNeedMigration = true;
								}
								if (fOldWspType.fOptions != null) {
									// The new type takes a copy of the old option list; the option
									// objects themselves are shared.
									fNewWspType.fOptions = new ArrayList(fOldWspType.fOptions);
								}
							} catch (Exception e) {
								HLogMgr
										.hPublishException(
												e,
												new StringBuffer("Echec à la lecture de l'atelier type issu d'une mise à jour : ").append(fNewWspTypeRes)
														.toString());
								fNewWspTypeRes = null;
							}
						} else {
							fNewWspTypeRes = null;
						}
					}
					if (fNewWspTypeRes == null) {
						List aListSystemSpaces = fOldWspType.fSystemSpaces;
						for (int i = 0; i < aListSystemSpaces.size(); i++) {
							WspType.SystemSpace aSS = (WspType.SystemSpace) aListSystemSpaces.get(i);
							IUpdtRes iRes = null;
							UpdtVersion aOldVersion = new UpdtVersion(aSS.fCurrentVersion);
							try {
								iRes = fOldWspType.fUpdtProvider.lookForUpdates(aSS.fUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION, aOldVersion
										.getNextVersion());
							} catch (Exception e) {
								HLogMgr.hPublishException(e);
								aAccessFailed = true;
							}
							if (iRes != null) {
								// Here fNewWspType is the old type, so a later switchNewWsp writes
								// versions into the type that is currently loaded.
								fListUpdates.add(new Update(aOldVersion, iRes, fOldWspType, aSS));
							}
						}
					} else {
						List aListSystemSpaces = fNewWspType.fSystemSpaces;
						for (int i = 0; i < aListSystemSpaces.size(); i++) {
							WspType.SystemSpace aNewSS = (WspType.SystemSpace) aListSystemSpaces.get(i);
							IUpdtRes iRes = null;
							WspType.SystemSpace aOldSS = null;
							for (int j = 0; j < fOldWspType.fSystemSpaces.size(); j++) {
								WspType.SystemSpace aCandSS = (WspType.SystemSpace) fOldWspType.fSystemSpaces.get(j);
								if (aCandSS.fSpace.equals(aNewSS.fSpace)) {
									aOldSS = aCandSS;
									break;
								}
							}
							UpdtVersion aOldVersion = (aOldSS != null) ? new UpdtVersion(aOldSS.fCurrentVersion) : UpdtVersion.UNDEFINED_VERSION;
							try {
								iRes = fOldWspType.fUpdtProvider.lookForUpdates(aNewSS.fUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION, aOldVersion
										.getNextVersion());
							} catch (Exception e) {
								HLogMgr.hPublishException(e);
								aAccessFailed = true;
							}
							if (iRes != null) {
								fListUpdates.add(new Update(aOldVersion, iRes, fOldWspType, aNewSS));
							}
						}
					}
					// l'atelier aura épuré les anciennes options.
					if (fNewWspType.fOptions != null) {
						if (fOptionsUpdater == null) {
							fOptionsUpdater = new ArrayList();
						}
						for (int i = 0; i < fNewWspType.fOptions.size(); i++) {
							WspType iWspType = (WspType) fNewWspType.fOptions.get(i);
							WspOptionUpdater iOptionUpdater = new WspOptionUpdater(iWspType);
							iOptionUpdater.scanUpdates();
							fOptionsUpdater.add(iOptionUpdater);
						}
					}
				} finally {
					if (fNewWspTypeRes != null || fListUpdates.size() > 0) {
						fScanResult = SCANRESULT_UPDATES_AVAILABLE;
					} else {
						fScanResult = aAccessFailed ? SCANRESULT_NO_UPDATES_ACCESS_FAILED : SCANRESULT_NO_UPDATES;
					}
				}
			}

			public synchronized void prepareNewWspType(InputStream pNewWspTypeXml) throws Exception {
				// Preparation is allowed only on a fresh updater; any earlier scan or preparation
				// throws.
				if (fScanResult == SCANRESULT_NOT_CALCULATED) {
					fScanResult = SCANRESULT_PROCESSING;
				} else {
					throw HLogMgr.hNewException("WspUpdater already initialized.");
				}
				WspType aNewWspType = xLoadWspType(new HSourceOneShot(pNewWspTypeXml));
				try {
					fNewWspType = aNewWspType;
					if (fListDownloads != null) {
						fListDownloads.clear();
					}
					// Machin incompréhénsible je me fais pas trop confiance.
					fNeedMigration = false;
					fUpdtMgrWsp.refreshAllProviders();
					xPrepareNewWspType();
					fScanResult = SCANRESULT_UPDATES_AVAILABLE;
				} catch (Exception e) {
					fScanResult = SCANRESULT_NO_UPDATES_ACCESS_FAILED;
					HLogMgr.hPublishException(e);
				}
			}

			protected void xPrepareNewWspType() throws Exception {
				fNewWspTypeRes = fNewWspType.fUpdtProvider.lookForUpdates(fNewWspType.fWspUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION,
						UpdtVersion.UNDEFINED_VERSION);
				if (fNewWspTypeRes != null) {
					fNewWspTypeRes.install(true, false);
					if (fNewWspTypeRes.isLocallyAvailable()) {
						IHSource aRootUpdt = new HSourceFs(null, fNewWspTypeRes.getLocalFile().getCanonicalPath());
						if (WspMigrator.isMigrationNeeded(fOldWspType, fNewWspType, aRootUpdt)) {
							fNeedMigration = true;
						}
					} else {
						fNewWspTypeRes = null;
					}
				}
				List aListSystemSpaces = fNewWspType.fSystemSpaces;
				for (int i = 0; i < aListSystemSpaces.size(); i++) {
					WspType.SystemSpace aSS = (WspType.SystemSpace) aListSystemSpaces.get(i);
					IUpdtRes anIUpdtRes = null;
					IUpdtRes iRes = fNewWspType.fUpdtProvider.lookForUpdates(aSS.fUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION,
							UpdtVersion.UNDEFINED_VERSION);
					// When a new type is supplied, only resources that are not yet installed
					// locally are listed as updates.
					if (iRes != null && !iRes.isLocallyAvailable()) {
						fListUpdates.add(new Update(new UpdtVersion(aSS.fCurrentVersion), iRes, fNewWspType, aSS));
					}
				}
				// l'atelier aura épuré les anciennes options.
				if (fNewWspType.fOptions != null) {
					if (fOptionsUpdater == null) {
						fOptionsUpdater = new ArrayList();
					}
					for (int i = 0; i < fNewWspType.fOptions.size(); i++) {
						WspType iWspType = (WspType) fNewWspType.fOptions.get(i);

						WspType iWspTypeBase = null;
						// Options are matched to the current ones by fUri. An option without a
						// match gets a null base.
						if (fOldWspType != null && fOldWspType.fOptions != null) {
							String aUriOption = iWspType.fUri;
							for (int j = 0; j < fOldWspType.fOptions.size(); j++) {
								if (aUriOption.equals(((WspType) fOldWspType.fOptions.get(j)).fUri)) {
									iWspTypeBase = (WspType) fOldWspType.fOptions.get(j);
									break;
								}
							}
						}
						WspOptionUpdater iOptionUpdater = new WspOptionUpdater(iWspTypeBase);
						iOptionUpdater.fNewWspType = iWspType;
						iOptionUpdater.xPrepareNewWspType();
						iOptionUpdater.fScanResult = SCANRESULT_UPDATES_AVAILABLE;
						fOptionsUpdater.add(iOptionUpdater);
					}
				}
			}

			public String getUriWspType() {
				if (fNewWspType != null) {
					return fNewWspType.fUri;
				} else if (fOldWspType != null) {
					return fOldWspType.fUri;
				} else {
					return "";
				}
			}

			public IUpdtRes getNewWspTypeRes() {
				if (fScanResult == SCANRESULT_NOT_CALCULATED) {
					scanUpdates();
				}
				return fNewWspTypeRes;
			}

			public UpdtVersion getWspTypeCurrentVersion() {
				return fOldWspType.fWspCurrentVersion;
			}

			public List listSpaceUpdates() {
				if (fScanResult == SCANRESULT_NOT_CALCULATED) {
					scanUpdates();
				}
				return fListUpdates;
			}

			public int getResultScan() {
				if (fScanResult == SCANRESULT_NOT_CALCULATED) {
					scanUpdates();
				}
				return fScanResult;
			}

			public int getGlobalResultScan() {
				int aGlobalScanResult = fScanResult;
				if (aGlobalScanResult == SCANRESULT_NOT_CALCULATED) {
					scanUpdates();
					aGlobalScanResult = fScanResult;
				}
				if (fOptionsUpdater != null) {
					for (int i = 0; i < fOptionsUpdater.size(); i++) {
						// Math.min lets the lowest constant win: PROCESSING 1 < UPDATES_AVAILABLE
						// 2 < NO_UPDATES_ACCESS_FAILED 3 < NO_UPDATES 4. For example, a root at 4
						// with one option at 2 reports 2.
						aGlobalScanResult = Math.min(aGlobalScanResult, ((WspTypeUpdater) fOptionsUpdater.get(i)).getGlobalResultScan());
					}
				}
				return aGlobalScanResult;
			}

			public List getOptionsUpdater() {
				return fOptionsUpdater;
			}

			public synchronized void downloadRes(List ioDownloads) {
				// On est reparti avec une nouvelle liste. Même si si on a déjà lancé les téalchargements.
				if (fListNewDownloads == null) {
					fListNewDownloads = new ArrayList();
					for (int i = 0; i < fListUpdates.size(); i++) {
						Update iUpdate = (Update) fListUpdates.get(i);
						if (iUpdate.fRes instanceof UpdtRes) {
							IUpdtResInstaller iInstaller = ((UpdtRes) iUpdate.fRes).install(false, false);
							if (iInstaller != null) {
								fListNewDownloads.add(iInstaller);
							}
						}
					}
				}
				ioDownloads.addAll(fListNewDownloads);
				if (fOptionsUpdater != null) {
					for (int i = 0; i < fOptionsUpdater.size(); i++) {
						((WspTypeUpdater) fOptionsUpdater.get(i)).downloadRes(ioDownloads);
					}
				}
			}

			public synchronized void switchNewWsp() throws Exception {
				// Versions are written into the type objects first, then options apply theirs.
				// Only the root saves and reloads, because the saved file contains the whole tree
				// including the options.
				if (fScanResult == SCANRESULT_NOT_CALCULATED) {
					scanUpdates();
				}
				if (fNewWspTypeRes != null) {
					fNewWspType.fWspCurrentVersion = fNewWspTypeRes.getVersion();
				}
				for (int i = 0; i < fListUpdates.size(); i++) {
					Update iUpdate = (Update) fListUpdates.get(i);
					iUpdate.fSystemSpace.fCurrentVersion = iUpdate.fRes.getVersion().toString();
				}
				if (fOptionsUpdater != null) {
					for (int i = 0; i < fOptionsUpdater.size(); i++) {
						((WspTypeUpdater) fOptionsUpdater.get(i)).switchNewWsp();
					}
				}
				xSaveAndReloadWsp(fNewWspType);
				killMe();
			}

			public synchronized void killMe() {
				// Detaches this updater from the handler and drops pending downloads. The
				// migration flag is cleared, whereas abort restores it.
				fUpdater = null;
				if (fListDownloads != null) {
					fListDownloads.clear();
				}
				fNeedMigration = false;
			}

			public synchronized void abort() {
				fUpdater = null;
				if (fListDownloads != null) {
					fListDownloads.clear();
				}
				fNeedMigration = fBackUpNeedMigration;
			}

			public synchronized WspMigrator migrateAndSwitchNewWsp() throws Exception {
				if (fScanResult == SCANRESULT_NOT_CALCULATED) {
					scanUpdates();
				}
				// If migration is needed, a migrator thread takes over and the switch does not
				// happen here; otherwise the switch runs synchronously and null is returned.
				if (fNeedMigration) {
					return xStartMigration(this);
				} else {
					switchNewWsp();
					return null;
				}
			}
		}

		public class WspOptionUpdater extends WspTypeUpdater {
			public WspOptionUpdater(WspType pOldWspType) {
				super(pOldWspType);
			}

			/**
			 * Options skip the handler-wide resets of the root scan: downloads, the migration flag
			 * and the provider refresh.
			 */
			public void scanUpdates() {
				if (fScanResult != SCANRESULT_NOT_CALCULATED) {
					return;
				}
				fScanResult = SCANRESULT_PROCESSING;
				xScanUpdates();
			}

			/**
			 * An option must not clear the handler's updater; only the root does that.
			 */
			public void killMe() {
			}

			/**
			 * The version changes stay in memory; the root's switchNewWsp saves and reloads the
			 * whole type.
			 */
			public void switchNewWsp() throws Exception {
				if (fNewWspTypeRes != null) {
					fNewWspType.fWspCurrentVersion = fNewWspTypeRes.getVersion();
				}
				for (int i = 0; i < fListUpdates.size(); i++) {
					Update iUpdate = (Update) fListUpdates.get(i);
					iUpdate.fSystemSpace.fCurrentVersion = iUpdate.fRes.getVersion().toString();
				}
				if (fOptionsUpdater != null) {
					for (int i = 0; i < fOptionsUpdater.size(); i++) {
						((WspTypeUpdater) fOptionsUpdater.get(i)).switchNewWsp();
					}
				}
			}
		}
	}

	/**
	 * Lit le fichier de définition de la liste des ateliers et des droits de leurs utilisateurs.
	 */
	public static class WspListDefContentHandler extends DefaultHandler {

		/** L'atelier en cours de lecture */
		protected WspHandler fCurrentWspHandler;

		private final HRepositoryFs2 fRepository;

		public WspListDefContentHandler(HRepositoryFs2 pRepository) {
			fRepository = pRepository;
			fCurrentWspHandler = null;
		}

		public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
			// Element names are compared with ==, so they match only when the reader passes
			// interned strings; the literals on the right are interned by the language.
			if (name == "wsp") {
				fCurrentWspHandler = fRepository.new WspHandler(atts.getValue("code"));
				synchronized (fRepository.fListWsp) {
					fRepository.fListWsp.add(fCurrentWspHandler);
				}
			} else if (name == "content") {
				// "content", "generations", "updatemanager", "keyRes" and "access" all assume a
				// preceding "wsp" element; otherwise fCurrentWspHandler is null.
				fCurrentWspHandler.fTypeContent = atts.getValue("type");
				fCurrentWspHandler.fPathContent = atts.getValue("path");
			} else if (name == "generations") {
				fCurrentWspHandler.fPathGeneration = atts.getValue("path");
			} else if (name == "updatemanager") {
				fCurrentWspHandler.fUpdtMgrPath = atts.getValue("path");
			} else if (name == "keyRes") {
				if (fCurrentWspHandler.fUpdtMgrMapRes == null) {
					fCurrentWspHandler.fUpdtMgrMapRes = new HashMap();
				}
				fCurrentWspHandler.fUpdtMgrMapRes.put(atts.getValue("key"), new File(atts.getValue("path")));
			} else if (name == "access") {
				HActorMgrInMem aActorMgr = new HActorMgrInMem();
				aActorMgr.wAddRole("Read");
				aActorMgr.wAddRole("Write");
				aActorMgr.wAddRole("UpdateWspType");
				aActorMgr.wAddRole("AdminUsers");
				aActorMgr.wAddRole("AdminWsp");
				fCurrentWspHandler.fActorMgr = aActorMgr;
			} else if (name == "noaccess") {
				fCurrentWspHandler.fActorMgr = null;
			} else if (name == "user" && fCurrentWspHandler.fActorMgr != null) {
				String aAccount = atts.getValue("account");
				String aRights = atts.getValue("rights");
				if (aAccount != null) {
					HActorMgrInMem aActorMgr = fCurrentWspHandler.fActorMgr;
					if (aRights != null && aRights.length() != 0) {
						StringTokenizer aTokens = new StringTokenizer(aRights, " ");
						while (aTokens.hasMoreTokens()) {
							String aRight = aTokens.nextToken();
							// A right is kept only if the manager's role list contains it;
							// otherwise it is logged and skipped. Roles come only from the five
							// registered at the "access" element.
							if (aActorMgr.hGetRoles().contains(aRight)) {
								aActorMgr.wAddActor(aAccount, aRight);
								continue;
							}
							HLogMgr.hPublishException(new StringBuffer().append("Le droit '").append(aRight)
									.append("' défini pour l'utilisateur '").append(aAccount)
									.append("' dans l'atelier '").append(fCurrentWspHandler.fCode)
									.append("' est inconnu.").toString());
						}
					} else {
						// Sans droits précisés, l'utilisateur a tous les droits.
						aActorMgr.wAddActor(aAccount, "AdminUsers");
						aActorMgr.wAddActor(aAccount, "AdminWsp");
						aActorMgr.wAddActor(aAccount, "Read");
						aActorMgr.wAddActor(aAccount, "UpdateWspType");
						aActorMgr.wAddActor(aAccount, "Write");
					}
				}
			}
		}
	}

	/**
	 * Lit le fichier de définition d'un type d'atelier.
	 * 
	 */
	public static class WspTypeContentHandler extends DefaultHandler {

		/**
		 * Collects one ssOverlay while its content is being extracted.
		 */
		protected XSsOverlay fSsOverlay;

		protected XMLReader fXmlReader;

		/** Le wspType en cours d'édition */
		protected WspType fWspType;

		/** La pile des wspType. Seul les wspOption (superblocks) peuvent être empilés. */
		protected List fStackWspType;

		/** Le systeme space en cours d'édition */
		protected WspType.SystemSpace fCurrentSystemSpace;

		protected IUpdtContentHanlder fContentHandler;

		/** Contient les espaces de nom découverts sur les éléments traversés. Couple préfixe et URI. */
		protected List fListPrefixesNs;

		protected HExtraitSaxHandlerToXml fSerilizerXml;

		public WspTypeContentHandler(XMLReader pXmlReader, WspType pWspType) {
			fXmlReader = pXmlReader;
			fWspType = pWspType;
		}

		public void endElement(String uri, String localName, String name) throws SAXException {
			if (name == "systemSpace") {
				fCurrentSystemSpace = null;
			} else if ((fSsOverlay != null) && (name == "ssOverlay")) {
				fSsOverlay.fContentOverlay = fSerilizerXml.hGetStringBuffer().toString();
				// An overlay without space, code or content is logged as a warning and not added.
				if (fSsOverlay.fCodeeSs == null || fSsOverlay.fCodeeSs.length() <= 0 || fSsOverlay.fSpaceSs == null || fSsOverlay.fSpaceSs.length() <= 0
						|| fSsOverlay.fContentOverlay == null || fSsOverlay.fContentOverlay.length() <= 0) {
					HLogMgr.hPublishMessage(new HLogMessage(new StringBuffer("La surcharge dans le wspType de la feuille de stockage ").append(
							fSsOverlay.fSpaceSs).append("/").append(fSsOverlay.fCodeeSs).append(" est mal définie.").toString(), "Warning"));
				} else {
					if (fWspType.fOverlaysSs == null) {
						fWspType.fOverlaysSs = new ArrayList();
					}
					fWspType.fOverlaysSs.add(fSsOverlay);
				}
			} else if (name == "config") {
				fWspType.fConfig = fSerilizerXml.hGetStringBuffer().toString();
			} else if (name == "wspOption") {
				// On reprend le précédent wspType. Le nouveau devient celui en cours d'édition.
				WspType aWspType = (WspType) fStackWspType.remove(fStackWspType.size() - 1);
				// On se le rattache
				if (aWspType.fOptions == null) {
					aWspType.fOptions = new ArrayList();
				}
				aWspType.fOptions.add(fWspType);
				fWspType = aWspType;
			}
		}

		public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
			if (name == "wspType") {
				fWspType.fUri = atts.getValue("uri");
				fWspType.fDefaultCode = atts.getValue("defaultCode");
				fWspType.fTitle = atts.getValue("title");
				fWspType.fDescription = atts.getValue("description");
			} else if (name == "wspUpdate") {
				String aVersion = atts.getValue("currentVersion");
				if (aVersion != null && aVersion.length() > 0) {
					fWspType.fWspCurrentVersion = new UpdtVersion(aVersion);
				}
				String aLocalAutoUpdate = atts.getValue("localAutoUpdate");
				if (aLocalAutoUpdate != null && aLocalAutoUpdate.length() > 0) {
					fWspType.fLocalAutoUpdate = aLocalAutoUpdate;
				}
			} else if (name == "systemSpace") {
				fCurrentSystemSpace = new WspType.SystemSpace();
				fWspType.fSystemSpaces.add(fCurrentSystemSpace);
				fCurrentSystemSpace.fSpace = atts.getValue("space");
				fCurrentSystemSpace.fCurrentVersion = atts.getValue("currentVersion");
				String aStrictReload = atts.getValue("strictReload");
				// Defaults when an attribute is absent: strictReload false, autoDownload true,
				// optional false. Values are compared ignoring case.
				fCurrentSystemSpace.fStrictReload = (aStrictReload != null && aStrictReload.equalsIgnoreCase("true"));
				String aAutoDownload = atts.getValue("autoDownload");
				fCurrentSystemSpace.fAutoDownload = (aAutoDownload == null || !aAutoDownload.equalsIgnoreCase("false"));
				String aLocalAutoUpdate = atts.getValue("localAutoUpdate");
				if (aLocalAutoUpdate != null && aLocalAutoUpdate.length() > 0) {
					fCurrentSystemSpace.fLocalAutoUpdate = aLocalAutoUpdate;
				}
				String aOptional = atts.getValue("optional");
				fCurrentSystemSpace.fOptional = (aOptional != null && aOptional.equalsIgnoreCase("true"));
			} else if (name == "ssOverlay") {
				fSsOverlay = new XSsOverlay();
				fSsOverlay.fSpaceSs = atts.getValue("space");
				fSsOverlay.fCodeeSs = atts.getValue("code");

				fSerilizerXml = new HExtraitSaxHandlerToXml();
				fSerilizerXml.hSetStringBuffer(new StringBuffer(256));
				fSerilizerXml.hSetXmlReader(fXmlReader);
				// The prefixes in scope are declared on the serializer first, so the captured
				// fragment keeps its namespace bindings outside the document.
				if (fListPrefixesNs != null)
					for (int i = 0; i < fListPrefixesNs.size(); i++) {
						String[] aCurrentPrefixNs = (String[]) fListPrefixesNs.get(i);
						fSerilizerXml.startPrefixMapping(aCurrentPrefixNs[0], aCurrentPrefixNs[1]);
					}
			} else if (name == "config") {
				// Initialisation du sérialiseur
				fSerilizerXml = new HExtraitSaxHandlerToXml();
				fSerilizerXml.hSetStringBuffer(new StringBuffer(256));
				fSerilizerXml.hSetXmlReader(fXmlReader);
				if (fListPrefixesNs != null)
					for (int i = 0; i < fListPrefixesNs.size(); i++) {
						String[] aCurrentPrefixNs = (String[]) fListPrefixesNs.get(i);
						fSerilizerXml.startPrefixMapping(aCurrentPrefixNs[0], aCurrentPrefixNs[1]);
					}
			} else if (name == "editionSheet") {
				WspType.EditionSheet aES = new WspType.EditionSheet();
				fWspType.fEditionSheets.add(aES);
				aES.fPack = atts.getValue("pack");
				aES.fXpi = atts.getValue("xpi");
				aES.fMinVersion = atts.getValue("minVersion");
				aES.fMaxVersion = atts.getValue("maxVersion");
			} else if (name == "res") {
				// A "res" inside a systemSpace sets that space's key; anywhere else it sets the
				// workspace update key. The provider's content handler then receives this handler
				// and the reader.
				if (fCurrentSystemSpace != null) {
					fCurrentSystemSpace.fUpdateKey = atts.getValue("key");
				} else {
					fWspType.fWspUpdateKey = atts.getValue("key");
				}
				if (fContentHandler == null) {
					fContentHandler = fWspType.fUpdtProvider.createContentHandler();
				}
				fContentHandler.parseResourceDefinition(fXmlReader, this, uri, localName, name, atts);
			} else if (name == "wspOption") {
				// Création d'une nouvelle définition du WspTYpe et passage des valeures de bases.
				if (fStackWspType == null) {
					fStackWspType = new ArrayList();
				}
				// La vieille veut connaitre la nouvelle.
				fStackWspType.add(fWspType);
				// On a bien fabriqué une option
				fWspType = new WspOption(fWspType.fUpdtProvider);
				// Valeurs de base
				fWspType.fUri = atts.getValue("uri");
				fWspType.fTitle = atts.getValue("title");
				fWspType.fDescription = atts.getValue("description");
			}
		}

		@Override
		public void endPrefixMapping(String pPrefix) throws SAXException {
			// Suppression du mapping dans la liste des espaces de nom traversés
			for (Iterator iterator = fListPrefixesNs.iterator(); iterator.hasNext();) {
				String[] aCurrentPrefixNs = (String[]) iterator.next();
				if (aCurrentPrefixNs[0] == pPrefix) {
					iterator.remove();
				}
			}
		}

		@Override
		public void startPrefixMapping(String pPrefixe, String pUri) throws SAXException {
			if (fListPrefixesNs == null) {
				fListPrefixesNs = new ArrayList();
			}
			boolean aTrouve = false;
			for (int i = 0; i < fListPrefixesNs.size(); i++) {
				String[] aCurrentPrefixNs = (String[]) fListPrefixesNs.get(i);
				// A prefix that is declared again overwrites its URI instead of adding a second
				// entry.
				if (aCurrentPrefixNs[0] == pPrefixe) {
					aCurrentPrefixNs[1] = pUri;
					aTrouve = true;
					break;
				}
			}
			if (!aTrouve) {
				fListPrefixesNs.add(new String[] { pPrefixe, pUri });
			}
		}
	}

	/** Contient la définition du type de workspace déclaré par le concepteur. Ces informations vont être exposées dans l'admin. */
	public static class WspType {
		public static class SystemSpace {
			public String fSpace = null;
			public String fUpdateKey = null;
			public String fCurrentVersion = null;
			public String fLocalAutoUpdate = null;
			public boolean fStrictReload = false;
			public boolean fAutoDownload = true;
			public boolean fOptional = false;
			/** Gère l'optionalité suivant les options de l'atelier. TODO pas encore implémenter */
			public ArrayList fWspOptions = new ArrayList();

			protected void writeXml(IHXmlWriter pIXmlWriter, IUpdtProvider pUpdtProvider) throws Exception {
				pIXmlWriter.hWriteStartTag("systemSpace");

				pIXmlWriter.hWriteAttribut("space", fSpace);
				// Attributes are written only when they differ from the defaults applied on
				// parsing, so a save followed by a load gives the same values.
				if (fCurrentVersion != null) {
					pIXmlWriter.hWriteAttribut("currentVersion", fCurrentVersion);
				}
				if (fStrictReload) {
					pIXmlWriter.hWriteAttribut("strictReload", "true");
				}
				if (!fAutoDownload) {
					pIXmlWriter.hWriteAttribut("autoDownload", "false");
				}
				if (fLocalAutoUpdate != null) {
					pIXmlWriter.hWriteAttribut("localAutoUpdate", fLocalAutoUpdate);
				}
				if (fOptional) {
					pIXmlWriter.hWriteAttribut("optional", "true");
				}
				pIXmlWriter.hWriteEndOpenTag();
				pUpdtProvider.writeXml(fUpdateKey, pIXmlWriter);
				pIXmlWriter.hWriteCloseTag("systemSpace");
			}
		}

		/**
		 * Feuilles d'éditions qui vont être utilisée par le wsp.
		 */
		public static class EditionSheet {
			/** Pack d'installation */
			public String fPack = null;
			/** Xpi d'installation pour cette version */
			public String fXpi = null;
			public String fMinVersion = null;
			public String fMaxVersion = null;

			protected void writeXml(IHXmlWriter pIXmlWriter) throws Exception {
				pIXmlWriter.hWriteStartTag("editionSheet");

				pIXmlWriter.hWriteAttribut("pack", fPack);
				pIXmlWriter.hWriteAttribut("xpi", fXpi);
				if (fMinVersion != null) {
					pIXmlWriter.hWriteAttribut("minVersion", fMinVersion);
				}
				if (fMaxVersion != null) {
					pIXmlWriter.hWriteAttribut("maxVersion", fMaxVersion);
				}
				pIXmlWriter.hWriteEndEmptyTag();
			}
		}

		/** Les resources constituant ce workspace proviennent de ce endroit. */
		public IUpdtProvider fUpdtProvider = null;

		/** Code par defaut que l'on elui propose lors de sa création. L'administrateur peut le changer. */
		public String fDefaultCode = null;

		/** Adresse web du modèle */
		public String fUri = null;

		/** Indique le nom du wspType tel qu'il a été foruni par son créateur */
		public String fTitle = null;

		/** Description */
		public String fDescription = null;

		/** Clef permettant d'identifier l'atelier dans le réservoir de ressources. */
		public String fWspUpdateKey = null;

		/** Version de l'atelier actuellement. */
		public UpdtVersion fWspCurrentVersion = UpdtVersion.UNDEFINED_VERSION;

		/** Contient les switchs de configuration entre autre web. Cette configuration est propre au type. */
		public String fConfig = null;

		/** Mise à jour locale automatique isuue de cet atelier */
		public String fLocalAutoUpdate = null;

		/** Les espaces 'system' que doit intégrer l'atelier. I a besoin de tels espaces pour fonctionner. */
		public List fSystemSpaces = new ArrayList();
		/** Les feuilles préconnisées pour cette version */
		public List fEditionSheets = new ArrayList();

		/** List des XSsOverlay surchargeant les overlays de dossier des espaces systèmes */
		public List fOverlaysSs = null;

		/** Type d'option permettant d'améliorer cet atelier (on va dire que c'est des super blocs qui implémente des fonctionnalités complémentaires). */
		public List fOptions = null;

		/**
		 * The provider is required; it is used for writing resource definitions and for looking up
		 * updates.
		 */
		public WspType(IUpdtProvider pUpdtProvider) {
			fUpdtProvider = pUpdtProvider;
		}

		public void writeXml(IHXmlWriter pIXmlWriter) throws Exception {
			// The output order is attributes, config fragment, wspUpdate, system spaces, overlays,
			// options and edition sheets. Options are written through getTagRoot as wspOption
			// elements.
			pIXmlWriter.hWriteStartTag(getTagRoot());
			if (fDefaultCode != null) {
				pIXmlWriter.hWriteAttribut("defaultCode", fDefaultCode);
			}
			pIXmlWriter.hWriteAttribut("title", fTitle);
			pIXmlWriter.hWriteAttribut("description", fDescription);
			if (fUri != null) {
				pIXmlWriter.hWriteAttribut("uri", fUri);
			}
			pIXmlWriter.hWriteEndOpenTag();
			if (fConfig != null) {
				pIXmlWriter.hWriteXmlFragment(fConfig);
			}
			if (fWspUpdateKey != null) {
				pIXmlWriter.hWriteStartTag("wspUpdate");
				if (fWspCurrentVersion != null) {
					pIXmlWriter.hWriteAttribut("currentVersion", fWspCurrentVersion.toString());
				}
				if (this.fLocalAutoUpdate != null) {
					pIXmlWriter.hWriteAttribut("localAutoUpdate", this.fLocalAutoUpdate);
				}
				pIXmlWriter.hWriteEndOpenTag();
				fUpdtProvider.writeXml(fWspUpdateKey, pIXmlWriter);
				pIXmlWriter.hWriteCloseTag("wspUpdate");
			}
			for (int i = 0; i < fSystemSpaces.size(); i++) {
				SystemSpace aSystemSpace = (SystemSpace) fSystemSpaces.get(i);
				aSystemSpace.writeXml(pIXmlWriter, this.fUpdtProvider);
			}
			if (fOverlaysSs != null) {
				for (int i = 0; i < fOverlaysSs.size(); i++) {
					XSsOverlay aXSsOverlay = (XSsOverlay) fOverlaysSs.get(i);
					pIXmlWriter.hWriteStartTag("ssOverlay");
					pIXmlWriter.hWriteAttribut("space", aXSsOverlay.fSpaceSs);
					pIXmlWriter.hWriteAttribut("code", aXSsOverlay.fCodeeSs);
					pIXmlWriter.hWriteEndOpenTag();
					// Le content ne doit pas être serialisé
					pIXmlWriter.hWriteXmlFragment(aXSsOverlay.fContentOverlay);
					pIXmlWriter.hWriteCloseTag("ssOverlay");
				}
			}
			if (this.fOptions != null) {
				for (int i = 0; i < fOptions.size(); i++) {
					((WspType) fOptions.get(i)).writeXml(pIXmlWriter);
				}
			}
			for (int i = 0; i < fEditionSheets.size(); i++) {
				EditionSheet aEditionSheet = (EditionSheet) fEditionSheets.get(i);
				aEditionSheet.writeXml(pIXmlWriter);
			}
			pIXmlWriter.hWriteCloseTag(getTagRoot());
		}

		protected String getTagRoot() {
			return "wspType";
		}
	}

	/** Option d'amélioration sur un WspTYpe. */
	public static class WspOption extends WspType {
		public WspOption(IUpdtProvider pUpdtProvider) {
			super(pUpdtProvider);
		}

		protected String getTagRoot() {
			return "wspOption";
		}
	}

	@Override
	public IHWorkspace hGetWorkspace(String pWspId, boolean pLoad) throws Exception {
		WspHandler aWspHandler = wGetWspHandler(pWspId);
		if (aWspHandler == null) {
			return null;
		} else {
			if (pLoad) {
				return aWspHandler.getWsp();
			} else {
				// With pLoad false, a workspace that has never been loaded is not loaded. A
				// started one may still block while it is loading.
				return (aWspHandler.getStatus() != WspHandler.STATUS_NOTINIT) ? aWspHandler.getWsp() : null;
			}
		}
	}

	@Override
	public int hListWorkspaces(List ioCodeWsp) throws Exception {
		int aNb;
		synchronized (fListWsp) {
			aNb = fListWsp.size();
			for (int i = 0; i < aNb; i++) {
				ioCodeWsp.add(((WspHandler) fListWsp.get(i)).fCode);
			}
		}
		return aNb;
	}

	/**
	 * Initialise le repository et charge la liste des ateliers.
	 * 
	 * @param pTransfCachePath
	 *            dossier du cache de transformation. Si vide, un sous-dossier des données internes est utilisé.
	 */
	public final void wInit(String pRootInternDataPath, IUpdtMgr pUpdtMgr, String pFolderSsOfSsPath, String pDefaultFolderWspPath, String pTransfCachePath,
			boolean pModeAllItemsLoaded, boolean pCheckUpdateItems) throws Exception {
		// The modes and update manager must be set before xLoadWspList, because each handler's
		// constructor copies them.
		fModeAllItemsLoaded = pModeAllItemsLoaded;
		fCheckUpdateItems = pCheckUpdateItems;

		fUpdtMgr = pUpdtMgr;

		fItems = new XItemCache[sNbItemsInCache];
		// Initalisation des chemins générique du repository
		fRootInternData = new HSourceFs(null, pRootInternDataPath);
		fFolderSsOfSs = new HSourceFs(null, pFolderSsOfSsPath);
		fDefaultFolderWsp = new HSourceFs(null, pDefaultFolderWspPath);

		// Initialisation du cache de transformation
		if (pTransfCachePath != null && pTransfCachePath.length() > 0) {
			fTransfCache = new File(pTransfCachePath);
		} else {
			fTransfCache = new File(pRootInternDataPath, sTransformCachePath);
		}
		fTransfCache.mkdirs();

		xLoadWspList();
	}

	/**
	 * Retourne le wspHandler regardant le workspace de code indiqué. Non garantie que l'atelier soit chargé.
	 */
	public WspHandler wGetWspHandler(String pCodeWorkspace) {
		// Returns null during the window between xKill and xReload, when the list is null.
		if (fListWsp == null) {
			return null;
		}
		synchronized (fListWsp) {
			WspHandler curWspHandler;
			int aNbWsp = fListWsp.size();
			for (int i = 0; i < aNbWsp; i++) {
				curWspHandler = (WspHandler) fListWsp.get(i);
				if (curWspHandler.fCode.equals(pCodeWorkspace)) {
					return curWspHandler;
				}
			}
			return null;
		}
	}

	public IUpdtMgr wGetUpdtMgr() {
		return this.fUpdtMgr;
	}

	/**
	 * Vérifie si l'utilisateur peut visualiser cette branche
	 */
	public boolean hCheckRightAdminListWsp(IWUser pCurUser) {
		// The account "invite" is always allowed to see the list; any other account needs the
		// system admin right, and an exception while checking denies access.
		if (pCurUser.hGetAccount() == "invite") {
			return true;
		}
		try {
			return pCurUser.hHasRight(HRepositoryFsBase.sRightAdminSystem) != 0;
		} catch (Exception e) {
			HLogMgr.hPublishException(e);
			return false;
		}
	}

	/**
	 * L'ajout implique la sauvegarde de la liste des branches. Le wsptype doit être celui de la ressource d'update. Les overlays doivent déjà être ajouté s'il y en
	 * a. Si l'atelier ne peut être créé ou ne peut se charger alors on balance une exception.
	 * 
	 * @return null si un atelier de même code existe déjà.
	 */
	public WspHandler hCreateWsp(String pCodeWsp, String pContentPath, String pGenerationPath, InputStream pWspType, Map pMapWspUpdtRes) throws Exception {
		WspHandler aNWspHandler = null;
		// An empty or null code is rejected; an existing code returns null without any change.
		if (pCodeWsp == null || pCodeWsp.length() == 0) {
			throw HLogMgr.hNewException(new StringBuffer("Code non autorisé : '").append(pCodeWsp).append("'").toString());
		}
		// The list lock is held for the whole creation, so the duplicate check and the
		// registration are atomic, even with file I/O in between.
		synchronized (fListWsp) {
			int aNbWsp = fListWsp.size();
			for (int i = 0; i < aNbWsp; i++) {
				if (((WspHandler) fListWsp.get(i)).fCode.equals(pCodeWsp)) {
					return null;
				}
			}

			String aContentPath = pContentPath;
			String aGenerationPath = pGenerationPath;
			IHSource aRootSource = fDefaultFolderWsp.hFindSource(pCodeWsp);
			// Path defaults: if both paths are empty, the content and generations subfolders of
			// <default folder>/<code> are used. If only content is empty, the given generation
			// path is kept. If only generations is empty, the default generations folder is used.
			if (aContentPath == null || aContentPath.length() == 0) {
				if (aGenerationPath != null && aGenerationPath.length() != 0) {
					aContentPath = aRootSource.hFindSource(HRepositoryFs2.sNameFolderContent).hGetUrlFileFormat();
				} else {
					aContentPath = aRootSource.hFindSource(HRepositoryFs2.sNameFolderContent).hGetUrlFileFormat();
					aGenerationPath = aRootSource.hFindSource(HRepositoryFs2.sNameFolderGen).hGetUrlFileFormat();
				}
			} else {
				if (aGenerationPath == null || aGenerationPath.length() == 0) {
					aGenerationPath = aRootSource.hFindSource(HRepositoryFs2.sNameFolderGen).hGetUrlFileFormat();
				}
			}

			File aContentPathDir = new File(aContentPath);
			File aGeneationPathDir = new File(aGenerationPath);
			// When content and generations resolve to the same folder, each gets its own
			// subfolder. For example, "/d/w1" for both becomes "/d/w1/sources" and
			// "/d/w1/generations".
			if (aContentPathDir.equals(aGeneationPathDir)) {
				aContentPath = new File(aContentPathDir, sNameFolderContent).getCanonicalPath();
				aGenerationPath = new File(aGeneationPathDir, sNameFolderGen).getCanonicalPath();
			} else {
				// Complication des atelier alternate. On essaye de limiter au maximum les activités conjointes entre les 2 dossiers. La complication est de ne pas
				// remonter l'un dans l'autre ou d'être dans des dossiers de même nom.
				aContentPath = aContentPathDir.getCanonicalPath();
				aGenerationPath = aGeneationPathDir.getCanonicalPath();
				// Nested folders are refused, but siblings that only share a name prefix are
				// allowed. For example, "/a/b" with "/a/b/c" has its last separator at 2 and 4 and
				// is rejected. "/a/b" with "/a/bc" has its last separator at 2 in both and is
				// accepted.
				if ((aContentPath.startsWith(aGenerationPath) || aGenerationPath.startsWith(aContentPath))
						&& (aContentPath.lastIndexOf(File.separator) != aGenerationPath.lastIndexOf(File.separator))) {
					throw HLogMgr
							.hNewException(new StringBuffer(
									"Impossible de créer un atelier dont les générations et les contenus sont stockés dans des répertoires imbriqués : '").append(
									aContentPath).append("' et '").append(aGenerationPath).append("'.").toString());
				}
			}
			aNWspHandler = new WspHandler(pCodeWsp);
			aNWspHandler.fTypeContent = "fs";
			aNWspHandler.fPathContent = aContentPath;
			aNWspHandler.fPathGeneration = aGenerationPath;
			aNWspHandler.fUpdtMgrMapRes = pMapWspUpdtRes;

			aNWspHandler.xInitWspHandler();
			// On ne peut ni charger ni encore moins sauvegarder un atelier qui ne possède pas de type d'atelier. Même si avec la création ici on sait se que l'on
			// sauvegarde on va assurer un maximum la cohérence du système.
			WspType aNWspType = null;
			// Without a given type, the .wspmeta file already present in the content folder is
			// read; parsing throws if it is missing.
			if (pWspType != null) {
				aNWspType = aNWspHandler.xLoadWspType(new HSourceOneShot(pWspType));
			} else {
				aNWspType = aNWspHandler.xLoadWspType(aNWspHandler.fPathWspType);
			}
			aNWspHandler.xSaveWspType(aNWspType);
			// TODO il faudra déclencher une opération de chargement. Mais faut il la déclencher tout de suite, alors que j'ai récupéré la liste des fichiers
			// d'initialisation ? Si je pose en attribut de chaque atelier l'analyse des propriétés alors non. Sinon, je vais avor des éléments qui ne vont pas
			// être cohérents
			// car je n'aurai pas totalement construit ce sont les fichiers d'initialistaion des ateliers.
			fListWsp.add(aNWspHandler);
			xSaveWspList();
		}
		return aNWspHandler;
	}

	/**
	 * Charge le fichier de définition du WspType, soit depuis le dossier par défaut de l'atelier de code pCodeWsp, soit à partir de l'emplacement physique
	 * désigné par pCheminDossierWsp. Retourne null si rien trouvé.
	 */
	public WspType hLookForWspType(String pCodeWsp, String pCheminDossierWsp) throws Exception {
		String aContentPath;
		IHSource aPathWspType;
		if (pCheminDossierWsp != null && pCheminDossierWsp.length() != 0) {
			aContentPath = pCheminDossierWsp;
			IHSource aRootSource = new HSourceFs(null, aContentPath);
			aPathWspType = aRootSource.hFindSource(fNameFileWspMeta);
		} else {
			aContentPath = fDefaultFolderWsp.hFindSource(pCodeWsp).hFindSource(sNameFolderContent).hGetUrlFileFormat();
			aPathWspType = fDefaultFolderWsp.hFindSource(pCodeWsp).hFindSource(sNameFolderContent).hFindSource(fNameFileWspMeta);
		}

		WspType aNWspType = null;
		// 1 : la source est un fichier existant.
		if (aPathWspType.hGetStatus() == 1) {
			try {
				aNWspType = new WspType(fUpdtMgr.createAnonymousProvider(new java.io.File(aContentPath).toURL()));
				xParseWspType(aPathWspType, aNWspType);
			} catch (Exception e) {
			}
		}
		return aNWspType;
	}

	/**
	 * Lit la définition du type de workspace et remplit l'objet fourni. Génère une exception si aucun parsing n'est possible. L'object doit être initialisé
	 * avec un implémentation du provider.
	 */
	protected void xParseWspType(IHSourceElem pWspType, WspType ioWspType) throws Exception, IOException, SAXException {
		// On saisit un lecteur xml depuis le pool.
		XMLReader aXmlReader = HPoolXmlReader.hGet().hGetXmlReader(false, false);
		try {
			WspTypeContentHandler aContentHandler = new WspTypeContentHandler(aXmlReader, ioWspType);
			aXmlReader.setContentHandler(aContentHandler);
			InputStream aWspTypeIStream = pWspType.hGetInputStream();
			// A missing stream is reported with the source location. The pooled reader is given
			// back in every case.
			if (aWspTypeIStream == null) {
				throw HLogMgr.hNewException(new StringBuffer("Fichier de définition de l'atelier '").append(pWspType.hGetUrlFileFormat()).append("' est introuable.").toString());
			}
			aXmlReader.parse(new InputSource(aWspTypeIStream));
		} finally {
			HPoolXmlReader.hGet().hFreeXmlReader(aXmlReader);
		}
	}

	public void hSaveListUsersWsp(String pCodeWsp, InputStream pListUsersWspXml) throws Exception {
		// pCodeWsp must name a registered workspace, because a null handler is dereferenced.
		WspHandler aWspHandler = wGetWspHandler(pCodeWsp);
		aWspHandler.xUpdateListUsers(pListUsersWspXml);
		synchronized (fListWsp) {
			xSaveWspList();
		}
	}

	/**
	 * Retire une branche. L'enlvement implique la sauvegarde de la liste des branches.
	 */
	public boolean hRemoveWsp(String pCodeWsp, boolean pDeleteContent, boolean pDeleteGenerations) throws Exception {
		synchronized (fListWsp) {
			int aNbWsp = fListWsp.size();
			WspHandler curWspHandler;
			for (int i = 0; i < aNbWsp; i++) {
				curWspHandler = (WspHandler) fListWsp.get(i);
				if (curWspHandler.fCode.equals(pCodeWsp)) {
					// Décompte les fichiers chargés en mémoire
					if (curWspHandler.fStatusWsp == WspHandler.STATUS_NOTINIT) {
						curWspHandler.xInitWspHandler();// Réinitialisation des fichiers concernés
					} else {
						xRemoveWsp(curWspHandler.fWsp);
					}
					// Suppression physique des fichiers concernés
					if (pDeleteContent) {
						curWspHandler.fRootWsp.hRemove();
					}
					if (pDeleteGenerations) {
						curWspHandler.fFolderGeneration.hRemove();
					}
					// Suppression du dossier parent s'il est vide
					if (pDeleteContent && pDeleteGenerations) {
						IHSource aIHSource = curWspHandler.fRootWsp.hFindSource("..");
						List ioListChildren = new ArrayList();
						aIHSource.hListSourceChilds(ioListChildren);
						if (ioListChildren.size() == 0) {
							aIHSource.hRemove();
						}
					}

					// Nettoie l'atelier de la liste des ateliers
					fListWsp.remove(i);
					xSaveWspList();
					return true;
				}
			}
			return false;
		}
	}

	public WspHandler[] wListWsp() {
		synchronized (fListWsp) {
			return (WspHandler[]) fListWsp.toArray(new WspHandler[fListWsp.size()]);
		}
	}

	/** Charge la liste des ateliers à partir des données de base */
	protected final void xLoadWspList() throws Exception {
		InputStream aWspListFile = fRootInternData.hFindElemByPath(sWspListPath).hGetInputStream();
		// Without a list file the repository starts with no workspaces. Every handler starts as
		// NOTINIT and is loaded on first use.
		if (aWspListFile != null) {
			XMLReader aXmlReader = HPoolXmlReader.hGet().hGetXmlReader(false, false);
			try {
				WspListDefContentHandler aXmlListDefHandler = new WspListDefContentHandler(this);
				aXmlReader.setContentHandler(aXmlListDefHandler);
				aXmlReader.parse(new InputSource(aWspListFile));
			} finally {
				aWspListFile.close();
				HPoolXmlReader.hGet().hFreeXmlReader(aXmlReader);
			}
		}
	}

	/**
	 * Décharge les ateliers chargés et en informe les listeners.
	 */
	public synchronized void wUnload() throws Exception {
		synchronized (fListWsp) {
			// Workspaces are unloaded and listeners told, but the handlers stay listed.
			WspHandler aCurWspHandler = null;
			for (int i = 0; i < fListWsp.size(); i++) {
				aCurWspHandler = (WspHandler) fListWsp.get(i);
				HWorkspaceFs aCurWorkspace = aCurWspHandler.fWsp;
				if (aCurWorkspace != null) {
					aCurWorkspace.wUnload();
					for (int j = 0; j < fReposListeners.size(); j++) {
						((IReposListener) fReposListeners.get(j)).wspRemoved(aCurWorkspace);
					}
				}
			}
		}
	}

	/**
	 * Persiste les données sur disque.
	 */
	protected final void xSaveWspList() throws Exception {
		OutputStream aWspListFileOStream = fRootInternData.hFindElemByPath(sWspListPath).hGetOutputStream();
		OutputStreamWriter aWriterListWsp = new OutputStreamWriter(aWspListFileOStream, "UTF-8");
		IHXmlWriter iXmlWriter = new HXmlWriterIO(aWriterListWsp);
		try {
			iXmlWriter.hWriteHeaderXml("UTF-8");
			iXmlWriter.hWriteOpenTag("wspList");
			synchronized (fListWsp) {
				for (int i = 0; i < fListWsp.size(); i++) {
					WspHandler aCurWspHandler = (WspHandler) fListWsp.get(i);
					iXmlWriter.hWriteStartTag("wsp");
					iXmlWriter.hWriteAttribut("code", aCurWspHandler.fCode);
					iXmlWriter.hWriteEndOpenTag();
					iXmlWriter.hWriteStartTag("content");
					iXmlWriter.hWriteAttribut("type", aCurWspHandler.fTypeContent);
					iXmlWriter.hWriteAttribut("path", aCurWspHandler.fPathContent);
					iXmlWriter.hWriteEndEmptyTag();

					iXmlWriter.hWriteStartTag("generations");
					iXmlWriter.hWriteAttribut("path", aCurWspHandler.fPathGeneration);
					iXmlWriter.hWriteEndEmptyTag();

					// A folder path wins over a key map, matching the priority used when loading.
					if (aCurWspHandler.fUpdtMgrPath != null) {
						iXmlWriter.hWriteStartTag("updatemanager");
						iXmlWriter.hWriteAttribut("path", aCurWspHandler.fUpdtMgrPath);
						iXmlWriter.hWriteEndEmptyTag();
					} else if (aCurWspHandler.fUpdtMgrMapRes != null) {
						iXmlWriter.hWriteOpenTag("updatemanager");
						Map.Entry aCurMapEntry;
						for (Iterator iWspKeyPath = aCurWspHandler.fUpdtMgrMapRes.entrySet().iterator(); iWspKeyPath.hasNext();) {
							aCurMapEntry = (Map.Entry) iWspKeyPath.next();
							iXmlWriter.hWriteStartTag("keyRes");
							iXmlWriter.hWriteAttribut("key", (String) aCurMapEntry.getKey());
							iXmlWriter.hWriteAttribut("path", ((java.io.File) aCurMapEntry.getValue()).getAbsolutePath());
							iXmlWriter.hWriteEndEmptyTag();
						}
						iXmlWriter.hWriteCloseTag("updatemanager");
					}
					wWriteWspListAccess(iXmlWriter, aCurWspHandler.fActorMgr);
					iXmlWriter.hWriteCloseTag("wsp");
				}
			}
			iXmlWriter.hWriteCloseTag("wspList");
		} finally {
			iXmlWriter.hClose();
		}
	}

	/** Ecrit les droits des utilisateurs. */
	public void wWriteWspListAccess(IHXmlWriter pIWriter, IHActorMgr pActorMgr) throws Exception {
		if (pActorMgr == null) {
			return;
		} else {
			pIWriter.hWriteOpenTag("access");
			int aNbRoles = pActorMgr.hGetRoles().size();
			for (Iterator aUsers = pActorMgr.hGetUsers(); aUsers.hasNext();) {
				String aUserAccount = (String) aUsers.next();
				List aRolesByUser = pActorMgr.hGetRolesByUser(aUserAccount);
				if (aRolesByUser.size() <= 0) {
					continue;
				}
				pIWriter.hWriteStartTag("user");
				pIWriter.hWriteAttribut("account", aUserAccount);
				// The rights attribute is left out when the user holds as many roles as are
				// registered; only the counts are compared, not the role names. On reading, a user
				// without a rights attribute gets the full default set, including AdminWsp.
				if (aRolesByUser.size() != aNbRoles) {
					// Ecriture des droits
					StringBuffer aRoles = new StringBuffer(aRolesByUser.size() * 12);
					aRoles.append((String) aRolesByUser.get(0));
					for (int iRole = 1; iRole < aRolesByUser.size(); iRole++) {
						aRoles.append(' ');
						aRoles.append((String) aRolesByUser.get(iRole));
					}
					pIWriter.hWriteAttribut("rights", aRoles.toString());
				}
				pIWriter.hWriteEndEmptyTag();
			}
			pIWriter.hWriteCloseTag("access");
		}
	}

	public IHSource wGetDefaultFolderWsp() {
		return fDefaultFolderWsp;
	}

	/** Décrit un update pour le moment venu pour ce system space. */
	public static class Update {
		/** Origine si cet update est proposé dans un upgrade entre 2 versions. */
		protected UpdtVersion fOldVersion = null;
		protected IUpdtRes fRes = null;
		protected WspType fWspType = null;
		protected WspType.SystemSpace fSystemSpace = null;

		public Update(UpdtVersion pOldVersion, IUpdtRes pRes, WspType pWspType, WspType.SystemSpace pSystemSpace) {
			fOldVersion = pOldVersion;
			fRes = pRes;
			fWspType = pWspType;
			fSystemSpace = pSystemSpace;
		}

		/** Version d'origine. La version de destination représente l'upadte de la ressrouce. */
		public UpdtVersion getOldVersion() {
			return fOldVersion;
		}

		/** Updte de la ressource. */
		public IUpdtRes getNewRes() {
			return fRes;
		}

		/** System space porteur de cette ressource. */
		public WspType.SystemSpace getSystemSpace() {
			return fSystemSpace;
		}

		/** Description des différents contenus. Il s'agit d'une list d'objet UpdtDescription. */
		public List listDescriptionUpdate() {
			return fRes.listDescriptionSince(fOldVersion);
		}

		public String getTitleRes() {
			if (fRes instanceof UpdtRes) {
				return fRes.getTitleRes();
			} else {
				return fWspType.fUpdtProvider.getTitleRes(fRes.getKey());
			}
		}
	}

	public synchronized void hInstallResFromJar(InputStream pIResJarIStream, int pBufSize, boolean pRemoveAtInstallSuccess, boolean pKeepOldResJar, boolean pOverrideResJar) throws Exception {
		// The manager is captured before xKill. The workspace list is rebuilt from disk in
		// finally, even if installation fails, which leaves every handler NOTINIT.
		IUpdtMgr aUpdtMgr = fUpdtMgr;
		xKill();
		try {
			aUpdtMgr.installResFromJar(pIResJarIStream, pBufSize, pRemoveAtInstallSuccess, pKeepOldResJar, pOverrideResJar);
		} finally {
			xReload();
		}
	}

	public synchronized void hInstallResFromJar(java.io.File pResJarPathFile, boolean pRemoveAtInstallSuccess, boolean pKeepOldResJar, boolean pOverrideResJar) throws Exception {
		IUpdtMgr aUpdtMgr = fUpdtMgr;
		xKill();
		try {
			aUpdtMgr.installResFromJar(pResJarPathFile, pRemoveAtInstallSuccess, pKeepOldResJar, pOverrideResJar);
		} finally {
			xReload();
		}
	}

	public final void xKill() throws Exception {
		// On jette tout
		fItems = null;
		fListWsp = null;
	}

	public final void xReload() throws Exception {
		fItems = new XItemCache[sNbItemsInCache];
		fListWsp = new ArrayList();
		// Rechargement de la liste des ateliers
		xLoadWspList();
	}
}
