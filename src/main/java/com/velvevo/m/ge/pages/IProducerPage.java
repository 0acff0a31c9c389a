package com.velvevo.m.ge.pages;

import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.generator.IFileModel;
import com.velvevo.m.ge.generator.IGenerator;

import eu.velvevo.fw.log.LogMgr;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * Modèle de page qui produit lui-même les fichiers de ses dialogues. Le générateur le déclare à
 * la lecture d'un élément "template" (attributs className et code) de ses modèles.
 */
public interface IProducerPage extends IFileModel, com.velvevo.m.ge.generateur.IFileModel {

  /**
   * Initialise le modèle d'urn pUrn pour le générateur pGenerator.
   * @return le handler auquel est confié le contenu de l'élément "template", null si le modèle ne
   *         le lit pas.
   */
  public default ContentHandler init(String pUrn, IGenerator pGenerator, Attributes pAtts) throws Exception {
    // Each implementation overrides the init overload for the generator package it supports.
    // Calling the other overload fails here, and the message names the page urn and the class.
    throw LogMgr.newException("Le modèle de page '" + pUrn + "' (" + getClass().getName() + ") n'est pas prévu pour le générateur " + pGenerator + ".");
  }

  /** Initialise le modèle d'urn pUrn pour un générateur com.velvevo.m.ge.generateur. */
  public default ContentHandler init(String pUrn, com.velvevo.m.ge.generateur.IGenerator pGenerator, Attributes pAtts) throws Exception {
    // The same rule applies to the second generator package. If this overload is not overridden,
    // the model cannot be used with that generator.
    throw LogMgr.newException("Le modèle de page '" + pUrn + "' (" + getClass().getName() + ") n'est pas prévu pour le générateur " + pGenerator + ".");
  }

  /** Ecrit le fichier résultat du dialogue pDialog. */
  public void producePage(IWADialogExport pDialog) throws Exception;
}
