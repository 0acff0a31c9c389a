package eu.velvevo.wsp.res;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.util.xml.IObjectLoader;

public interface IResMgr
{
  /**
   * Cherche localement une ressource localement de la version maximale souhaitée, on une version inférieure si la version maximale n'est pas présente, 
   * jusqu'à la version minimale.
   */
  IRes searchLocalRes(String pKey, ScVersion pMaxVersion, ScVersion pMinVersion);

  /**
   * Recherche pour une langue : les ressources n'ont qu'une clé et une version, la recherche est
   * celle de {@link #searchLocalRes(String, ScVersion, ScVersion)}.
   */
  default IRes searchLocalRes(String pKey, String pLang, ScVersion pMaxVersion, ScVersion pMinVersion) {
    return searchLocalRes(pKey, pMaxVersion, pMinVersion);
  }
  
  /**
   * Ajoute un listener qui écoutera les changements de versions de ressources et d'installation du package.
   */
  void addLocalResListener(IResListerner pListener);
  
  /**
   * Supprime un listener qui écoutera les changements de versions de ressources et d'installation du package.
   */
  void removeLocalResListener(IResListerner pListener);
  
  /**
   * The loader builds an IRes bound to this manager from a res element.
   */
  IObjectLoader<IRes> createResLoader();
  
  /**
   * Sends startSession to listeners. Pair it with dispatchEndInstallSession around a batch of
   * installRes calls.
   */
  void dispatchStartInstallSession();
  
  void dispatchEndInstallSession();
}
