/*
 * Builds a page by running the export service dialog on the page material's workspace and writing
 * the returned bytes to the page output. Subclasses supply the six export settings, which doPage
 * copies onto the dialog before executing it. They may also override the file extension and the
 * list of reference URIs.
 */
package eu.velvevo.wsp.kdo.page

import com.velvevo.m.bdp.item.IHWorkspace
import eu.velvevo.fw.log.LogMgr
import eu.velvevo.core.dialog.DialogFake
import eu.velvevo.core.webdav.HttpRespGet
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoOut
import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps
import eu.velvevo.wsp.item.IWspSrc
import eu.velvevo.wsp.service.export.SvcExportDialog

abstract class DoerPageExportItems<M: IMaterial> : IDoerPage<M> {

    abstract val includeWspMeta: Boolean
    abstract val includeWspOrigin: Boolean
    abstract val scope: SvcExportDialog.EExportScope
    abstract val format: SvcExportDialog.EExportFormat
    abstract val mode: SvcExportDialog.EExportMode
    abstract val link: SvcExportDialog.EExportLink

    /**
     * This is the default extension, and subclasses may replace it, as the .scwsp variant does.
     */
    override fun pageExtension(m: M, props: DoProps?, c: DoCtx): String {
        return ".scar"
    }

    override fun doPage(sitePage: IDoSitePage<M>, out: IDoOut, c: DoCtx) {
        // Prepare export dialog
        // ---------------------

        val exportDialog = c.genCtx.universe.getService("export").newDialog(DialogFake.newDialog(c.genCtx.universe, c.generator)) as SvcExportDialog
        // actionId
        exportDialog.cdAction = "Export"
        // node
        val wsp = (sitePage.material.root.srcNode.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE)!! as IHWorkspace).hGetCodeWorkspace()
        // The workspace comes from the root source node's workspace aspect, and the !! throws if
        // that node has no such aspect.
        exportDialog.setParam(wsp)
        // The exported items come from refUris, so subclasses change the selection by overriding
        // it.
        exportDialog.paramRefUris = refUris(sitePage)

        // scope
        exportDialog.paramScope = scope

        // mode
        exportDialog.paramMode = mode

        // link
        exportDialog.paramLink = link

        // format
        exportDialog.paramFormat = format
        // All settings must be set before executeDialog, since the dialog runs with whatever
        // parameters it holds at that point.
        exportDialog.paramIncludeWspMeta = includeWspMeta
        exportDialog.paramIncludeWspOrigin = includeWspOrigin


        // Execute dialog
        exportDialog.executeDialog()

        // Output result
        // -------------

        val result = exportDialog.getDialogResult(null, null) as HttpRespGet
        // A response without a body stream stops the page with an exception rather than writing an
        // empty file.
        val resultStream = result.byteStream ?: throw LogMgr.newException("No content to export")
        resultStream.writeIn(out.asBinary())
    }

    open fun refUris(sitePage: IDoSitePage<M>): List<String> = listOf(sitePage.material.root.srcNode.srcUri)
}
