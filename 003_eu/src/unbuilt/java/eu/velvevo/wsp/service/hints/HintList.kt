/*
 * Collects hints built against one source timestamp and writes them, with optional family and
 * removal deltas, as one hintListAnnot JSON message.
 */
package eu.velvevo.wsp.service.hints

import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.core.hint.IHint

import java.util.ArrayList
import java.util.HashMap

/**
 * Liste de hints, permet de publier le message JSON correspondant
 */
class HintList(val srcDt: Long)
  : ArrayList<IHint>() {
  /**
   * Maps each family key to a timestamp; it is sent under metas only when not empty.
   */
  val families = HashMap<String, Long>()
  val removes: MutableList<Int> = ArrayList()

  fun publish(json: IJsonSerial) {
    json.obj {
      k("srcDt").num(srcDt)
      k("msg").obj {
        k("type").str("hintListAnnot")
        // Bloc delta
        if (families.isNotEmpty()) {
          k("metas").obj {
            k("families").obj(families)
          }
        }
        if (removes.isNotEmpty()) {
          k("remAnnots").arr(removes)
        }
        k("list").arr {
          // Each hint writes itself into the same serializer, inside the open list array.
          this@HintList.forEach {
            it.publish(json)
          }
        }
      }
    }
  }
}
