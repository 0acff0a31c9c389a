package com.velvevo.src.feature.fields;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Source qui tient ses champs à jour elle-même (index, cache de champs...) : les mises à jour se
 * font dans un lot ouvert par {@link #startUpdateFields()} et validé par {@link #endUpdateFields()}
 * ou abandonné par {@link #cancelUpdateFields()}.
 */
public interface IFieldsUpdaterAspect {

  /**
   * updateField calls are meant to run between startUpdateFields and either endUpdateFields or
   * cancelUpdateFields. isUpdatesPending reports whether such a batch is open.
   */
  public static final ISrcAspectDef<IFieldsUpdaterAspect> TYPE = new SrcAspectDef<IFieldsUpdaterAspect>(IFieldsUpdaterAspect.class).writeProperties();

  /**
   * Ouvre un lot de mises à jour.
   */
  public void startUpdateFields() throws Exception;

  /**
   * Applique les mises à jour du lot ouvert.
   */
  public void endUpdateFields() throws Exception;

  /**
   * Abandonne les mises à jour du lot ouvert.
   * 
   * @return vrai si un lot a été abandonné.
   */
  public boolean cancelUpdateFields() throws Exception;

  /**
   * @return vrai si un lot de mises à jour est ouvert.
   */
  public boolean isUpdatesPending() throws Exception;

  /**
   * Met à jour un champ (null pour le recalculer depuis la source).
   */
  public void updateField(String pDataKey, Object pValue) throws Exception;
}
