package eu.velvevo.wsp.res;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.initapp.ScVersion;

import java.io.File;

/**
 * A resource identified by its key and version. getLocalFile can be null or point to a missing
 * file, so readers should go through getAvailableRes, which may return another instance or null.
 */
public interface IRes
{
  /**
   * Retourne la clé associée à la ressource.
   */
  String getKey();
  
  /**
   * Retourne la ressource (this) si elle est installée localement et disponible en lecture, sinon la ressource locale trouvée pour cette version (ou null).
   */
  IRes getAvailableRes();
  
  /**
   * Retourne le fichier de la ressource si elle est installée localement, sinon null.
   */
  File getLocalFile();

  /** Chemin local de la ressource (voir getLocalFile), null s'il n'y en a pas. */
  default java.nio.file.Path getPath() {
    File vFile = getLocalFile();
    return vFile != null ? vFile.toPath() : null;
  }
  
  /**
   * Retourne la version de la ressource.
   */
  ScVersion getVersion();
  
  /**
   * Ecrit le tag : {@code <res key=\"[key]\" version=\"[version]\"/>}
   */
  void writeXml(IXmlWriter pWriter) throws Exception;
  
  /**
   * Retourne le gestionnaire responsable de la gestion locale de la ressource.
   */
  IResMgr getResMgr();
  
  /**
   * Installe la ressource et retourne la nouvelle ressource locale (en cas de refus de l'install retourne null).
   * @throws Exception Lorsqu'il y a une erreur lors de l'installation.
   */
  IRes installRes(ISrcNode pSrc) throws Exception;
}
