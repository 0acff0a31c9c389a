package com.velvevo.m.co.service;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IHDonneeCalculate;

/**
 * Service qui produit un résultat, lu par les données et fonctions XPath de type 'resultat'.
 */
public interface IWServiceAvecResultat extends IWService {

  /** Résultat du service pour ce dialogue et cet argument (null si aucun). */
  public IHDonneeCalculate hGetResultat(IHDialog pDialog, Object pArgument) throws Exception;
}
