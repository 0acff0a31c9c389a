package com.velvevo.src.feature.fields;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Source qui fournit des champs de données à un collecteur.
 */
public interface IFieldsProviderAspect {

  /**
   * SrcFeatureFields asks this aspect first. Base keys it leaves unfilled are then read from the
   * source itself.
   */
  public static final ISrcAspectDef<IFieldsProviderAspect> TYPE = new SrcAspectDef<IFieldsProviderAspect>(IFieldsProviderAspect.class).readMeta().readProperties();

  /**
   * Renseigne, parmi les clés demandées par le collecteur et non encore renseignées, celles que
   * cette source connaît.
   */
  public void fillFields(IFieldsCollector pFieldsCollector) throws Exception;
}
