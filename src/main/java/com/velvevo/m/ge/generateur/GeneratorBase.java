/*
 * Exports a publication space into a destination source and gives concrete generators shared
 * helpers. Calls go setPubRoot (seeds defaults, loads init.properties, registers producer pages
 * from the template list), setDestRoot, initDestination (takes the lock file, finds the trace
 * file), generate, then closeDestination (ends the trace, writes a one-digit status file, drops
 * the lock). generate resets the destination or, in by-difference mode, reads the previous run's
 * file list and afterwards deletes what was not re-exported, all around the abstract xGenerate.
 * Trace methods only raise the shared fStatusDest and buffer entries until a writer exists;
 * wTreatStackPages turns dialogs queued by wAddDialog into pages.
 */
package com.velvevo.m.ge.generateur;

import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.DataFromSource;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.co.xpath.dtm.XAgent;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.agent.pages.HDialogPages;
import com.velvevo.m.ge.composant.pages.XPage;
import com.velvevo.m.ge.pages.DynamicInclWriter;
import com.velvevo.m.ge.pages.IProducerPage;
import com.velvevo.s.co.source.HZipper;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.log.IHLogMessage;
import com.velvevo.s.fw.log.IHLogReaderObject;
import com.velvevo.s.fw.util.mime.HMimeMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.util.xml.HXmlWriterSB;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.fw.utils.HLinkedList;
import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Classes de base et outils utilisés par les différents générateurs.
 * 
 */
public abstract class GeneratorBase implements IGenerator, IHLogReaderObject, IHAliasResolver {

	/**
	 * Keys read through getProperty; wInitBeforeIhmSource seeds the lock suffix, status file,
	 * last-updates file and template list keys from the static defaults below, and init.properties
	 * or setProperty can override them.
	 */
	public static final String KEYPROPERTY_DESTLOCKFILESUFFIX 			= "destination.lock.filesuffix";
	public static final String KEYPROPERTY_DESTSTATUSFILE 					= "destination.status.filepath";
	public static final String KEYPROPERTY_DESTSTATUSFILE_DEL 			= "destination.status.deletefile";
	public static final String KEYPROPERTY_DESTLASTUPDATEFILE 		= "destination.lastupdates.filepath";
	public static final String KEYPROPERTY_DESTSONESTREAM_MIMETYPE 		= "destination.onestream.mimetype";
	public static final String KEYPROPERTY_SOURCETEMPLATELIST	 		= "source.templatelist.filepath";
	public static final String KEYPROPERTY_DESTSONESTREAM_BUILDER 					= "destination.onestream.builder";
	/**
	 * Path prefixes recognised by resolveXxxPath: "pub:" selects space 1 (the publication root)
	 * and "dest:" space 2 (the destination root), with the prefix stripped from the stored uri.
	 */
	public static final String PREFIX_PUBFOLDER 				= "pub:";
	public static final String PREFIX_DESTFOLDER 				= "dest:";
	
	/**
	 * The 26 digits used by xEncodeId to turn an index in fIdsUniques into a short name.
	 */
	protected static final char[] ID_ENCODER = { 'a' , 'b' , 'c' , 'd' , 'e' ,
	    'f' , 'g' , 'h' , 'i' , 'j' , 'k' , 'l' , 'm' , 'n' , 'o' , 'p' , 'q' , 'r' , 's' , 't' , 'u' , 'v' ,
	    'w' , 'x' , 'y' ,'z'};
		
	/**
	 * Default relative paths copied into fPubProperties each time a publication root is set; being
	 * static and non-final, a change here affects every generator instance set up afterwards.
	 */
	public static String sInitFileName			= "init.properties";	 
	public static String sTemplatesListPath	= "templateList.xml";
	public static String sUrlLastUpdatesFiles	= "meta/~LastUpdatesFiles.obj";
	public static String sTraceFileName					= "meta/~Traces.xml";
	public static String sLockFileSuffixe		= "~Lock.tmp";
	public static String sStatusFileName					= "meta/~Status.txt";
	
	/**
	 * When active, wAddDialog publishes to it a lienpage fragment listing the destination dialog,
	 * the dialogs in between and the origin dialog.
	 */
	public static HTrace sTraceLink                      = HTraceMgr.hRegister (GeneratorBase.class.getName().concat(".Link"), "Trace les dialogues d'origine et de destination pour chaque page générée.");

	/**
	 * Shared formatter for the d attribute of every trace entry and the t attribute of the closing
	 * fintrace element.
	 */
	public static SimpleDateFormat sFormatDate = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

	/**
	 * Orders exported-file records by source uri alone, so wIsFileAlreadyExported(String) can
	 * binary-search with a probe whose destination is null without reaching
	 * WFileIhmExported.compareTo, which would dereference that null. The list's natural order
	 * sorts by source first, so it is also sorted for this comparator.
	 */
	public static Comparator sFileIhmExportedSrcCompar = new Comparator(){
		public boolean equals(Object pObj){
			return true;
		}
		public int compare(Object pObj1, Object pObj2){
			return ((WFileIhmExported)pObj1).fUriSrc.compareTo(((WFileIhmExported)pObj2).fUriSrc);
		}
	};
	/**
	 * Set from the generate.by.difference property at each wPrepareGen; when true,
	 * wIsFileAlreadyExported answers from the previous list and records not re-exported are
	 * deleted after xGenerate.
	 */
	protected boolean fModeGenerateByDiff = false;
	/**
	 * Open only during a by-difference run; wAddFileExported appends records as destination uri,
	 * source uri, source timestamp, and the finally block of generate ends the list with an empty
	 * UTF string.
	 */
	protected DataOutputStream fTimeStampsSourceFiles = null;
	/**
	 * Records read from the previous run's last-updates file, sorted by source then destination
	 * uri; null outside by-difference mode or when that file was missing or unreadable.
	 */
	protected List fFilesAlreadyExported = null;

	/**
	 * Root source found from the element passed to setDestRoot; the trace, status and last-updates
	 * paths are all resolved against it.
	 */
	protected IHSource fDestRoot = null;
	protected IHSource fPubRoot = null;
	/**
	 * Liste des paramètres du générateur
	 */
	protected Map fProperties = new HashMap();
	/**
	 * Properties read from the publication root, consulted by getProperty only when fProperties
	 * has no value for the key; rebuilt by wInitBeforeIhmSource each time a root is set.
	 */
	protected Properties fPubProperties = null;
	
	/**
	 * Producer pages keyed by urn, filled by wAddProducerPage while the template list is parsed
	 * and read by wGetFileModel; a later page with the same urn replaces the earlier one.
	 */
	protected Map fModelPages = new HashMap();
	
	/**
	 * Fesse pour évaluer les chaines de caractères.
	 */
	protected IScripter	fScripter = null;

	/**
	 * Fichier Trace.xml dans la destination du sous-générateur.
	 */
	protected IHSourceElem fTraceFileEnCours = null;
	
	/**
	 * Lorsqu'on ne trouve pas le fichier trace.xml, on loge dans un StringBuffer
	 */
	protected StringBuffer fTraceTemp = null;
	
	/**
	 * Gestionnaire du fichier Trace.xml en écriture.
	 */
	protected IHXmlWriter fTraceWriter = null;
	
	/**
	 * Pile des dialogues de générations en attente de résultats.
	 */
	protected HLinkedList fDialogStack = new HLinkedList ();
	
	/**
	 * Identifiant unique pour les noms. Pour chaque agent généré, on associe un id.
	 */
	protected ArrayList fIdsUniques = new ArrayList();
	
	/**
	 * Compiled XSL templates keyed by resolved publication uri, filled by wGetXslFromSrcPath and
	 * emptied whenever a new publication root is set.
	 */
	protected Map fTemplates = new HashMap();
	
	/**
	 * Created on the first call to wGetScriptableFunctions and reused afterwards; as an inner
	 * instance it reads fCurrentDialog at each call.
	 */
	protected XScriptableFunctions fScriptableFunctions;
	
	/*Gestion des locks*/
	protected String fThreadName = null;
	
	
	
	/**
	 * Element at the destination uri followed by the lock suffix; initDestination creates it,
	 * getDestStatus probes it and closeDestination removes it.
	 */
	protected IHSourceElem fLockFile = null;
	/**
	 * Kept open from initDestination to closeDestination; while non-null, getDestStatus reports 1
	 * without touching any file.
	 */
	protected OutputStream fLockStream = null;
	
	/**
	 * Status written as a single digit to the status file: initDestination lifts it to 1,
	 * closeDestination to 2 or 4, trace entries to 3 or 4, a DestLockException in generate sets 5,
	 * and reset sets 0.
	 */
	protected int fStatusDest = 0;
	
	/**
	 * Le document IHM en cours d'export.
	 */
	protected IHSource fCurrentPubFile = null;
	/**
	 * Le dialogue en cours d'export.
	 */
	protected IHDialog fCurrentDialog = null;

	/**
	 * Le fichier ou fragment de fichier en cours de destination
	 */
	protected String fCurrentDestUri = null;
	
	/*/
	 * Gestion des locks
	 */ 
	/**
	 * Initialise l'objet sur la destination : sur la source xml de destination, recherche les fichier trace.xml 
	 * et met un lock.
	 * 
	 * @exception Exception
	 * Echec à l'accès des fichiers.
	 */
	public void initDestination () throws Exception {
		// If the lock file cannot be newly created, the existing one is removed and creation
		// retried; generation is refused only when the retry also fails and the lock was modified
		// less than 2*10*60*1000 ms, that is 20 minutes, ago. An older lock does not stop the run.
		if (!fLockFile.hNewFile()) {
			fLockFile.hRemove();
			if (!fLockFile.hNewFile() && System.currentTimeMillis() - fLockFile.hGetLastModif() < 2 * 10 * 60 * 1000) {
				throw HLogMgr.hNewException("Génération déjà en cours.");
			}
		}
		// Holding this stream open is what marks the generation as running for getDestStatus on
		// this instance.
		fLockStream = fLockFile.hGetOutputStream();
		// Only raises the status, so a higher value already set is kept.
		if (fStatusDest < 1)
			fStatusDest = 1;
		
		// recherche du fichier trace
		fTraceFileEnCours = fDestRoot.hFindElemByPath((String) getProperty("destination.trace.filepath"));
	}
	
