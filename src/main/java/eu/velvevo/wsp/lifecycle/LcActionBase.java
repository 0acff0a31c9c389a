package eu.velvevo.wsp.lifecycle;

/**
 * Base des actions de cycle de vie : une action est créée par son constructeur sans argument, puis
 * initialisée par {@link #initFromXml} depuis son élément de déclaration, et exécutée par
 * {@link #execAction} à chaque transition qui la déclare.
 */
public abstract class LcActionBase implements ILcAction {

}
