/*
 * Provides spell-check hints for a workspace. It walks the nodes from the scope's start and lets
 * the ParaBuilder registered for each element or attribute name collect paragraphs. It sends them
 * to the universe's spellchecker in the configured language and turns each result entry into a
 * hint, passing a callback that says whether the element's hint-ignore attribute lists that term.
 * The loader fills the tags and atts maps before initAndLinkSvcs links each builder back to this
 * service.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.s.fw.utils.HParamsQueryString
import com.velvevo.src.ISrcNode
import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.conode.getAtt
import eu.velvevo.fw.log.LogMgr
import eu.velvevo.fw.syntax.cdm.CdmSerializer
import eu.velvevo.core.hint.GlobalHint
import eu.velvevo.core.hint.HINT_IGNORE_ATT
import eu.velvevo.core.hint.IHint
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.spellcheck.ISpellPara
import eu.velvevo.core.service.spellcheck.ISpellchecker
import eu.velvevo.wsp.service.hints.HintsScope
import eu.velvevo.wsp.service.hints.IHintsProvider
import eu.velvevo.wsp.wspsvc.IWspService
import eu.velvevo.wsp.wspsvc.WspSvcBase

class WspSvcTextCheck(pSvcCode: String) : WspSvcBase(pSvcCode), IHintsProvider {
  override fun initAndLinkSvcs() {
    svcSpellcheck = universe.getService(ISpellchecker.SVCCODE_spellchecker) as ISpellchecker?
    if (svcSpellcheck!=null) {
      fWsp.extPoints.addToList("hints:providers", svcCode, 1, this, 0.0f, false)
      for (p in tags.values) p.svc = this
      for (p in atts.values) p.svc = this
    }
  }

  override fun overrideServiceInMaster(svcInMaster: IWspService.IWspServiceInternal): IWspService.IWspServiceInternal {
    if (svcInMaster is WspSvcTextCheck) {
      // Entries here replace same-named ones in the master service.
      svcInMaster.tags.putAll(tags)
      svcInMaster.atts.putAll(atts)
    } else {
      LogMgr.publishException("Incompatible svc $svcCode wspType:${svcInMaster::class.qualifiedName} wspOption:${this::class.qualifiedName}.")
    }
    return svcInMaster
  }
  override fun newDialog(): ISvcDialog? = null

  override fun buildAllHints(wsp: IHWorkspace, item: ISrcNode, scope: HintsScope, addHint: (IHint) -> IHint?) {
    val families = scope.families
    // A null family set means that all families are requested.
    if (families == null || families.contains(FAMILY_spell)) {
      svcSpellcheck?.let { spellchecker -> // spell checker active
        val paras = ArrayList<ISpellPara>()
        scope.from?.let { from ->
          var p: ICoNode? = from
          while (p!=null) {
            when(p.type) {
              ICoNode.ECoNodeType.element -> tags[p.name]?.addPara(p, paras)
              ICoNode.ECoNodeType.attribute -> atts[p.name]?.addPara(p, paras)
              else -> {}
            }
            p = p.gotoNextCoNode()
          }
        }

        val result = spellchecker.spellcheck(paras, wspLang)
        if(result.failure!=null) addHint(GlobalHint(result.failure.toString(), FAMILY_spell))
        for (entry in result) { // compute the hints
          val spellPara = entry.para as ITextCheckPara
          var elt = spellPara.paraNode
          // Attribute paras are reported on their owning element.
          if (elt.type != ICoNode.ECoNodeType.element) elt = elt.parent ?: continue // skip paras without an owning element
          val hint = spellPara.createHint(entry) { parentElt ->
            // ignored when the hint-ignore attribute lists this term for the spell family
            var ignore = false
            var cdmVal: Any? = null
            // Entries are read as key, value pairs. For [spell, x, other, y], qs[0] matches, so
            // qs[1] is compared with the term; then i moves to 2, whose key does not match.
            parentElt.getAtt(HINT_IGNORE_ATT)?.text?.let { ignoreTxt ->
              val qs = HParamsQueryString(ignoreTxt)
              var i = 0
              while (i < qs.size) {
                if (qs[i++] == FAMILY_spell) {
                  // The term is serialized once, at the first spell key, and reused for later
                  // pairs.
                  if (cdmVal == null) {
                    val term = spellPara.paraText.subSequence(entry.offset, entry.offset + entry.length)
                    cdmVal = CdmSerializer.serializeCdmObject(term, StringBuilder(term.length + 10))
                  }
                  if ((cdmVal as CharSequence).contentEquals(qs[i])) {
                    ignore = true
                    return@createHint ignore
                  }
                }
                i++
              }
            }
            ignore
          }
          if(hint!=null) addHint(hint)
        }
        // Reported as its own global hint after all the entry hints.
        if (result.maxBodyReached) {
          addHint(GlobalHint("maxBodyReached", FAMILY_spell))
        }
      }
    }
  }

  var wspLang = ""
  /**
   * Para builders keyed by element name and by attribute name. Each key maps to the last builder
   * loaded, and earlier ones are reached via nextMatch.
   */
  val tags: MutableMap<String, ParaBuilder> = HashMap()
  val atts: MutableMap<String, ParaBuilder> = HashMap()

  protected var svcSpellcheck: ISpellchecker? = null

  companion object {
    const val SVCCODE_textCheck = "textCheck"
    const val FAMILY_spell = "spell"
  }
}
