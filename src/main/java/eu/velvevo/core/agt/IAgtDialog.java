package eu.velvevo.core.agt;

import eu.velvevo.core.dialog.IDialog;

/**
 * Dialogue avec un agent de la génération, atteint par la hiérarchie de ses agents parents.
 */
public interface IAgtDialog extends IDialog {

  /**
   * The agent reached at the end of getHierarchy().
   */
  public IAgent getAgent();

  /** Agents traversés pour atteindre l'agent, du premier au parent de l'agent. */
  public Iterable<IAgent> getHierarchy();
}
