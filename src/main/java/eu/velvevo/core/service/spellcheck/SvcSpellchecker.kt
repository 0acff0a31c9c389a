package eu.velvevo.core.service.spellcheck

import eu.velvevo.core.service.SvcBase
import eu.velvevo.fw.log.ILogMsg
import eu.velvevo.fw.log.LogMgr
import org.languagetool.JLanguageTool
import org.languagetool.Languages

/**
 * Service de vérification d'orthographe de l'univers (code [ISpellchecker.SVCCODE_spellchecker]) : il
 * confie la vérification à LanguageTool, avec les seules règles d'orthographe (celles du dictionnaire)
 * de la langue demandée (code court : "fr"...). Chaque langue est chargée à sa première vérification,
 * puis gardée. Les paragraphes au-delà de [maxBody] caractères en tout ne sont pas vérifiés.
 */
class SvcSpellchecker : SvcBase(), ISpellchecker {

  /**
   * Limit on the total characters checked over all paragraphs of one call. The loader's maxBody
   * attribute overrides it.
   */
  var maxBody = 200000

  protected val tools = HashMap<String, JLanguageTool>()

  override fun spellcheck(paras: List<ISpellPara>, lang: String): ISpellchecker.ISpellResult {
    val result = SpellResult()
    try {
      val tool = getTool(lang)
      var body = 0
      for (para in paras) {
        val text = para.paraText.toString()
        body += text.length
        // The count includes the paragraph that goes over, so that paragraph and all later ones
        // are skipped. Example: maxBody 10, paragraphs of 6 and 5: only the first is checked.
        if (body > maxBody) {
          result.maxBodyReached = true
          break
        }
        // JLanguageTool n'est pas réentrant : une vérification à la fois par langue.
        val matches = synchronized(tool) { tool.check(text) }
        for (m in matches) {
          // length is toPos − fromPos. An empty suggestion list becomes null, as ISpellEntry
          // expects.
          result.entries += SpellEntry(para, m.fromPos, m.toPos - m.fromPos, m.message, m.suggestedReplacements.takeIf { it.isNotEmpty() }, m.rule.locQualityIssueType.toString())
        }
      }
    } catch (e: Exception) {
      // Entries found before the failure are kept, and the result is still returned.
      result.failure = LogMgr.getMessage(e)
    }
    return result
  }

  /** L'outil de la langue, créé avec ses seules règles d'orthographe ; une langue inconnue lève une exception. */
  protected fun getTool(lang: String): JLanguageTool = synchronized(tools) {
    // Built under the lock on tools, so each language is created once and then shared.
    tools.getOrPut(lang) {
      JLanguageTool(Languages.getLanguageForShortCode(lang)).apply {
        // Every rule except the dictionary-based spelling ones is disabled, so grammar and style
        // matches never appear.
        for (r in allRules) if (!r.isDictionaryBasedSpellingRule) disableRule(r.id)
      }
    }
  }

  class SpellResult : ISpellchecker.ISpellResult {
    val entries = ArrayList<ISpellEntry>()
    override var failure: ILogMsg? = null
    override var maxBodyReached = false
    override fun iterator(): Iterator<ISpellEntry> = entries.iterator()
  }

  class SpellEntry(override val para: ISpellPara, override val offset: Int, override val length: Int, override val title: String,
                   override val replacements: List<String>?, override val spellType: String?) : ISpellEntry
}
