package com.velvevo.m.ge.generateur;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IHDonneeCalculate;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.pages.DynamicInclWriter;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.IHLogMessage;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.util.Iterator;

import javax.xml.transform.Templates;

/**
 * Contract of an export generator. Call initDestination, then generate, then closeDestination;
 * reset only frees generation resources and keeps the configured properties.
 */
public interface IGenerator {
	
	/**
	 * Keys for setProperty and getProperty.
	 */
	public static final String KEYPROPERTY_GENBYDIFF= "generate.by.difference";
	// Source dest.
	public static final String KEYPROPERTY_DESTROOTFILE= "destination.root.filepath";
	// Fichier de trace.
	public static final String KEYPROPERTY_DESTTRACEFILE= "destination.trace.filepath";
	/**
	 * Its value is one of the DELETEFILE_* constants below.
	 */
	public static final String KEYPROPERTY_DESTTRACEFILE_DEL= "destination.trace.deletefile";
	public static final String DELETEFILE_NEVER= "never";
	public static final String DELETEFILE_ALWAYS= "always";
	public static final String DELETEFILE_IFOK="ifStatusOk";
	// Constante à affecter à la destination si le générateur gère son propre stream
	public static final String DESTROOTFILE_NULL= "#null";

	/**
	 * Values returned by getDestStatus.
	 */
	public static final int STATUSDEST_NULL= 0;
	public static final int STATUSDEST_WORKING= 1;
	public static final int STATUSDEST_OK= 2;
	public static final int STATUSDEST_WARNING= 3;
	public static final int STATUSDEST_FAILED= 4;
	public static final int STATUSDEST_FAILED_DESTLOCKED= 5;
	
	// Liste des noms de variables globales qui sont initialisées pour cette instance de générateur.
	public final static String NAMEVAR_FOLDERDEST= "vFolderDest";
	public static final String NAMEVAR_FILEDEST = "vFileDest";
	
	/**
	 * Initialiser le générateur en vue d'une génération. La nature de la source de destination devrait dépendre du type de générateur
	 */
	public void initDestination() throws Exception;
	/**
	 * Lancer la génération. 
	 * @param pFormation
	 * @param pUser
	 * @param pStatusFiltre
	 * @param pSupports
	 * @param pExportationFiltre
	 * @throws Exception
	 */
	public void generate(IWInstFormation pFormation, IWUser pUser, String pStatusFiltre, String pSupports, String pExportationFiltre) throws Exception;
	/**
	 * Fermer la source où les pages ont été générées.<br/>
	 * @param pIsDestinationOk Générer la page de l'IHM permettant de visiter les dossiers C.O. exportés s'il y en a.
	 */
	public void closeDestination(boolean pIsDestinationOk) throws Exception;
	/**
	 * Réinitialier le générateur.<br/>
	 * Pour autant l'état du générateur reste définit par les propriétés définies lors de la configuration de l'agent d'export.
	 * Cette méthode sert uniquement à libérer les ressources de génération.<br/>
	 */
	public void reset() throws Exception;
	
	/**
	 * Used when the get*DestOneStream methods return null, i.e. when the generator does not own
	 * the stream.
	 */
	public IHSource getDestRoot();
	public String getDestHomeFilePath(Object context);
	
	public int getDestStatus();
	/**
	 * Lever la date de dernière génération.<br/>
	 */
	public long getDestLastGen() throws Exception;

	/**
	 * Lever mime type du stream s'il est géré par le générateur.<br/>
	 * @return Null si le stream n'est pas géré par le générateur. Faire appel à la méthode hGetDestRoot() dans ce cas là.
	 * @throws Exception
	 */
	public String getContentTypeDestOneStream(Object context) throws Exception;
	/**
	 * Lever le nom du stream s'il est géré par le générateur.<br/>
	 * @return Null si le stream n'est pas géré par le générateur. Faire appel à la méthode hGetDestRoot() dans ce cas là.
	 * @throws Exception
	 */
	public String getNameDestOneStream(Object context) throws Exception;
	/**
	 * Lever stream si le générateur gère lui-même le stream.<br/>
	 * @return Null si le stream n'est pas géré par le générateur. Faire appel à la méthode hGetDestRoot() dans ce cas là.
	 * @throws Exception
	 */
	public IHStream getDestOneStream(Object context) throws Exception;
	
	public IHSource getPubRoot();
	
	public Object getProperty(String pKeyProperty);
	public Iterator getProperties();
	public void setDestRoot(IHSource pDestRoot) throws Exception;
	public void setPubRoot(IHSource pPubRoot) throws Exception;
	public void setProperty(String pKeyProperty, Object pValue) throws Exception;
	
	/**
	 * "Xxx" paths may lie in any of the three spaces of IXxxUri (source, publication,
	 * destination).
	 */
	public String copyXxxPath2DestUri(String pPath, IHDialog pDialogForContext, Object context) throws Exception;
	public IHDonneeCalculate copySrcPath2DataInMem(String srcRelPath, IHDialog pDialogExport, Object context) throws Exception;
	public String translateSrcUri2DestUri(String pUri) throws Exception;
	public String translatePubUri2DestUri(String pUri) throws Exception;
	public String resolveDestUri2DestUrl(String pUri) throws Exception;
	public String resolveDestPath2DestUri(String pPath) throws Exception;
	public String resolvePubPath2PubUri(String pPath) throws Exception;
	public IXxxUri resolveXxxPath(String pPath, IHDialog pDialogForContext, Object context) throws Exception;
	public IHSource getSourceFromXxxUri(IXxxUri pXxxUri, IHDialog pDialogExport) throws Exception;
	public IDynamicFile wNewDynamicFile(IWADialogExport pDialogExport, IFileModel pModel) throws Exception;
	
	public IScripter wGetScripter();
	public IScriptableFunctions wGetScriptableFunctions();
	
	public IHSource wGetCurrentPubFile();
	public void wSetCurrentPubFile(IHSource pCurrentPubFile);
	public void wSetCurrentDialog(IHDialog pCurrentDialog);
	public void wSetCurrentDestUri(String pCurrentDestUri);
	public void wAddInclResolver(DynamicInclWriter pDynamicInclWriter);
	public boolean wIsEqualExport(IWADialogExport pDialogNodeCle, IWADialogExport pDialogCour);
	public IFileModel wGetFileModel(String pUrn) throws Exception;
	public void wAddDialog(IWADialogExport pDialogCour);
	
	/**
	 * Trace entries are grouped under pLocalPath.
	 */
	public void wAddTraceXml(String pLocalPath, String pXml);
	public void wAddTraceLogMessage(String pLocalPath, IHLogMessage pLogMessage);
	public void wAddTraceText(String pLocalPath, String pText);

	public Templates wGetXslFromSrcPath(String pResolvedPath, IHDialog pDialogExport) throws Exception;
	
	public String wGetIdUnique(IWAgent pAgent) throws Exception;
	
	/**
	 * A URI tagged with the space it belongs to. setSpace takes SRC, PUB or DEST.
	 */
	public interface IXxxUri extends Comparable{
		public static final int SRC= 0;
		public static final int PUB= 1;
		public static final int DEST= 2;
		public int getSpace();
		public void setSpace(int pSpace);
		public String getUri();
		public void setUri(String pUri);
	}
	
}
