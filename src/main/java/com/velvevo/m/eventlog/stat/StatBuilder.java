/*
 * Builds statistics from event logs and manages the stored result files. updateStats lists log
 * files through the EventLogRecorder, starting after the last processed log, and parses each with
 * a SAX handler that receives this builder and calls back xTreatStatEntry. xTreatStatEntry sends
 * each entry to every loaded StatDef through the shared PeriodMgr and StatMgr caches. The path of
 * the last parsed log is saved to lastlog.txt, and both caches are cleared at the end.
 * setFolderInternalData and setFolderStats must be called before updateStats, because they define
 * the save file and the results root. Stored stat files are found by chaining iterators, where
 * each level pulls folders from its parent.
 */
package com.velvevo.m.eventlog.stat;

import com.velvevo.m.eventlog.stat.core.Base;
import com.velvevo.m.eventlog.stat.core.BaseDef;
import com.velvevo.m.eventlog.stat.core.EventLog2StatEntry;
import com.velvevo.m.eventlog.stat.core.Period;
import com.velvevo.m.eventlog.stat.core.PeriodMgr;
import com.velvevo.m.eventlog.stat.core.Stat;
import com.velvevo.m.eventlog.stat.core.StatDef;
import com.velvevo.m.eventlog.stat.core.StatDefContentHandler;
import com.velvevo.m.eventlog.stat.core.StatEntry;
import com.velvevo.m.eventlog.stat.core.StatMgr;
import com.velvevo.m.eventlog.stat.viewer.StatViewer;
import com.velvevo.s.eventlog.EventLogRecorder;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Construit les stats à partir des logs d'événements. Les résultats sont stockés sous
 * results/périodes/bases/fichiers de stat.
 */
public class StatBuilder {

	/** Chemin du fichier XML contenant, la définition des stats. */
	protected File fFileStatDefs = null;
	/** Dossier des résultats de stats. */
	protected File fFolderStats = null;
	/**
	 * Dossier des données propres au constructeur de stat, ici la sauvegarde du dernier log exploité
	 * dans lastlog.txt.
	 */
	protected File fFolderInternalData = null;
	/** Enregistreur des logs d'événements. */
	protected EventLogRecorder fLogRecorder = null;
	/** Les gestionnaires de champs, par code. */
	protected Map fListFieldMgr = new HashMap();
	/** La liste des statsDef. */
	protected List fListStatDefs = new ArrayList();
	/** Dernier log exploité. */
	protected File fLastLog = null;
	/** Fichier de sauvegarde du chemin du dernier log exploité. */
	protected File fSaveFile = null;
	/** Le gestionnaire des périodes de stats. */
	protected PeriodMgr fPeriodMgr = new PeriodMgr();
	/** Le gestionnaire de stats. */
	protected StatMgr fStatMgr = new StatMgr(null);
	/** Le visualiseur des stats. */
	protected StatViewer fStatViewer = new StatViewer(this);
	protected long fFirstEntry = Long.MAX_VALUE;
	protected long fLastEntry = Long.MIN_VALUE;
	/** Nombre d'entrées traitées depuis le début de l'analyse du log en cours. */
	protected int fCountEntries = 0;
	/** Nombre d'entrées à ignorer, déjà traitées par une analyse précédente du même log. */
	protected int fSkipEntries = 0;

	/** Charge les définitions de stats depuis le fichier XML, puis lance les réanalyses demandées. */
	public synchronized void loadStatDefs() throws Exception {
		// Clearing first means a reload keeps no definition from the previous parse of the file.
		fListStatDefs.clear();
		// Analyse du fichier des def de stat en s'occupant des réanalyses voulues.
		SAXParser vParser = new SAXParser();
		StatDefContentHandler vContentHandler = new StatDefContentHandler(this);
		vParser.setContentHandler(vContentHandler);
		InputSource vInputSrc = new InputSource(new BufferedInputStream(new FileInputStream(fFileStatDefs)));
		// The system id lets the parser resolve relative references against the location of the
		// definitions file.
		vInputSrc.setSystemId(fFileStatDefs.getAbsolutePath());
		vParser.parse(vInputSrc);
		// A reanalysis runs only when the handler reports definitions to reanalyse, starting from
		// the time the handler gives.
		if (vContentHandler.getStatDefToReanalyse() != null) {
			reAnalyseSince(vContentHandler.getStartForReanalyse(), vContentHandler.getStatDefToReanalyse());
		}
	}

