package eu.velvevo.kdo.gen;

import eu.velvevo.gen.IGenStatic;

/**
 * Générateur statique d'un site KDO : ses pages sont écrites dans sa destination.
 */
public interface IKdoStaticGen extends IGenStatic, IKdoGenInternal {
}
