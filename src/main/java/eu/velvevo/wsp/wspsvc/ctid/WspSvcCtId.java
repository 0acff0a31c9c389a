package eu.velvevo.wsp.wspsvc.ctid;

import com.velvevo.m.bdp.item.IItemCache;
import com.velvevo.m.bdp.item.fs.XItemCache;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.pools.PoolBuffers;
import eu.velvevo.commons.util.coder.RandomUtils;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.executor.ISvcExecutor;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.repos.hooks.IChangeItemCache;
import eu.velvevo.wsp.wspsvc.WspSvcBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Générateur d'ID
 *
 * <p>Code de la base : "ctId"<br>
 * Code des attributs : "scCtId"
 */
public class WspSvcCtId extends WspSvcBase implements IChangeItemCache, Runnable {
  /** Code du service */
  public static final String SVCCODE_ctId = "ctId";
  /** Code de l'attribut qui mémorise le ctId */
  public static final String ITEMATTR_ctId = "scCtId";
  /** Code du pb */
  public static final String PBCODE = "ctIdDuplicated";

  /** Si oui ou non, on ne génère que des minuscules */
  protected boolean fLowercase = false;
  /** Longueur du ctid */
  protected int fUnicityStrength = 6;
  /** S'il y a conflit, on calcul un suffixe */
  protected boolean fAddSuffixOnConflict = false;
  /** Délai de traitement en ms */
  protected long fDelayInMs = 800;
  /** Service executor utilisé pour traiter les pb après un délai */
  protected ISvcExecutor fSvcExecutor;
  /** Index des ItemCache par ID */
  protected Map<String, Object> fItemsByCtId;
  /** Items concernés par ce ctId avant le traitement différé */
  protected Map<String, Set<IItemCache>> fCurrentMarks = new HashMap<>();
  /** File d'attente pour un traitement différé */
  protected Set<String> fQueue;
  /** Tache de traitement différé courante */
  protected Future<?> fNextCheck;
  /** Date en ms de la dernière ajout */
  protected long fLastAddInQueue;

  /**
   * Chaine de tous les items concernés
   */
  protected static class ChainedItemCache {
    public IItemCache itemCache;
    public ChainedItemCache next;

    public ChainedItemCache(IItemCache pItemCache, ChainedItemCache pNext) {
      this.itemCache = pItemCache;
      this.next = pNext;
    }
  }

  /**
   * Pb que l'on doit rajouter à la fin d'un traitement
   */
  protected static class PbToAdd {
    public IItemCache itemCache;
    public String content;

    public PbToAdd(IItemCache pItemCache, String pContent) {
      this.itemCache = pItemCache;
      this.content = pContent;
    }
  }

  /** Action à exécuter pour chaque ctId en conflit */
  public interface Conflict {
    void onConflict(String pId, ChainedItemCache pItems);
  }

  public WspSvcCtId(final String pSvcCode) {
    super(pSvcCode);
  }

  /**
   * Test si un ctId est libre
   *
   * @param pCtId ctId à tester
   * @return vrai si l'ID rentré est déjà utilisé
   */
  public synchronized boolean isCtIdUsed(final String pCtId) {
    return fItemsByCtId.containsKey(pCtId);
  }

  /**
   * Retourne l'item associé à un ctId (le premier de la chaine en cas de conflit)
   *
   * @param pCtId ctId recherché
   * @return l'item trouvé ou null
   */
  public synchronized IItemCache getItemCacheByCtId(final String pCtId) {
    @Nullable
    final Object vItCache = fItemsByCtId.get(pCtId);
    // For a shared ID this returns the head of the chain, not every item.
    if (vItCache instanceof ChainedItemCache) return ((ChainedItemCache) vItCache).itemCache;
    return (IItemCache) vItCache;
  }

