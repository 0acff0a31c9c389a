package eu.velvevo.fw.mem;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * Daemon thread that wakes after each garbage collection that clears a soft reference. It then
 * asks registered owners to free memory, from priority 1 up to a ceiling set by the current free
 * memory.
 */
public class MemoryMgr extends Thread {

	/** Le trace point pour vos trace de debug */
	public static TracePoint sTrace = TraceMgr.register(MemoryMgr.class.getName(), null, true);

	/** Hors Garbage Collector, la mémoire peut être libérée dans les caches par ce nombre
	 * d'octets maximum par cycle de notification de freeMemory()... */
	public static int sMaxBytesToRemoveByCycle = 20000000;

	/**
	 * ... hors Garbage Collector, la mémoire peut être libérée par ce nombre
	 * d'octets minimum par cycle de notification de freeMemory(),
	 * quelque soit le niveau d'occupation de la mémoire,
	 * tant que la mémoire totale ne tombe pas sous {@link #sMinTotalMem}.
	 */
	public static int sMinBytesToRemoveByCycle = 1000000;

	/** Au-delà de ce seuil de mémoire libre, aucune purge n'est demandée aux clients */
	public static int sThresholdFreeMemPriority1 = 50000000;

	/** En deçà de ce palier d'octets libres dans la JVM, on ordonne la libération de TOUTES les priorités au thread MemoryMgr */
	public static int sThresholdFreeMemPriority10 = 1000000;

    /** En deçà de cette mémoire totale, aucune purge n'est effectuée */
    public static int sMinTotalMem = 30000000;

	/** Pourcentage de la mémoire totale à libérer dans les caches par cycle de notification de freeMemory() */
	public static int sPercentBytesToRemoveByCycle = 5;

	/** Instance unique, créée au chargement de la classe */
    protected static MemoryMgr sSingleton = new MemoryMgr();

    /** La liste des clients capables d'agir sur la mémoire. */
    protected static IMemoryOwner[] sMemoryOwners = new IMemoryOwner[6];
    /** Nombre de clients agissant sur la mémoire. */
    protected static int sNbMemoryOwners = 0;

	protected ReferenceQueue<Object> fQueue = new ReferenceQueue<Object>();
	/**
	 * The referent is reachable only through this soft reference, so the GC clears it under memory
	 * pressure and enqueues fRef in fQueue. The field must keep fRef itself reachable, or no
	 * notification arrives.
	 */
	protected SoftReference<Object> fRef = new SoftReference<Object>(new Object(), fQueue);

	/** Singleton unique, constructeur.
	 * On n'utilise cet objet que pour recevoir les notifications du GC */
	public MemoryMgr() {
		super("ScenariMemoryMgr");
		// Daemon, so this endless thread never keeps the JVM alive.
		setDaemon(true);

		start(); // On le start, on a les notifs
	}

