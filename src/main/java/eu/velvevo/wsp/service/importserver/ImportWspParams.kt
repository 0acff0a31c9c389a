package eu.velvevo.wsp.service.importserver

/**
 * Un ensemble de param√®tre n√©cessaire pour r√©-importer un WSP.
 * Ces param√®tres sont "susceptible" d'√™tre modifi√©.
 */
class ImportWspParams(fromWspCd: String, wspTypeXml: String){

    val fromWspCd = fromWspCd
    val wspTypeXml = wspTypeXml
    /**
     * Null unless creation parameters are set after construction.
     */
    var createParams: Map<String, Any>? = null

}
