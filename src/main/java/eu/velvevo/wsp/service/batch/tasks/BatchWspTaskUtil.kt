package eu.velvevo.wsp.service.batch.tasks

import eu.velvevo.core.service.batch.BatchContext
import eu.velvevo.wsp.repos.IRepository
import eu.velvevo.wsp.repos.IWspHandler
import eu.velvevo.wsp.service.batch.BatchWspContext

class BatchWspTaskUtil {
  companion object {
    /** Retourne le référentiel associé au contexte
     * @param pContext contexte de traitement, doit être une instance de {BatchWspContext}
     * @return référentiel (ou null si pas de référentiel associé)
     */
    fun getRepository(pContext: BatchContext): IRepository? {
      // Throws ClassCastException if the context is not a BatchWspContext; there is no fallback
      // for other batch contexts.
      return (pContext as BatchWspContext).repository
    }

    /** Obtient le gestionnaire du WSP
     * @param pWspCode code du workspace à trouver
     * @param pContext contexte de traitement, doit être une instance de {BatchWspContext}
     * @return Handler du WSP (ou null si pas de référentiel associé ou si le WSP n'a pas été trouvé)
     */
    fun findWspHandler(pWspCode: String?, pContext: BatchContext): IWspHandler? {
      // Same cast rule as getRepository; a null code is passed through unchanged to the context
      // lookup.
      return (pContext as BatchWspContext).findWspHandler(pWspCode)
    }
  }
}
