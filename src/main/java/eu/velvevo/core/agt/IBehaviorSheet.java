package eu.velvevo.core.agt;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;

/**
 * Feuille de comportement d'un item (objet mis en cache sur sa source).
 */
public interface IBehaviorSheet {

  /** Aspect par lequel une source donne cet objet, comme son dom (voir SrcFeatureCachedObjects). */
  public static final ISrcAspectDef<ICachedObjectAspect> BS_ASPECT_TYPE = new SrcAspectDef<ICachedObjectAspect>(ICachedObjectAspect.class).readContent();
}
