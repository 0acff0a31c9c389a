package eu.velvevo.wspfs;

import com.velvevo.m.co.user.IUser;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.fs.basic.FsBasicSystem;
import com.velvevo.src.fs.mini.FsMiniSrcContent;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.wsp.provider.IWspDefListener;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.provider.WspDefEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.Writer;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Fournisseur de wsp sur le système de fichiers.
 * <br>Les wsp sont listés dans le fichier wsplist.xml du dossier racine :
 * <pre>
 * &lt;wspList&gt;
 *   &lt;wsp code="a" title="Titre"&gt;
 *     &lt;content path="a/sources"/&gt;
 *     &lt;generations path="a/~gen"/&gt;
 *   &lt;/wsp&gt;
 * &lt;/wspList&gt;
 * </pre>
 * Un chemin relatif l'est au dossier racine. Par défaut, les sources d'un wsp sont dans
 * &lt;racine&gt;/&lt;code&gt;/sources et ses générations dans &lt;racine&gt;/&lt;code&gt;/~gen ; ses
 * métadonnées sont le fichier .wspmeta de ses sources.
 */
public class FsWspProvider implements IWspProvider {

	public static String sWspListFileName = "wsplist.xml";

	public static String sNameFileWspMeta = ".wspmeta";

	public static String sNameFolderContent = "sources";

	public static String sNameFolderGen = "~gen";

	/** Dossier racine des wsp, qui porte la liste. */
	protected File fRootFolder;

	/** Définitions des wsp, dans l'ordre de leur création. */
	protected Map<String, FsWspDefinition> fWspDefs = new LinkedHashMap<String, FsWspDefinition>();

	/** Chemins des sources et des générations de chaque wsp, tels qu'écrits dans la liste. */
	protected Map<String, String[]> fWspPaths = new LinkedHashMap<String, String[]>();

	protected WspDefEventManager fWspDefEventManager = new WspDefEventManager();

	/**
	 * @param pRootFolder dossier racine des wsp, créé si nécessaire ; sa liste de wsp est lue.
	 */
	public FsWspProvider(File pRootFolder) throws Exception {
		// The root is made canonical so that every relative path in the list resolves against one
		// fixed folder. If the path exists as a plain file, mkdirs fails and this throws.
		fRootFolder = pRootFolder.getCanonicalFile();
		if (!fRootFolder.isDirectory() && !fRootFolder.mkdirs()) {
			throw LogMgr.newException("Le dossier des ateliers '%s' n'a pu être créé.", fRootFolder);
		}
		xLoadWspList();
	}

	/** Dossier des wsp par défaut. */
	public ISrcNode getRootWspContents() {
		return FsBasicFactory.newNodeFromCanonicalFile(fRootFolder);
	}

	public synchronized IWspDefinition getWspDefinition(String pWspCode) {
		return fWspDefs.get(pWspCode);
	}

	/**
	 * Itère sur une copie de la liste : les wsp créés ou supprimés pendant l'itération n'y sont pas
	 * vus.
	 */
	public synchronized Iterator<IWspDefinition> iterator() {
		return new ArrayList<IWspDefinition>(fWspDefs.values()).iterator();
	}

	public IWspDefinition createWsp(String pWspCode, Map<String, Object> pParams, InputStream pWspMeta) throws Exception {
		String vPathContent = null;
		String vPathGen = null;
		if (pParams != null) {
			vPathContent = (String) pParams.get("contentPath");
			vPathGen = (String) pParams.get("genPath");
		}
		// The "contentPath" and "genPath" params pick the folders. The whole map then goes to
		// updateWsp.
		FsWspDefinition vWspDef = hCreateWsp(pWspCode, vPathContent, vPathGen, pWspMeta);
		// The title is applied after the creation event is sent, so listeners first see the wsp
		// without its title. This also saves the list a second time.
		if (pParams != null) vWspDef.updateWsp(pParams);
		return vWspDef;
	}

