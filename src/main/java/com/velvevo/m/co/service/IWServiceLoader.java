package com.velvevo.m.co.service;

import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

/**
 * Chargeur d'un service depuis l'élément &lt;service&gt; d'un fichier univers (ou de
 * prescription) : il reçoit l'élément et ses enfants, crée le service et l'inscrit dans son univers
 * ou sa prescription.
 */
public interface IWServiceLoader extends IFragmentSaxHandler {

  /** Univers dans lequel le service est déclaré. */
  public void hSetUnivers(IWUnivers pUnivers);

  /** Prescription dans laquelle le service est déclaré ; fixe aussi l'univers (celui de la prescription). */
  public void hSetPrescription(IWPrescription pPrescription);

  /** Document source en cours de lecture (pour résoudre les références relatives). */
  public void hSetDocSource(ISrcNode pDocSource);
}