  /**
   * Calcule un nouveau ctId libre.
   *
   * @see #createCtId(String, int, Set)
   */
  public String newCtId(final String pCodeItem, final String pForConflictWith) {
    String vId;
    if (fAddSuffixOnConflict && pForConflictWith != null) { // On n'utilise pas createCtId() qui ne calcule qu'un ctId aléatoire
      // On a fourni un ID qui est en conflit avec un autre
      String vCtId;
      // Rebuilds the prefix only. When the conflicting ID is longer than fUnicityStrength + 12 and
      // has a '-' after its first character, the part after the last '-' is replaced; otherwise
      // "-" is appended. With strength 6, "aB3xY9" gives "aB3xY9-1", then "aB3xY9-2" and so on,
      // until a free one is found.
      final StringBuilder vSb = new StringBuilder(pForConflictWith.length() + 6);
      int vSep = pForConflictWith.length() > fUnicityStrength + 12 ? pForConflictWith.lastIndexOf('-') : -1;
      if (vSep > 0) {
        vSb.append(pForConflictWith, 0, vSep + 1);
      }
      else vSb.append(pForConflictWith).append('-');
      vSep = vSb.length();
      for (int vIdx = 1;;) {
        vSb.setLength(vSep);
        vSb.append(vIdx++);
        vCtId = vSb.toString();
        if (!isCtIdUsed(vCtId)) break;
      }
      vId = vCtId;
    }
    else {
      // Ici on duplique le contenu de createCtId() pour ne faire une seule construction de String
      final StringBuilder vSb = new StringBuilder(fUnicityStrength);
      for (;;) {
        vSb.setLength(0);
        if (fLowercase) {
          RandomUtils.appendRandomBase26(vSb, 1); // Premier caractère en lettre
          RandomUtils.appendRandomBase36(vSb, fUnicityStrength - 1);
        }
        else {
          RandomUtils.appendRandomBase52(vSb, 1); // Premier caractère en lettre
          RandomUtils.appendRandomBase62(vSb, fUnicityStrength - 1);
        }
        vId = vSb.toString();
        if (!isCtIdUsed(vId)) break;
      }
    }
    return vId;
  }

  /**
   * Calcule un ctId aléatoire d'une longueur donnée qui pas un pris dans la liste (pCtIdList). <br>
   * ATTENTION : Pas de problème de synchronisation ici.
   *
   * @param pCodeItem La clé d'un item
   * @param pUnicityStrength Longueur du ctId que l'on doit calculer
   * @param pCtIdList L'ensemble de déjà utilisé déjà utilisés pour éviter les doublons.
   * @return le ctId calculé
   */
  public static String createCtId(final String pCodeItem, final int pUnicityStrength, @Nullable Set<String> pCtIdList) {
    final StringBuilder vSb = new StringBuilder(pUnicityStrength);
    // A null set means no IDs are excluded. Only the arguments are used, so no lock is needed.
    if (pCtIdList == null) pCtIdList = Collections.emptySet();
    for (;;) {
      vSb.setLength(0);
      RandomUtils.appendRandomBase52(vSb, 1); // Premier caractère en lettre
      RandomUtils.appendRandomBase62(vSb, pUnicityStrength - 1);
      final String vId = vSb.toString();
      if (pCtIdList.contains(vId)) continue;
      return vId;
    }
  }

  /**
   * Parcours tous les ctId qui ont plusieurs items
   */
  public void fillConflicts(final Conflict pCb) {
    synchronized (this) {
      // On fait une attente active...
      while (!fQueue.isEmpty()) {
        try {
          this.wait(fDelayInMs);
        }
        catch (final InterruptedException e) {
          throw TunneledException.wrap(e);
        }
      }
      for (final Map.Entry<String, Object> vEntry : fItemsByCtId.entrySet()) {
        if (vEntry.getValue() instanceof ChainedItemCache) {
          pCb.onConflict(vEntry.getKey(), (ChainedItemCache) vEntry.getValue());
        }
      }
    }
  }

  @Override
  public synchronized void onBeforeChangeItemCache(final XItemCache pItemCache, final IItem pNewValues) {
    final String vOldId = (String) pItemCache.getCurrentAttr(ITEMATTR_ctId);
    String vNewId = pNewValues != null ? getCtIdFromItem(pNewValues) : null;
    if (vNewId == null && pNewValues != null) {
      // Un item dont le contenu ne donne pas de ctId garde le sien, ou en reçoit un nouveau.
      vNewId = vOldId != null ? vOldId : newCtId(pItemCache.hGetCode(), null);
      pNewValues.addAttr(IItemAttr.TYPE_STRING, ITEMATTR_ctId, null).setStringValue(vNewId);
    }
    if (vOldId != null) {
      // The old ID is queued even when it is unchanged, so its conflict marks are rechecked. The
      // early return then skips reindexing, which is already correct.
      addCtIdInQueue(vOldId);
      if (vOldId.equals(vNewId)) return;
      xUnindexItemCache(pItemCache, vOldId);
    }
    if (vNewId != null) {
      addCtIdInQueue(vNewId);
      xIndexItemCache(pItemCache, vNewId);
    }
  }

  @Override
  public synchronized void onBeforeRemoveItemCache(final XItemCache pItemCache, final IItem pFailedValues) {
    // The values passed in take precedence over the current attribute for finding the ID to
    // unindex.
    final String vOldId = pFailedValues != null ? getCtIdFromItem(pFailedValues) : (String) pItemCache.getCurrentAttr(ITEMATTR_ctId);
    if (vOldId != null) {
      addCtIdInQueue(vOldId);
      xUnindexItemCache(pItemCache, vOldId);
    }
  }

