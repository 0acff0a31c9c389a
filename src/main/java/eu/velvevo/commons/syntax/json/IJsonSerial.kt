package eu.velvevo.commons.syntax.json

/**
 * Ecriture json en Kotlin : `k(clé)` puis une valeur, ou un bloc `obj { }` / `arr { }` dont le
 * receveur est ce même serializer.
 * ```
 * json.obj { k("type").str("hint"); k("list").arr { num(1); num(2) } }
 * ```
 */
interface IJsonSerial {

    /** Le serializer java sur lequel celui-ci écrit, pour les écritures faites avec son api ; null s'il n'en a pas. */
    val oldApi: IJsonSerializer? get() = null

    /** Clé du prochain membre de l'objet courant. */
    fun k(key: String): IJsonSerial

    /** Chaîne, ou null json si [value] est null. */
    fun str(value: String?): IJsonSerial

    /**
     * Has no null form, unlike str.
     */
    fun num(value: Number): IJsonSerial

    /** Objet dont le contenu est écrit par [body]. */
    fun obj(body: IJsonSerial.() -> Unit): IJsonSerial

    /** Objet reprenant les entrées de [map]. */
    fun obj(map: Map<String, *>): IJsonSerial

    /** Tableau dont le contenu est écrit par [body]. */
    fun arr(body: IJsonSerial.() -> Unit): IJsonSerial

    /** Tableau des valeurs de [values]. */
    fun arr(values: Iterable<*>): IJsonSerial

    /** Ouvre un tableau fermé plus tard par [endArr], pour les structures construites au fil d'un parcours. */
    fun startArr(): IJsonSerial

    /**
     * Closes the array opened by the last unmatched startArr.
     */
    fun endArr(): IJsonSerial
}

/**
 * Ecrit la clé [key] et la chaîne [value], rien si [value] est null.
 */
fun IJsonSerial.kStr(key: String, value: String?): IJsonSerial {
    // Unlike str, a null value also omits the key, so the member is absent rather than json null.
    if (value != null) k(key).str(value)
    return this
}
