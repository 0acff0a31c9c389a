/*
 * Builds the antivirus control module from the root element's attributes while parsing a module
 * definition.
 */
package com.velvevo.m.bdp.module.antivirus

import com.velvevo.m.bdp.module.HModuleLoader
import com.velvevo.m.bdp.module.IHModule
import eu.velvevo.commons.util.lang.Options
import org.xml.sax.Attributes

class HModuleCtrlAntivirusLoader : HModuleLoader() {

    private var fModule: HModuleCtrlAntivirus? = null

    companion object {

        /** SVC utilisé  */
        const val ATT_SVC = "svc"

        /** génère une exception si le svc n'existe pas  */
        const val ATT_FAILEDIFNOSVC = "failedIfNoSvc"
    }

    override fun getLoadedObject(): IHModule {
        // Set only once the root element has been read; calling earlier throws.
        return fModule!!
    }

    override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
        if (isRootElt) {
            val vCodeModule = pAttributes.getValue("code")
            // An existing antivirus module with this code on the type is reused.
            val vModule = fType.getModule(vCodeModule)
            if (vModule is HModuleCtrlAntivirus) {
                fModule = vModule
            } else {
                // Reads the service code and failedIfNoSvc flag; a missing svc attribute keeps the
                // module's default code.
                fModule = HModuleCtrlAntivirus(fType, vCodeModule,
                        pAttributes.getValue("svc"),
                        Options.isTrue(pAttributes.getValue("failedIfNoSvc")))
            }
        }
        return true
    }
}
