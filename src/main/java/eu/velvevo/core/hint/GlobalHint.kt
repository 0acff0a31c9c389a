package eu.velvevo.core.hint

import eu.velvevo.commons.syntax.json.IJsonSerial

/**
 * Hint qui porte sur tout l'item, sans ancre dans son contenu (ex. un échec du vérificateur).
 */
open class GlobalHint(val label: String, override val familyKey: String?) : IHint {

  /**
   * 0 until the hint service assigns an id while collecting the hint.
   */
  override var hintId: Int = 0

  override var ignored: Boolean = false
    /**
     * Only setIgnore changes this from outside the class hierarchy. Ignored hints are not sent by
     * the service.
     */
    protected set

  fun setIgnore(pIgnore: Boolean) {
    ignored = pIgnore
  }

  /** Type du message json du hint. */
  open val msgType: String get() = "hintGlobalAnnot"

  override fun publish(json: IJsonSerial) {
    // publish opens the object, and publishProps writes its members into it. Overrides of
    // publishProps must not open one of their own.
    json.obj { publishProps(this) }
  }

  /** Membres de l'objet json : type, id, famille, libellé, puis les métadonnées. */
  open fun publishProps(json: IJsonSerial) {
    json.k("type").str(msgType)
    json.k("id").num(hintId)
    // Without a family the member is omitted rather than written as null.
    familyKey?.let { json.k("family").str(it) }
    json.k("label").str(label)
    publishMetas(json)
  }

  /** Métadonnées propres au type de hint ; aucune ici. */
  open fun publishMetas(json: IJsonSerial) {
  }
}
