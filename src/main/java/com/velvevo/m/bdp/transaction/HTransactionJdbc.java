package com.velvevo.m.bdp.transaction;

import com.velvevo.s.fw.pooljdbc.IHPoolConnectionJdbc;

import java.sql.Connection;

public class HTransactionJdbc implements com.velvevo.m.bdp.item.IHTransaction {
	// Instance facultative d'un pool pour disposer d'une connection pour une transaction. Si null, tout utilisation de transaction est ignorée.
	public IHPoolConnectionJdbc fPool = null;
	// Instance de la transaction associee.
	public Connection fConnection = null;;
	
	/**
	 * pPool may be null; when it is, any use of the transaction is ignored.
	 */
	public HTransactionJdbc(IHPoolConnectionJdbc pPool, Connection pConnection) {
		fConnection = pConnection;
		fPool = pPool;
	}
	
	/**
	 * Valide la transaction et rend sa connexion au pool (sans pool, rien n'est fait).
	 */
	public void hCommit() throws Exception {
		if(fPool == null) return;
		try {
			fConnection.commit();
		} finally {
			fPool.hReleaseConnection(fConnection);
		}
	}

	/**
	 * Annule la transaction et rend sa connexion au pool (sans pool, rien n'est fait).
	 */
	public void hRollback() throws Exception {
		if(fPool == null) return;
		try {
			fConnection.rollback();
		} finally {
			fPool.hReleaseConnection(fConnection);
		}
	}

	public Connection xGetConnectionBdp() {
		return fConnection;
	}
	/**
	 * Returns the same connection as xGetConnectionBdp, so both kinds of work share one
	 * transaction.
	 */
	public Connection xGetConnectionSdr() {
		return fConnection;
	}
	
}
