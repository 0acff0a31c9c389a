package eu.velvevo.wsp.provider;

/**
 * Changement d'une définition de wsp : création, mise à jour de ses propriétés ou métadonnées,
 * suppression.
 */
public class WspDefEvent {

  public enum EWspDefEvent {
    created, propertiesUpdated, deleted
  }

  public static final EWspDefEvent TYPE_CREATED = EWspDefEvent.created;

  public static final EWspDefEvent TYPE_PROPERTIES_UPDATED = EWspDefEvent.propertiesUpdated;

  public static final EWspDefEvent TYPE_DELETED = EWspDefEvent.deleted;

  protected EWspDefEvent fEventType;

  protected IWspDefinition fWspDefinition;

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
    return fEventType + " " + fWspDefinition.getWspCode();
  }
}
