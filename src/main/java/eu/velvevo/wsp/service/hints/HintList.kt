/*
 * Holds the hints built for one source timestamp and writes them as a JSON object: srcDt, then a
 * hintListAnnot message in which each hint publishes itself.
 */
package eu.velvevo.wsp.service.hints

import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.core.hint.IHint

class HintList(val srcDt: Long) : ArrayList<IHint>() {

  val families: HashMap<String, Long> = hashMapOf<String, Long>()
  val removes: List<Int> = arrayListOf()


  fun publish(json: IJsonSerial) {
    json.obj {
      k("srcDt").num(srcDt)
      k("msg").obj {
        k("type").str("hintListAnnot")

        // Empty families or removes leave their keys out of the message entirely.
        if (families.isNotEmpty()) k("metas").obj { k("families").obj(families) }
        if (removes.isNotEmpty()) k("remAnnots").arr(removes)
        k("list").arr {
          for (h in this@HintList) h.publish(json)
        }
      }
    }
  }


}
