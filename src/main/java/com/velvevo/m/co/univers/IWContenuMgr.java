package com.velvevo.m.co.univers;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IHComposantTypeLoader;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.src.ISrcNode;
import com.velvevo.m.co.service.IWService;

import javax.xml.transform.Transformer;

import org.w3c.dom.Element;

/**
 * Gestionnaire de contenu d'un univers : ses prescriptions et la résolution des urls de ses
 * sources.
 * <br>L'univers l'initialise ({@link #wInitBegin(IWUnivers)} quand il lui est fixé,
 * {@link #wInitEnd(IWUnivers)} à la fin du chargement de l'univers), lui soumet ses services et le
 * libère au déchargement.
 */
public interface IWContenuMgr {

  /** Début du chargement de l'univers (le gestionnaire vient de lui être fixé). */
  public void wInitBegin(IWUnivers pUnivers) throws Exception;

  /** Fin du chargement de l'univers : espaces, services et autres gestionnaires sont déclarés. */
  public void wInitEnd(IWUnivers pUnivers) throws Exception;

  /** Vérifie si les sources du contenu ont été modifiées. */
  public void hCheckUpdate(HUpdates pUpdates) throws Exception;

  /** L'univers est supprimé. */
  public void wRemoveUnivers() throws Exception;

  /** L'univers est déchargé (il sera rechargé à la prochaine demande). */
  public void wUnloadUnivers() throws Exception;

  /** Initialise les propriétés d'un service déclaré dans l'univers. */
  public void hInitServiceUnivers(IWService pService) throws Exception;

  /** Taille au-delà de laquelle une donnée calculée d'un composant est publiée plutôt que gardée en mémoire. */
  public int hGetMaxSizeDonneeInMem(IWComposant pComposant);

  /** Vrai si les composants de ce type sont sérialisés (leurs données sont alors référencées auprès du type). */
  public boolean hIsComposantsSerializable(IHComposantType pCompType);

  /** Vrai si ce composant est sérialisé : ses données renvoient alors à celles de son type. */
  public default boolean hIsComposantsSerializable(IWComposant pComposant) {
    // Decided by the component's type alone, so every component of one type gets the same answer
    // unless an implementation overrides this default.
    return hIsComposantsSerializable(pComposant.hGetComposantType());
  }

  /** Initialise les propriétés d'un service déclaré par une prescription. */
  public void hInitServicePrecsription(IWPrescription pPrescription, IWService pService) throws Exception;

  /** Prescription de ce code, null si elle n'existe pas. */
  public IWPrescription hGetPrescription(String pCode) throws Exception;

  /** Résout une url (alias compris) relativement au contexte donné (agent, composant, service...). */
  public String hResolveUrl(String pUrl, Object pContext) throws Exception;

  /** Identifiant de la source désignée par l'uri dans le contexte donné. */
  public String hGetIdSrcFromUri(String pUri, Object pContext) throws Exception;

  /** Déclare au transformer les alias publics du contexte donné. */
  public void hSetAliasPublic(Transformer pTransformer, Object pContext) throws Exception;

  /** Composant principal de ce code dans la prescription, null s'il n'existe pas. */
  public IWComposant hGetComposantPrincParCode(IWPrescription pPrescription, String pCode) throws Exception;

  /** Composant désigné par la référence ("@code" puis les codes des associés, séparés par '/'), null s'il n'existe pas. */
  public IWComposant hGetComposantParRef(IWPrescription pPrescription, String pRef) throws Exception;

  /** Initialise un composant principal à sa création, avant la lecture de ses champs. */
  public void hInitComposantPrinc(IWComposant pComposant, Element pElement, ISrcNode pSource, Object pContenuMgrInfo) throws Exception;

  /** Fin de l'initialisation d'un composant principal. */
  public void hInitComposantPrincEnd(IWComposant pComposant, Element pElement, ISrcNode pSource, Object pContenuMgrInfo) throws Exception;

  /** Initialise un composant associé à sa création, à partir de son composant père. */
  public void hInitComposantAssoc(IWComposant pComposant, Element pElement, ISrcNode pSource) throws Exception;

  /** Fin de l'initialisation d'un composant associé. */
  public void hInitComposantAssocEnd(IWComposant pComposant, Element pElement, ISrcNode pSource) throws Exception;

  /**
   * Lecteur du type de composant associé de cette classe et de ce code, dans le type de composant
   * parent ; le type est créé et rattaché au parent.
   */
  public IHComposantTypeLoader hNewCompTypeAssocLoader(IWClasseComposant pClasse, String pCode, IHComposantType pCompTypeParent) throws Exception;
}
