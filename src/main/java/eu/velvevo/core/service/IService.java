package eu.velvevo.core.service;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.universe.IUniverse;

import java.util.List;

/**
 * Service de la dernière génération : un service de l'univers ({@link SvcBase}) ou d'un atelier. Les
 * services {@link com.velvevo.m.co.service.WService} de l'univers en sont aussi, sans étape de cycle de vie.
 * <p>Cycle de vie, piloté par son univers une fois tous les services déclarés :
 * {@link #initAndLinkSvcs()} (le service retrouve les services dont il dépend), puis
 * {@link #startSvc(List)}, puis les étapes enchaînées que les services ont ajoutées ; à l'arrêt,
 * {@link #stopSvc(List)} puis ses étapes.</p>
 */
public interface IService {

  /**
   * Etape du démarrage ou de l'arrêt, exécutée une fois que tous les services ont fait leur
   * startSvc (ou stopSvc).
   */
  @FunctionalInterface
  public interface ISvcCycleChainedStep {
    /**
     * @param pCurrentSteps les étapes de la même vague que celle-ci.
     * @param pFollowingSteps les étapes de la vague suivante : une étape y ajoute celles qui doivent
     *        attendre la fin de toute sa vague.
     */
    public void execute(List<ISvcCycleChainedStep> pCurrentSteps, List<ISvcCycleChainedStep> pFollowingSteps) throws Exception;
  }

  /** Code du service. */
  public String getSvcCode();

  /** Univers du service. */
  public IUniverse getUniverse();

  /**
   * Nouveau dialogue du service appelé depuis un autre dialogue, dont il reprend le contexte.
   */
  public ISvcDialog newDialog(IDialog pFromDialog) throws Exception;

  /** Tous les services sont déclarés : le service retrouve ceux dont il dépend. */
  public void initAndLinkSvcs() throws Exception;

  /**
   * Démarre le service.
   * @param pNextSteps étapes à exécuter une fois tous les services démarrés (le service y ajoute les
   *        siennes).
   */
  public void startSvc(List<ISvcCycleChainedStep> pNextSteps) throws Exception;

  /**
   * Arrête le service et libère ce qu'il tient.
   * @param pNextSteps étapes à exécuter une fois tous les services arrêtés.
   */
  public void stopSvc(List<ISvcCycleChainedStep> pNextSteps) throws Exception;
}