	/**
	 * Clôt la génération : Supprime / met à jour le fichier trace.xml.
	 * @param pForceInStatusFailed fermer la génération en statut failed 
	 * 
	 * @exception Exception
	 * Echec à la ferméture du fichier trace.xml.
	 */
	public void closeDestination (boolean pForceInStatusFailed) throws Exception {
		//		 génération des logs
		try {
			// Without a trace file nothing is written or removed here, and entries buffered in
			// fTraceTemp are dropped by the reset below.
			if (fTraceFileEnCours != null) {
				// The trace is removed when this property is set and is neither "never" nor
				// "ifStatusOk", or is "ifStatusOk" while the run is not forced failed and the
				// status is at most 2; e.g. "ifStatusOk" with status 3 keeps the file, and a
				// missing property keeps it too.
				String vTraceDelete = (String) getProperty ("destination.trace.deletefile");
				// s'il n'y a pas besoin d'écrire, on supprime le fichier de trace
				if (vTraceDelete != null && !vTraceDelete.equals("never") && (!vTraceDelete.equals("ifStatusOk") || (!pForceInStatusFailed && fStatusDest <= 2))) {
					// Closed first so its stream is released before the file is removed.
					fTraceWriter.hClose();
					fTraceFileEnCours.hRemove ();
				}
				else {
					// Entries traced while no writer existed sit in fTraceTemp, already starting
					// with the XML header and the trace open tag, so that text is copied first and
					// the new writer continues after it.
					if (fTraceTemp != null) { 
						Writer vWriter = new OutputStreamWriter (fTraceFileEnCours.hGetOutputStream (), "UTF-8");
						vWriter.write(fTraceTemp.toString());
						fTraceWriter = new HXmlWriterIO (vWriter);
					}
					// Every kept trace ends with an empty fintrace element stamped with the
					// closing time, then the trace root element is closed.
					fTraceWriter.hWriteStartTag ("fintrace");
					fTraceWriter.hWriteAttribut ("t", sFormatDate.format (new Date ()));
					fTraceWriter.hWriteEndEmptyTag ();
					fTraceWriter.hWriteCloseTag ("trace");
					fTraceWriter.hClose ();
				}
			}
			fTraceTemp = null;
			fTraceWriter = null;
			// The status file is written when this property is missing, "never", or "ifStatusOk"
			// with a failed outcome (forced, or status above 2); with "ifStatusOk" and a good
			// outcome, or any other value, it is left untouched.
			String vStatusFileDelete = (String) getProperty ("destination.status.deletefile");
			if (vStatusFileDelete == null || vStatusFileDelete.equals("never") || (vStatusFileDelete.equals("ifStatusOk") && (pForceInStatusFailed || fStatusDest > 2))) {
				IHSourceElem vStatusFile = fDestRoot.hFindElemByPath ((String) getProperty ("destination.status.filepath"));
				// A forced failure raises the status to at least 4; otherwise it becomes at least
				// 2, so 3, 4 or 5 already reached survive.
				if (pForceInStatusFailed && fStatusDest < 4)
					fStatusDest = 4;
				else if (fStatusDest < 2)
					fStatusDest = 2;
				OutputStream vWriter = vStatusFile.hGetOutputStream ();
				try {
					// Adding 48 turns the status into its ASCII digit, e.g. 4 + 48 = 52, the
					// character '4', which getDestStatus reads back.
					vWriter.write (fStatusDest + 48);
				} finally {
					vWriter.close ();
				}
			}
			// Dynamic properties last one generation cycle; publication properties stay.
			fProperties.clear();
		} 
		finally {
			// The lock is released in finally, so a failing trace or status write still leaves the
			// destination unlocked.
			if (fLockFile != null) {
				if (fLockStream != null) {
					fLockStream.close ();
					fLockStream = null;
				}
				fLockFile.hRemove();
			}
		}
	}
    
	/**
	 * Reports 1 while a generation holds the lock, otherwise the digit stored in the status file
	 * (2 to 5), and 0 when nothing usable is found.
	 */
	public int getDestStatus() {
		if (fLockStream != null) {
			return 1;
		}
		int vResult = 0;
		try {
			// A lock file reporting status 1 while this instance holds no stream is removed; if
			// removal fails or throws, the generation is reported as running (1).
			if (fLockFile != null && fLockFile.hGetStatus() == 1) {
				try {
					if(!fLockFile.hRemove()) {
						return 1;
					}
				}
				catch (Exception e) {
					return 1;
				}				
			}
			if (fDestRoot != null) {
				IHSourceElem vStatusFile = fDestRoot.hFindElemByPath ((String) getProperty ("destination.status.filepath"));
				// Only the first character counts: '2' to '5' map to their value and anything
				// else, including an empty file, gives 0.
				if (vStatusFile.hGetStatus() == 1) {
					Reader vReader = vStatusFile.hGetReader();
					try {
						char vC = (char)vReader.read();
						if (vC == '2')
							vResult = 2;
						else if (vC=='3')
							vResult = 3;
						else if (vC=='4')
							vResult = 4;
						else if (vC=='5')
							vResult = 5;	
					}
					finally {
						if (vReader != null)
							vReader.close();
					}	
				}
			}
		}catch (Exception e) {
		}
		// Exceptions are swallowed above, so a failure while locating or reading the status file
		// yields the value found so far, normally 0.
		return vResult;
	}
	
	/**
	 * Uses the last-modification time of the trace file as the time of the last generation.
	 */
	public long getDestLastGen () throws Exception {
		IHSourceElem vTraceFile = fDestRoot.hFindElemByPath ((String) getProperty ("destination.trace.filepath"));
		return vTraceFile.hGetLastModif ();
	}
	
	/*Génération*/
	public void generate (IWInstFormation pInstance, IWUser pActeur, String pMode, String pSupport, String pLangue) throws Exception {
		// hReadObject compares each log message's thread name with this one, so only messages
		// logged by the generating thread reach the trace.
		fThreadName = Thread.currentThread().getName();
		// Routes log messages to hReadObject until the finally block unsubscribes.
		HLogMgr.hSubscribeObject(this);
		try {
			// When the publication root reports an update, its properties and template list are
			// read again before generating; the early return below still runs the finally block.
			if (fPubRoot.hIsUpdated()!=-1) {
				wSetPubRoot(fPubRoot);
				// si l'ihm source a été mis à jour par ailleurs alors que l'on a détécté une erreur dernièrement, on ne regénère pas
				if (fStatusDest >= 4)
					return;
			}
			// Runs before the trace writer is opened; it reads generate.by.difference and resets
			// or purges the destination.
			wPrepareGen(pInstance, pActeur, pMode, pSupport, pLangue);
			if (fTraceFileEnCours != null) {
				// The trace file gets a UTF-8 writer; buffered entries already carry the header
				// and open tag, so the header is written only when nothing was buffered.
				Writer vWriter = new OutputStreamWriter(fTraceFileEnCours.hGetOutputStream(), "UTF-8");
				if (fTraceTemp != null) {
					vWriter.write(fTraceTemp.toString());
					fTraceWriter = new HXmlWriterIO (vWriter);
					fTraceTemp = null;
				}
				else {
					fTraceWriter = new HXmlWriterIO (vWriter);
					fTraceWriter.hWriteHeaderXml ("UTF-8");
					fTraceWriter.hWriteOpenTag("trace");
				}
			}
			else {
				// Without a trace file the writer targets a fresh buffer, so entries stay in
				// memory and closeDestination does not save them.
				fTraceWriter = new HXmlWriterSB (new StringBuffer());
			}
			// A scripter survives between generations until wInitBeforeIhmSource clears it for a
			// new publication root.
			if(fScripter == null) {
				fScripter = wNewScripter();
			}
			xGenerate(pInstance, pActeur, pMode,  pSupport,  pLangue);
			
			// Suppression des fichiers qui n'ont pas été réexportés
			if(fModeGenerateByDiff && fFilesAlreadyExported!=null){
				// By-difference cleanup: every record from the previous run whose fReexported flag
				// was not set during xGenerate loses its destination file, and each distinct
				// parent folder is noted for the empty-folder sweep.
				List vFoldersToRemove = null;
				for(int i=0;i<fFilesAlreadyExported.size();i++){
					WFileIhmExported vFile = (WFileIhmExported)fFilesAlreadyExported.get(i);
					if(!vFile.fReexported){
						fDestRoot.hFindElemByPath(vFile.fUriDest).hRemove();
						int vOffset = vFile.fUriDest.lastIndexOf('/');
						// A destination uri with no slash, or only a leading one such as
						// "/a.html", names no folder to sweep.
						if(vOffset>0){
							String vFolder = vFile.fUriDest.substring(0,vOffset);
							if(vFoldersToRemove==null){
								vFoldersToRemove = new ArrayList();
							}
							if(!vFoldersToRemove.contains(vFolder)){
								vFoldersToRemove.add(vFolder);
							}
						}
					}
				}
				if(vFoldersToRemove!=null){
					for(int i=0;i<vFoldersToRemove.size();i++){
						String vFolder = (String)vFoldersToRemove.get(i);
						// Each folder is removed while it has no children, then its parent is
						// checked; e.g. an empty "/x/y" is removed, then "/x" is checked and
						// removed if empty. The climb stops at the first non-empty folder or when
						// no slash beyond index 0 remains.
						while(vFolder!=null){
							/*Suppression des dossiers devenus vides, en remontant vers la racine*/
							IHSourceElem vElem = fDestRoot.hFindElemByPath(vFolder);
							List vChilds = vElem.hGetNameChilds(0,null);
							if(vChilds==null || vChilds.size()==0){
								vElem.hRemove();
								int vOffset = vFolder.lastIndexOf('/');
								if(vOffset>0){
									vFolder = vFolder.substring(0,vOffset);
								} else {
									vFolder = null;
								}
							} else {
								vFolder = null; 
							}
						}
					}
				}
			}
		}
		catch(DestLockException e){
			// Caught before the general handler so a destination lock failure sets status 5 and is
			// rethrown unwrapped.
			fStatusDest = 5;
			wAddTraceLogMessage("FatalError", HLogMgr.hGetMessage(e));
			throw e;
		}
		catch (Exception e) {
			// Other failures are traced as FatalError, which raises the status to 3 through
			// wAddTraceLogMessage, and rethrown with an added message.
			wAddTraceLogMessage ("FatalError", HLogMgr.hGetMessage(e));
			throw (Exception)HLogMgr.hAddMessage(e, "Echec à la génération.");
		}
		catch (Error e) {
			wAddTraceLogMessage ("FatalError", HLogMgr.hGetMessage(e));
			throw (Error)HLogMgr.hAddMessage(e, "Echec à la génération.");
		}
		finally {
			// The empty UTF string terminates the record list that wPrepareGen reads on the next
			// by-difference run; it is written even after a failure.
			if(fTimeStampsSourceFiles!=null) {
				fTimeStampsSourceFiles.writeUTF("");			
				fTimeStampsSourceFiles.close();
				fTimeStampsSourceFiles = null;
			}
			HLogMgr.hUnsubscribeObject(this);
			// Clears per-run state; the status, trace writer and properties stay for
			// closeDestination.
			wPurgeAfterGenerate();
		}
		
	}
	
	
	
