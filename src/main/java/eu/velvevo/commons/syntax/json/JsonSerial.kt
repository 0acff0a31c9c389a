/*
 * Implements the fluent IJsonSerial by forwarding each call to one JsonSerializer writing into
 * out, and returns itself so calls chain. The block forms open a structure, run body with this
 * serializer as receiver, then close it. With no argument, out is a new StringBuilder, and the
 * text is read from out after writing.
 */
package eu.velvevo.commons.syntax.json

import eu.velvevo.fw.syntax.json.JsonSerializer

/**
 * [IJsonSerial] écrivant dans [out] au moyen d'un [JsonSerializer], qui contrôle l'ordre des appels
 * et place les virgules.
 */
class JsonSerial(val out: Appendable = StringBuilder()) : IJsonSerial {

    private val ser = JsonSerializer(out)

    /**
     * Exposes the same serializer, so writes made with the Java api land in the same output, in
     * call order.
     */
    override val oldApi: IJsonSerializer get() = ser

    override fun k(key: String): IJsonSerial {
        ser.key(key)
        return this
    }

    override fun str(value: String?): IJsonSerial {
        ser.valStringOrNull(value)
        return this
    }

    override fun num(value: Number): IJsonSerial {
        ser.valNumber(value)
        return this
    }

    override fun obj(body: IJsonSerial.() -> Unit): IJsonSerial {
        ser.startObject()
        // body has this serializer as receiver, so its nested k, str and arr calls are written
        // between the opening and the closing.
        body()
        ser.endObject()
        return this
    }

    override fun obj(map: Map<String, *>): IJsonSerial {
        // The whole map goes to val, which picks the json form of each value.
        ser.`val`(map)
        return this
    }

    override fun arr(body: IJsonSerial.() -> Unit): IJsonSerial {
        ser.startArray()
        body()
        ser.endArray()
        return this
    }

    override fun arr(values: Iterable<*>): IJsonSerial {
        ser.`val`(values)
        return this
    }

    /**
     * The caller must close this with endArr once the items are written.
     */
    override fun startArr(): IJsonSerial {
        ser.startArray()
        return this
    }

    override fun endArr(): IJsonSerial {
        ser.endArray()
        return this
    }
}