  protected String getCtIdFromItem(@NotNull final IItem pValues) {
    final IItemAttr vNewCtIdAttr = pValues.getFirstAttr(ITEMATTR_ctId);
    return vNewCtIdAttr != null ? vNewCtIdAttr.getStringValue() : null;
  }

  @Override
  public void startSvc(final List<IService.ISvcCycleChainedStep> pNextSteps) {
    fSvcExecutor = (ISvcExecutor) getUniverse().getService("executor");
    // Created before the hook is registered so that callbacks always find the index.
    fItemsByCtId = new HashMap<>();
    fCurrentMarks = new HashMap<>(); // Propres à ce wsp, pas à partager avec la copie maître
    fWsp.registerHook(IChangeItemCache.class, this);
    pNextSteps.add((pCurrentSteps, pFollowingSteps) -> { // On devra modifier les items, mais ailleurs qu'au sein d'un chargement physique
      fWsp.enableModeAllItemsLoaded(); // Passe le repository dans le mode ou tous les items sont en mémoire (et les attributs idem), et donc certaines
                                       // opérations peuvent alors sauter certains parcourt disques ou mémoire.
      final List<PbToAdd> vPbsToAdd = new ArrayList<>();
      synchronized (this) {
        for (final Map.Entry<String, Object> vEntry : fItemsByCtId.entrySet()) {
          if (vEntry.getValue() instanceof ChainedItemCache) {
            markConflicts(vEntry.getKey(), (ChainedItemCache) vEntry.getValue(), null, vPbsToAdd);
          }
        }
        // From here on, changes go through the delayed queue.
        fQueue = new HashSet<>();
      }
      for (final PbToAdd vPb : vPbsToAdd) {
        vPb.itemCache.setAsyncPb(PBCODE, IItemProblem.EItemProblemType.ERROR, null, vPb.content);
      }
    });
  }

  public ISvcDialog newDialog() {
    return new WspSvcCtIdDialog(this);
  }

  protected void xIndexItemCache(final IItemCache pItemCache, @NotNull final String pNewId) {
    assert Thread.holdsLock(this);
    // On an existing chain the new item is linked just after the head, so the head stays the same.
    final Object vItem = fItemsByCtId.get(pNewId);
    if (vItem == null) {
      fItemsByCtId.put(pNewId, pItemCache);
    }
    else if (vItem instanceof ChainedItemCache) {
      ((ChainedItemCache) vItem).next = new ChainedItemCache(pItemCache, ((ChainedItemCache) vItem).next);
    }
    else {
      // The map value is a bare IItemCache for one item and a ChainedItemCache only when two or
      // more items share the ID. The new item goes first, the previous one second.
      fItemsByCtId.put(pNewId, new ChainedItemCache(pItemCache, new ChainedItemCache((IItemCache) vItem, null)));
    }
  }

  protected void xUnindexItemCache(final IItemCache pItemCache, @NotNull final String pCtId) {
    assert Thread.holdsLock(this);
    final Object vItem = fItemsByCtId.get(pCtId);
    // Does nothing if pItemCache is not indexed under pCtId.
    if (vItem == pItemCache) {
      fItemsByCtId.remove(pCtId);
    }
    else if (vItem instanceof ChainedItemCache) {
      ChainedItemCache vPrev = null, vChain = (ChainedItemCache) vItem;
      while (vChain != null) {
        if (vChain.itemCache == pItemCache) {
          if (vPrev == null) {
            if (vChain.next == null) fItemsByCtId.remove(pCtId); // C'était le seul item
            else if (vChain.next.next == null) fItemsByCtId.put(pCtId, vChain.next.itemCache);// Il ne reste qu'un seul item
            else fItemsByCtId.put(pCtId, vChain.next);
          }
          else {
            // S'il n'y avait que deux items et qu'on a supprimé le second, alors il faut remplacer le chain par l'autre item
            if (vItem == vPrev && vChain.next == null) fItemsByCtId.put(pCtId, vPrev.itemCache);
            else vPrev.next = vChain.next;
          }
          return;
        }
        vPrev = vChain;
        vChain = vChain.next;
      }
    }
  }

