/*
 * Builds navigation-admin services while a SAX parse walks a service description. The root tag
 * creates a WServiceNavigAdmin in the inherited fCurrentService and initialises it with the tag's
 * code. Each "fonction" tag then creates an HAdminFunc, appends it to that service's list and
 * keeps it in fCurrentFunc. The title, code-service and icon tags fill the latest function, and
 * all other tags go to the parent loader.
 */
package com.velvevo.m.bdp.service.navigadmin;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderNavigAdmin extends HServiceLoader {
    
    public static final String TAG_FUNC = "fonction";
    public static final String TAG_FUNC_ATT_CODE = "code";
    public static final String TAG_FUNC_TITLE = "intitule";
    public static final String TAG_FUNC_URLICONIHM = "urlIcone";
    public static final String TAG_FUNC_CODESERVICE = "codeService";
    
    /**
     * Function that later intitule, codeService and urlIcone tags fill; it stays null until the
     * first fonction tag, so those tags go to the parent loader before it.
     */
    protected HAdminFunc fCurrentFunc = null;

    protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        boolean vResult = true;
        if (pLocalName.equals(fTagRoot)) {
            String vCode = pAttributes.getValue(TAG_FUNC_ATT_CODE);
            if (vCode != null) {
                try {
                    fCurrentService = new WServiceNavigAdmin();
                    fCurrentService.wInit(fUnivers, vCode);
                } catch(Exception e) {
                    HLogMgr.hPublishException(e, "Le chargement du service '"+vCode+"' a échoué lors de la lecture de la source '"+fCurrentDocSource+"'.");
                }
            }
            else {
                HLogMgr.hPublishException("Le tag '"+pLocalName+"' du document source ["+fCurrentDocSource+"] n'a pas pas d'attribut '"+TAG_FUNC_ATT_CODE+"'.");
            }
        }
        else if (TAG_FUNC.equals(pLocalName)) {
            // The code attribute may be missing, which gives a function whose code is null.
            fCurrentFunc = new HAdminFunc(pAttributes.getValue(TAG_FUNC_ATT_CODE));
            ((WServiceNavigAdmin)fCurrentService).fFunctions.add(fCurrentFunc);
        }
        else if (fCurrentFunc != null && TAG_FUNC_TITLE.equals(pLocalName)) {
            fCurrentFunc.hSetTitle(xNewDonnee(pAttributes));
        }
        else if (fCurrentFunc != null && TAG_FUNC_CODESERVICE.equals(pLocalName)) {
            fCurrentFunc.hSetCodeService(xNewDonnee(pAttributes));
        }
        else if (fCurrentFunc != null && TAG_FUNC_URLICONIHM.equals(pLocalName)) {
            fCurrentFunc.hSetUrlIconInIhm(xNewDonnee(pAttributes));
        }
        else {
            vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
        }
        return vResult;
    }

}
