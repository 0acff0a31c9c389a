package com.velvevo.m.ge.pages;

import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.generator.IFileModel;
import com.velvevo.m.ge.generator.IGenerator;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * Modèle de page qui produit lui-même les fichiers de ses dialogues. Le générateur le déclare à
 * la lecture d'un élément "template" (attributs className et code) de ses modèles.
 */
public interface IProducerPage extends IFileModel {

  /**
   * Initialise le modèle d'urn pUrn pour le générateur pGenerator.
   * @return le handler auquel est confié le contenu de l'élément "template", null si le modèle ne
   *         le lit pas.
   */
  public ContentHandler init(String pUrn, IGenerator pGenerator, Attributes pAtts) throws Exception;

  /** Ecrit le fichier résultat du dialogue pDialog. */
  public void producePage(IWADialogExport pDialog) throws Exception;
}
