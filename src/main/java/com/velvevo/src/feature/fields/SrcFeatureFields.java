package com.velvevo.src.feature.fields;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.util.collector.IDatasCollector;

import java.util.ArrayList;
import java.util.List;

/**
 * Collecte de champs (données nommées) sur une source : la source fournit ceux qu'elle connaît par
 * son aspect {@link IFieldsProviderAspect}, puis les champs de base encore vides sont lus sur la
 * source elle-même.
 */
public class SrcFeatureFields {

  /** Uri du nœud. */
  public static final String DATAKEY_URI = FieldsCollectorBuilder.declareDataKey("srcUri");

  /** Id de la source (voir {@link SrcFeatureIds#getSrcId(ISrcContent)}), s'il existe. */
  public static final String DATAKEY_ID = FieldsCollectorBuilder.declareDataKey("srcId");

  /** Date de dernière modification (ms). */
  public static final String DATAKEY_LASTMODIF = FieldsCollectorBuilder.declareDataKey("srcDt");

  /** Empreinte du contenu, fournie par les sources qui en tiennent une. */
  public static final String DATAKEY_CONTENTSTAMP = FieldsCollectorBuilder.declareDataKey("srcStamp");

  /** Alias des champs de base. */
  public static final String ALIAS_BASIS = "basis";

  static {
    // Placed after the four keys so that the alias holds their declared instances.
    // FieldsCollectorBuilder loads this class so that "basis" exists before it parses any list.
    FieldsCollectorBuilder.declareAlias(ALIAS_BASIS, DATAKEY_URI, DATAKEY_ID, DATAKEY_LASTMODIF, DATAKEY_CONTENTSTAMP);
  }

  /**
   * Renseigne les clés non encore renseignées du collecteur.
   */
  public static void fillFields(ISrcContent pSrc, IDatasCollector pCollector) throws Exception {
    // An IFieldsCollector is filled in place. Other collectors go through a temporary
    // FieldsCollector.
    if (pCollector instanceof IFieldsCollector) {
      xFillFields(pSrc, (IFieldsCollector) pCollector);
      return;
    }
    // Collecteur d'une autre forme : on collecte ses clés vides dans un FieldsCollector, puis on lui
    // reporte les clés fournies.
    List<String> vKeys = new ArrayList<String>();
    pCollector.startIterate();
    // Only unfilled keys are collected, so values already in pCollector are never overwritten.
    for (String vKey = pCollector.nextUnfilledDataKey(); vKey != null; vKey = pCollector.nextUnfilledDataKey()) {
      vKeys.add(vKey);
    }
    FieldsCollector vFields = new FieldsCollector(vKeys.toArray(new String[vKeys.size()]));
    xFillFields(pSrc, vFields);
    for (int i = 0; i < vFields.fDataKeys.length; i++) {
      // A non-null slot includes NULLVALUE. A key the source answered with null is reported as
      // null, while a key nobody answered is not set.
      if (vFields.fDatas[i] != null) pCollector.setData(vFields.fDataKeys[i], vFields.getData(vFields.fDataKeys[i]));
    }
  }

  /**
   * @return la valeur du champ pDataKey de la source, null si elle ne le fournit pas.
   */
  public static Object getField(ISrcContent pSrc, String pDataKey) throws Exception {
    // The key is declared on the fly, so a name nobody declared still works.
    FieldsCollector vFields = new FieldsCollector(new String[] {FieldsCollectorBuilder.declareDataKey(pDataKey)});
    xFillFields(pSrc, vFields);
    // Returns null both for a field the source does not provide and for a field provided as null.
    return vFields.getData(vFields.fDataKeys[0]);
  }

  protected static void xFillFields(ISrcContent pSrc, IFieldsCollector pCollector) throws Exception {
    IFieldsProviderAspect vProvider = pSrc.getAspect(IFieldsProviderAspect.TYPE);
    if (vProvider != null) vProvider.fillFields(pCollector);
    pCollector.startIterate();
    for (String vKey = pCollector.nextUnfilledDataKey(); vKey != null; vKey = pCollector.nextUnfilledDataKey()) {
      // The == comparisons are valid because all keys are declared, interned instances.
      // DATAKEY_CONTENTSTAMP has no fallback and stays unfilled unless the provider sets it.
      if (vKey == DATAKEY_URI) {
        ISrcNode vNode = pSrc.getAspect(ISrcNode.TYPE);
        // Content that is not a node leaves the uri unfilled.
        if (vNode != null) pCollector.setData(vKey, vNode.getSrcUri());
      } else if (vKey == DATAKEY_ID) {
        // Set even when the id is null, so the key is marked as answered.
        pCollector.setData(vKey, SrcFeatureIds.getSrcId(pSrc));
      } else if (vKey == DATAKEY_LASTMODIF) {
        pCollector.setData(vKey, pSrc.getLastModif());
      }
    }
  }
}