	/**
	 * Prépare l'objet pour la génération : initialise les propriétés, purge les pages, etc...		
	 * 
	 * @exception Exception
	 * @exception IOException
	 * @exception DestLockException
	 * Levée si l'on ne peut effacer le fichier de resultats avant d'y écrire
	 */
	protected void wPrepareGen(IWInstFormation pInstance, IWUser pActeur, String pMode, String pSupport, String pLangue) throws Exception, IOException, DestLockException{
		// An absent property means full regeneration; otherwise its value is evaluated as a
		// boolean by hGetBooleanEvalTrue.
		String vModeGenByDiff = (String)getProperty("generate.by.difference");
		if(vModeGenByDiff!=null){
			fModeGenerateByDiff = HDonneeUtils.hGetBooleanEvalTrue(vModeGenByDiff);
		} else {
			fModeGenerateByDiff = false;
		}
		if(fModeGenerateByDiff){
			fFilesAlreadyExported = null;
			// The previous run's record list is read from the last-updates file; when it yields no
			// input stream the destination is reset instead.
			InputStream vInput = fDestRoot.hFindElemByPath((String)getProperty(KEYPROPERTY_DESTLASTUPDATEFILE)).hGetInputStream();
			if(vInput!=null){
				fFilesAlreadyExported = new ArrayList(128); // fichiers exportés lors de la dernière génération
				DataInputStream vDataInput = new DataInputStream(vInput);
				try {
					// Each record is destination uri, source uri, timestamp, the order
					// wAddFileExported writes; constructor arguments are evaluated left to right,
					// so the source is read before the timestamp. An empty destination uri ends
					// the list.
					String vUriDest = vDataInput.readUTF();
					while(vUriDest.length() != 0){
						WFileIhmExported vFile = new WFileIhmExported(vDataInput.readUTF(), vDataInput.readLong(), vUriDest);
						fFilesAlreadyExported.add(vFile);
						vUriDest = vDataInput.readUTF();
					}
					// Natural order is source then destination, which both binary searches in
					// wIsFileAlreadyExported rely on.
					Collections.sort(fFilesAlreadyExported);
				}
				catch(Exception e){
					// A damaged list is dropped and logged at Info level; generation continues
					// with a purge, but no record is found as already exported and no file from
					// the previous run is deleted afterwards.
					fFilesAlreadyExported = null;
					HLogMgr.hPublishException(e, "Echec à la récupération de la liste des url exportées.", "Info");
				}
				finally {
					vDataInput.close();
				}
				try {
					// Any purge failure becomes a DestLockException, so generate records it with
					// status 5.
					wPurgePages(pInstance, pActeur, pMode, pSupport, pLangue) ;	
				} 
				catch(DestLockException e){
					throw e;
				}
				catch (Exception e) {
					throw (Exception)HLogMgr.hAddMessage(new DestLockException(e), HLogMgr.hGetMessage(e));
				}
			} 
			else {
				wResetDestination(pInstance, pActeur, pMode, pSupport, pLangue);
			}
			// Opened only after the previous list has been read from the same element;
			// wAddFileExported fills it during xGenerate.
			fTimeStampsSourceFiles = new DataOutputStream(fDestRoot.hFindElemByPath((String)getProperty(KEYPROPERTY_DESTLASTUPDATEFILE)).hGetOutputStream());
		}
		else {
			wResetDestination(pInstance, pActeur, pMode, pSupport, pLangue);
		}	
		
	}
	
	
	public final IHSource getDestRoot(){
		return fDestRoot;
	}
	
	public final IHSource getPubRoot(){
		return fPubRoot;
	}
	
	
	
	/**
	 * Resolves destination.root.filepath, including a matchextension pattern; a missing property
	 * gives "", the literal "#null" gives null, and any other value is returned as resolved.
	 */
	public String getDestHomeFilePath (Object pOptions) {
		String vPathIndex = (String) getProperty("destination.root.filepath");
		vPathIndex = xResolveFirstMatchFile(vPathIndex);
		if (vPathIndex == null)
			return "";
		if (!"#null".equals(vPathIndex))
			return vPathIndex;
		return null;
	}
	
	/*IGenerator*/
	public final Object getProperty(String pKey){
		// Per-generation values from setProperty win over publication properties; a key absent
		// from both gives null.
		Object vResult = fProperties.get(pKey);
		if(vResult == null && fPubProperties != null) {
			vResult = fPubProperties.get(pKey);
		}
		return vResult;
	}
	
	/**
	 * Iterates the dynamic entries first, then publication entries whose key is not shadowed by a
	 * dynamic one, so each key appears once. fPubProperties is dereferenced when the iterator is
	 * built, so a publication root must have been set.
	 */
	public final Iterator getProperties(){
		return new Iterator(){
			Iterator fDynIt = fProperties != null ? fProperties.entrySet().iterator() : null;
			Iterator fPubIt = fPubProperties.entrySet().iterator();
			// Look-ahead entry; field initialisers run in order, so fPubIt exists when this first
			// call is made.
			Map.Entry fNextPubEntry = xGetNextPubEntry();
			public boolean hasNext() {
				if (fDynIt != null) {
					if (fDynIt.hasNext()) {
						return true;
					}
					// Dropping the exhausted dynamic iterator is what makes next() switch to
					// publication entries, so each next() must be preceded by hasNext().
					fDynIt = null;
				}
				return fNextPubEntry != null;
			}
			public Object next() {
				if (fDynIt != null) {
					return fDynIt.next();
				}
				else if (fNextPubEntry != null) {
					Object vRes = fNextPubEntry;
					fNextPubEntry = xGetNextPubEntry();
					return vRes;
				}
				else {
					// Returns null rather than throwing once both sources are exhausted.
					return null;
				}
			}
			public void remove() {
				throw new UnsupportedOperationException ();
			}
			protected Map.Entry xGetNextPubEntry() {
				while(fPubIt.hasNext()) {
					Map.Entry vNextPubIt = (Map.Entry)fPubIt.next();
					// Skips publication keys also present in fProperties, matching the precedence
					// of getProperty.
					if (fProperties == null || !fProperties.containsKey(vNextPubIt.getKey())) {
						return vNextPubIt;
					}
				}
				return null;
			}
		};
	}

	/**
	 * The lock file uri is the destination uri with the lock suffix appended, e.g. "/out" and
	 * "~Lock.tmp" give "/out~Lock.tmp". The suffix comes from getProperty, so it must be seeded by
	 * setPubRoot or set with setProperty first, since String.concat throws NullPointerException on
	 * null.
	 */
	public void setDestRoot (IHSource pDocServeur) throws Exception {
		fLockFile = pDocServeur.hFindElemByUri(pDocServeur.hGetUri().concat ((String) getProperty (KEYPROPERTY_DESTLOCKFILESUFFIX)));
		fDestRoot = pDocServeur.hFindRootSource(null);
	}
		
	public void setPubRoot(IHSource pPubRoot) throws Exception {
		// A source whose uri is "/" is used as is; any other source is replaced by
		// hFindRootSource(".").
		if (pPubRoot.hGetUri().equals("/"))
			wSetPubRoot(pPubRoot);
		else
			wSetPubRoot(pPubRoot.hFindRootSource("."));
	}

	/**
	 * Spécifie la source de l'IHM pour le générateur : lit le fichier d'init de l'IHM et initialise le générateur.
	 * 
	 * @param pIhmSource
	 * La source de l'IHM
	 * 
	 * @exception Exception
	 * Echec à la lecture du contenu de la source, ou Echec à l'initialisation.
	 */
	protected void wSetPubRoot (IHSource pIhmSource) throws Exception {
		// Seeds default properties, empties the template cache and drops the scripter before
		// anything is read from the new root.
		wInitBeforeIhmSource();
		fPubRoot = pIhmSource;
		// Status 2 is required; otherwise an Error entry is traced and the root is never marked
		// used.
		if (fPubRoot.hGetStatus () != 2) {
			wAddTraceText ("Error", "Le dossier de l'IHM source n'existe pas ou n'est pas un dossier : " + pIhmSource);
		}
		else {
			boolean vInitOk = true;
			// Lecture les proprietes propres à l'IHM
			InputStream vInput = fPubRoot.hFindElemByPath (sInitFileName).hGetInputStream ();
			if(vInput!=null) {
				try {
					fPubProperties.load(vInput);
				}catch(Exception e){
					vInitOk = false;
					HLogMgr.hAddMessage(e, "Echec à la lecture du fichier d'initialisation de l'IHM : "  + sInitFileName);
					wAddTraceLogMessage ("Warning", HLogMgr.hGetMessage(e));
				}finally {
					vInput.close();
				}
			}
			// On enregistre les templates utilisés par cette IHM
			String vListTemplatesSource = (String) getProperty (KEYPROPERTY_SOURCETEMPLATELIST);
			// The template list path may come from init.properties; an empty value disables
			// template loading.
			if(vListTemplatesSource != null && vListTemplatesSource.length() > 0) {
				vInput = fPubRoot.hFindElemByPath(vListTemplatesSource).hGetInputStream();
				if(vInput != null) {
					XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
					try {
						// The handler instantiates each listed producer page, lets it read its own
						// template element and registers it through wAddProducerPage.
						vReader.setContentHandler(new TemplatesListContentHandler(this));
						vReader.parse(new InputSource(vInput));
					}catch(SAXException e){
						vInitOk = false;
						// The handler wraps its failures in SAXException, so the wrapped cause is
						// what gets logged.
						HLogMgr.hAddMessage (e.getException(), "Echec à la lecture du fichier définissant la liste des templates : "  + vListTemplatesSource);
						wAddTraceLogMessage ("Warning", HLogMgr.hGetMessage(e.getException()));
					}catch(Exception e){
						vInitOk = false;
						HLogMgr.hAddMessage(e, "Echec à la lecture du fichier définissant la liste des templates : "  + vListTemplatesSource);
						wAddTraceLogMessage ("Warning", HLogMgr.hGetMessage(e));
					}finally {
						HPoolXmlReader.hGet().hFreeXmlReader(vReader);
						vInput.close();
					}
				}
			}
			// wInitAfterIhmSource runs first so the subclass initialises even after an earlier
			// failure; the root is marked used only when every step succeeded.
			vInitOk = wInitAfterIhmSource() && vInitOk;
			if (vInitOk)
				fPubRoot.hSetUsed();
		}
	}	
	
	/**
	 * Stored until closeDestination or reset clears fProperties.
	 */
	public void setProperty (String pKey, Object pValue) throws Exception {
		fProperties.put (pKey, pValue);
	}
	
	/**
	 * Needs the exact source and destination pair; returns null outside by-difference mode or
	 * without a previous list.
	 */
	public WFileIhmExported wIsFileAlreadyExported(String pUrlSource, String pUrslDst) throws Exception {
		if(fModeGenerateByDiff && fFilesAlreadyExported != null) {
			int vOffset = Collections.binarySearch(fFilesAlreadyExported, new WFileIhmExported(pUrlSource, 0, pUrslDst));
			if(vOffset>=0) {
				return (WFileIhmExported)fFilesAlreadyExported.get(vOffset);
			}
		}
		return null;
	}
		
