package com.velvevo.s.fw.ksp;

/**
 * En implémentant cette interface, un objet KSP devient une page à part entière.
 * En d'autres termes, il redéfinit la page KSP courante.
 * En d'autres termes, toutes les données de la page précédemment accessible 
 *   ( {@link com.velvevo.s.fw.ksp.IWKspObject#hGetParentPage()} ) 
 *  ou créées ( {@link com.velvevo.s.fw.ksp.IWKspObject#wGetObject(HKspContextPage, Object)} )
 * ne seront plus accessible à partir <b>des descendants</b> de cet objet.
 * 
 * @see com.velvevo.s.fw.ksp.WKspContextUserVars
 * @see HKspLibrary#hGetInstance(String)
 */
public interface IWKspPage extends IWKspObjectContainer {

}
