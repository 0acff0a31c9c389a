/*
 * Configures the shared export page for a network-scope jar of the workspace tree with absolute
 * links, keeping workspace meta and origin.
 */
package eu.velvevo.wsp.kdo.page

import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.wsp.service.export.SvcExportDialog

/**
 * Keeps the base .scar extension and source-node URI, so only these constructor defaults set it
 * apart.
 */
open class DoerPageCidScar<M : IMaterial>(
        override val includeWspMeta: Boolean = true,
        override val includeWspOrigin: Boolean = true,
        override val scope: SvcExportDialog.EExportScope = SvcExportDialog.EExportScope.net,
        override val format: SvcExportDialog.EExportFormat = SvcExportDialog.EExportFormat.jar,
        override val mode: SvcExportDialog.EExportMode = SvcExportDialog.EExportMode.wspTree,
        override val link: SvcExportDialog.EExportLink = SvcExportDialog.EExportLink.absolute
) : DoerPageExportItems<M>()
