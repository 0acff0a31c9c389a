package eu.velvevo.core.service.spellcheck

import eu.velvevo.fw.log.ILogMsg

/**
 * Service de vérification d'orthographe de l'univers (code [SVCCODE_spellchecker]).
 */
interface ISpellchecker {

  /** Résultat d'une vérification : les fautes relevées. */
  interface ISpellResult : Iterable<ISpellEntry> {

    /** Erreur qui a interrompu la vérification, null si elle est allée à son terme. */
    val failure: ILogMsg?

    /** Vrai si le texte dépassait ce que le vérificateur accepte : la fin n'a pas été vérifiée. */
    val maxBodyReached: Boolean
  }

  /** Vérifie les paragraphes, écrits dans la langue donnée. */
  fun spellcheck(paras: List<ISpellPara>, lang: String): ISpellResult

  companion object {
    /**
     * Code the service is declared under and looked up by in the universe. The loader's service
     * element carries it in its code attribute.
     */
    const val SVCCODE_spellchecker = "spellchecker"
  }
}
