package com.velvevo.m.ge.generateur;

import com.velvevo.m.ge.agent.IWADialogExport;

/**
 * <b>COPIE COMPOSANT vers PAGE</b>
 * 
 * La fonctionnalité copie inlineXxx souhaite permettre la copie des ressources des composants par l'intermédiaire de path XXX. Il s'agit
 * de copier les fichiers uniquement et non les pages, et de générer l'URL relatif de la copie des fichiers.
 * 
 * Le générateur stocke les modèles de fichiers dans une collection afin de détecter les exports ayant les mêmes modèles. Si il s'agit de
 * la même source et du même modèle alors il réutilise le même fichier d'export et ignore la nouvelle fonction d'export. Les modèles de
 * fichiers pourront être solicités via le générateur par son wGetFileModel.
 */
public interface IFileModel {
  /**
   * URN of the model; ScripterJs passes it as the second argument of ih.load.
   */
  public String hGetUrn();

  /**
   * Tells whether two exports yield the same file, so one export file can be reused instead of
   * generating it again.
   */
  public boolean hIsEqualExport(IWADialogExport pExport1, IWADialogExport pExport2);
  
  public String hGetExtension(IWADialogExport pDialog) throws Exception;
  
  public int getStep();
  
}
