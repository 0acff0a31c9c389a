package eu.velvevo.fw.mem;

/**
 * Interface d'une classe capable de libérer de la mémoire quand la mémoire
 * libre de la JVM devient insuffisante.
 * Le gestionnaire de mémoire sollicite les propriétaires par priorité croissante
 * <tt>pPriority= 1,2,3,...</tt> tant que son objectif de libération n'est pas atteint.
 * @see eu.velvevo.fw.mem.MemoryMgr
 */

public interface IMemoryOwner {

	/**
	 * Libère de la mémoire pour la priorité demandée.
	 * @param pPriority la priorité de la purge, de 1 à 10.
	 * @return le nombre d'octets libérés, décompté de l'objectif du gestionnaire de mémoire.
	 */
	public long freeMemory(int pPriority) throws Exception;
 }