	/**
	 * Matches on the source alone; if several records share a source, which of them binarySearch
	 * returns is not specified.
	 */
	public WFileIhmExported wIsFileAlreadyExported(String pUrlSource) throws Exception {
		if(fModeGenerateByDiff && fFilesAlreadyExported != null) {
			int vOffset = Collections.binarySearch(fFilesAlreadyExported, new WFileIhmExported(pUrlSource, 0, null), sFileIhmExportedSrcCompar);
			if (vOffset >= 0) {
				return (WFileIhmExported) fFilesAlreadyExported.get(vOffset);
			}
		}
		return null;
	}

	
	/**
	 * Writes one record in the order wPrepareGen reads it back; ignored outside by-difference
	 * mode.
	 */
	public void wAddFileExported(String pUrlSource, long pLastModifSource, String pUrlDest) throws Exception{
		if(fModeGenerateByDiff && fTimeStampsSourceFiles != null) {
			fTimeStampsSourceFiles.writeUTF(pUrlDest);
			fTimeStampsSourceFiles.writeUTF(pUrlSource);
			fTimeStampsSourceFiles.writeLong(pLastModifSource);
		}
	}
	
	/**
	 * Queues the dialog at the back; wTreatStackPages takes from the front, so unstepped dialogs
	 * are handled first in, first out.
	 */
	public final void wAddDialog(IWADialogExport pDialog) {
		fDialogStack.addLast (pDialog);
		if (sTraceLink.hIsActive ()) {
			StringBuffer vBuf = new StringBuffer(500);
			vBuf.append ("<lienpage>");
			vBuf.append ("<dest>");
			vBuf.append(pDialog);
			vBuf.append ("</dest>");
			IHDialog vDial = pDialog.hGetDialogPrec();
			// Walks back through predecessor dialogs until the current export dialog or the end of
			// the chain, listing each as an intermediate step.
			while(vDial != null && vDial != fCurrentDialog) {
				vBuf.append ("<inter>");
				vBuf.append(vDial);
				vBuf.append ("</inter>");
				vDial = vDial.hGetDialogPrec();
			}
			vBuf.append ("<ori>");
			vBuf.append(fCurrentDialog);
			vBuf.append ("</ori>");
			vBuf.append ("</lienpage>");
			sTraceLink.hPublishDebug (vBuf.toString());
		}
		// The predecessor link is cut after tracing, so the queued dialog keeps no reference to
		// the chain it came from.
		pDialog.hSetDialogPrec (null);
	}
	
	/**
	 * Enleve le dialog de la pile des dialogues en attente, puis l'exécute. 
	 * Si le dialog produit un retour utilisateur, la page associée est générée.
	 * Si le dialog n'est pas en attente, il n'est pas exécuté.
	 * 
	 * @param pDialog Le dialogue à exécuter.
	 * @param pFromStack Indique si le dialogue est récupéré dans la pile ou directement exécuté.
	 * @return true si la page a été trouvé et supprimer de la pile
	 * 
	 * @exception Exception
	 * Echec à résoudre le retour utilisateur.
	 */
	public boolean wTreatDialogInSynch (IWADialogExport pDialog, boolean pFromStack) throws Exception {
		// Searches by identity; a dialog not on the stack is neither executed nor removed, and
		// false is returned.
		if (pFromStack) {
			Iterator vIt = fDialogStack.listIterator();
			while (vIt.hasNext()) {
				IWADialogExport vDialog = (IWADialogExport) vIt.next();
				if (vDialog == pDialog) {
					vIt.remove();
					IHDialog vDialogResult = vDialog.hExecuteRetourUser();
					// Only a result that is itself an export dialog produces a file.
					if (vDialogResult != null && vDialogResult instanceof IWADialogExport) {
						xProduceDynamicFile((IWADialogExport) vDialogResult);
					}
					return true;
				}
			}
			return false;
		}
		else {	
			IHDialog vDialogResult = pDialog.hExecuteRetourUser();
			if (vDialogResult != null && vDialogResult instanceof IWADialogExport) {
				xProduceDynamicFile((IWADialogExport) vDialogResult);
			}
			return true;
		}
	}
	
	/**
	 * remove out all the content writers from the stack, write them down to destination file
	 * 
	 * @exception Exception
	 */
	public void wTreatStackPages() throws Exception{
		// Drains the stack in passes. Dialogs with step 0 or less run at once in queue order
		// through hExecuteRetourUser; dialogs with a positive step are set aside, then run in
		// ascending step order through hExecute.
		ArrayList vStackWithStep = null;
		BOUCLEDS:
		while(fDialogStack.size()>0) {
			while (fDialogStack.size()>0) {
				IWADialogExport vDialog = (IWADialogExport) fDialogStack.removeFirst();
				if(vDialog.hGetStep() > 0) {
					if(vStackWithStep == null) {
						vStackWithStep = new ArrayList();
					}
					vStackWithStep.add(vDialog);
				}
				else {
					IHDialog vDialogResult = vDialog.hExecuteRetourUser();
					if (vDialogResult != null && vDialogResult instanceof IWADialogExport) {
						xProduceDynamicFile((IWADialogExport) vDialogResult);
					}
				}
			}
			if(vStackWithStep!=null && vStackWithStep.size()>0) {
				// A step that throws counts as 0.
				Collections.sort(vStackWithStep, new Comparator(){
					public int compare(Object p1, Object p2){
						int v1; int v2;
						try{
							v1 = ((IWADialogExport)p1).hGetStep();
						}
						catch(Exception e){
							v1 = 0;
						}
						try{
							v2 = ((IWADialogExport)p2).hGetStep();
						}
						catch(Exception e){
							v2 = 0;
						}
						return v1-v2;
					}
				});
				while(vStackWithStep.size()>0){
					IWADialogExport vDialog = (IWADialogExport)vStackWithStep.remove(0);
					IHDialog vDialogResult = vDialog.hExecute();
					if (vDialogResult != null && vDialogResult instanceof IWADialogExport) {
						xProduceDynamicFile((IWADialogExport) vDialogResult);
						// des dialogues d'étape inférieure ont été ajoutés : on les traite d'abord
						if(fDialogStack.size()>0){
							int vStepFrom = vDialog.hGetStep();
							for(int j=0;j<fDialogStack.size();j++){
								IWADialogExport vDialog2 = (IWADialogExport) fDialogStack.get(j);
								try{
									if(vDialog2.hGetStep() < vStepFrom){
										continue BOUCLEDS;
									}
								}
								catch(Exception e){
									continue BOUCLEDS;
								}
							}
						}
					}
				}
				// Queued dialogs whose step is not lower than the one that produced them wait for
				// the next outer pass.
				vStackWithStep.clear();
			}
		}
	}
	
	
	/**
	 * FatalError or Exception raises the status to 4 and Error or Warning to 3; once at 4 or more
	 * nothing changes here.
	 */
	public final void wAddTraceXml(String pType, String pTraceXml) {
		try {
			if(pType != null && fStatusDest < 4){
				if(pType.equals("FatalError")
						|| pType.equals("Exception")){
					fStatusDest = 4;
				}
				else if(pType.equals("Error") || pType.equals("Warning")){
					fStatusDest = 3;
				}
			}
			// With no writer yet, entries go to a buffer that starts with the XML header and trace
			// open tag; generate or closeDestination later copy it into the trace file.
			if (fTraceWriter == null) {
				fTraceTemp = new StringBuffer(256); 
				fTraceWriter = new HXmlWriterSB(fTraceTemp);
				fTraceWriter.hWriteHeaderXml("UTF-8");
				fTraceWriter.hWriteOpenTag("trace");
			}
			// Each entry is an l element with type t and date d wrapping the given XML fragment.
			fTraceWriter.hWriteStartTag ("l");
			fTraceWriter.hWriteAttribut ("t", pType);
			fTraceWriter.hWriteAttribut ("d", sFormatDate.format (new Date ()));
			fTraceWriter.hWriteEndOpenTag ();
			fTraceWriter.hWriteXmlFragment (pTraceXml);
			fTraceWriter.hWriteCloseTag ("l");
		}catch (Exception e) {
			HLogMgr.hPublishException (e);
		}	
	}

	/**
	 * Same layout as wAddTraceXml, but the type defaults to the message's own and the mapping
	 * differs: only Exception raises the status to 4, FatalError or Warning to 3, and Error leaves
	 * it unchanged.
	 */
	public final void wAddTraceLogMessage(String pType, IHLogMessage pMessage) {
		try {
			String vType = pType == null ? pMessage.hGetType() : pType;
			if(vType != null && fStatusDest < 4){
				if(vType.equals("Exception")){
					fStatusDest = 4;
				}
				else if(vType.equals("FatalError") || vType.equals("Warning")){
					fStatusDest = 3;
				}
			}
			if (fTraceWriter == null) {
				fTraceTemp = new StringBuffer(256); 
				fTraceWriter = new HXmlWriterSB(fTraceTemp);
				fTraceWriter.hWriteHeaderXml("UTF-8");
				fTraceWriter.hWriteOpenTag("trace");
			}
			fTraceWriter.hWriteStartTag ("l");
			fTraceWriter.hWriteAttribut ("t", vType);
			fTraceWriter.hWriteAttribut ("d", sFormatDate.format (new Date ()));
			fTraceWriter.hWriteEndOpenTag ();
			// The message writes its own XML inside the l element.
			pMessage.hWriteXml(fTraceWriter, true);
			fTraceWriter.hWriteCloseTag ("l");
		}catch (Exception e) {
			HLogMgr.hPublishException(e);
		}
	}	
	
	/**
	 * Uses the status mapping of wAddTraceLogMessage and writes plain text as the entry body.
	 */
	public final void wAddTraceText (String pType, String pTraceText) {
		try {
			if(pType != null && fStatusDest < 4){
				if(pType.equals("Exception")){
					fStatusDest = 4;
				}
				else if(pType.equals("FatalError") || pType.equals("Warning")){
					fStatusDest = 3;
				}
			}
			if (fTraceWriter == null) {
				fTraceTemp = new StringBuffer(256); 
				fTraceWriter = new HXmlWriterSB(fTraceTemp);
				fTraceWriter.hWriteHeaderXml("UTF-8");
				fTraceWriter.hWriteOpenTag("trace");
			}
			fTraceWriter.hWriteStartTag ("l");
			fTraceWriter.hWriteAttribut ("t", pType);
			fTraceWriter.hWriteAttribut ("d", sFormatDate.format (new Date ()));
			fTraceWriter.hWriteEndOpenTag ();
			fTraceWriter.hWriteText (pTraceText);
			fTraceWriter.hWriteCloseTag ("l");
		}catch (Exception e) {
			HLogMgr.hPublishException(e);
		}
	}	

	/**
	 * Called by generate when no scripter exists; the scripter is initialised with this generator.
	 */
	public IScripter wNewScripter() throws Exception{
		IScripter vScripter = new ScripterDefault();
		vScripter.init(this);
		return vScripter;
	}
	

	/**
	 * Sets this generator as alias resolver on each call, then returns the current publication
	 * file, or the publication root when none is set; executeXsl uses the result as URI resolver.
	 */
	public IHSource wGetCurrentPubFile() {
		if (fCurrentPubFile != null) {
			fCurrentPubFile.hSetAliasResolver(GeneratorBase.this);
			return fCurrentPubFile;
		}
		else {
			fPubRoot.hSetAliasResolver(GeneratorBase.this);
			return fPubRoot;
		}
	}
	
