package com.velvevo.m.co.service.libre;

import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;

import java.util.HashMap;
import java.util.Map;

/**
 * Service libre : sa page de sortie, son besoin d'authentification et ses attributs (par code) sont
 * des données du service, évaluées pour chaque dialogue.
 */
public class WServiceLibre extends WService {
  protected IServiceData fPageSortie = IServiceData.NULL;
  protected IServiceData fNeedAuthentification = IServiceData.NULL;
  /**
   * Keyed by attribute code. A code added with a null value reads back as IServiceData.NULL, the
   * same as an undeclared code.
   */
  protected Map<String, IServiceData> fAttributs = new HashMap<String, IServiceData>();

  public final IWSDialog hNewDialog() {
    return new HSDialogLibre(this);
  }

  public final IServiceData hGetPageSortie() {
    return fPageSortie;
  }

  public final IServiceData hGetNeedAuthentification() {
    return fNeedAuthentification;
  }

  /**
   * La donnée de l'attribut de ce code ; IServiceData.NULL s'il n'est pas déclaré sur le service.
   */
  public final IServiceData hGetAttribut(String pCode) {
    IServiceData vData = fAttributs.get(pCode);
    // Callers never get null from here, which matches the NULL default of the other data fields.
    return vData != null ? vData : IServiceData.NULL;
  }

  /**
   * Déclare un attribut du service ; un attribut de même code est remplacé.
   */
  public final void hAddAttribut(String pCode, IServiceData pData) {
    // Declaring the same code twice keeps only the last data.
    fAttributs.put(pCode, pData);
  }

  final void xSetPageSortie(IServiceData pPageSortie) {
    fPageSortie = pPageSortie;
  }

  final void xSetNeedAuthentification(IServiceData pNeedAuthentification) {
    fNeedAuthentification = pNeedAuthentification;
  }
}
