package com.velvevo.m.bdp.item;

/**
 * Changement d'une uri d'un workspace (source enregistrée, supprimée ou qui change de status),
 * transmis aux {@link IUriChangeListener} du workspace.
 */
public interface IUriChange {

  /** Workspace où l'uri a changé. */
  public IHWorkspace getWsp();

  /** Uri de la source dans le workspace. */
  public String getSrcUri();

  /** Identifiant de la source, null si elle n'en a pas. */
  public String getSrcId();

  /** Nature du changement (UriEventType.TYPE_EVENT_UPDT, TYPE_EVENT_RM...). */
  public UriEventType getTypeEvent();

  /** Identifiant du client à l'origine du changement, null s'il n'est pas connu. */
  public String getClientId();
}
