package eu.velvevo.wsp.provider;

/**
 * Changement d'une définition de wsp : création, mise à jour de ses propriétés ou métadonnées,
 * suppression (définitive pour un wsp de la corbeille).
 */
public class WspDefEvent {

  public enum EWspDefEvent {
    created, propertiesUpdated, deleted, permanentlyDeleted
  }

  /**
   * Constant aliases of the enum values, interchangeable with them.
   */
  public static final EWspDefEvent TYPE_CREATED = EWspDefEvent.created;

  public static final EWspDefEvent TYPE_PROPERTIES_UPDATED = EWspDefEvent.propertiesUpdated;

  public static final EWspDefEvent TYPE_DELETED = EWspDefEvent.deleted;

  /** Suppression définitive d'un wsp mis à la corbeille (fournisseurs avec corbeille, ITrashedWspAdapter). */
  public static final EWspDefEvent TYPE_permanentlyDeleted = EWspDefEvent.permanentlyDeleted;

  protected EWspDefEvent fEventType;

  protected IWspDefinition fWspDefinition;

  /**
   * The definition must be non-null for toString.
   */
  public WspDefEvent(EWspDefEvent pEventType, IWspDefinition pWspDefinition) {
    fEventType = pEventType;
    fWspDefinition = pWspDefinition;
  }

  public EWspDefEvent getEventType() {
    return fEventType;
  }

  public IWspDefinition getWspDefinition() {
    return fWspDefinition;
  }

  @Override
  public String toString() {
    // Throws if the event was built without a definition.
    return fEventType + " " + fWspDefinition.getWspCode();
  }
}
