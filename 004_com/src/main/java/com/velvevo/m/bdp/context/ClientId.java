package com.velvevo.m.bdp.context;

/**
 * Identifiant du client (poste, fenêtre) à l'origine des modifications faites par le thread courant,
 * repris dans les évènements de ces modifications : le client qui les a faites sait qu'il n'a pas à
 * recharger. A défaut d'identifiant donné par executeWithClId, celui du contexte bdp du thread
 * ({@link ContextBdp#getThreadClientInt()}).
 */
public class ClientId {

	/** Un traitement exécuté pour un client. */
	public interface IClIdAction {
		public void execute() throws Exception;
	}

	/** Client du thread ; "" quand il a été retiré (executeWithoutClId). */
	protected static final InheritableThreadLocal<String> sThreadClient = new InheritableThreadLocal<String>();

	/**
	 * @return l'identifiant du client du thread courant, null s'il n'y en a pas.
	 */
	public static String getThreadClient() {
		String vClId = sThreadClient.get();
		if (vClId != null) return vClId.length() > 0 ? vClId : null;
		int vClIdBdp = ContextBdp.getThreadClientInt();
		return vClIdBdp != -1 ? String.valueOf(vClIdBdp) : null;
	}

	/**
	 * Exécute pAction pour le client pClId (null : sans client), puis rend au thread son client
	 * précédent, même en cas d'échec.
	 */
	public static void executeWithClId(String pClId, IClIdAction pAction) throws Exception {
		String vPrevious = sThreadClient.get();
		sThreadClient.set(pClId != null ? pClId : "");
		try {
			pAction.execute();
		} finally {
			xRestore(vPrevious);
		}
	}

	/**
	 * Exécute pAction sans client : ses modifications sont annoncées à tous les clients.
	 */
	public static void executeWithoutClId(Runnable pAction) {
		String vPrevious = sThreadClient.get();
		sThreadClient.set("");
		try {
			pAction.run();
		} finally {
			xRestore(vPrevious);
		}
	}

	protected static void xRestore(String pPrevious) {
		if (pPrevious != null) sThreadClient.set(pPrevious);
		else sThreadClient.remove();
	}
}
