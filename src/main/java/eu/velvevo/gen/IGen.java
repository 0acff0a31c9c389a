package eu.velvevo.gen;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.log.ILogMsg;

/**
 * Un générateur de la dernière génération, statique (IGenStatic) ou dynamique (IGenDynamic) : ses
 * propriétés (celles de la génération, puis celles de la publication), ses traces et la résolution
 * des liens de la page en cours.
 */
public interface IGen {

  /** Propriété pPath : celle fixée pour la génération, sinon celle de la publication, sinon null. */
  public Object getProperty(String pPath);

  /**
   * Sets pPath for the generation; getProperty reads these values before those of the publication.
   */
  public void setProperty(String pPath, Object pValue) throws Exception;

  /** Ajoute un message aux traces de la génération. */
  public void addTrace(ILogMsg pMsg);

  /** Code du générateur (propriété "generator.code"). */
  public String getGeneratorCode();

  /** Clé, version et langue du modèle propriétaire du générateur (propriétés "owner.*"). */
  public String getOwnerKey();

  /**
   * Version of the owner model, from the "owner.*" properties like getOwnerKey.
   */
  public ScVersion getOwnerVersion();

  /**
   * Language of the owner model, from the "owner.*" properties.
   */
  public String getOwnerLang();

  /** Uri, dans la destination, de la page en cours de production ("" si aucune). */
  public String getCurrentDestUri();

  /** Url, depuis la page en cours, du fichier d'uri pDestUri de la destination. */
  public String resolveDestUri2DestUrl(String pDestUri) throws Exception;
}
