package eu.velvevo.wsp.repos;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.wsp.provider.IWspDefinition;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Permet de connaître les utilisations d'un item dans un wsp.
 */
public interface IItemUsesSrcAspect {

  /**
   * L'interface attachée à la source de contenu d'un wsp en Type {@link IItemUsesSrcAspect} 
   */
  public static final ISrcAspectDef<IItemUsesSrcAspect> TYPE = (ISrcAspectDef) new SrcAspectDef(IItemUsesSrcAspect.class);
  
  /**
   * Reférence un emplacement d'une variante d'un item dans un wsp.
   * On réfèrence le wsp par le {@link IWspDefinition} puisqu'il peut exister en plusieurs exemplaires avec le même wspCode dans plusieurs dossiers.
   */
  public static class ItemUse {
    /** Le wsp utilisateur */
    public @NotNull IWspDefinition wspDef;
    /** L'URI de la source */
    public @NotNull String srcUriInWsp;
    /**
     * @param pWspDef
     * @param pSrcUriInWsp
     */
    public ItemUse(@NotNull IWspDefinition pWspDef, @NotNull String pSrcUriInWsp) {
      // Both references are stored as given, and the fields stay public and mutable after
      // construction.
      wspDef = pWspDef;
      srcUriInWsp = pSrcUriInWsp;
    }
  }
  
  /**
   * Adds to a use the list of source URIs holding the references.
   */
  public static class ItemUseRefs extends ItemUse {
    /**
     * May be null. Callers must check before iterating.
     */
    public @Nullable List<String> srcUriRefs;
    /**
     * @param pWspDef
     * @param pSrcUriInWsp
     * @param pSrcUriRefs
     */
    public ItemUseRefs(@NotNull IWspDefinition pWspDef, @NotNull String pSrcUriInWsp, @Nullable List<String> pSrcUriRefs) {
      // The parent constructor sets wspDef and srcUriInWsp. This class only adds the reference
      // list.
      super(pWspDef, pSrcUriInWsp);
      srcUriRefs = pSrcUriRefs;
    }
  }
  
  /**
   * Les filtres sur les différents types de patterns d'usages proposés.
   *
   */
  public static enum EItemUsesMode {
    /** Utilisation dans le wsp soi-même*/
    drvLayer,
    /** Utilisation dans les wsps où ce wsp est subwsp*/
    drfLayer,
    /** Utilisation en id externe (mappé)*/
    ext,
    /** Proxy */
    proxy
  };
  
  /**
   * Retourne la ou les variantes dans ce wsp.
   * @param pMode le filtre sur le type d'usage
   */
  public Collection<ItemUse> searchVariants(@Nullable EnumSet<EItemUsesMode> pMode);
  
  
  /**
   * Recherche les wsps qui font référence à ce wsp.
   * @param pMode le filtre sur le type d'usage
   * @param pModeInit si <code>true</code> on réinitialise la map
   */
  public Map<String, ItemUseRefs> searchExternalUseRefs(@Nullable EnumSet<EItemUsesMode> pMode, boolean pModeInit);
  

}
