package com.velvevo.m.bdp.module.validxml;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

/**
 * Définit un module de contrôle du contenu Xml.<br/>
 * <br/>
 * Un module définit un ensemble de paramètres nécessaires à son exécution.<br/>
 * Le chargement des paramètres du module permet de créer l'instance du module.<br/>
 * Le chargeur est inactif sur le référentiel d'item.<br/>
 */
public class HModuleValidXmlLoader extends HModuleLoader {

  public static final String TAG_DECLXML = "declarationXml";
  public static final String TAG_NODECLXML = "aucuneDeclaration";
  public static final String TAG_INITIALENCODING = "encodingInitial";
  public static final String TAG_DECLAREDENCODING = "encodingDeclare";
  public static final String TAG_XXX_ATT_OP = "op";
  public static final String TAG_XXX_ATT_VALUES = "valeurs";

  public static final String TAG_WARNING = "alerte";
  public static final String TAG_ERROR = "erreur";
  public static final String TAG_XXX_ATT_CODE = "code";
  public static final String TAG_XXX_ATT_MESSAGE = "message";
  public static final String TAG_XXX_ATT_DETAILS = "details";

  public static final String TAG_DTD = "dtd";
  public static final String TAG_SCHEMAXML = "schemaXml";
  public static final String TAG_XXX_ATT_ROOTNAME = "tagRacine";

  /**
   * Module dans lequel on va remplir les balise qu'on lit
   */
  protected HModuleValidXml fModule = null;

  /**
   * Tag en cours de lecture
   */
  protected String fCurrentTag = null;

  /**
   * Nom de l'élément racine de la DTD en cours de lecture
   */
  protected String fCurrentRootName = null;

  /**
   * Contrôle en cours de lecture
   */
  protected HModuleValidXml.XControl fCurrentControl = null;

  /**
   * Inactif pour le référentiel.
   */
  @Override
  public boolean hIsActiveForRepository() {
    return false;
  }

  /**
   * Cherche dans le fichier de métadonnées pour récupérer la définition du module.
   * On va lire:
   * <ul>
   * <li>La DTD (dtd/ressource)</li>
   * <li>Les contrôles de la déclaration Xml (declarationXml/...)</li>
   * </ul>
   */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQualifName, Attributes pAttributes) throws Exception {
    // The "module" element must come first, because every later branch uses fModule. If the item
    // type already has a module of this code that is an HModuleValidXml, it is reused, so repeated
    // definitions add to it and keyed controls replace earlier ones.
    if ("module".equals(pLocalName)) {
      String vModuleCode = pAttributes.getValue(TAG_XXX_ATT_CODE);
      IHModule vModule = fItemType.hGetModule(vModuleCode);
      if (vModule instanceof HModuleValidXml) {
        fModule = (HModuleValidXml) vModule;
      } else {
        fModule = new HModuleValidXml(fItemType, vModuleCode);
        fItemType.wSetModule(vModuleCode, fModule);
      }
    } else if (TAG_DTD.equals(pLocalName)) {
      fCurrentTag = TAG_DTD;
      fCurrentRootName = pAttributes.getValue(TAG_XXX_ATT_ROOTNAME);
    } else if (fCurrentTag == TAG_DTD && "ressource".equals(pLocalName)) {
      // The ressource element is taken only after a dtd element has set fCurrentTag to TAG_DTD. If
      // several appear, the last one wins.
      fModule.wSetDtdGrammar(fCurrentRootName, pAttributes.getValue("espace"), pAttributes.getValue("code"), pAttributes.getValue("uriRes"));
    } else if (TAG_DECLXML.equals(pLocalName)) {
      fCurrentTag = TAG_DECLXML;
    } else if (fCurrentTag == TAG_DECLXML && TAG_NODECLXML.equals(pLocalName)) {
      fCurrentControl = new HModuleValidXml.XControlNoDeclXml();
      fModule.wAddControl(fCurrentControl, pAttributes.getValue("cle"));
    } else if (fCurrentTag == TAG_DECLXML && TAG_INITIALENCODING.equals(pLocalName)) {
      fCurrentControl = new HModuleValidXml.XControlInitialEncoding(pAttributes.getValue(TAG_XXX_ATT_OP), pAttributes.getValue(TAG_XXX_ATT_VALUES));
      fModule.wAddControl(fCurrentControl, pAttributes.getValue("cle"));
    } else if (fCurrentTag == TAG_DECLXML && TAG_DECLAREDENCODING.equals(pLocalName)) {
      fCurrentControl = new HModuleValidXml.XControlDeclaredEncoding(pAttributes.getValue(TAG_XXX_ATT_OP), pAttributes.getValue(TAG_XXX_ATT_VALUES));
      fModule.wAddControl(fCurrentControl, pAttributes.getValue("cle"));
    } else if (fCurrentTag == TAG_DECLXML && TAG_ERROR.equals(pLocalName)) {
      // This applies to the control most recently created, so an error or warning element must
      // follow its control element.
      fCurrentControl.fTypeProblem = "Error";
      fCurrentControl.fCodeProblem = pAttributes.getValue(TAG_XXX_ATT_CODE);
      fCurrentControl.fMessageProblem = pAttributes.getValue(TAG_XXX_ATT_MESSAGE);
      fCurrentControl.fDetailProblem = pAttributes.getValue(TAG_XXX_ATT_DETAILS);
    } else if (fCurrentTag == TAG_DECLXML && TAG_WARNING.equals(pLocalName)) {
      fCurrentControl.fTypeProblem = "Warning";
      fCurrentControl.fCodeProblem = pAttributes.getValue(TAG_XXX_ATT_CODE);
      fCurrentControl.fMessageProblem = pAttributes.getValue(TAG_XXX_ATT_MESSAGE);
      fCurrentControl.fDetailProblem = pAttributes.getValue(TAG_XXX_ATT_DETAILS);
    } else {
      // Returning false leaves unrecognized elements to the base loader.
      return false;
    }
    return true;
  }

}
