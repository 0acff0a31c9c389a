/*
 * Configures the shared export page for a network-scope jar of the root item and its resources
 * with relative links, keeping workspace meta and origin.
 */
package eu.velvevo.wsp.kdo.page

import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.wsp.service.export.SvcExportDialog

open class DoerPageScar<M : IMaterial>(
        override val includeWspMeta: Boolean = true,
        override val includeWspOrigin: Boolean = true,
        override val scope: SvcExportDialog.EExportScope = SvcExportDialog.EExportScope.net,
        override val format: SvcExportDialog.EExportFormat = SvcExportDialog.EExportFormat.jar,
        override val mode: SvcExportDialog.EExportMode = SvcExportDialog.EExportMode.rootAndRes,
        override val link: SvcExportDialog.EExportLink = SvcExportDialog.EExportLink.relative
) : DoerPageExportItems<M>()
