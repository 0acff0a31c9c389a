/*
 * Checks uploaded item streams with an antivirus service looked up by code in the repository's
 * universe. The engine is found on first use and kept. A found virus, a failed check, or (when
 * required) a missing service each becomes an exception, while DOM filling does nothing.
 */
package com.velvevo.m.bdp.module.antivirus

import com.velvevo.m.bdp.module.HModule
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem
import eu.velvevo.fw.log.LogMgr
import eu.velvevo.core.service.antivirusEngine.AntivirusCheckException
import eu.velvevo.core.service.antivirusEngine.IAntivirusEngine
import eu.velvevo.core.universe.IUniverse
import eu.velvevo.wsp.item.IItem
import eu.velvevo.wsp.objecttype.IObjectType
import java.io.InputStream
import org.w3c.dom.Document

class HModuleCtrlAntivirus(pType: IObjectType.IObjectTypeInternal?, pCdModule: String?, pAntivirusSvc: String?, val failedIfNoSvc: Boolean = false) :
        HModule(pType, pCdModule), IHModuleGenItem {

    /**
     * Default service code, replaced when the constructor receives a non-null code.
     */
    private var fAntivirusSvcCode = "antivirusCtrl"
    private var fAntivirusEngine: IAntivirusEngine? = null

    init {
        if (pAntivirusSvc != null) {
            fAntivirusSvcCode = pAntivirusSvc
        }
    }

    override fun hFillItem(pItem: IItem, pStream: InputStream) {
        // The lookup repeats on each call while no service is found, so one registered later is
        // still picked up.
        if (fAntivirusEngine == null) {
            val vUniverse = pItem.getWorkspace().hGetRepository().getUniverse() as IUniverse?
            fAntivirusEngine = if (vUniverse?.getService(fAntivirusSvcCode) != null)
                (vUniverse.getService(fAntivirusSvcCode) as IAntivirusEngine)
            else null
        }
        if (fAntivirusEngine != null) {
            try {
                fAntivirusEngine!!.check(pStream)
            } catch (e: AntivirusCheckException) {
                throw LogMgr.wrapMessage(e, "Virus found")
            } catch (e: Exception) {
                throw LogMgr.wrapMessage(e, "Virus control not done")
            }
        } else if (failedIfNoSvc) {
            throw LogMgr.newException("SVC '%s' not found", fAntivirusSvcCode);
        }
    }

    override fun hFillItem(pItem: IItem, pDom: Document) {
    }

    override fun hGetParametersType(): Int {
        return 1
    }
}
