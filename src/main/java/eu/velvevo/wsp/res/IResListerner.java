package eu.velvevo.wsp.res;

import eu.velvevo.fw.initapp.ScVersion;

/**
 * Listener called by a resource manager. ResMgr honours the return value only for
 * willRemoveLocalRes, where false cancels the install. Exceptions thrown here are logged and count
 * as consent.
 */
public interface IResListerner
{
  /**
   * Emitted when the repository view updates.
   * <ul>
   * <li>At the boundaries of an Installation session</li>
   * <li>During an installation session, with or without success.</li>
   * </ul>
   * @param pLocalResEventType
   * @param pResKey Key of the updated resource (or null for {@linkplain LocalResEventType#startSession} & {@linkplain LocalResEventType#endSession}).
   * @param pResVersion Version of the updated resource (or null for {@linkplain LocalResEventType#startSession} & {@linkplain LocalResEventType#endSession}).
   * @return true if the installation can proceed, else false (aka cancel the installation).
   */
  boolean onLocalResUpdate(LocalResEventType pLocalResEventType, String pResKey, ScVersion pResVersion);
  
  /**
   * startSession and endSession are sent with a null key and version; the other two name the
   * resource concerned.
   */
  enum LocalResEventType {
    /**
     * Event emitted at the beginning of an installation session.
     */
    startSession ,
    /**
     * When a new resource version has been added to the repository.
     */
    addedLocalRes ,
    /**
     * When a resource version will be removed but can avoid it.
     */
    willRemoveLocalRes ,
    /**
     * Even emitted at the end of an installation session.
     */
    endSession
  }
}
