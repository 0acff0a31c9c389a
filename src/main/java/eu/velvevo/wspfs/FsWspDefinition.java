/*
 * Describes one workspace kept by FsWspProvider, holding its code, title and source roots and
 * handing storage work back to the provider. Workspace metadata lives in a source node that the
 * provider builds on each call. Reads parse that node with a pooled SAX reader, and writes replace
 * its content and then notify listeners. Title changes and deletion go through the provider's
 * workspace list.
 */
package eu.velvevo.wspfs;

import com.velvevo.m.co.user.IHActorMgr;
import com.velvevo.m.co.user.IUser;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.fw.stream.StreamUtils;
import eu.velvevo.fw.util.xml.IFragmentSaxHandler;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.provider.WspDefEvent;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Permission;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class FsWspDefinition implements IWspDefinition {


	protected String fWspCode;
	protected String fWspTitle;
	protected FsWspProvider fWspProvider;
	protected ISrcSystem fSrcSystemContent = null;
	protected ISrcNode fSrcRootContent = null;
	protected ISrcSystem fSrcSystemGen = null;
	protected ISrcNode fSrcRootGen = null;


	public FsWspDefinition(FsWspProvider pWspProvider, String pWspCode) {
		fWspCode = pWspCode;
		fWspProvider = pWspProvider;
		fWspTitle = null;
	}

	public ISrcNode getSrcRootContent() throws Exception {
		return fSrcRootContent;
	}


	public ISrcNode getSrcRootGen() throws Exception {
		return fSrcRootGen;
	}


	public String getWspCode() {
		return fWspCode;
	}


	public Element getWspProperties() {
		return null;
	}


	public IWspProvider getWspProvider() {
		return fWspProvider;
	}


	public String getWspTitle() {
		return fWspTitle;
	}


	public ISrcNode getPrivateDataFolder(String pSrcUri) throws Exception {
		return null;
	}

	/**
	 * The handler registers itself on the reader before parsing; the reader returns to the pool in
	 * finally even when parsing fails.
	 */
	public void readWspMeta(IFragmentSaxHandler pWspMetaHandler) throws Exception {
		XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
		try{
			pWspMetaHandler.initSaxHandlerForRoot(vReader);
			ISrcNode vWspMeta = fWspProvider.buildWspMetaSrc(this);
			vReader.parse(new InputSource(vWspMeta.newInputStream(false)));
		}finally{
			HPoolXmlReader.hGet().hFreeXmlReader(vReader);
		}
	}

	/**
	 * Listeners hear of the change only after the copy and close succeed; a failed write throws
	 * before dispatch.
	 */
	public void writeWspMeta(InputStream pNewWspMeta) throws Exception {
		OutputStream vOut = fWspProvider.buildWspMetaSrc(this).newOutputStream(false);
		try {
			StreamUtils.write(pNewWspMeta, vOut);
		} finally {
			vOut.close();
		}
		fWspProvider.fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_PROPERTIES_UPDATED, this));
	}

	/**
	 * Only the title option is read, and its value must be a String. The provider's list is saved
	 * under the provider's lock, and only when a title was supplied.
	 */
	public void updateWsp(Map<String, Object> pOptions) throws Exception {
		boolean vUpdated = false;
		String vTitle = (String) pOptions.get("title");
		if (vTitle != null) {
			fWspTitle = vTitle;
			vUpdated = true;
		}
		// Met à jour la liste des workspaces
		if (vUpdated) {
			synchronized (fWspProvider) {
				fWspProvider.saveWspList();
			}
		}
	}

	/**
	 * Each flag is true only for the text "true" in any letter case; missing keys, other text or a
	 * null map leave it false, so the provider then receives false for both.
	 */
	public void deleteWsp(Map<String, Object> pDeleteParams) throws Exception {
		// On lit les paramètres
		boolean vDeleteContent = false;
		boolean vDeleteGen = false;
		if (pDeleteParams != null) {
			vDeleteContent = Boolean.parseBoolean((String) pDeleteParams.get("deleteContent"));
			vDeleteGen = Boolean.parseBoolean((String) pDeleteParams.get("deleteGen"));
		}
		fWspProvider.deleteWsp(fWspCode, vDeleteContent, vDeleteGen);
	}

	public boolean controlAccess(IUser pUser, Permission pPerm) {
		return true;
	}

	public ISrcSystem getSrcSystemRootContent() {
		return fSrcSystemContent;
	}


	public ISrcSystem getSrcSystemRootGen() {
		return fSrcSystemGen;
	}

	public IHActorMgr getActorMgr() {
		return null;
	}

	public void saveListUsersWsp(InputStream pStream) throws Exception {
		throw new Exception ("TODO");
	}

	/**
	 * Permet d'écrire dans un flux xml les droits des utilisateur sur un workspace
	 * @param pXmlWriter
	 * @param pActorMgr
	 * @throws Exception
	 */
	public static void writeRights(IXmlWriter pXmlWriter, IHActorMgr pActorMgr) throws Exception {
		// With no actor manager the writer gets nothing, not even an empty access element.
		if (pActorMgr == null) {
			return;
		}
		pXmlWriter.writeOpenTag("access");
		int vNbRoles = pActorMgr.hGetRoles().size();
		for (Iterator iter = pActorMgr.hGetUsers(); iter.hasNext();) {
			String vUser = (String) iter.next();
			List vList = pActorMgr.hGetRolesByUser(vUser);
			// Users with no roles are skipped. A rights attribute appears only when a user's role
			// count differs from the total: with roles a, b and c defined, a user holding a and c
			// gets rights="a c", while one holding all three gets no attribute.
			if (vList.size() > 0) {
				pXmlWriter.writeStartTag("user");
				pXmlWriter.writeAttribute("account", vUser);
				if (vList.size() != vNbRoles) {
					// The capacity is only a size estimate of about twelve characters per role.
					StringBuilder vBuf = new StringBuilder(vList.size() * 12);
					vBuf.append((String)vList.get(0));
					for (int j = 1; j < vList.size(); j++) {
						vBuf.append(' ');
						vBuf.append((String)vList.get(j));
					}
					pXmlWriter.writeAttribute("rights", vBuf.toString());
				}
				pXmlWriter.writeEndEmptyTag();
			}
		}
		pXmlWriter.writeCloseTag("access");
	}
}
