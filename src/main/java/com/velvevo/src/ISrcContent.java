package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.aspect.SrcAspectDef;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Contenu d'une source : un fichier, un dossier, ou rien (statut -1).
 * <br>Statuts (getContentStatus) : 1 fichier, 2 dossier, -1 introuvable, -2 trouvé mais la casse ne
 * correspond pas à celle demandée.
 * <br>Les fonctionnalités optionnelles (droits, flux, rafraîchissement, champs...) s'obtiennent par
 * {@link #getAspect(ISrcAspectDef)}.
 */
public interface ISrcContent extends ISrcAspectable {

  /** Aspect identité : le contenu lui-même. */
  public static final ISrcAspectDef<ISrcContent> TYPE = new SrcAspectDef<ISrcContent>(ISrcContent.class).bijection();

  /** Contenu inexistant (statut -1), rendu plutôt que null quand rien n'est trouvé. */
  public static final ISrcContent NULL = ISrcNode.NULL;

  /**
   * @return 1 fichier, 2 dossier, -1 introuvable, -2 casse différente.
   */
  public int getContentStatus() throws Exception;

  /**
   * @return le type mime du contenu, ou null s'il n'est pas connu.
   */
  public String getContentType() throws Exception;

  /**
   * @return la taille en octets d'un fichier.
   */
  public int getContentSize() throws Exception;

  /**
   * @return la date de dernière modification (ms), -1 si elle n'est pas connue.
   */
  public long getLastModif() throws Exception;

  /**
   * @return la plus récente des dates de modification du contenu et de ses descendants, -1 si elle
   * n'est pas connue.
   */
  public long getLastModifWithChildren() throws Exception;

  /**
   * Liste les noms des enfants d'un dossier.
   * 
   * @param pList liste à compléter, ou null.
   * @param pContentStatus 0 tous les enfants, 1 les fichiers, 2 les dossiers.
   * @return les noms, ou null si le contenu n'est pas un dossier.
   */
  public List<String> listChildrenNames(List<String> pList, int pContentStatus) throws Exception;

  /**
   * @param pBuffered vrai pour un flux bufferisé.
   * @return un flux de lecture du fichier, ou null si le contenu n'est pas lisible.
   */
  public InputStream newInputStream(boolean pBuffered) throws Exception;

  /**
   * Ouvre le contenu en écriture (il est créé au besoin, son contenu précédent est remplacé).
   * 
   * @param pBuffered vrai pour un flux bufferisé.
   * @return le flux, ou null si le contenu n'est pas modifiable.
   */
  public OutputStream newOutputStream(boolean pBuffered) throws Exception;

  /**
   * Crée le contenu comme fichier vide (et ses dossiers parents).
   * 
   * @return vrai si le fichier a été créé.
   */
  public boolean createAsFile() throws Exception;

  /**
   * Crée le contenu comme dossier (et ses dossiers parents).
   * 
   * @return vrai si le dossier a été créé.
   */
  public boolean createAsFolder() throws Exception;

  /**
   * Supprime le contenu (un dossier avec ses descendants).
   * 
   * @return vrai si le contenu a été supprimé.
   */
  public boolean removeSrc() throws Exception;
}
