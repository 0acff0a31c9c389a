package com.velvevo.m.bdp.item;

import eu.velvevo.wsp.item.ISubItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Item en version et ayant des pointeurs. Ici la référence est un lien logique
 * vers une autre définition.
 */
public class HItemDefVersNet
extends HItemDefVers {
  /**
   * Values for HPointer.fType. The sign gives the direction: positive is descending, negative is
   * ascending. The magnitude is 1 for a reference and 2 for a link.
   */
  public static final int POINTER_REF_DESC = 1;
  public static final int POINTER_REF_ASC = -1;
  public static final int POINTER_LINK_DESC = 2;
  public static final int POINTER_LINK_ASC = -2;

  // Premier pointeur;
  public HPointer fFirstPointer = null;

  public WNetContext fNetContext = null;

  // Public methods /////////////////////////////////////////////////////////
  /**
   * Création de la définition d'un item et ajout au réseau de ses autres définitions.
   * @param pNetContext
   * @param pUri
   */
  public HItemDefVersNet(WNetContext pNetContext, String pUri) {
    // pNetContext must not be null. Registering here makes the item findable by
    // HPointer.hGetItemDest, and the list holds it before subclass constructors have run.
    super(pNetContext.fWorkspace, pUri);
    fNetContext = pNetContext;
    fNetContext.fListItems.add(this);
  }

  /**
   * A chaque pointeur réseau, si l'on est à la source, est associé un
   * enregistrement de ce type. Structure répétée permettant de constituer le
   * réseau des items.
   */
  public class HPointer {
    /**
     * Si > 0 alors pointeur descendant sinon ascendant. Si abs = 1 alors
     * référence sinon lien.
     */
    public int fType = 0;
    /** Pointeur de code */
    public String fName = null;
    /** Name space du pointeur */
    public String fNameNs = null;

    public String fParams = null;
    /** Uri attaqué par le pointeur */
    public String fUriDest = null;
    /** Id de l'item attaqué, dans un dépôt en base (son uri est déduite du réseau une fois lu). */
    public int fIdDest = 0;
    /** Prochain pointeur ou null */
    public HPointer fNextPointer = null;
    /** Id du sous-item attaqué par le pointeur, null s'il attaque l'item entier. */
    public String fSubItemIdDest = null;
    /** Sous-item d'où part le pointeur, null s'il part de l'item entier. */
    public ISubItem fSubItemFrom = null;

    // Public methods //////////////////////////////////////////////////
    public final HItemDefVersNet hGetItemDest() {
      // Scans the whole network on each call. Returns the first item whose URI equals fUriDest, or
      // null when the destination is not in this network.
      List l = fNetContext.fListItems;
      for (int i = 0; i < l.size(); i++) {
        HItemDefVersNet in = (HItemDefVersNet) l.get(i);
        if (in.fUri.equals(fUriDest))
          return in;
      }
      return null;
    }

    public final HItemDefVersNet hGetItemPointed() {
      // Si l'on part d'un pointeur descandant alors l'item pointé est
      // l'item de destination sinon on part d'un pointeur ascendant et
      // l'item pointé est l'item de départ de la recherche.
      if (fType > 0)
        return hGetItemDest();
      // A zero fType counts as neither direction, so both hGetItemPointed and hGetItemPointer
      // return the owning item.
      return HItemDefVersNet.this;
    }

    public final HItemDefVersNet hGetItemPointer() {
      // Si l'on part d'un pointeur ascendant alors l'item pointer est
      // l'item de destination sinon on part d'un pointeur descendant et
      // l'item pointer est l'item de départ de la recherche.
      if (fType < 0)
        return hGetItemDest();
      return HItemDefVersNet.this;
    }
  }

  // Inner Class /////////////////////////////////////////////////////////////
  /**
   * Classe représentant un réseau d'items. Elle permet de regrouper les
   * items et de doter les réseaux d'un contexte d'utilisation identique pour
   * chaque item.
   */
  public static class WNetContext {
   
    /** workspace dans lequel doit se trouver tout les items du réseau */
    protected IHWorkspace fWorkspace = null;

    /** Liste des items du réseau. */
    protected ArrayList fListItems = null;
    
    
    // Public methods //////////////////////////////////////////////////
    public WNetContext(IHWorkspace pWsp) {
      super();
      fWorkspace = pWsp;
      // Initial capacity only; the list grows past 128 items.
      fListItems = new ArrayList(128);
    }

    /**
     * Returns the live list, not a copy. Adding or removing items changes the network seen by
     * every pointer.
     */
    public final List hGetListItemDefVersNet() {
      return fListItems;
    }
  }
}
