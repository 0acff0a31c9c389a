package eu.velvevo.core.agt;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Fournisseur des agents des items d'un atelier, donné par ses sources sous l'aspect
 * {@link #AGTPROVIDER_ASPECT_TYPE}.
 */
public interface IAgtProvider {

  /**
   * Unlike the cached-object aspects of IAgtBag and IBehaviorSheet, this aspect is not
   * readContent().
   */
  public static final ISrcAspectDef<IAgtProvider> AGTPROVIDER_ASPECT_TYPE = new SrcAspectDef<IAgtProvider>(IAgtProvider.class);
}
