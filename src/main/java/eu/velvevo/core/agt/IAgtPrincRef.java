package eu.velvevo.core.agt;

/**
 * Référence à un agent principal, résolue par un fournisseur d'agents
 * ({@link ICtxAdapterAgtProvider#resolveAgtPrincRefFromSrcPath(String, IAgent, IAgtPrincRef, String)}) et
 * rendue en agent par {@link ICtxAdapterAgtProvider#getAgtPrincByRef(IAgtPrincRef, eu.velvevo.core.dialog.IContext)}.
 */
public interface IAgtPrincRef {
}
