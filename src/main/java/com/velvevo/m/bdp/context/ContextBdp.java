/*
 * Holds a client id and client object for an interactive context. The constructor also stores the
 * id in an inheritable thread-local, so code on this thread, and threads started from it later,
 * can read it without the context.
 */
package com.velvevo.m.bdp.context;

import com.velvevo.m.co.context.HContextInteractif;

public class ContextBdp extends HContextInteractif implements IContextBdp{
	
	static protected InheritableThreadLocal<Integer> fThreadClient = new InheritableThreadLocal<Integer>();	
	public static void setThreadClient(Integer pClientId){
		fThreadClient.set(pClientId);
	}
	public static Integer getThreadClient(){
		return fThreadClient.get();
	}
	public static int getThreadClientInt(){
		Integer vInt=fThreadClient.get();
		// Returns -1 when no client id has been set on this thread.
		return (vInt==null)?-1:vInt.intValue();
	}

	/** 
	 * L'identifiant du client.
	 */
	protected int fClientId=-1;
	public int getClientId() {
		return fClientId;
	}
	
	/**
	 * L'object client.
	 */
	protected Object fClient;
	/**
	 * Renvoi l'objet client
	 * @return L'objet représentant le client.
	 */
	public Object getClient(){
		return fClient;
	}
	
	public ContextBdp(int pClientId,Object pClient){
		fClientId=pClientId;
		fClient=pClient;
		setThreadClient(new Integer(pClientId));
	}	
}
