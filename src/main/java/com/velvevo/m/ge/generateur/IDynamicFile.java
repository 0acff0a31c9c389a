package com.velvevo.m.ge.generateur;

import com.velvevo.s.co.source.IHSource;

/**
 * <b>COPIE COMPOSANT vers PAGE</b>
 * 
 * La fonctionnalité copie inlineXxx souhaite permettre la copie des ressources des composants par l'intermédiaire de path XXX. Il s'agit
 * de copier les fichiers uniquement et non les pages, et de générer l'URL relatif de la copie des fichiers.
 * 
 * <b>(X)HTML et (X)JSP</b>
 * 
 * Dans le cas (X)HTML la page est générée via une transformation XSL 'normale'. -- A simplement mettre à jour le service de résolution et
 * générer sur le fly les path XXX via addAutoPath de l'xml généré. - Le fichier généré est déjà une copie du contenu du composant
 * 
 * Dans le cas (X)JSP la page est générée via une transformation XSL. -- Le générateur a besoin de ce xml généré. -- Le générateur
 * reconstruit en dynamique les path XXX et réécrit l'xml. -- Le générateur transforme l'xml en page à copier.
 * 
 */
public interface IDynamicFile {
  /**
   * Destination source that the generated file is written to.
   */
  public IHSource getDestFile();
  public IFileModel getFileModel();
  /**
   * DynamicFile falls back to getDestUri when no URL was set.
   */
  public String getDestUrl();
  /**
   * URI of the source returned by getDestFile.
   */
  public String getDestUri();

}
