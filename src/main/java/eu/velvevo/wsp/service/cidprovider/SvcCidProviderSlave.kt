package eu.velvevo.wsp.service.cidprovider

import eu.velvevo.core.service.ISvcDialog

/**
 * Service forwardant la création de dialogues au service de même code de l'universe parent
 */
open class SvcCidProviderSlave : SvcCidProvider() {

  /**
   * Forwards to the parent universe's service that uses this service's code.
   */
  override fun newDialog(): ISvcDialog? {
    val parentUniverse = universe.parentUniverse

    val svc = parentUniverse?.getService(svcCode)
    return (svc as SvcCidProvider).newDialog()
  }
}