	/** Permet de démarrer une batterie de calculs de stats (recherche des logs et calculs). */
	public synchronized void updateStats(boolean pForceLastLogs) throws Exception {
		// lastlog.txt is read only when no last log is held in memory, for example on the first
		// call. fSaveFile exists only after setFolderInternalData. If reading fails, the error is
		// published and fLastLog stays null, which leads to the reset branch below.
		if (fLastLog == null && fSaveFile.exists()) {
			try {
				String vLastLog = HStream.hGetString(new InputStreamReader(new FileInputStream(fSaveFile)));
				fLastLog = new File(vLastLog);
			} catch (Exception e) {
				HLogMgr.hPublishException(e, "Echec à la récupération du dernier log exploité.");
			}
		}
		List vListLogs = null;
		int vFirstFileLog = 0;
		// With no known last log, the results folder is archived and only logs from the last
		// 86400000 ms (24 hours) are listed.
		if (fLastLog == null) {
			resetStats();
			vListLogs = fLogRecorder.listFilesSince(System.currentTimeMillis() - 86400000, // 24 * 60 * 60 * 1000
			pForceLastLogs);
		} else {
			// If the list starts with the last processed log, that file is skipped by starting at
			// index 1. If the list starts with another file, the stats are reset and every listed
			// file is parsed from index 0. An empty list also sets index 1, so nothing is parsed.
			vListLogs = fLogRecorder.listFilesSince(fLastLog, pForceLastLogs);
			if (vListLogs.size() > 0 && !((File) vListLogs.get(0)).equals(fLastLog)) { // Le dernier log exploité n'est plus en tête
				resetStats();
			} else {
				vFirstFileLog = 1;
			}
		}
		// If nothing is parsed or parsing fails, fLastLog stays null, so the next call reads
		// lastlog.txt again.
		fLastLog = null; // En cas de pb
		if (vListLogs.size() > vFirstFileLog) {
			try {
				XMLReader vParser = new SAXParser();
				vParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				vParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				vParser.setContentHandler(new EventLog2StatEntry(this));
				for (int i = vFirstFileLog; i < vListLogs.size(); i++) {
					// After the loop, fLastLog holds the last listed file, and that is the path
					// saved below.
					fLastLog = (File) vListLogs.get(i);
					// Both counters are per file, so a retry can only skip entries of the file
					// being parsed.
					fCountEntries = 0;
					fSkipEntries = 0;
					try {
						vParser.parse(fLastLog.getAbsolutePath());
					} catch (SAXParseException e) {
						// Log non terminé : on le ferme puis on réessaie.
						try {
							// A log that is still being written lacks its closing tag; "</logs>"
							// is appended to the file itself and parsing is retried once. The
							// entries already treated by the failed parse are skipped by the retry.
							FileOutputStream vFout = new FileOutputStream(fLastLog, true);
							vFout.write("</logs>".getBytes());
							vFout.close();
							// Example: the first parse treats 120 entries and then fails.
							// fSkipEntries becomes 120, so the retry drops its first 120 entries
							// and counting resumes at 121. If the retry also fails, a warning is
							// published and the loop moves on to the next file.
							fSkipEntries = fCountEntries;
							vParser.parse(fLastLog.getAbsolutePath());
						} catch (SAXParseException ee) {
							HLogMgr.hPublishException(ee, new StringBuffer().append("Echec au parsing du fichier log : ").append(fLastLog.getAbsolutePath())
									.toString(), "Warning");
						}
					}
				}
				// lastlog.txt is overwritten only after every listed file is handled, so a failure
				// before this point keeps the previous saved path.
				Writer vWriter = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(fSaveFile)));
				try {
					vWriter.write(fLastLog.getCanonicalPath());
				} finally {
					vWriter.close();
				}
				// The cache is saved with the timestamp of the first file parsed in this run,
				// taken from its file by the recorder.
				fStatMgr.saveCache(fLogRecorder.getTimestampFromFile((File) vListLogs.get(vFirstFileLog)));
			} catch (Exception e) {
				// The in-memory last log is dropped before rethrowing, so the next call restarts
				// from lastlog.txt.
				fLastLog = null;
				throw e;
			} finally {
				// Both caches are cleared on success and on failure, so the next run starts from
				// the stored files.
				fStatMgr.clearCache();
				fPeriodMgr.clearCache();
			}
		}
	}

	/**
	 * Returns true when at least one stored file matches, even if some deletions fail, because the
	 * result of delete is not checked. The stat cache is cleared before any file is removed.
	 */
	public synchronized boolean deleteStats(String pCdStatDef, PeriodType pPeriodType, long pMinTime, long pMaxTime, String[] pCdBases, String[] pBaseValues, boolean pSubBases)
			throws Exception {
		List vList = lookForStoredStats(pCdStatDef, pPeriodType, pMinTime, pMaxTime, pCdBases, pBaseValues, pSubBases);
		if (vList.size() > 0) {
			fStatMgr.clearCache();
			for (int i = 0; i < vList.size(); i++) {
				File vFile = (File) vList.get(i);
				vFile.delete();
			}
			// Suppression des dossiers parents devenus vides.
			for (int i = 0; i < vList.size(); i++) {
				// File.delete removes only empty folders, so the climb stops at the first folder
				// that still holds something, or at the results root.
				File vFile = ((File) vList.get(i)).getParentFile();
				while (!vFile.equals(fStatMgr.fRootStats) && vFile.delete()) {
					vFile = vFile.getParentFile();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds the chain root, then period, then base, then stat code. At each level a null or empty
	 * argument selects the variant that takes every entry. Files are collected until the last
	 * iterator returns null.
	 */
	protected List lookForStoredStats(String pCdStatDef, PeriodType pPeriodType, long pMinTime, long pMaxTime, String[] pCdBases, String[] pBaseValues, boolean pSubBases)
			throws Exception {
		List vList = new ArrayList();

		StoredStatIterator vIt = new RootIterator(fStatMgr.fRootStats);
		if (pPeriodType == null) {
			vIt = new PeriodAllIterator(vIt);
		} else {
			vIt = new PeriodIterator(vIt, pPeriodType, pMinTime, pMaxTime);
		}
		if (pCdBases == null || pCdBases.length == 0) {
			vIt = new BaseAllIterator(vIt);
		} else {
			vIt = new BaseIterator(vIt, pCdBases, pBaseValues, pSubBases);
		}
		if (pCdStatDef == null || pCdStatDef.length() == 0) {
			vIt = new CdStatAllIterator(vIt);
		} else {
			vIt = new CdStatIterator(vIt, pCdStatDef);
		}
		File vFile = vIt.nextFile();
		while (vFile != null) {
			vList.add(vFile);
			vFile = vIt.nextFile();
		}
		return vList;
	}

	public void resetStats() {
		// Only a non-empty results folder is archived. It is renamed to a sibling named result_
		// followed by the time down to milliseconds, then recreated empty at the same path.
		if (fStatMgr.fRootStats.list().length > 0) {
			SimpleDateFormat vFormat = new SimpleDateFormat("'result_'yyyy.MM.dd.HH.mm.ss.SSS");
			String vNameBackUp = vFormat.format(new java.util.Date());
			fStatMgr.fRootStats.renameTo(new File(fStatMgr.fRootStats.getParentFile(), vNameBackUp));
			fStatMgr.fRootStats.mkdirs();
		}
	}

	/**
	 * Traite un StatEntry issu de l'analyse des logs pour chaque définition de stat.
	 */
	public void xTreatStatEntry(StatEntry pEntry) {
		// Skipped entries are not counted, so fCountEntries keeps counting from where the failed
		// parse stopped.
		if (fSkipEntries > 0) {
			fSkipEntries--;
			return;
		}
		fCountEntries++;
		for (int i = 0; i < fListStatDefs.size(); i++) {
			StatDef vStatDef = (StatDef) fListStatDefs.get(i);
			try {
				// A null filter keeps every entry. An exception for one definition is published
				// and the loop goes on with the next definition.
				if (vStatDef.getFilter() == null || vStatDef.getFilter().eval(pEntry)) {
					if (vStatDef.getBaseDefs() != null) {
						List vBases = null;
						// Each BaseDef receives the list built so far (null for the first one) and
						// returns the next list. A final null list means the entry updates no stat
						// of this definition.
						for (int j = 0; j < vStatDef.getBaseDefs().size(); j++) {
							BaseDef vBase = (BaseDef) vStatDef.getBaseDefs().get(j);
							vBases = vBase.createBases(pEntry, vBases);
						}
						if (vBases != null) {
							for (int j = 0; j < vBases.size(); j++) {
								Base vBase = (Base) vBases.get(j);
								for (int k = 0; k < vStatDef.getPeriodTypes().size(); k++) {
									// One stat is updated per base and per period type. Example: 2
									// bases and 3 period types give 6 treatEntry calls for one
									// entry.
									Period vPeriod = fPeriodMgr.getPeriod((PeriodType) vStatDef.getPeriodTypes().get(k), pEntry.getTimeStamp(), true);
									Stat vStat = fStatMgr.getStatWithBase(vStatDef, vBase, vPeriod);
									vStat.treatEntry(pEntry);
								}
							}
						}
					} else {
						// Without base definitions, one stat is updated per period type.
						for (int k = 0; k < vStatDef.getPeriodTypes().size(); k++) {
							Period vPeriod = fPeriodMgr.getPeriod((PeriodType) vStatDef.getPeriodTypes().get(k), pEntry.getTimeStamp(), true);
							Stat vStat = fStatMgr.getStatNoBase(vStatDef, vPeriod);
							vStat.treatEntry(pEntry);
						}
					}
				}
			} catch (Exception e) {
				HLogMgr.hPublishException(e, "Echec au traitement d'une entrée de stat.");
			}
		}
	}

	/** Réanalyse non implémentée. */
	public synchronized void reAnalyseSince(long pStart, List pStatDefs) {
	}

	// **************************************************************************//
	// *************** SET-GET
	// **************************************************************************//
	/**
	 * Dossier des données internes.
	 */
	public File getFolderInternalData() {
		return fFolderInternalData;
	}

	/** Fichier de déclaration des stats */
	public File getFileStatDefs() {
		return fFileStatDefs;
	}

	public File getFolderStats() {
		return fFolderStats;
	}

	public EventLogRecorder getLogRecorder() {
		return fLogRecorder;
	}

	public void setFolderInternalData(File pFile) {
		// Creates the folder and fixes lastlog.txt inside it as the save file read and written by
		// updateStats.
		fFolderInternalData = pFile;
		fFolderInternalData.mkdirs();
		fSaveFile = new File(fFolderInternalData, "lastlog.txt");
	}

	public void setFileStatDefs(File pFile) {
		fFileStatDefs = pFile;
	}

	public void setFolderStats(File pFile) {
		fFolderStats = pFile;
		// Results are stored in a results subfolder, and that subfolder is the root used by
		// resetStats, deleteStats and the iterators.
		fStatMgr.fRootStats = new File(fFolderStats, "results");
		fStatMgr.fRootStats.mkdirs();
	}

	/** Retourne le gestionnaire de champ associé au code. */
	public IFieldMgr getFieldMgr(String pCdFieldMgr) {
		return (IFieldMgr) fListFieldMgr.get(pCdFieldMgr);
	}

	public void addFieldMgr(IFieldMgr pFieldMgr) throws Exception {
		// On a duplicate code, the exception is published rather than thrown, and the manager
		// registered first is kept.
		if (fListFieldMgr.containsKey(pFieldMgr.getCodeFieldMgr())) {
			HLogMgr.hPublishException(new StringBuffer().append("Le code '").append(pFieldMgr.getCodeFieldMgr()).append("' est déjà déclaré dans le StatBuilder.")
					.toString());
		} else {
			fListFieldMgr.put(pFieldMgr.getCodeFieldMgr(), pFieldMgr);
		}
	}

	public void setLogRecorder(EventLogRecorder pRecorder) {
		fLogRecorder = pRecorder;
	}

	/**
	 * Ajoute une définition de stat gérée par le StatBuilder.
	 */
	public void xAddStatDef(StatDef pStatDef) {
		fListStatDefs.add(pStatDef);
	}

	/**
	 * Retourne la définition de stat du code donné, ou null.
	 */
	public StatDef xGetStatDef(String pCdStatDef) {
		// Linear search that returns the first definition whose code matches.
		for (int i = 0; i < fListStatDefs.size(); i++) {
			StatDef vStatDef = (StatDef) fListStatDefs.get(i);
			if (vStatDef.getCode().equals(pCdStatDef)) {
				return vStatDef;
			}
		}
		return null;
	}

	public File xGetRootStats() {
		return fStatMgr.fRootStats;
	}

	public StatViewer getStatViewer() {
		return fStatViewer;
	}

	/**
	 * Each level asks fParentIterator for the next folder and looks inside it. A null from
	 * nextFile means the level has nothing left.
	 */
	static abstract class StoredStatIterator {
		StoredStatIterator fParentIterator;

		StoredStatIterator(StoredStatIterator pParent) {
			fParentIterator = pParent;
		}

		abstract File nextFile();
	}

	static class RootIterator extends StoredStatIterator {
		File fRootFile;
		File fCurrentFile;

		RootIterator(File pRoot) {
			super(null);
			fRootFile = pRoot;
		}

		File nextFile() {
			// Returns the root once and then null. A further call would return the root again.
			if (fCurrentFile == fRootFile) {
				fCurrentFile = null;
			} else {
				fCurrentFile = fRootFile;
			}
			return fCurrentFile;
		}
	}

	static class PeriodIterator extends StoredStatIterator {
		PeriodType fPeriodType;
		long fMinTime;
		long fMaxTime;

		PeriodIterator(StoredStatIterator pParent, PeriodType pPeriodType, long pMinTime, long pMaxTime) {
			super(pParent);
			fPeriodType = pPeriodType;
			fMinTime = pMinTime;
			fMaxTime = pMaxTime;
		}

		File nextFile() {
			HLogMgr.hPublishException("Not implemented...");
			return null;
		}
	}

	/**
	 * Walks the period folders under each parent folder. The first letter of a folder's name gives
	 * the depth of its time folders: I 0, H 4, D 3, W 2, M 2 and Y 1. fStackHier holds one sorted
	 * listing per depth and fStackIdx holds the position at each depth; four slots cover the
	 * deepest case, H.
	 */
	static class PeriodAllIterator extends StoredStatIterator {
		File[] fListPeriods = null;
		int fListPeriodIdx = -1;
		File[][] fStackHier = null;
		int[] fStackIdx = new int[4];

		PeriodAllIterator(StoredStatIterator pParent) {
			super(pParent);
		}

		File nextFile() {
			while (true) {
				if (fListPeriods == null) {
					File vParent = fParentIterator.nextFile();
					if (vParent == null) {
						return null;
					}
					fListPeriods = vParent.listFiles();
					if (fListPeriods == null || fListPeriods.length == 0) {
						return null;
					}
					fListPeriodIdx = 0;

				}
				// When the period listing is used up, it is dropped so the next loop fetches a new
				// folder from the parent.
				if (fListPeriodIdx < 0 || fListPeriodIdx >= fListPeriods.length) {
					fListPeriods = null;
				} else {
					if (fStackHier == null) {
						// Profondeur de la hiérarchie de dossiers selon le type de période.
						switch (fListPeriods[fListPeriodIdx].getName().charAt(0)) {
							case 'I':
								fStackHier = new File[0][];
								break;
							case 'H':
								fStackHier = new File[4][];
								break;
							case 'D':
								fStackHier = new File[3][];
								break;
							case 'W':
								fStackHier = new File[2][];
								break;
							case 'M':
								fStackHier = new File[2][];
								break;
							case 'Y':
								fStackHier = new File[1][];
								break;
							default:
								// A folder whose name starts with any other letter is skipped.
								// fStackHier stays null, so the loop retries with the next folder.
								fListPeriodIdx++;
						}
						if (fStackHier != null) {
							// For I (depth 0), xFillStack returns the period folder itself. On the
							// next call xGetNextTime returns null, which moves on to the next
							// period folder.
							File vFirst = xFillStack(0);
							if (vFirst != null) {
								return vFirst;
							}
						}
					}
					if (fStackHier != null) {
						// When the whole tree under this period folder is used up, the next period
						// folder is taken and its depth is read again.
						File vNext = xGetNextTime(0);
						if (vNext != null) {
							return vNext;
						}
						fListPeriodIdx++;
						fStackHier = null;
					}

				}
			}
		}

		/**
		 * Lists the entry chosen at the level above, or the period folder at depth 0, sorts it by
		 * path, resets the index and goes down to the deepest level. Example for D: period folder,
		 * then first of level 0, then first of level 1, and the first entry of level 2 is
		 * returned.
		 */
		File xFillStack(int pDepth) {
			if (fStackHier.length == 0) {
				return fListPeriods[fListPeriodIdx];
			}
			fStackIdx[pDepth] = 0;
			File vParent = null;
			if (pDepth > 0) {
				int vIdxParent = fStackIdx[pDepth - 1];
				if (fStackHier[pDepth - 1] == null || vIdxParent < 0 || vIdxParent >= fStackHier[pDepth - 1].length) {
					// ne doit pas arriver !!!
				} else {
					vParent = fStackHier[pDepth - 1][vIdxParent];
				}
			} else {
				vParent = fListPeriods[fListPeriodIdx];
			}
			// A missing parent leaves a null listing at this depth, so no file is returned from
			// this branch.
			fStackHier[pDepth] = (vParent == null ? null : vParent.listFiles());
			if (fStackHier[pDepth] != null) {
				Arrays.sort(fStackHier[pDepth]);
			}
			if (pDepth < fStackHier.length - 1) {
				return xFillStack(pDepth + 1);
			}
			return (fStackHier[pDepth] == null || fStackHier[pDepth].length <= 0 ? null : fStackHier[pDepth][0]);
		}

		/**
		 * Advances the deepest level first. When a level is used up, the index at the level above
		 * is increased and the levels below are refilled. Returns null once the whole tree is
		 * walked.
		 */
		File xGetNextTime(int pDepth) {
			if (fStackHier.length == 0) {
				return null;
			}
			if (pDepth < fStackHier.length - 1) {
				File vResult;
				while (true) {
					vResult = xGetNextTime(pDepth + 1);
					if (vResult != null) {
						return vResult;
					}
					fStackIdx[pDepth]++;
					if (fStackHier[pDepth] == null || fStackIdx[pDepth] >= fStackHier[pDepth].length) {
						return null;
					}
					vResult = xFillStack(pDepth + 1);
					if (vResult != null) {
						return vResult;
					}
				}
			}
			// At the deepest level, the next sibling is returned while one remains.
			if (fStackHier[pDepth] != null && fStackIdx[pDepth] + 1 < fStackHier[pDepth].length) {
				return fStackHier[pDepth][++fStackIdx[pDepth]];
			}
			return null;
		}
	}

	/**
	 * Under each parent folder, returns the folder at fPath if it exists. When fSubBases is set,
	 * it then returns every nested subfolder in pre-order. If the folder is missing, the next
	 * folder is taken from the parent.
	 */
	static class BaseIterator extends StoredStatIterator {

		static FileFilter sFolderFilter = new FileFilter() {
			public boolean accept(File pFile) {
				return pFile.isDirectory();
			}
		};

		String[] fCdBases;
		String[] fBaseValues;
		boolean fSubBases;
		String fPath;

		File fRootFile = null;
		List fSubFolders = new ArrayList();
		int fSubFoldersIdx = -1;

		BaseIterator(StoredStatIterator pParent, String[] pCdBases, String[] pBaseValues, boolean pSubBases) {
			super(pParent);
			fCdBases = pCdBases;
			fBaseValues = pBaseValues;
			fSubBases = pSubBases;
			StringBuffer vBuf = new StringBuffer(40);
			// Codes are joined with '/', and each code is followed by its value when that value is
			// not null. Example: codes {a,b} with values {x,null} give a/x/b. pBaseValues must be
			// at least as long as pCdBases.
			for (int i = 0; i < pCdBases.length; i++) {
				if (i > 0) {
					vBuf.append('/');
				}
				vBuf.append(pCdBases[i]);
				if (pBaseValues[i] != null) {
					vBuf.append('/').append(pBaseValues[i]);
				}
			}
			fPath = vBuf.toString();
		}

		File nextFile() {
			while (true) {
				if (fRootFile == null) {
					File vParent = fParentIterator.nextFile();
					if (vParent == null) {
						return null;
					}
					fRootFile = new File(vParent, fPath);
					if (!fRootFile.isDirectory()) {
						fRootFile = null;
					} else {
						if (fSubBases) {
							fSubFolders.clear();
							addSubFolders(fRootFile);
						}
						fSubFoldersIdx = -1;
					}
				}
				if (fRootFile != null) {
					if (fSubFoldersIdx == -1) {
						// Index -1 means the base folder itself has not been returned yet.
						// Subfolders follow from index 0.
						fSubFoldersIdx++;
						return fRootFile;
					}
					if (fSubFoldersIdx < fSubFolders.size()) {
						return (File) fSubFolders.get(fSubFoldersIdx++);
					}
					fRootFile = null;
				}
			}
		}

		void addSubFolders(File pFolder) {
			// Each subfolder is added before its own subfolders, giving a depth-first pre-order
			// list.
			File[] vSub = pFolder.listFiles(sFolderFilter);
			for (int i = 0; i < vSub.length; i++) {
				fSubFolders.add(vSub[i]);
				addSubFolders(vSub[i]);
			}
		}
	}

	static class BaseAllIterator extends StoredStatIterator {
		BaseAllIterator(StoredStatIterator pParent) {
			super(pParent);
		}

		File nextFile() {
			HLogMgr.hPublishException("Not implemented...");
			return null;
		}
	}

	static class CdStatIterator extends StoredStatIterator {
		String fCdStat;

		CdStatIterator(StoredStatIterator pParent, String pCdStat) {
			super(pParent);
			fCdStat = pCdStat;
		}

		File nextFile() {
			HLogMgr.hPublishException("Not implemented...");
			return null;
		}
	}

	/**
	 * Returns the regular files found directly inside each folder from the parent, and passes over
	 * subfolders.
	 */
	static class CdStatAllIterator extends StoredStatIterator {
		File[] fList = null;
		int fIdx = -1;

		CdStatAllIterator(StoredStatIterator pParent) {
			super(pParent);
		}

		File nextFile() {
			while (true) {
				if (fList == null) {
					File vParent = fParentIterator.nextFile();
					if (vParent == null) {
						return null;
					}
					fList = vParent.listFiles();
					if (fList == null || fList.length == 0) {
						fList = null;
						return null;
					}
					fIdx = -1;
				}
				fIdx++;
				// When the listing is used up, it is dropped so the next folder is fetched from
				// the parent.
				if (fIdx >= fList.length) {
					fList = null;
				} else {
					if (fList[fIdx].isFile()) {
						return fList[fIdx];
					}
				}
			}
		}
	}
}