	/**
	 * Compiles an XSL once per resolved publication uri and caches the Templates. The document
	 * source is URI resolver for the factory and entity resolver for the pooled reader, and its
	 * system id lets relative references in the stylesheet resolve. Only a successful compilation
	 * is cached; a failure is rethrown with the uri added.
	 */
	public Templates wGetXslFromSrcPath(String pSrcPath, IHDialog pDialog) throws Exception {
		// Les templates compilés sont mis en cache par uri
		String vXslUri = resolvePubPath2PubUri(pSrcPath);
		Templates vTemplate = (Templates) fTemplates.get(vXslUri);
		if(vTemplate == null) {
			try {
				TransformerFactory vTransFact = new TransformerFactoryImpl ();
				IHSource vDocSource = getPubRoot().hFindSourceFromFile(vXslUri);
				vDocSource.hSetAliasResolver(this);
				vTransFact.setURIResolver(vDocSource);
				XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
				vXmlReader.setEntityResolver(vDocSource);
				InputStream vStream = vDocSource.hGetInputStream();
				if (vStream == null){
					throw HLogMgr.hNewException("Le fichier template XSL '" + vXslUri + "' est introuvable.");  
				}
				InputSource vInputSource = new InputSource(vStream);
				vInputSource.setSystemId(vDocSource.hGetSystemId());
				vTemplate = vTransFact.newTemplates(new SAXSource(vXmlReader, vInputSource));
				fTemplates.put(vXslUri, vTemplate);
				HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
			}
			catch(Exception e) {
				throw (Exception) HLogMgr.hAddMessage(e, "Echec à la compilation du template XSL : "  + vXslUri );
			}
		}
		return vTemplate;
	}
	
	
	/**
	 * Spécifie le document ihm en cours d'export
	 * 
	 * @param pSource
	 */
	public void wSetCurrentPubFile(IHSource pSource) {
		// Relative paths in resolvePubPath2PubUri are resolved against this file; null makes them
		// pass through unchanged.
		fCurrentPubFile = pSource;
	}
	
	/**
	 * Spécifie le dialogue en cours d'export
	 * 
	 * @param pDialog
	 */
	public void wSetCurrentDialog(IHDialog pDialog) {
		// The dialog read by XScriptableFunctions and by the link trace in wAddDialog.
		fCurrentDialog = pDialog;
	}
	
	/**
	 * Indique la destination en cours d'exécution.
	 * 
	 * @param pCurrentDestUrl
	 */
	public void wSetCurrentDestUri(String pCurrentDestUrl) {
		// Starting point of the relative links produced by resolveDestUri2DestUrl.
		fCurrentDestUri = pCurrentDestUrl;
	}

	

	/**
	 * Ajoute un writer producteur de contenu dynamique
	 * 
	 * @param pDynWriter
	 */
	public void wAddInclResolver(DynamicInclWriter pDynWriter) {
		
	}
	
	/**
	 * Copie le contenu du document spécifié dans la donnée concrète retournée.
	 * 
	 * @param pUrlLogique
	 * 
	 * @param pDialog 
	 * Le dialogue en cours
	 * @return Le contenu en mémoire
	 * @throws Exception
	 */
	public IComputedData copySrcPath2DataInMem(String pUrlLogique, IHDialog pDialog, Object pContext) throws Exception {
		// Strips the query from the logical url, resolves what remains to a space and uri, opens
		// the matching source, and wraps it with the url's contenttype value and, when a transform
		// parameter is present, transform parameters built from the url.
		IComputedData vResult = null;
		HUrl vUrl = new HUrl(pUrlLogique);
		String vUrlSrc = vUrl.hGetUrlWithoutParams();
		IXxxUri vXxxUri = resolveXxxPath(vUrlSrc, pDialog, pContext);
		IHSource vOri = getSourceFromXxxUri(vXxxUri, pDialog);
		HTransformParams vTransform = vUrl.hGetValue("transform") != null ? HTransformParams.hNewParamsTransformByUrl(vUrl) : null;
		vResult = new DataFromSource(vOri, vUrl.hGetValue("contenttype"), vTransform);
		return vResult;
	}
	
	/**
	 * Linear identity search: an agent keeps the id of its first position in fIdsUniques, e.g. the
	 * first agent seen gets "a" and the 27th gets "ab"; the list is cleared after each generation,
	 * so ids hold within one run.
	 */
	public String wGetIdUnique(IWAgent pAgent) throws Exception {
		for(int i=0; i<fIdsUniques.size(); i++) {
			if (fIdsUniques.get(i) == pAgent){
				return xEncodeId(i);
			}
		}
		fIdsUniques.add(pAgent);
		return xEncodeId(fIdsUniques.size()-1);
	}

	/**
	 * Transcrit un chemin spécifié dans une page publique vers un path relatif à l'espace pub.
	 * 
	 * @param pPubPath
	 * Chemin de la page de l'IHM
	 * @return Le path résolu
	 * @throws Exception
	 */
	public String resolvePubPath2PubUri (String pPubPath) throws Exception {
		// Relative paths resolve against the current publication file; absolute paths, or any path
		// when no file is current, are returned unchanged, and null stays null.
		if(pPubPath == null) {
			return null;
		}
		else if (fCurrentPubFile != null && !pPubPath.startsWith("/")) {
			return fCurrentPubFile.hFindSourceFromFile(pPubPath).hGetUri();
		}
		else {
			return pPubPath;
		}
	}
	
	/**
	 * resolve the Xxx path into a {@link IXxxUri}
	 * 
	 * @param pXxxPath : unknown type of path
	 * @param pDialog : the dialog in wich the path is resolved
	 * @return the {@link IXxxUri} resolved from the path
	 * @throws Exception
	 */
	public IXxxUri resolveXxxPath(String pXxxPath, IHDialog pDialog, Object pOwner) throws Exception {
		// E.g. "pub:css/a.css" gives space 1 with uri "css/a.css", "dest:x.html" gives space 2,
		// and any other path gives space 0 with the uri resolved by the dialog's content manager;
		// null or empty gives null.
		if(pXxxPath!=null && pXxxPath.length()!=0) {
			if(pXxxPath.startsWith(PREFIX_PUBFOLDER)) {
				return new XxxUri(1, pXxxPath.substring(PREFIX_PUBFOLDER.length()));
			} 
			else if(pXxxPath.startsWith(PREFIX_DESTFOLDER)) {
				return new XxxUri(2, pXxxPath.substring(PREFIX_DESTFOLDER.length()));
			} 
			else {
				return new XxxUri(0, pDialog.hGetUnivers().hGetContenuMgr().hResolveUrl(pXxxPath, pOwner));
			}
		}
		else {
			return null;
		}
	}
	
	/**
	 * Transcrit un path de destination en un path relatif au dossier html du générateur.
	 * 
	 * @param pDestUri 
	 * Le path normalisé
	 * @return Le path relatif à la destination html.
	 * @throws Exception
	 */
	public String resolveDestUri2DestUrl (String pDestUri) throws Exception {
		// Builds a link relative to the file currently being written; an empty or null uri gives
		// an empty link.
		if (pDestUri != null && pDestUri.length() != 0) {
			return buildRelativeUrl(fCurrentDestUri, pDestUri);
		}
		else {
			return "";
		}
	}
	
	/**
	 * Transcrit un path logique de destination en un path de destination normalisé et correspondant la plateforme.
	 * 
	 * @param pDestPath Le path de destination
	 * @return Le path résolu
	 * @throws Exception
	 */
	public String resolveDestPath2DestUri (String pDestPath) throws Exception {
		return pDestPath;
	}

	/**
	 * @return La fesse utilisée par la génération en cours.
	 */
	public final IScripter wGetScripter() {
		return fScripter;
	}
	
	/**
	 * Base 26 with the least significant digit first: 0 gives "a", 25 "z", 26 "ab" (26 % 26 = 0,
	 * then 1) and 52 "ac".
	 */
	protected String xEncodeId (int pId) {
		int vVal = pId;
		StringBuffer vBuf = new StringBuffer(5);
		do {
			vBuf.append(ID_ENCODER[vVal % 26]);
			vVal /= 26;
		}
		while(vVal != 0);
		return vBuf.toString();
	}
	
	
	/*Classes de base*/
	
	/**
	 * Si une instanciation de generation est en cours, elle ré-utilisée sinon elle est créée.
	 * 
	 * @param pInstance
	 * @param pActeur
	 * @param pMode
	 * @throws Exception
	 */
	protected abstract void xGenerate(IWInstFormation pInstance, IWUser pActeur, String pMode, String pSupport, String pLangue) throws Exception;
	
	/**
	 * Keeps only log messages from the thread recorded by generate; outside a generation
	 * fThreadName is null and no message matches.
	 */
	public void hReadObject(IHLogMessage pObjetMessage) {
		if(pObjetMessage.hGetThreadName().equals(fThreadName))
			wAddTraceLogMessage(pObjetMessage.hGetType(), pObjetMessage);
	}
	
	/**
	 * Retourne le path spécifié sous la forme d'un path normalisé. Par défaut, la méthode retourne le path passé pour les générateurs qui 
	 * n'ont pas de normalisation de path. Si le générateur a normalisé son path, la méthode est réimplémentée.
	 * @param pPubPath
	 * Le path à transcrire
	 * @return Le path normalisé
	 * @throws Exception
	 */
	public String hResolveAlias(String pPubPath) throws Exception{
		return pPubPath;
	}
	
	/**
	 * Purge les sources générées pour l'instance.
	 * 
	 * @exception Exception
	 * Echec à la purge.
	 */
	public abstract void wPurgePages (IWInstFormation pInstance, IWUser pActeur, String pMode, String pSupport, String pLangue) throws Exception ;	
	
	/**
	 * Reset la destination :
	 * - supprime les fichiers dans le dossier de destination
	 * 
	 * @param pInstance
	 * @param pActeur
	 * @param pMode
	 * @throws Exception
	 */
	protected void wResetDestination(IWInstFormation pInstance, IWUser pActeur, String pMode, String pSupport, String pLangue) throws Exception{
		// Removes the whole destination, then checks that no child name remains; a leftover raises
		// DestLockException, which generate records with status 5.
		fDestRoot.hRemove();
		List vList = fDestRoot.hGetNameChilds(0,null);
		if(vList != null &&  vList.size()>0) {
			throw new DestLockException(
				"Tous les fichiers n'ont pu être supprimés avant la génération dans le dossier de destination : " + fDestRoot);
		}	
	}
	
	/**
	 * Clears per-run state only; fStatusDest, the trace writer and the properties are left for
	 * closeDestination.
	 */
	protected void wPurgeAfterGenerate() {
		fTimeStampsSourceFiles = null;
		fFilesAlreadyExported = null;
		fCurrentDestUri = null;
		fCurrentPubFile = null;
		fCurrentDialog = null;
		fDialogStack.clear();
		fIdsUniques.clear();
		fThreadName = null;
		
	}
	
