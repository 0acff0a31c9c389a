package eu.velvevo.fw.util.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sac d'objets (typiquement des listeners) modifiable depuis plusieurs threads. Chaque
 * modification remplace la liste figee courante par une copie, de sorte que asFrozenList() rend
 * une liste non modifiable qu'on peut parcourir pendant que d'autres ajoutent ou retirent.
 */
public class SecuredBag<E> {

  /**
   * volatile because asFrozenList() takes no lock and must see each newly published list.
   */
  protected volatile List<E> fFrozen = Collections.emptyList();

  public synchronized void add(E pElem) {
    // Copy on write: readers holding the old list keep iterating it unchanged.
    List<E> vNew = new ArrayList<E>(fFrozen.size() + 1);
    vNew.addAll(fFrozen);
    vNew.add(pElem);
    fFrozen = Collections.unmodifiableList(vNew);
  }

  /**
   * Ajoute l'element s'il n'est pas deja present (comparaison par equals).
   *
   * @return false s'il etait deja present.
   */
  public synchronized boolean addOnce(E pElem) {
    if (fFrozen.contains(pElem)) {
      return false;
    }
    // add() reenters the same monitor, so the check and the add are atomic.
    add(pElem);
    return true;
  }

  /**
   * Retire une occurrence de l'element.
   *
   * @return false s'il n'etait pas present.
   */
  public synchronized boolean remove(E pElem) {
    int vIdx = fFrozen.indexOf(pElem);
    if (vIdx < 0) {
      return false;
    }
    List<E> vNew = new ArrayList<E>(fFrozen);
    // Only the first occurrence is removed. Duplicates left by add() stay.
    vNew.remove(vIdx);
    fFrozen = Collections.unmodifiableList(vNew);
    return true;
  }

  /**
   * Etat courant, non modifiable et insensible aux modifications ulterieures du sac.
   */
  public List<E> asFrozenList() {
    return fFrozen;
  }
}
