package eu.velvevo.wsp.wspsvc.cfg

/**
 * Interface for listening modification of a configuratoin item.
 */
interface IWspConfChangeListener {

    /**
     * Called when the mofication have been dispatched to the [WspCfgItem] and that the new content have been parsed.
     *
     * @param pConfCode the conf. code that matches the item which have been modified.
     */
    fun onConfChanged(pConfCode: String)
}