	/**
	 * Fonction appelé après avoir rélevé les proprietes d'init du generation.
	 * 
	 * @exception Exception
	 * Echec à l'initialisation
	 */
	protected boolean wInitAfterIhmSource () throws Exception {
		// Returning false keeps the publication root from being marked used.
		return true;
	}
	
	/**
	 * Réinitialise l'objet, c-a-d oblige une nouvelle lecture du fichier trace.xml.
	 * 
	 * @exception Exception
	 */
	public void reset () throws Exception {
		// Forgets the destination, lock and trace, so setDestRoot and initDestination must run
		// again before the next generation.
		fTraceTemp = null;
		fTraceWriter = null;
		fDestRoot = null;
		fLockFile = null;
		fTraceFileEnCours = null;
		fModeGenerateByDiff = true;
		fStatusDest = 0;
		fProperties.clear();
	}
	
	/**
	 * Initiliastion de la generation en fonction de l'espace pub.
	 */
	protected void wInitBeforeIhmSource() throws Exception{
		// A new Properties object replaces the previous one, so properties from an earlier root do
		// not carry over.
		fPubProperties = new Properties();
		fPubProperties.put ("destination.trace.filepath", sTraceFileName);
		fPubProperties.put (KEYPROPERTY_DESTLOCKFILESUFFIX,sLockFileSuffixe);
		fPubProperties.put (KEYPROPERTY_DESTSTATUSFILE,sStatusFileName);
		fPubProperties.put (KEYPROPERTY_DESTLASTUPDATEFILE,sUrlLastUpdatesFiles);
		fPubProperties.put (KEYPROPERTY_SOURCETEMPLATELIST,sTemplatesListPath);
		fTemplates.clear();
		fScripter = null;
	}
	
	/******************************
	 * 
	 * GESTION DU FICHIER TO DESTINATION
	 * 
	 ******************************/
	public String getContentTypeDestOneStream (Object pOptions) throws Exception {
		Object vMime = getProperty(KEYPROPERTY_DESTSONESTREAM_MIMETYPE);
		return vMime != null ? vMime.toString() : null;
	}
	public String getNameDestOneStream (Object pOptions) throws Exception {
		Object vBuilderProp = getProperty(KEYPROPERTY_DESTSONESTREAM_BUILDER);
		String vBuilder = vBuilderProp != null ? vBuilderProp.toString() : null;
		if (vBuilder != null) {
			// After matchextension resolution, keeps what follows the last ':' and then the last
			// '/'; e.g. "file:export/site.zip" gives "site.zip", while "zip:" or "zip:out" leave a
			// name without an extension and so give null.
			vBuilder = xResolveFirstMatchFile(vBuilder);
			// traitement du parametre si vers un fichier on donne le nom du fichier, sinon si c'est du zip on donne un nom générique
			vBuilder = vBuilder.substring(vBuilder.lastIndexOf(":")>-1 ? vBuilder.lastIndexOf(":")+1 : 0);
			String vFileName = vBuilder.substring(vBuilder.lastIndexOf("/")+1);
			// A dot at index 0, or no dot, means no usable file name, so ".zip" also gives null.
			if (vFileName.lastIndexOf(".")> 0)
				return vFileName;
		}
		return null;
	}
	/**
	 * Builds the single-stream export from the builder property: "file:path" streams that
	 * destination file when it has content, "zip:" zips the whole destination root and "zip:sub"
	 * only that sub-source; anything else gives null.
	 */
	public IHStream getDestOneStream (Object pOptions) throws Exception {
		Object vBuilderProp = getProperty(KEYPROPERTY_DESTSONESTREAM_BUILDER);
		String vBuilder = vBuilderProp != null ? vBuilderProp.toString() : null;
		if (vBuilder != null) {
			vBuilder = xResolveFirstMatchFile(vBuilder);

			if (vBuilder.startsWith("file:")) {
				String vPath = vBuilder.substring("file:".length());
				if (vPath != null) {
					IHSourceElem vSrc = fDestRoot.hFindElemByPath(vPath);
					InputStream vIn = null;
					vIn = vSrc.hGetInputStream();
					if (vIn != null)
						return new HVirtualStream(vIn);
				}
			}
			else if (vBuilder.startsWith("zip:")) {
				IHSource vSrc = fDestRoot;
				if (vBuilder.length() > "zip:".length()) 
					vSrc = fDestRoot.hFindSource(vBuilder.substring("zip:".length()));
				HZipper vZipper = new HZipper();
				vZipper.hSetSource(vSrc);
				return vZipper;
			}
		}
		return null;
	}
	
	
	
	protected String xResolveFirstMatchFile (String vMatchPath) {
		if (vMatchPath != null && vMatchPath.indexOf("matchextension:") > -1) {
			String vPath = vMatchPath.substring(vMatchPath.indexOf("matchextension:")+"matchextension:".length());
			String vPrefix = vMatchPath.substring(0, vMatchPath.indexOf("matchextension:"));
			String vParentFolder = vPath.substring(0, vPath.lastIndexOf("*")-1);
			String vFileExt = vPath.substring(vPath.lastIndexOf("*.")+"*.".length());
			try {
				if (fDestRoot != null) {
					List vFileList = fDestRoot.hFindSource(vParentFolder).hGetNameChilds(1, null);
					if (vFileList != null) {
						for(int i=0; i < vFileList.size(); i++) {
							String vFileName = ((String) vFileList.get(i));
							if (vFileName.endsWith(vFileExt)) 
								return vPrefix + vParentFolder+"/"+vFileName;
						}
					}
				}
				return vPrefix + vParentFolder;
			} catch (Exception e) {
				HLogMgr.hAddMessage(e, "Echec à la résolution du path dynamique : " + vMatchPath);
			}

		}			
		return vMatchPath;
	}
	

	/******************************
	 * 
	 * GESTIONO DE PRODUCTION D'UN FICHIER DYNAMIQUE
	 * 
	 ******************************/
	
	protected void xProduceDynamicFile(IWADialogExport pDialog) throws Exception{
		// Writes the page of a dialog result that has a destination file: a producer-page model
		// writes it itself; otherwise a page dialog renders its current page's mainZone into the
		// file.
		IDynamicFile vPage = pDialog.hGetPageRes();		
		if (vPage != null && vPage.getDestFile() != null) {
			IFileModel vModel = vPage.getFileModel();
			if (vModel != null && vModel instanceof IProducerPage) {
				((IProducerPage) vModel).producePage(pDialog);
			}
			else if (pDialog instanceof HDialogPages) {
				HDialogPages vDialogPage = (HDialogPages) pDialog;
				XPage vCurrentPage = vDialogPage.hGetPageCourante();
				String vContentType = vDialogPage.hGetZone("content-type");
				String vEncoding = "UTF-8";
				// The charset comes from the dialog's content-type zone, falling back to UTF-8
				// when that zone is empty or names no charset.
				if(vContentType!=null && vContentType.length()>0){
					vEncoding = HMimeMgr.hGetCharsetFromContentType(vContentType);
					if(vEncoding == null) vEncoding = "UTF-8";
				}	
				// With no current publication file, publication paths pass through unchanged, and
				// the destination uri set next makes relative links computed during rendering
				// start from this page.
				fCurrentPubFile = null;
				fCurrentDestUri = vPage.getDestUri();
				fCurrentDialog = pDialog;
				// Nothing is written when the destination file gives no output stream.
				OutputStream vStream = vPage.getDestFile().hGetOutputStream();
				if(vStream!=null) {
					Writer vWriter  = null;
					try {
						vWriter  = new OutputStreamWriter(vStream, vEncoding);
						vCurrentPage.hGetZone("mainZone").writeValue(vWriter, vDialogPage, vDialogPage.hGetAgent(), vDialogPage.hGetParam());
					}
					finally {
						// Closing the writer also closes the stream; if the writer could not be
						// created, the stream is closed directly.
						if (vWriter != null) 
							vWriter.close();
						else
							vStream.close();
					}
				}
			}
		}
	}
	
	public void wAddProducerPage(IProducerPage pPage) {
		fModelPages.put(pPage.hGetUrn(), pPage);
	}
	
	/**
	 * A null urn is looked up as "", and an unknown urn raises an exception rather than returning
	 * null.
	 */
	public IFileModel wGetFileModel(String pUrn) throws Exception {
		if(pUrn == null) {
			pUrn = "";
		}
		IFileModel vResult = (IFileModel) fModelPages.get(pUrn); 
		if(vResult == null) {
			throw HLogMgr.hNewException("Le modèle de page '" + pUrn + "' est inconnu dans ce générateur.");
		}
		return vResult;
	}
	
	/******************************
	 * 
	 * GESTION des liens ihm et destination
	 * 
	 ******************************/
	public String translateSrcUri2DestUri (String pSrcUri) throws Exception {
		// Source and publication uris map to the same destination uri here;
		// translatePubPath2DestUrl and translatePubUri2DestUrl go through these.
		return pSrcUri;		
	}
	public String translatePubUri2DestUri (String pPubUri) throws Exception {
		return pPubUri;		
	}
	
	/**
	 * One instance per generator, created on demand.
	 */
	public IScriptableFunctions wGetScriptableFunctions(){
		if (fScriptableFunctions == null)
			fScriptableFunctions = new XScriptableFunctions();
		return fScriptableFunctions;
	}
	
	/**
	 * Functions exposed to the scripter; they act on the generator's current dialog at call time,
	 * and several cast it to IWADialog, so they need an agent dialog to be current.
	 */
	public class XScriptableFunctions implements IScriptableFunctions {
		
		/**
		 * Le resultat d'une agent 
		 * @param pUrl
		 * @return
		 * @throws Exception
		 */
		public String resultatAgent(String pUrl, Object pArgument) throws Exception {
			// A null url means the current dialog's agent; an agent that cannot compute yields "".
			IWAgent vAgent = pUrl != null ? ((IWADialog) fCurrentDialog).hGoToAgent(pUrl) : ((IWADialog) fCurrentDialog).hGetAgent();
			if (vAgent != null && vAgent instanceof IWAgentComputor)
				return ((IWAgentComputor) vAgent).computeAsString(fCurrentDialog, pArgument);
			else
				return "";
		}
		
