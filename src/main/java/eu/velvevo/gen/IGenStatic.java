package eu.velvevo.gen;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import eu.velvevo.core.dialog.IContext;
import eu.velvevo.fw.stream.bytes.IByteStream;

/**
 * Générateur statique : écrit une publication dans un dossier de destination. Une génération prend
 * la destination (initDestination), génère (generate), puis la rend (closeDestination) ; le statut
 * (constantes STATUSDEST_* de IGenerator) et les traces de la dernière génération restent lisibles.
 */
public interface IGenStatic extends IGen {

  /**
   * Root of the destination folder; DoSiteStaticMgr.pageSrcNodeMaker resolves every page uri under
   * this node.
   */
  public ISrcNode getDestRoot();

  /**
   * Sets the destination folder that later generations take and write into.
   */
  public void setDestRoot(ISrcNode pDestRoot) throws Exception;

  /**
   * Prend la destination pour une génération.
   * @return false si une autre génération tient déjà cette destination (rien n'est alors changé).
   */
  public boolean initDestination() throws Exception;

  /** Génère la publication dans la destination prise par initDestination. */
  public void generate(IContext pContext) throws Exception;

  /** Termine la génération : fixe le statut final, écrit les traces et le statut, rend la destination. */
  public void closeDestination(boolean pSrcGeneratorInError) throws Exception;

  /** Statut de la destination : 1 pendant la génération, sinon celui de la dernière génération. */
  public int getDestStatus() throws Exception;

  /** Fichier des traces de la dernière génération (statut 1 s'il existe). */
  public ISrcContent getTraceSrc() throws Exception;

  /** Chemin, dans la destination, de la page d'accueil ("" si non défini, null si "#null"). */
  public String getDestHomePath();

  /**
   * Toute la destination en un flux, selon la propriété "destination.onestream.builder" ("file:path"
   * ou "zip:path") ; null si elle n'est pas définie.
   */
  public IByteStream getDestOneStream(Object pContext) throws Exception;
}
