package eu.velvevo.wsp.wspsvc.cfg

import com.velvevo.src.ISrcNode

/**
 * Interface for a handler instance on a conf. of a [WspCfgItem] declaration.
 */
interface IWspCfgHandler : Cloneable {

    /**
     * confAsHandler initializes a handler only while this is false. onUriChanged re-initializes
     * regardless of it.
     */
    var isInitialized: Boolean

    /**
     * Initialize and parse this handler on a given conf.
     */
    fun initialize(conf: ISrcNode?)

    /**
     * Clone this object so we can configure it indivually for a specific [WspCfgItem] instance.
     */
    public override fun clone(): IWspCfgHandler
}