		/**
		 * Prefix and suffix surround the computed value only when the agent computes; otherwise ""
		 * is returned without them.
		 */
		public String resultatAgent(String pUrl, Object pArgument, String pPrefix, String pSuffix) throws Exception {
			IWAgent vAgent = pUrl != null ? ((IWADialog) fCurrentDialog).hGoToAgent(pUrl) : ((IWADialog) fCurrentDialog).hGetAgent();
			if (vAgent != null && vAgent instanceof IWAgentComputor) {
				StringWriter vWriter = new StringWriter();
				if (pPrefix != null)
					vWriter.write(pPrefix);
				((IWAgentComputor) vAgent).computeAsData(fCurrentDialog, pArgument).writeValue(vWriter);
				if (pSuffix != null)
					vWriter.write(pSuffix);
				vWriter.flush();
				return vWriter.getBuffer().toString();
			}
			else
				return "";
		}
		/**
		 * Le résultat de l'agent du dialog.
		 * 
		 * @param pUrlDialog
		 * @param pArgument
		 * @return
		 * @throws Exception
		 */
		public String resultatDialog(String pUrlDialog, Object pArgument) throws Exception {
			
			// The agent is computed in the context of the dialog reached, not the current one.
			IHDialog vDialog = pUrlDialog != null ? (IWADialog) ((IWADialog)fCurrentDialog).hGoTo(pUrlDialog) : fCurrentDialog;
			if (vDialog != null && vDialog instanceof IWADialog) {
				IWAgent vAgent = ((IWADialog) vDialog).hGetAgent();
				if (vAgent instanceof IWAgentComputor) { 
					return ((IWAgentComputor) vAgent).computeAsString(vDialog, pArgument);
				}
			}
			return "";
		}
		
		/**
		 * Execute une xsl avec une source synchrone.
		 * @param pUrlXsl
		 * @param pSource
		 * @return
		 * @throws Exception
		 */
		public String executeXsl(String pUrlXsl, String pSource, Object pArgument) throws Exception {
			// An empty source returns "" before the stylesheet is loaded. The transform gets
			// vDialog, vAgent (when the dialog is an agent dialog) and vArguments (when given) as
			// parameters, and resolves referenced uris through the current publication file.
			if(pSource==null || pSource.length()==0) return "";
			Templates vTemplate = wGetXslFromSrcPath(pUrlXsl, fCurrentDialog);
			StringWriter vWriterSortie = new StringWriter();
				// execution du template
			XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
			try {
				Transformer vTransformer = vTemplate.newTransformer();
				vTransformer.setURIResolver(wGetCurrentPubFile());
				vTransformer.setParameter("vDialog", fCurrentDialog);
				if (fCurrentDialog instanceof IWADialog)
					vTransformer.setParameter("vAgent", new XAgent(((IWADialog) fCurrentDialog).hGetAgent()));
				if (pArgument != null)
					vTransformer.setParameter("vArguments", pArgument);
				Source vSourceTransform = new SAXSource(vReader, new InputSource (new StringReader(pSource)));
				vTransformer.transform(vSourceTransform, new StreamResult(vWriterSortie));
			}
			catch(Exception e) {
				HLogMgr.hAddMessage(e, "Echec lors du calcul d'une page du dialogue '" + fCurrentDialog + "'.");
				throw (Exception) HLogMgr.hAddMessage(e, "Echec lors de l'application de la XSL '" + pUrlXsl + "' sur le contenu : \n" + pSource);
			}
			finally {
				// The pooled reader is returned even when the transform fails.
				HPoolXmlReader.hGet().hFreeXmlReader (vReader);
			}
			return vWriterSortie.toString();
		}	
		
		/**
		 * Retourne une propriété du générateur.
		 * 
		 * @param pKey
		 * @return String
		 */
		public Object getGeneratorProperty(String pKey) {
			
			// Never returns null, so scripts always receive a value.
			Object vRes = getProperty(pKey);
			return  vRes != null ? vRes : "";
		}
		
		/**
		 * Crée un id unique pour l'agent correspondant. Cet id est entièrement lié à l'agent, et pas au dialogue. A l'identique, 
		 * il peut être généré pour un autre dialogue. 
		 * @return L'id unique de l'agent
		 */
		public String getIdAgentHier() throws Exception {
			// Joins the ids of the dialog's agent hierarchy and its own agent with '_', e.g.
			// hierarchy agents with ids "a" and "b" and current agent "c" give "a_b_c". Ids come
			// from wGetIdUnique, so they hold only within one generation run.
			StringBuffer vBuf = new StringBuffer();
			Iterator vHierIt = ((IWADialog) fCurrentDialog).hGetHier().iterator();
			IWAgent vAgent = null;
			while(vHierIt.hasNext()) {
				vAgent =  (IWAgent) vHierIt.next();
				vBuf.append(wGetIdUnique(vAgent));
				vBuf.append('_');
			}
			vBuf.append(wGetIdUnique(((IWADialog) fCurrentDialog).hGetAgent()));
			return vBuf.toString();
		}
		
		/**
		 * @see IGenerator#resolveDestUri2DestUrl(java.lang.String)
		 */
		public String resolveDestUri2DestUrl(String pDestUri) throws Exception {
			return GeneratorBase.this.resolveDestUri2DestUrl(pDestUri);
		}

		/**
		 * Transcrit un path de l'espace pub en url relative de destination.
		 */
		public String translatePubPath2DestUrl(String pPubPath) throws Exception {
			// Chains publication path to publication uri, to destination uri, to a link relative
			// to the current destination file.
			return resolveDestUri2DestUrl(translatePubUri2DestUri(resolvePubPath2PubUri(pPubPath)));
		}
		
		/**
		 * Transcrit une uri de l'espace pub en url relative de destination.
		 */
		public String translatePubUri2DestUrl(String pPubUri) throws Exception {
			return resolveDestUri2DestUrl(translatePubUri2DestUri(pPubUri));
		}
		
		/**
		 * Retourne le titre interessé de l'agent, ou celui en cours si 'null'.
		 * @param pAgent
		 * @return
		 * @throws Exception
		 */
		public String getTitleAgent(IWAgent pAgent) throws Exception {
			// A null agent means the current dialog's agent; the title is evaluated in the current
			// dialog.
			if(pAgent == null) {
				pAgent = ((IWADialog) fCurrentDialog).hGetAgent();
			}
			return pAgent.hGetComposant().hGetIntitule().getString(fCurrentDialog, pAgent, null);
		}
		
		/**
		 * Retourne le code du composant associé à l'agent spécifié, ou celui en cours si 'null'.
		 * @param pAgent
		 * @return
		 * @throws Exception
		 */
		public String getTypeAgent(IWAgent pAgent) throws Exception {
			// A null agent means the current dialog's agent.
			if(pAgent == null) {
				pAgent = ((IWADialog) fCurrentDialog).hGetAgent();
			}
			return pAgent.hGetComposant().hGetComposantType().hGetCode();
		}
		
		/**
		 * Convertit la première ressource en la seconde ressource relative à la première.
		 * @param pUrlFrom
		 * la première ressource logique
		 * @param pUrlTo
		 * la seconde ressource logique (qui sera relative à la première)
		 * @return
		 * L'url physique de la seconde ressource, relative à l'url physique de la première.
		 * @throws Exception
		 */
		public String buildRelativeUrl(String pUrlFrom, String pUrlTo) throws Exception {
			return GeneratorBase.buildRelativeUrl(pUrlFrom, pUrlTo);
		}
		
		/**
		 * retourne path physique relatif à la racine de l'agent, suivi du suffixe spécifié.
		 * @param pSufffix
		 * le suffixe spécifié
		 * @return
		 * le chemin relatif à la racine de l'agent
		 * @throws Exception
		 */
		public String getPathAgentRoot(String pSufffix) throws Exception {
			// Returns "@" followed by the content manager's id for the root agent's source
			// document, then the suffix if any; e.g. id P and suffix S give "@PS".
			IWAgent vAgentRoot = ((IWADialog)fCurrentDialog).hGetAgent().hGetInstance().hGetAgentRoot();
			String vUri = vAgentRoot.hGetComposant().hGetDocSource().hGetUri();
			String vPath = fCurrentDialog.hGetUnivers().hGetContenuMgr().hGetIdSrcFromUri(vUri, vAgentRoot);
			if (pSufffix != null && pSufffix.length()>0) {
				vPath = "@" + vPath+ pSufffix;
			}
			else
				vPath = "@"+ vPath;
			return vPath;
		}
	
		/**
		 * Change l'axe de l'agent pour l'axe spécifié. Si l'axe spécifié est nul, supprime l'axe de l'agent
		 * @param pCdAgent
		 * L'id de l'agent à changer d'axe
		 * @param pAxis
		 * Le nouvel axe
		 * @return
		 * L'id modifié de l'agent
		 */
		public String switchAxis(String pCdAgent,String pAxis) throws Exception {
			// The axis is whatever follows the first "_A": "ag_A1" with "2" gives "ag_A2", "ag"
			// with "2" gives "ag_A2", and "ag_A1" with no axis gives "ag"; a null id gives "".
			if(pCdAgent == null) return "";
			int vEnd = pCdAgent.indexOf("_A");
			if (pAxis != null && pAxis.length()>0) { // switch
				StringBuffer vBuf = new StringBuffer(pCdAgent.length() + pAxis.length() + "_A".length());
				vBuf.append(vEnd < 0 ? pCdAgent : pCdAgent.substring(0,vEnd));
				vBuf.append("_A");
				vBuf.append(pAxis);
				return vBuf.toString();
			}
			else { // suppression
				return vEnd < 0 ? pCdAgent : pCdAgent.substring(0,vEnd);
			}
		
		}
	}
	
	/**
	 * A uri tagged with its space: 1 publication root, 2 destination root, 0 resolved by the
	 * content manager, as set by resolveXxxPath and read by getSourceFromXxxUri.
	 */
	public static class XxxUri implements IXxxUri {
		protected int fSpace = 0;
		protected String fUri = null;
		
		public XxxUri (int pSpace, String pUri) {
			fSpace = pSpace;
			fUri = pUri;
		}
		
		public int getSpace() {
			return fSpace;
		}
		
		public void setSpace(int pSpace){ 
			fSpace = pSpace;
		}
		public String getUri() {
			return fUri;
		}
		
		/**
		 * Cuts at the first '?', e.g. "a.css?v=2" gives "a.css".
		 */
		public String getUriWoQS() {
			int vIdx = fUri.indexOf('?');
			if(vIdx >= 0){
				return fUri.substring(0, vIdx);
			}
			else 
				return fUri;
		}
		
		public void setUri(String pUri) {
			fUri = pUri;
		}
		
		/**
		 * The other object is the receiver of each comparison, so ordering is by descending space,
		 * then descending uri.
		 */
		public int compareTo(Object pObj) {
			XxxUri vOther = (XxxUri) pObj;
			if (vOther.fSpace == fSpace)
				return vOther.fUri.compareTo(fUri);
			else
				return vOther.fSpace - fSpace;
		}
		
		/**
		 * Equal only when space and uri both match; hashCode uses the uri alone, which stays
		 * consistent with that.
		 */
		public boolean equals(Object pObj) {
			XxxUri vOther = (XxxUri) pObj;
			if (vOther.fSpace == fSpace)
				return vOther.fUri.equals(fUri);
			else
				return false;
		}
		
		public int hashCode() {
			return fUri.hashCode();
		}
		
	}
	
