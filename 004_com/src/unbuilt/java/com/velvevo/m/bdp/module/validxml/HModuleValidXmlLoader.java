package com.velvevo.m.bdp.module.validxml;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

/**
 * tag <module> : paramètre(s) requis : @code
 * <br> Valide une ressource par rapport à ses déclarations XML
 * 
 * tag <declarationXml>  
 * <br> controle sur la déclaration XMl
 * tag <aucuneDeclaration>
 * <br> Signale l'absence de déclaration XML dans la ressource
 * tag <encodingInitial>  Controle l'encoding effectif de la ressource
 * tag <encodingDeclare>  Controle l'encoding déclaré dans la déclaration XML de la ressource
 * <p>(op="egal" : problème si l'encoding est dans la liste | "diff" : problème s'il n'y est pas)
 * <p>(valeurs="valeur1, valeur2..." ; "null" représente l'absence d'encoding)
 * <p> @cle = clé optionnelle ; un controle de même clé remplace le précédent.
 * 
 * tag <alerte>  Cette balise est facultative.
 * <br> C'est une alerte
 * tag <erreur>  Cette balise est facultative.
 * <br> C'est une erreur
 * 
 * Pour les tags <alerte> et <erreur> les paramètres suivants sont communs :<br>
 * <p> @message = message de warning ou d'erreur à afficher si la validation échoue.<br>
 * <p> @details = detail du message à afficher si la validation échoue.<br>
 * <p> @code = Code identifiant le message d'erreur ou d'alerte.<br>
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
  public static final String TAG_XXX_ATT_MESSAGE = "message";
  public static final String TAG_XXX_ATT_DETAILS = "details";

  protected HModuleValidXml fModule = null;

  /**
   * Set when a declarationXml tag starts; child control tags are accepted only afterwards.
   */
  protected String fCurrentTag = null;
  protected String fCurrentRootName = null;
  protected HModuleValidXml.XControl fCurrentControl = null;

  @Override
  public boolean hIsActiveForRepository() {
    return false;
  }

  @Override
  protected boolean xStartElement(String xiUri, String xiLocalName, String xiQName, Attributes xiAtts) throws Exception {
    if ("module".equals(xiLocalName)) {
      String lModuleCode = xiAtts.getValue("code");
      IHModule lModule = fItemType.hGetModule(lModuleCode);
      if (lModule instanceof HModuleValidXml) {
        fModule = (HModuleValidXml)lModule;
      } else {
        fModule = new HModuleValidXml(fItemType, lModuleCode);
        fItemType.wSetModule(lModuleCode, fModule);
      }
    } else if (TAG_DECLXML.equals(xiLocalName)) {
      fCurrentTag = TAG_DECLXML;
    } else if (fCurrentTag == TAG_DECLXML && TAG_NODECLXML.equals(xiLocalName)) {
      fCurrentControl = new HModuleValidXml.XControlNoDeclXml();
      fModule.wAddControl(fCurrentControl, xiAtts.getValue("cle"));
    } else if (fCurrentTag == TAG_DECLXML && TAG_INITIALENCODING.equals(xiLocalName)) {
      // The op and valeurs attributes are required here: a missing one makes the constructor fail.
      fCurrentControl = new HModuleValidXml.XControlInitialEncoding(xiAtts.getValue(TAG_XXX_ATT_OP), xiAtts.getValue(TAG_XXX_ATT_VALUES));
      fModule.wAddControl(fCurrentControl, xiAtts.getValue("cle"));
    } else if (fCurrentTag == TAG_DECLXML && TAG_DECLAREDENCODING.equals(xiLocalName)) {
      fCurrentControl = new HModuleValidXml.XControlDeclaredEncoding(xiAtts.getValue(TAG_XXX_ATT_OP), xiAtts.getValue(TAG_XXX_ATT_VALUES));
      fModule.wAddControl(fCurrentControl, xiAtts.getValue("cle"));
    } else if (fCurrentTag == TAG_DECLXML && TAG_ERROR.equals(xiLocalName)) {
      // erreur and alerte update the control created last, so they must follow a control tag
      // inside declarationXml.
      fCurrentControl.fTypeProblem = "Error";
      fCurrentControl.fCodeProblem = xiAtts.getValue("code");
      fCurrentControl.fMessageProblem = xiAtts.getValue(TAG_XXX_ATT_MESSAGE);
      fCurrentControl.fDetailProblem = xiAtts.getValue(TAG_XXX_ATT_DETAILS);
    } else if (fCurrentTag == TAG_DECLXML && TAG_WARNING.equals(xiLocalName)) {
      fCurrentControl.fTypeProblem = "Warning";
      fCurrentControl.fCodeProblem = xiAtts.getValue("code");
      fCurrentControl.fMessageProblem = xiAtts.getValue(TAG_XXX_ATT_MESSAGE);
      fCurrentControl.fDetailProblem = xiAtts.getValue(TAG_XXX_ATT_DETAILS);
    } else {
      // Unrecognised tags return false, leaving them to the caller.
      return false;
    }
    return true;
  }

}
