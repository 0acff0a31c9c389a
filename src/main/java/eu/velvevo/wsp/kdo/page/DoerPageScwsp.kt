/*
 * Configures the shared export page for a node-scope jar of the workspace tree with absolute
 * links, written under the .scwsp extension instead of .scar.
 */
package eu.velvevo.wsp.kdo.page

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps
import eu.velvevo.wsp.service.export.SvcExportDialog

open class DoerPageScwsp<M : IMaterial>(
        override val includeWspMeta: Boolean = true,
        override val includeWspOrigin: Boolean = true,
        override val scope: SvcExportDialog.EExportScope = SvcExportDialog.EExportScope.node,
        override val format: SvcExportDialog.EExportFormat = SvcExportDialog.EExportFormat.jar,
        override val mode: SvcExportDialog.EExportMode = SvcExportDialog.EExportMode.wspTree,
        override val link: SvcExportDialog.EExportLink = SvcExportDialog.EExportLink.absolute
) : DoerPageExportItems<M>() {

    override fun pageExtension(m: M, props: DoProps?, c: DoCtx): String {
        return ".scwsp"
    }

    /**
     * A single empty URI replaces the root source node URI that the base class passes to the
     * dialog.
     */
    override fun refUris(sitePage: IDoSitePage<M>): List<String> = listOf("")
}
