/*
 * Builds a repository service from a definition document. The root element creates a WServiceRepos
 * together with the HRepository it exposes. The jdbc element sets the pool code and default
 * workspace password, and accesContenu instantiates a content access class by name and attaches it
 * to the repository. Each param element that follows passes a key and value to that content
 * access. Closing the root calls fRepos.wInit(), so the repository is initialised only once every
 * setting has been read.
 */
package com.velvevo.m.bdp.service.repos;

import com.velvevo.m.bdp.item.ora.HRepository;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemcontent.base.HContentAccessBase;
import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderRepos extends HServiceLoader {

	public static final String TAG_JDBC = "jdbc";
	public static final String TAG_JDBC_ATT_CODEPOOL = "codePool";
	public static final String TAG_JDBC_ATT_PASSWORD_DEFAULT = "mpdDefaut";

	public static final String TAG_CONTENTACCESS = "accesContenu";
	public static final String TAG_CONTENTACCESS_ATT_TYPE = "type";
	
	public static final String TAG_PARAM = "param";
	public static final String TAG_PARAM_ATT_CODE = "code";
	public static final String TAG_PARAM_ATT_VALUE = "valeur";

	/**
	 * Repository being configured, shared by all handlers; the jdbc and accesContenu elements need
	 * the root element to have set it first.
	 */
	protected HRepository fRepos = null;
	
	protected IHContentAccess fContentAccess = null;


	@Override
	protected final boolean xStartElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAttrs) throws Exception {
		boolean lEventSolved = true;
		if (pLocalName.equals(fTagRoot)) {
			String lCodeService = pAttrs.getValue("code");
			if (lCodeService != null) {
				try {
					fCurrentService = new WServiceRepos();
					// The repository is attached to the service before wInit on the service, then
					// given the publication space and universe after it.
					fRepos = new HRepository();
					((WServiceRepos) fCurrentService).fRepos = fRepos;
					fCurrentService.wInit(fUnivers, lCodeService);
					fRepos.wSetFolderGenerations(fUnivers.hGetEspacePublications());
					fRepos.wSetUniverse(fUnivers);
				} catch (Exception e) {
					HLogMgr.hPublishException(e, "Le chargement du service '" + lCodeService + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
				}
			} else {
				HLogMgr.hPublishException("Un tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
			}
		} else if (TAG_JDBC.equals(pLocalName)) {
			// Either attribute may be absent, in which case null is passed on.
			fRepos.wSetCodePoolJdbc(pAttrs.getValue(TAG_JDBC_ATT_CODEPOOL));
			fRepos.wSetDefaultWorkspacePassword(pAttrs.getValue(TAG_JDBC_ATT_PASSWORD_DEFAULT));
		} else if (TAG_CONTENTACCESS.equals(pLocalName)) {
			String lClass = pAttrs.getValue(TAG_CONTENTACCESS_ATT_TYPE);
			// The type attribute must name a class with a public no-argument constructor that
			// implements IHContentAccess, otherwise the exception leaves this method.
			fContentAccess = (IHContentAccess) Class.forName(lClass).newInstance();
			fRepos.wSetAccessContent(fContentAccess);
		} else if (fContentAccess != null && TAG_PARAM.equals(pLocalName)) {
			// The cast on the next line needs the content access to be an HContentAccessBase,
			// otherwise it throws ClassCastException.
			String lKey = pAttrs.getValue(TAG_PARAM_ATT_CODE);
			String lValue = pAttrs.getValue(TAG_PARAM_ATT_VALUE);
			((HContentAccessBase) fContentAccess).wSetParam(lKey,lValue);
		} else {
			lEventSolved = super.xStartElement(pNamespaceURI, pLocalName, pQName, pAttrs);			
		}
		return lEventSolved;
	}

	@Override
	protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
		if (pLocalName.equals(fTagRoot)) {
			// Repository initialisation runs here, at the end of the root, after the jdbc, content
			// access and param settings are all in place.
			fRepos.wInit();
		} else{
			super.xEndElement(pNamespaceURI, pLocalName, pQName);
		}
	}

}