	/**
	 * Crée un wsp : ses dossiers de sources et de générations (par défaut sous le dossier racine) et
	 * ses métadonnées (sans flux, ou un flux vide, le wsp n'en a pas), puis l'inscrit dans la liste.
	 */
	public FsWspDefinition hCreateWsp(String pCode, String pPathContent, String pPathGen, InputStream pWspMeta) throws Exception {
		// A null or empty code is rejected before locking.
		if (pCode == null || pCode.length() == 0) {
			throw LogMgr.newException("Code non autorisé : '%s'", pCode);
		}
		FsWspDefinition vWspDef;
		synchronized (this) {
			// The duplicate check, folder creation and listing all happen under one lock, so two
			// creations of the same code cannot both succeed.
			if (fWspDefs.containsKey(pCode)) {
				throw LogMgr.newException("L'atelier '%s' existe déjà.", pCode);
			}
			// Example: code "a" with no paths gives "a/sources" and "a/~gen", resolved under the
			// root folder.
			String vPathContent = (pPathContent == null || pPathContent.length() == 0) ? pCode + "/" + sNameFolderContent : pPathContent;
			String vPathGen = (pPathGen == null || pPathGen.length() == 0) ? pCode + "/" + sNameFolderGen : pPathGen;
			vWspDef = xNewWspDef(pCode, null, vPathContent, vPathGen);
			xResolveFile(vPathContent).mkdirs();
			xResolveFile(vPathGen).mkdirs();
			// Un flux vide (corps de requête vide) ne donne pas de métadonnées.
			PushbackInputStream vWspMeta = pWspMeta != null ? new PushbackInputStream(pWspMeta) : null;
			// Reading one byte tells an empty stream from a non-empty one. The byte is pushed back
			// so the metadata is written whole.
			int vFirst = vWspMeta != null ? vWspMeta.read() : -1;
			if (vFirst >= 0) {
				vWspMeta.unread(vFirst);
				// Writing the metadata sends a properties-updated event, before the wsp is listed
				// and before its creation event.
				vWspDef.writeWspMeta(vWspMeta);
			}
			fWspDefs.put(pCode, vWspDef);
			fWspPaths.put(pCode, new String[] { vPathContent, vPathGen });
			saveWspList();
		}
		// The event is sent outside the lock, so listeners do not run while holding the provider.
		fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_CREATED, vWspDef));
		return vWspDef;
	}

	/**
	 * Retire le wsp de la liste ; ses listeners en sont prévenus avant que ses sources et ses
	 * générations ne soient effacées (si demandé).
	 */
	public void deleteWsp(String pCode, boolean pDeleteContent, boolean pDeleteGen) throws Exception {
		FsWspDefinition vWspDef;
		String[] vPaths;
		synchronized (this) {
			// Both maps and the saved list change together under the lock.
			vWspDef = fWspDefs.remove(pCode);
			if (vWspDef == null) {
				throw LogMgr.newException("L'atelier '%s' n'existe pas.", pCode);
			}
			vPaths = fWspPaths.remove(pCode);
			saveWspList();
		}
		// Listeners are told before any folder is erased. Files are deleted outside the lock.
		fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_DELETED, vWspDef));
		if (pDeleteContent) FsMiniSrcContent.deleteFiles(xResolveFile(vPaths[0]));
		if (pDeleteGen) FsMiniSrcContent.deleteFiles(xResolveFile(vPaths[1]));
	}

	/**
	 * Déplace les sources et/ou les générations du wsp vers les chemins donnés (un chemin vide ou
	 * null garde l'actuel) ; les listeners sont prévenus de la mise à jour de sa définition.
	 */
	public void hChangePaths(String pCode, String pPathContent, String pPathGen) throws Exception {
		FsWspDefinition vWspDef;
		synchronized (this) {
			FsWspDefinition vOldDef = fWspDefs.get(pCode);
			if (vOldDef == null) {
				throw LogMgr.newException("L'atelier '%s' n'existe pas.", pCode);
			}
			String[] vPaths = fWspPaths.get(pCode);
			// A null or empty path keeps the current one.
			String vPathContent = (pPathContent == null || pPathContent.length() == 0) ? vPaths[0] : pPathContent;
			String vPathGen = (pPathGen == null || pPathGen.length() == 0) ? vPaths[1] : pPathGen;
			// Content moves first. If the generations move fails, the content is moved back and
			// the error rethrown, so both stay at their old paths.
			xMoveFolder(vPaths[0], vPathContent);
			try {
				xMoveFolder(vPaths[1], vPathGen);
			} catch (Exception e) {
				xMoveFolder(vPathContent, vPaths[0]);
				throw e;
			}
			// A new definition with new source systems replaces the old one, and callers holding
			// the old one keep the old roots. The title is carried over.
			vWspDef = xNewWspDef(pCode, vOldDef.getWspTitle(), vPathContent, vPathGen);
			fWspDefs.put(pCode, vWspDef);
			fWspPaths.put(pCode, new String[] { vPathContent, vPathGen });
			saveWspList();
		}
		fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_PROPERTIES_UPDATED, vWspDef));
	}

	/** Déplace le dossier d'un chemin à l'autre ; s'il n'existe pas, le nouveau est créé. */
	private void xMoveFolder(String pOldPath, String pNewPath) throws Exception {
		// Canonical forms make two spellings of the same folder compare equal.
		File vOld = xResolveFile(pOldPath).getCanonicalFile();
		File vNew = xResolveFile(pNewPath).getCanonicalFile();
		// When there is nothing to move, the target is just created.
		if (vOld.equals(vNew) || !vOld.exists()) {
			vNew.mkdirs();
			return;
		}
		File vParent = vNew.getParentFile();
		// renameTo does not create missing parent folders.
		if (vParent != null) vParent.mkdirs();
		// renameTo can fail, for instance across file systems, and that failure is turned into an
		// exception here.
		if (!vOld.renameTo(vNew)) throw LogMgr.newException("Le dossier '%s' n'a pu être déplacé vers '%s'.", vOld, vNew);
	}

	/** Ecrit la liste des wsp. A appeler synchronisé sur ce fournisseur. */
	public void saveWspList() throws Exception {
		// The whole file is rewritten from both maps, in creation order. The writer is closed even
		// on failure.
		Writer vWriter = new OutputStreamWriter(new FileOutputStream(new File(fRootFolder, sWspListFileName)), "UTF-8");
		IXmlWriter vXmlWriter = new XmlWriterAppendable(vWriter);
		try {
			vXmlWriter.writeHeaderXml("UTF-8");
			vXmlWriter.writeOpenTag("wspList");
			for (FsWspDefinition vWspDef : fWspDefs.values()) {
				String[] vPaths = fWspPaths.get(vWspDef.getWspCode());
				vXmlWriter.writeStartTag("wsp");
				vXmlWriter.writeAttribute("code", vWspDef.getWspCode());
				// A null title is not written, so it reads back as null.
				if (vWspDef.getWspTitle() != null) vXmlWriter.writeAttribute("title", vWspDef.getWspTitle());
				vXmlWriter.writeEndOpenTag();
				vXmlWriter.writeStartTag("content");
				vXmlWriter.writeAttribute("path", vPaths[0]);
				vXmlWriter.writeEndEmptyTag();
				vXmlWriter.writeStartTag("generations");
				vXmlWriter.writeAttribute("path", vPaths[1]);
				vXmlWriter.writeEndEmptyTag();
				vXmlWriter.writeCloseTag("wsp");
			}
			vXmlWriter.writeCloseTag("wspList");
		} finally {
			vXmlWriter.close();
		}
	}

	/** Le document des métadonnées du wsp : le fichier .wspmeta de ses sources. */
	public ISrcNode buildWspMetaSrc(FsWspDefinition pWspDef) throws Exception {
		return pWspDef.getSrcRootContent().findNodeChild(sNameFileWspMeta);
	}

	/** Seul un super administrateur administre la liste des wsp. */
	public boolean hCheckRightAdminListWsp(IUser pUser) {
		// A null user is refused.
		return pUser != null && pUser.isSuperAdmin();
	}

	public Element getWspProviderProperties() {
		return null;
	}

	/** Le fournisseur sur disque ne restreint pas l'accès : les droits sont ceux du dépôt. */
	public boolean controlAccess(IUser pUser, Permission pPerm) {
		return true;
	}

	public void addWspDefListener(IWspDefListener pListener, int pOrder) {
		fWspDefEventManager.addListener(pListener, pOrder);
	}

	public void removeWspDefListener(IWspDefListener pListener) {
		fWspDefEventManager.removeListener(pListener);
	}

	/** Ce fournisseur ne s'adapte qu'aux types qu'il implémente (il n'a pas de corbeille). */
	public <T> T getAdapted(Class<T> pInterface) {
		// Any other interface yields null.
		return pInterface.isInstance(this) ? pInterface.cast(this) : null;
	}

	/** Définition d'un wsp dont les sources et générations sont aux chemins donnés. */
	protected FsWspDefinition xNewWspDef(String pCode, String pTitle, String pPathContent, String pPathGen) throws Exception {
		FsWspDefinition vWspDef = new FsWspDefinition(this, pCode);
		vWspDef.fWspTitle = pTitle;
		// Each wsp gets its own file system for sources and another for generations, each rooted
		// at its resolved path.
		FsBasicSystem vContent = new FsBasicSystem(vWspDef);
		vContent.initRoot(xResolveFile(pPathContent).getPath());
		vWspDef.fSrcSystemContent = vContent;
		vWspDef.fSrcRootContent = vContent.getStartSrcNode();
		FsBasicSystem vGen = new FsBasicSystem(vWspDef);
		vGen.initRoot(xResolveFile(pPathGen).getPath());
		vWspDef.fSrcSystemGen = vGen;
		vWspDef.fSrcRootGen = vGen.getStartSrcNode();
		return vWspDef;
	}

	/** Un chemin relatif l'est au dossier racine. */
	protected File xResolveFile(String pPath) {
		File vFile = new File(pPath);
		// Example: "a/sources" becomes <root>/a/sources, while an absolute path is kept as is.
		return vFile.isAbsolute() ? vFile : new File(fRootFolder, pPath);
	}

	protected void xLoadWspList() throws Exception {
		File vList = new File(fRootFolder, sWspListFileName);
		// No list file means no wsp, as in a new root folder.
		if (!vList.isFile()) return;
		XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
		InputStream vInput = new FileInputStream(vList);
		try {
			new WspListHandler().initSaxHandlerForRoot(vReader);
			vReader.parse(new InputSource(vInput));
		} finally {
			vInput.close();
			HPoolXmlReader.hGet().hFreeXmlReader(vReader);
		}
	}

	/**
	 * Lecture de la liste des wsp.
	 */
	protected class WspListHandler extends FragmentSaxHandlerBase {
		protected String fCode;
		protected String fTitle;
		protected String fPathContent;
		protected String fPathGen;

		@Override
		protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
			// The identity comparison relies on the pooled reader giving interned names. A wsp
			// element resets the paths to their defaults, which its content and generations
			// children then override.
			if (pLocalName == "wsp") {
				fCode = pAttributes.getValue("code");
				fTitle = pAttributes.getValue("title");
				fPathContent = fCode + "/" + sNameFolderContent;
				fPathGen = fCode + "/" + sNameFolderGen;
			} else if (pLocalName == "content") {
				// A content element without a path attribute leaves the path null.
				fPathContent = pAttributes.getValue("path");
			} else if (pLocalName == "generations") {
				fPathGen = pAttributes.getValue("path");
			} else {
				return false;
			}
			return true;
		}

		@Override
		protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
			if (pLocalName == "wsp") {
				// A later wsp with the same code replaces the earlier one but keeps the earlier
				// one's position in the map.
				fWspDefs.put(fCode, xNewWspDef(fCode, fTitle, fPathContent, fPathGen));
				fWspPaths.put(fCode, new String[] { fPathContent, fPathGen });
			}
		}
	}

	/**
	 * Listeners des définitions de wsp, prévenus par ordre croissant ; l'échec d'un listener est
	 * publié sans empêcher les suivants.
	 */
	public static class WspDefEventManager {
		protected List<Object[]> fListeners = new ArrayList<Object[]>();

		public synchronized void addListener(IWspDefListener pListener, int pOrder) {
			int i = 0;
			while (i < fListeners.size() && ((Integer) fListeners.get(i)[1]) <= pOrder) i++;
			fListeners.add(i, new Object[] { pListener, pOrder });
		}

		public synchronized void removeListener(IWspDefListener pListener) {
			for (int i = 0; i < fListeners.size(); i++) {
				// Listeners are matched by identity, and only the first registration is removed.
				if (fListeners.get(i)[0] == pListener) {
					fListeners.remove(i);
					return;
				}
			}
		}

		public void dispatchEvent(WspDefEvent pEvent) {
			List<Object[]> vListeners;
			synchronized (this) {
				// The list is copied under the lock, so listeners may add or remove listeners
				// during dispatch without changing this event's recipients.
				vListeners = new ArrayList<Object[]>(fListeners);
			}
			for (Object[] vListener : vListeners) {
				try {
					((IWspDefListener) vListener[0]).onWspDefEvent(pEvent, (Integer) vListener[1]);
				} catch (Exception e) {
					LogMgr.publishException(e, "Event '%s' failed in listener '%s'.", pEvent, vListener[0]);
				}
			}
		}
	}
}
