package com.velvevo.m.bdp.item;

/**
 * Transaction d'un workspace, telle que la rend {@link IHWorkspace#hTransactionOpen()} : la
 * transaction du référentiel ({@link com.velvevo.m.bdp.transaction.IHTransaction}) sous le nom que
 * lui donnent les modules et les noeuds d'items de la dernière génération. Elle se termine par
 * hTransactionCommit ou hTransactionRollback du workspace.
 */
public interface IHTransaction extends com.velvevo.m.bdp.transaction.IHTransaction {
}