	/**
	 * Skips the folders both urls share, adds "../" for each folder left in the source, then
	 * appends the destination from its first differing folder. E.g. "/a/b/p.html" to "/a/c/q.html"
	 * gives "../c/q.html"; "/a/p.html" to "/a/q.html" gives "q.html"; a null source with
	 * "/a/q.html" gives "a/q.html".
	 */
	public static String buildRelativeUrl(String pUrlFrom, String pUrlTo) throws Exception {
		String vUrlSrc = pUrlFrom == null ? "" : pUrlFrom;
		String vUrlDst = pUrlTo;
		int vSlashSrc = vUrlSrc.indexOf('/', 1);
		int vSlashDest = vUrlDst.indexOf('/', 1);
		int vPreviousSlash = 0;
		// Advances while both urls have their next slash at the same index and the segment up to
		// it matches.
		while (vSlashDest == vSlashSrc && vSlashSrc >= 0 && vUrlSrc.regionMatches(vPreviousSlash, vUrlDst, vPreviousSlash, vSlashSrc - vPreviousSlash)) {
			vPreviousSlash = vSlashSrc;
			vSlashSrc = vUrlSrc.indexOf('/', vSlashSrc + 1);
			vSlashDest = vUrlDst.indexOf('/', vSlashDest + 1);
		}
		StringBuffer vBuf = new StringBuffer(vUrlDst.length());
		// One "../" per slash remaining in the source after the shared part.
		for (int vIdx = vSlashSrc; vIdx > 0; vIdx = vUrlSrc.indexOf('/', vIdx + 1)) {
			vBuf.append("../");
		}
		if (vSlashDest < 0) { // cas où le path 1 et le path 2 sont dans le
													// même
			// dossier
			vSlashDest = vUrlDst.lastIndexOf('/');
		}
		else {
			vSlashDest = vUrlDst.lastIndexOf('/', vSlashDest - 1);
		}

		vBuf.append(vUrlDst.substring(vSlashDest + 1));
		return vBuf.toString();
	}
	
	/**
	 * One record of the last-updates list; fReexported starts false, and records never flagged
	 * during a by-difference run have their destination deleted by generate.
	 */
	public static class WFileIhmExported implements Comparable{
		public String fUriSrc = null;
		public long fLastModifSrc = 0l;
		public String fUriDest = null;
		public boolean fReexported = false; 
		
		public WFileIhmExported(String pUriSrc, long pLastModifSrc, String pUriDest){
			this.fUriSrc = pUriSrc;
			this.fLastModifSrc = pLastModifSrc;
			this.fUriDest = pUriDest;
		}
		/**
		 * Orders by source then destination; the destination must be non-null, which is why
		 * source-only lookups use sFileIhmExportedSrcCompar.
		 */
		public int compareTo(Object obj) {
			int vComp = this.fUriSrc.compareTo(((WFileIhmExported)obj).fUriSrc);
			if(vComp != 0){
				return vComp;
			}
			else{
				return this.fUriDest.compareTo(((WFileIhmExported)obj).fUriDest);
			}
		}
		
	}
	
	/**
	 * Returns the string itself when every char is below 128. Otherwise ASCII chars are kept, the
	 * listed chars are each mapped to one letter and every other char is dropped; e.g. "été" gives
	 * "ete", and a string made only of unlisted chars gives "x".
	 */
	public static String stringToAscii(String pString) throws Exception {
		int vLen = pString.length();
		int i = 0;
		for (; i < vLen; i++) {
			if (pString.charAt(i) >= 128) {
				break;
			}
		}
		if (i < vLen) {
			StringBuffer vBuf = new StringBuffer(pString.length());
			for (int j = 0; j < i; j++) {
				vBuf.append(pString.charAt(j));
			}
			for (int j = i; j < vLen; j++) {
				char vCh = pString.charAt(j);
				if (vCh < 128) {
					vBuf.append(vCh);
				}
				else {
					switch (vCh) {
						case 224 : // à
							vBuf.append('a');
							break;
						case 226 : // &acirc;
							vBuf.append('a');
							break;
						case 231 : // &ccedil;
							vBuf.append('c');
							break;
						case 232 : // &egrave;
							vBuf.append('e');
							break;
						case 233 : // &eacute;
							vBuf.append('e');
							break;
						case 234 : // &ecirc;
							vBuf.append('e');
							break;
						case 238 : // &icirc;
							vBuf.append('i');
							break;
						case 244 : // &ocirc;
							vBuf.append('o');
							break;
						case 249 : // &ugrave;
							vBuf.append('u');
							break;
						case 251 : // ucirc;
							vBuf.append('u');
							break;
						case 128 :
							vBuf.append('e');
							break;
					}
				}
			}
			if(vBuf.length() == 0) {
				vBuf.append ('x');
			}
			return vBuf.toString();
		}
		else {
			return pString;
		}
	}
	
	/**
	 * Keeps only the last dot as extension and turns the dots before it into '_', e.g.
	 * "a.b.c.html" gives "a_b_c.html"; names with one dot or none are returned unchanged.
	 */
	public static String transformNameWithOneExt(String pString) throws Exception {
		int vFirstPt = pString.indexOf('.');
		int vLastPt = pString.lastIndexOf('.');
		if (vFirstPt != vLastPt) {
			StringBuffer vBuf = new StringBuffer(pString.length());
			for (int i = 0; i < vFirstPt; i++) {
				vBuf.append(pString.charAt(i));
			}
			vBuf.append('_');
			for (int i = vFirstPt + 1; i < vLastPt; i++) {
				char vCar = pString.charAt(i);
				if (vCar == '.')
					vBuf.append('_');
				else
					vBuf.append(vCar);
			}
			int vLen = pString.length();
			for (int i = vLastPt; i < vLen; i++) {
				vBuf.append(pString.charAt(i));
			}
			return vBuf.toString();
		}
		else {
			return pString;
		}
	}
	/**
	 * Parses the template list: each template element with a className instantiates that class
	 * through its no-argument constructor as a producer page, whose init may return a content
	 * handler that then receives the whole template element as its own document. Every
	 * instantiated page is registered with the generator; other elements outside a delegated
	 * subtree are ignored.
	 */
	public static class TemplatesListContentHandler extends DefaultHandler implements ContentHandler{
		protected ContentHandler fTemplateContentHandler;
		protected int fDepth;
		private final GeneratorBase fGenerator;
		
		public TemplatesListContentHandler(GeneratorBase pGenerator){
			fGenerator = pGenerator;
			fTemplateContentHandler = null;
			fDepth = 0;
		}
		public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
			// Inside a delegated template every element, nested templates included, goes to the
			// delegate and deepens the count.
			if(fTemplateContentHandler != null) {
				fDepth++;
				fTemplateContentHandler.startElement(pUri, pLocalName, pQName, pAttributes);
			}
			else if(pLocalName.equals("template")){
				String vClassName = pAttributes.getValue("className");
				String vUrn = pAttributes.getValue("code");
				IProducerPage vProducerPage = null;
				// A template without className is ignored.
				if(vClassName != null) {
					try {
						Class vClass = Class.forName(vClassName);
						vProducerPage = (IProducerPage) vClass.newInstance();
					}catch(Exception e){
						HLogMgr.hAddMessage(e, "Echec au chargement de la classe : " + vClassName);
						throw new SAXException(e);
					}
				}
				if(vProducerPage != null) {
					try {
						// init receives the urn from the code attribute and the template's
						// attributes; the page is registered even when init returns no handler.
						fTemplateContentHandler = vProducerPage.init(vUrn, fGenerator, pAttributes);
						if(fTemplateContentHandler != null) {
							// Depth 1 stands for the template element itself, which the delegate
							// receives right after its own startDocument.
							fDepth = 1;
							fTemplateContentHandler.startDocument();
							fTemplateContentHandler.startElement(pUri, pLocalName, pQName, pAttributes);
						}
						fGenerator.wAddProducerPage(vProducerPage);
					} catch(Exception e) {
						HLogMgr.hAddMessage(e, "Echec à l'initialisation de : " + vClassName);
						throw new SAXException(e);
					}
				}
			}
		}

		public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
			if(fTemplateContentHandler != null) {
				fTemplateContentHandler.characters(pCh, pStart, pLength);
			}
		}

		/**
		 * Ends the delegate's document only when the list ended inside an unclosed template
		 * element.
		 */
		public void endDocument() throws SAXException {
			if(fTemplateContentHandler != null) {
				fTemplateContentHandler.endDocument();
			}
		}

		public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
			if(fTemplateContentHandler != null) {
				fDepth--;
				fTemplateContentHandler.endElement(pUri, pLocalName, pQName);
				// Depth back to 0 means the template element closed, so the delegate's document
				// ends and delegation stops.
				if (fDepth == 0) {
					fTemplateContentHandler.endDocument();
					fTemplateContentHandler = null;
				}
			}
		}

		public void endPrefixMapping( String pPrefix) throws SAXException {
			if(fTemplateContentHandler != null) {
				fTemplateContentHandler.endPrefixMapping(pPrefix);
			}
		}

		public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
			if(fTemplateContentHandler != null) {
				fTemplateContentHandler.ignorableWhitespace(pCh, pStart, pLength);
			}
		}

		public void processingInstruction(String pTarget, String pData) throws SAXException {
			if(fTemplateContentHandler != null) {
				fTemplateContentHandler.processingInstruction(pTarget, pData);
			}
		}

		public void setDocumentLocator(Locator pLocator) {
			if(fTemplateContentHandler != null) {
				fTemplateContentHandler.setDocumentLocator(pLocator);
			}
		}

		public void skippedEntity(String pName) throws SAXException {
			if(fTemplateContentHandler != null) {
				fTemplateContentHandler.skippedEntity(pName);
			}
		}

		public void startDocument() throws SAXException {
			if(fTemplateContentHandler != null) {
				fTemplateContentHandler.startDocument();
			}
		}

		public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
			if(fTemplateContentHandler != null) {
				fTemplateContentHandler.startPrefixMapping(pPrefix, pUri);
			}
		}
		
	}


	/**
	 * @see com.velvevo.m.ge.generateur.IGenerator#wIsEqualExport(com.velvevo.m.ge.agent.IWADialogExport, com.velvevo.m.ge.agent.IWADialogExport)
	 */
	public boolean wIsEqualExport(IWADialogExport pDialog1, IWADialogExport pDialog2) {
		// Any two export dialogs are reported equal here.
		return true;
	}
	
	/**
	 * Spaces 1 and 2 look up the query-less uri under the publication or destination root, space 0
	 * under a file-system source rooted at the universe's alternate-url path, and any other space
	 * gives null; the uri object must not be null.
	 */
	public IHSource getSourceFromXxxUri(IXxxUri pXxxUri, IHDialog pDialog) throws Exception {
		switch (pXxxUri.getSpace()) {
			case 1 :
				return getPubRoot().hFindSource(pXxxUri.getUriWoQS());
			case 2 :
				return getDestRoot().hFindSource(pXxxUri.getUriWoQS());
			case 0 :
				return  new HSourceFs(null, SrcFeatureAlternateUrl.getFilePath(pDialog.hGetUnivers().hGetEspaceSources()), "/").hFindSource(pXxxUri.getUriWoQS());
			default : 
				return null;
		}
	}
}
