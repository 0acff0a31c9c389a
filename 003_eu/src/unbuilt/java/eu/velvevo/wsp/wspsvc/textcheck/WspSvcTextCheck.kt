/*
 * Workspace service that turns spellchecker results into spell hints. Paragraph builders are kept
 * in two maps, keyed by element name and by attribute name, and an overriding service merges its
 * maps into the master. Hints are only provided once initAndLinkSvcs finds a spellchecker service.
 * buildAllHints walks the nodes from scope.from and lets the matching builders collect paragraphs.
 * It checks them in one call using wspLang and turns each result entry into a hint, unless the
 * anchor element's hint-ignore attribute lists that term. A failure and maxBodyReached each add a
 * global hint.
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

class WspSvcTextCheck(pSvcCode: String) : WspSvcBase(pSvcCode), IHintsProvider  {
  var wspLang = ""
  /**
   * Only elements whose name is a key here, or attributes whose name is a key in atts, are
   * spellchecked.
   */
  val tags: MutableMap<String,ParaBuilder> = HashMap()
  val atts: MutableMap<String,ParaBuilder> = HashMap()

  override fun overrideServiceInMaster(svcInMaster: IWspService.IWspServiceInternal): IWspService.IWspServiceInternal {
    if (svcInMaster is WspSvcTextCheck) {
      // putAll overwrites entries of the same name, so this service's builders win over the
      // master's.
      svcInMaster.tags.putAll(this.tags)
      svcInMaster.atts.putAll(this.atts)
    } else {
      LogMgr.publishException("Incompatible svc $svcCode wspType:${svcInMaster::class.qualifiedName} wspOption:${this::class.qualifiedName}.");
    }
    // The master is returned even on a type mismatch, which then only drops this service's maps.
    return svcInMaster
  }

  protected var svcSpellcheck: ISpellchecker? = null

  override fun initAndLinkSvcs() {
    svcSpellcheck = getUniverse().getService(ISpellchecker.SVCCODE_spellchecker) as ISpellchecker?
    if (svcSpellcheck != null) {
      // Without a spellchecker the service is never registered as a hints provider, and its
      // builders keep no back-reference.
      fWsp.extPoints.addToList("hints:providers", svcCode, 1, this, 0.0f, false)
      tags.values.forEach { it.svc = this }
      atts.values.forEach { it.svc = this }
    }
  }

  override fun newDialog(): ISvcDialog? = null

  override fun buildAllHints(wsp: IHWorkspace, item: ISrcNode, scope: HintsScope, addHint: (IHint)->IHint) {
    val fams = scope.families
    // A null families set means every family, while a set without spell skips the whole pass.
    if (fams != null && !fams.contains(FAMILY_spell)) return
    svcSpellcheck?.let { spellchecker ->
      val paras = ArrayList<ISpellPara>()
      var n = scope.from
      // Walks forward until gotoNextCoNode returns null.
      while (n != null) {
        when (n.type) {
          ICoNode.ECoNodeType.element -> tags[n.name]?.addPara(n, paras)
          ICoNode.ECoNodeType.attribute -> atts[n.name]?.addPara(n, paras)
          else -> {}
        }
        n = n.gotoNextCoNode()
      }
      val result = spellchecker.spellcheck(paras, wspLang)
      if (result.failure != null) {
        addHint(GlobalHint(result.failure.toString(), FAMILY_spell))
      }
      for (entry in result) {
        var elt = (entry.para as ITextCheckPara).paraNode
        // Attribute paragraphs are anchored on their owner element, and an entry whose node has no
        // parent yields no hint.
        if(elt.type != ICoNode.ECoNodeType.element) elt = elt.parent ?: continue
        (entry.para as ITextCheckPara).createHint(entry) { elt ->
            var ignore = false
            // Recherche de  hint-ignore
            var term : CharSequence? = null
            // The lambda returns true to suppress the hint, and it reads hint-ignore as
            // query-string params.
            elt.getAtt(HINT_IGNORE_ATT)?.text?.let { hintIgnore ->
              val hIt = HParamsQueryString(hintIgnore)
              // Entries are key/value pairs: read the key, then compare its value
              var i = 0
              while (i < hIt.size()) {
                // Keys sit at even indexes and values at odd ones, e.g. [spell, foo, x, bar]: i=0
                // matches spell and compares hIt[1] with the term, then i becomes 2.
                if (hIt[i++] == FAMILY_spell) {
                  if (term == null) {
                    // The term is built once, and only when a spell key exists: the flagged slice
                    // is serialized with CdmSerializer, so values compare against that form.
                    val rawTerm = (entry.para as ITextCheckPara).paraText.subSequence(entry.offset, entry.offset+entry.length);
                    term = CdmSerializer.serializeCdmObject(rawTerm, StringBuilder(10+rawTerm.length));
                  }
                  if (term.contentEquals(hIt[i])) {
                    ignore = true;
                    break;
                  }
                }
                i++
              }
            }
            ignore
        }?.let { addHint(it) }
      }
      // This is added after all entry hints whenever the result reports maxBodyReached.
      if (result.maxBodyReached) {
        addHint(GlobalHint("maxBodyReached", FAMILY_spell))
      }
    }
  }

  companion object {
    const val SVCCODE_textCheck = "textCheck"
    const val FAMILY_spell = "spell"
  }

}
