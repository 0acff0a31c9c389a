/*
 * Builds repository services from a SAX parse of a service description. The root tag creates a
 * WServiceRepos that shares a new HRepository. The jdbc, accesContenu and param child tags then
 * configure that repository and its content-access object. The end of the root tag calls wInit on
 * the repository once all settings are in, so child tags need a root tag read before them.
 */
package com.velvevo.m.bdp.service.repos;

import com.velvevo.m.bdp.item.ora.HRepository;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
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
     * Repository of the service being loaded, shared by reference with that service.
     */
    protected HRepository fRepos = null;
    protected IHContentAccess fContentAccess = null;
    

    protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        boolean vResult = true;
        if (pLocalName.equals(fTagRoot)) {
            String vCode = pAttributes.getValue("code");
            if (vCode != null) {
                try {
                    fCurrentService = new WServiceRepos();
                    fRepos = new HRepository();
                    ((WServiceRepos)fCurrentService).fRepos = fRepos;
                    fCurrentService.wInit(fUnivers, vCode);
                    // Le dossier des implémentations pour les publications de contenu
                    fRepos.wSetFolderGenerations(fUnivers.hGetEspacePublications());
                } catch(Exception e) {
                    HLogMgr.hPublishException(e, "Le chargement du service '"+vCode+"' a échoué lors de la lecture de la source '"+fCurrentDocSource+"'.");
                }
            }
            else {
                HLogMgr.hPublishException("Un tag '"+pLocalName+"' du document source ["+fCurrentDocSource+"] n'a pas pas d'attribut '"+"code"+"'.");
            }
        }
        else if (TAG_JDBC.equals(pLocalName)) {
            fRepos.wSetCodePoolJdbc(pAttributes.getValue(TAG_JDBC_ATT_CODEPOOL));
            fRepos.wSetDefaultWorkspacePassword(pAttributes.getValue(TAG_JDBC_ATT_PASSWORD_DEFAULT));
        }
        else if (TAG_CONTENTACCESS.equals(pLocalName)) {
            String vType = pAttributes.getValue(TAG_CONTENTACCESS_ATT_TYPE);
            // The type attribute names a class that is loaded by its full name and built through
            // its no-argument constructor; it must implement IHContentAccess, or the cast throws.
            Class vClass = Class.forName(vType);
            fContentAccess = (IHContentAccess)vClass.newInstance();
            fRepos.wSetAccessContent(fContentAccess);
        }
        else if (fContentAccess != null && TAG_PARAM.equals(pLocalName)) {
            String vCode = pAttributes.getValue(TAG_PARAM_ATT_CODE);
            String vValue = pAttributes.getValue(TAG_PARAM_ATT_VALUE);
            fContentAccess.wSetParam(vCode, vValue);
        }
        else {
            vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
        }
        return vResult;
    }
    
    protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception{
        // At the end of the root tag the repository is initialised, after the jdbc, content-access
        // and param tags have set it up.
        if (pLocalName.equals(fTagRoot)) {
            // on initialise le repository de données
            fRepos.wInit();
        }
        else {
            super.xEndElement(pNamespaceURI, pLocalName, pQName);
        }
    }
    
}