	@Override
	public void run() {

		while(true) {
			// Attente du GC
			try{

				// Blocks until the GC enqueues fRef. An interrupt lands in the catch and the
				// thread waits again.
				fQueue.remove();

			}catch(Exception exc){
				continue;
			}

			try {
				// Cible des objectifs suivants ...

				long vTotalMem = Runtime.getRuntime().totalMemory();

				if (vTotalMem > sMinTotalMem)
				{


					// ...on construit l'objectif, en qté d'octets bruts à supprimer
					long vTs = sTrace.isEnabled() ? System.currentTimeMillis() : 0;
					int vPriority = 1;
					// The objective is 5% of total memory, clamped between 1,000,000 and
					// 20,000,000. Example: a total of 200,000,000 gives 10,000,000, and a total of
					// 500,000,000 gives 20,000,000.
					long vMemObjective = Math.min(Math.max(sMinBytesToRemoveByCycle, vTotalMem * sPercentBytesToRemoveByCycle / 100), sMaxBytesToRemoveByCycle);

					long vObjective = vMemObjective;
					if (vObjective > 0){
						int vMaxPriority = 10;
                        long vFreeMem = Runtime.getRuntime().freeMemory();
						if (vFreeMem > sThresholdFreeMemPriority1){
						    vMaxPriority =0;
						}
						else if (vFreeMem <= sThresholdFreeMemPriority10){
                            vMaxPriority = 10;
						}
						else{
						    // Linear scale between the two thresholds. The quotient is integral,
						    // so it truncates. Example: 25,500,000 free gives
						    // 24,500,000*9/49,000,000 = 4, hence a ceiling of 6. Above 50,000,000
						    // free the ceiling is 0 and nothing is purged.
						    vMaxPriority = (int)(10 - Math.round((vFreeMem - sThresholdFreeMemPriority10) * 9 / (sThresholdFreeMemPriority1 - sThresholdFreeMemPriority10)));
							if (vMaxPriority < 1) vMaxPriority = 1;
                            if (vMaxPriority > 10) vMaxPriority = 10;
						}

						if (vMaxPriority > 0){

							// Priority 1 always runs. Each pass asks every owner, and passes stop
							// once the objective is reached or the ceiling is passed.
							do {

								// Clone du tableau des clients capable d'action mémoire
								// Clonage car le Thread que l'on est va se tourner vers les clients, et faire tout un tas d'appels vers eux,
								// Une synhronisation verrouillant toute modif de la liste des clients pourrait être une source de deadlock
								// à long terme...
								IMemoryOwner[] vOwners;
								synchronized (MemoryMgr.class) {
									vOwners = sMemoryOwners.clone();
								}

								int i, vLen=vOwners.length;
								for(i=0;i<vLen; i++){
									IMemoryOwner vMem = vOwners[i];
									// Unregistering leaves null holes in the array.
									if (vMem==null) continue;
									vObjective -= vMem.freeMemory(vPriority);
								}

								// Tous les clients de cette priorité ont été interrogés
								vPriority++;
							} while (vObjective > 0 && vPriority <= vMaxPriority);

							if (vTs > 0){
								vTs = System.currentTimeMillis() - vTs;
								StringBuilder vBuf = new StringBuilder(255);
								vBuf.append("Garbage memory");
								vBuf.append("\nTarget : ");
								vBuf.append(vMemObjective);
								vBuf.append("\nRealized : ");
								vBuf.append(vMemObjective-vObjective);
								vBuf.append("\nPriority reached (1 to ");
								vBuf.append(vMaxPriority);
								vBuf.append(") : ");
								// Last priority actually tried, since vPriority was incremented
								// after it.
								vBuf.append(vPriority-1);
								vBuf.append("\nProcessing time (ms) : ");
								vBuf.append(vTs);

								sTrace.publishDebug(vBuf.toString());
							}
						}
					}
				}
				// Réarmement de la notification du GC
				fRef = new SoftReference<Object>(new Object(), fQueue);

			}catch(Throwable t){
			    // any other error encountered, log it but keep going,
	            // note : the error will be repeated each time the GC request for a run (not frequent)
			    LogMgr.publishException(t, "Echec lors d'une purge mémoire. ");
			    // Réarmement de la notification du GC
			    fRef = new SoftReference<Object>(new Object(), fQueue);
			}
		}
	}

	/**
	 * Enregistre un nouveau client auprès du gestionnaire de mémoire.
	 * Le client sera sollicité via {@link IMemoryOwner#freeMemory(int)} lors des purges.
	 * @param pMemOwner le client capable de libérer la mémoire.
	 */
	public static synchronized void registerMemoryOwner(IMemoryOwner pMemOwner) {
        if (pMemOwner == null)
        {
            return;
        }
		// on cherche un slot sans client
		for (int i = 0; i < sMemoryOwners.length; i++) {
			// The first free slot is reused. Owners are not checked for duplicates, so registering
			// one twice makes it called twice per priority.
			if (sMemoryOwners[i] == null) {
				sMemoryOwners[i] = pMemOwner;
				sNbMemoryOwners++;
				return;
			}
		}

		// On recopie dans un tableau plus grand
		IMemoryOwner[] vNew = new IMemoryOwner[sMemoryOwners.length * 2];
		// When the array is full it is doubled, and the new owner takes the first new slot.
		System.arraycopy(sMemoryOwners, 0, vNew, 0, sMemoryOwners.length);
		vNew[sMemoryOwners.length] = pMemOwner;
		sMemoryOwners = vNew;
		sNbMemoryOwners++;
	}

	/**
	 * Libère le pointeur sur ce client de la mémoire
	 * @param pMemOwner l'entrée à détruire.
	 */
	public static synchronized void unregisterMemoryOwner(IMemoryOwner pMemOwner) {
		if (pMemOwner == null)
		{
			return;
		}
		for (int i = 0; i < sMemoryOwners.length; i++) {
			if (sMemoryOwners[i] == pMemOwner)
			{
				// Only the first slot holding this exact instance is cleared. The array never
				// shrinks.
				sMemoryOwners[i] = null;
				sNbMemoryOwners--;
				return;
			}
		}
	}
}