  protected void addCtIdInQueue(final String pCtId) {
    assert Thread.holdsLock(this);
    // fQueue stays null until the post-load step, so changes made during loading are not queued;
    // that step marks every conflict in one pass instead.
    if (fQueue == null) return;
    fQueue.add(pCtId);
    fLastAddInQueue = System.currentTimeMillis();
    // Only one delayed task is pending at a time; later adds just move fLastAddInQueue.
    if (fNextCheck == null) {
      fNextCheck = fSvcExecutor.getDelayedExecutor().executeIn(this, fDelayInMs, TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public void run() {
    try {
      List<Set<IItemCache>> vPbsToRemove = null;
      List<PbToAdd> vPbsToAdd = null;
      synchronized (this) {
        final long vElapsed = System.currentTimeMillis() - fLastAddInQueue;
        // Debounce: each add pushes the deadline back. With an 800 ms delay and a last add 300 ms
        // ago, the task is rescheduled in 500 ms and the queue is left untouched.
        if (vElapsed < fDelayInMs) {
          // Si on n'a pas dépassé le délai global sur tous les ID, on relance un traitement dans le temps qu'il manque
          // pour atteindre ce délai.
          fNextCheck = fSvcExecutor.getDelayedExecutor().executeIn(this, fDelayInMs - vElapsed, TimeUnit.MILLISECONDS);
          return;
        }
        fNextCheck = null;
        if (!fQueue.isEmpty()) {
          vPbsToAdd = new ArrayList<>();
          for (final String vCtId : fQueue) {
            final Object vItems = fItemsByCtId.get(vCtId);
            // After markConflicts, vPrevMarks keeps only the items that are no longer in conflict
            // for this ID, so removing and then adding problems never clears a mark that is still
            // valid.
            final Set<IItemCache> vPrevMarks = fCurrentMarks.remove(vCtId);
            if (vItems instanceof ChainedItemCache) { // S'il y a depuis une modif
              markConflicts(vCtId, (ChainedItemCache) vItems, vPrevMarks, vPbsToAdd);
            }
            // On doit supprimer le pb sur tous les items qui ne sont plus concernés
            if (vPrevMarks != null && !vPrevMarks.isEmpty()) {
              if (vPbsToRemove == null) vPbsToRemove = new ArrayList<>();
              vPbsToRemove.add(vPrevMarks);
            }
          }
          fQueue.clear();
        }
      }
      // Problems are removed and set only after the monitor is released, so item calls are never
      // made while holding this service's lock.
      if (vPbsToRemove != null) {
        for (final Set<IItemCache> vSet : vPbsToRemove)
          for (final IItemCache vItem : vSet)
            vItem.removeAsyncPb(PBCODE);
      }
      if (vPbsToAdd != null) {
        for (final PbToAdd vPb : vPbsToAdd) {
          vPb.itemCache.setAsyncPb(PBCODE, IItemProblem.EItemProblemType.ERROR, null, vPb.content);
        }
      }
    }
    catch (final Throwable e) {
      LogMgr.publishException(e);
    }
  }

  /**
   * Ajoutera les pbs à mettre dans une liste de PbToAdd
   *
   * @param pPbsToAdd liste qui reçoit les pbs à ajouter
   */
  private void markConflicts(@NotNull final String pCtId, @NotNull ChainedItemCache pCurr, final Set<IItemCache> pPrevMarks, @NotNull final List<PbToAdd> pPbsToAdd) {
    final Set<IItemCache> vNewMarks = new HashSet<>();
    final ArrayList<String> vPrevUris = new ArrayList<>();
    final StringBuilder vSb = PoolBuffers.popStringBuilder();
    ChainedItemCache vNext = pCurr;
    // Each item's message lists the URIs of every other item with the same ID, one per line. For a
    // chain A, B, C: A gets "B\nC\n", B gets "A\nC\n" and C gets "A\nB\n".
    while (vNext != null) {
      vSb.setLength(0);
      for (final String vUri : vPrevUris) {
        vSb.append(vUri).append("\n");
      }
      vNext = pCurr.next;
      while (vNext != null) {
        vSb.append(vNext.itemCache.getUri()).append("\n");
        vNext = vNext.next;
      }
      pPbsToAdd.add(new PbToAdd(pCurr.itemCache, vSb.toString()));
      if (pPrevMarks != null) {
        pPrevMarks.remove(pCurr.itemCache);
      }
      vNewMarks.add(pCurr.itemCache);
      vPrevUris.add(pCurr.itemCache.getUri());
      vNext = pCurr = pCurr.next;
    }
    PoolBuffers.freeStringBuilder(vSb);
    // Remembers who was marked so the next check can clear problems from items that have left the
    // conflict.
    fCurrentMarks.put(pCtId, vNewMarks);
  }

  public void setUnicityStrength(final int pUnicityStrength) {
    // The floor of 3 keeps at least two random characters after the leading letter; for example, 1
    // becomes 3.
    fUnicityStrength = Math.max(3, pUnicityStrength);
  }

  public void setLowercase(final boolean pLowercase) {
    fLowercase = pLowercase;
  }
}
