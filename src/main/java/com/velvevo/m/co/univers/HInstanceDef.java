package com.velvevo.m.co.univers;

import com.velvevo.s.fw.util.xml.HEncodingXml;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.io.Serializable;
import java.io.StringReader;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Modèle par défaut d'une instance "instanceformation"...
 */
public class HInstanceDef extends FragmentSaxHandlerBase implements IWInstanceDef, Serializable {

  // Tags de l'instanceformation  
  private static final String TAG_INSTANCE = "instanceformation";
  private static final String TAG_INSTANCE_ATT_PRESCID = "prescriptionid";
  private static final String TAG_INSTANCE_ATT_INTITULE = "intitule";
  private static final String TAG_INSTANCE_ATT_ICONE = "icone";
  
  private static final String TAG_ACTEUR = "acteur";
  private static final String TAG_ACTEUR_ATT_COMPTE = "compte";
  private static final String TAG_ACTEUR_ATT_ROLE = "role";
  
  /**
   * Shared zero-length defaults, so a new instance starts with no role and no actor.
   */
  private static String[] sVide = new String[0];
  private static String[][] sVide2d = new String[0][0];
  
  protected String fId = null;
  protected String fIcone = null;
  protected String fIntitule = null;
  protected String fPrescriptionId = null;
  /**
   * Parallel arrays: fActeursId[i] holds the accounts of role fRolesCodes[i]. The setters do not
   * check that the two lengths match.
   */
  protected String[] fRolesCodes = sVide;
  protected String[][] fActeursId = sVide2d;

  private static final long serialVersionUID = 7466761718414456340L;
  
  /**
   * Retourne les acteurs id de l'instance
   */
  public String[][] hGetActeursId() {
    return fActeursId;
  }
  
  /**
   * Retourne le tableau des ids acteurs pour le rôle donné.
   * Retourne null si la définition ne contient pas le rôle donné.
   */
  public String[] hGetActeursIdByRole(String pRole) {
    // Returns null for an unknown role, but an empty array for a known role whose account row is
    // missing or null, so callers can tell the two cases apart. Role codes must be non-null.
    int lN = -1;
    for (int i = 0; i < fRolesCodes.length; i++) {
      if (fRolesCodes[i].equals(pRole)) {
        lN = i;
        break;
      }
    }
    if (lN >= 0) {
      if (lN < fActeursId.length) {
        String[] lActeurs = fActeursId[lN];
        return (lActeurs == null) ? sVide : lActeurs;
      }
      else return sVide;
    }
    return null;
  }

  /**
   * Retourne le code icone
   */
  public String hGetIcone() {
    return fIcone;
  }

  /**
   * Retourne l'id de l'instance
   */
  public String hGetID() throws Exception {
    return fId;
  }

  /**
   * Retourne l'intitulé de l'instance
   */
  public String hGetIntitule() {
    return fIntitule;
  }

  /**
   * Retourne l'id de la prescription
   */
  public String hGetPrescriptionId() {
    return fPrescriptionId;
  }

  /**
   * Retourne les différents rôles pour acteurs déclarés pour l'instance
   */
  public String[] hGetRolesCodes() {
    return fRolesCodes;
  }

  /**
   * Indique si un acteur possède le rôle.
   * 
   * @param pRole
   * @param pIdActeur
   * @return
   */
  public boolean hIsUserRole(String pRole, String pIdActeur) {
    if (pIdActeur != null) {
      String[] lIdActeurs = hGetActeursIdByRole(pRole);
      // An unknown role and a known role without accounts both give false.
      if (lIdActeurs == null) return false;
      for (int i = 0; i < lIdActeurs.length; i++) {
        if (pIdActeur.equals(lIdActeurs[i])) return true;
      }
    }
    return false;
  }

  
  /**
   * Parse une instance définition à partir d'une chaine de caractère.
   * 
   * L'implémentation par défaut parse une chaine de la forme :
   * 
   * <pre>
   * &lt;instanceformation prescriptionid='...' intitule='...' icone='...'&gt;  
   * &lt;acteur role='formateur' compte='Tartempion' /&gt;
   * &lt;acteur role='apprenant' compte='Albator' /&gt;
   * &lt;/instanceformation&gt;  
   * </pre>
   * 
   * @param pXml
   * @return
   */
  public static final HInstanceDef hParseInstanceDef(String pXml) throws Exception {
    // The reader comes from the pool without validation and goes back to the pool in finally, even
    // when parsing fails.
    XMLReader lXmlReader = HPoolXmlReader.hGet().hGetXmlReader(false, false); // TODO validation catalogue à faire...
    HInstanceDef lInstanceDef = new HInstanceDef();
    try {
      lInstanceDef.initSaxHandlerForRoot(lXmlReader);
      lXmlReader.parse(new InputSource(new StringReader(pXml)));
    }
    finally {
      HPoolXmlReader.hGet().hFreeXmlReader(lXmlReader);
    }
    return lInstanceDef;
  }

  /**
   * Parse une instance définition à partir d'un DOM.
   * 
   * L'implémentation par défaut parse un dom de la forme :
   * 
   * <pre>
   * &lt;instanceformation prescriptionid='...' intitule='...' icone='...'&gt;  
   * &lt;acteur role='formateur' compte='Tartempion' /&gt;
   * &lt;acteur role='apprenant' compte='Albator' /&gt;
   * &lt;/instanceformation&gt;  
   * </pre>
   * 
   * @param pInstanceDefDom
   * @return
   */
  public static final HInstanceDef hParseInstanceDef(Node pInstanceDefDom) throws Exception {
    HInstanceDef lInstanceDef = new HInstanceDef();
    // The identity transform replays the DOM as SAX events into this handler, so both parse
    // methods share xStartElement.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(pInstanceDefDom), new SAXResult(lInstanceDef));
    return lInstanceDef;
  }

  /**
   * Sérialise l'instance définition au format d'origine par défaut....
   */
  @Override
  public String toString() {
    StringBuilder lSb = new StringBuilder(256);
    lSb.append("<").append(TAG_INSTANCE);
    // prescriptionid is written unconditionally, and a null id appends the text "null".
    lSb.append(" ").append(TAG_INSTANCE_ATT_PRESCID).append("=\"").append(xEscapeAtt(fPrescriptionId)).append("\"");
    if (fIntitule != null) {
      lSb.append(" ").append(TAG_INSTANCE_ATT_INTITULE).append("=\"").append(xEscapeAtt(fIntitule)).append("\"");
    }
    if (fIcone != null) {
      lSb.append(" ").append(TAG_INSTANCE_ATT_ICONE).append("=\"").append(xEscapeAtt(fIcone)).append("\"");
    }
    lSb.append(">");
    // Only indexes present in both arrays are written, so extra roles or account rows are dropped.
    // A role with no accounts writes no acteur element and is gone after a reparse.
    int lNbRoles = Math.min(fActeursId.length, fRolesCodes.length);
    for (int i = 0; i < lNbRoles; i++) {
      for (int j = 0; j < fActeursId[i].length; j++) {
        lSb.append("<").append(TAG_ACTEUR);
        // For example, role "formateur" with accounts {"a","b"} gives two acteur elements, one per
        // account.
        lSb.append(" ").append(TAG_ACTEUR_ATT_ROLE).append("=\"").append(xEscapeAtt(fRolesCodes[i])).append("\" ");
        lSb.append(TAG_ACTEUR_ATT_COMPTE).append("=\"").append(xEscapeAtt(fActeursId[i][j])).append("\"/>");
      }
    }
    lSb.append("</").append(TAG_INSTANCE).append(">");
    return lSb.toString();
  }
  
  private static String xEscapeAtt(String pValue) {
    return pValue == null ? null : HEncodingXml.getTextValue(pValue);
  }

  public void wSetActeursId(String[][] pActeursId) throws Exception {
    fActeursId = pActeursId;  
  }

  public void wSetIcone(String pIcone) throws Exception {
    fIcone = pIcone;  
  }

  public void wSetIntitule(String pIntitule) throws Exception {
    fIntitule = pIntitule;  
  }

  public void wSetPrescriptionId(String pPrescriptionId) throws Exception {
    fPrescriptionId = pPrescriptionId;  
  }
  
  /**
   * Détermine l'id de l'instance
   */
  public void wSetId(String pId) throws Exception {
    fId = pId;
  }

  /**
   *  Modifie les différents rôles pour acteurs déclarés pour l'instance
   *
   * @param pRoles
   * @throws Exception
   *
   */
  public void wSetRolesCodes(String[] pRoles) throws Exception {
    fRolesCodes = pRoles;
  }
  
  
  // SaxHandler de parsing de la définition :
  
  @Override
  protected boolean xStartElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      // On parse les éléments du tag presc...
      String lPrescId = pAttributes.getValue(TAG_INSTANCE_ATT_PRESCID);
      // An absent attribute leaves its field unchanged.
      if(lPrescId != null) fPrescriptionId = lPrescId;
      String lIntitule = pAttributes.getValue(TAG_INSTANCE_ATT_INTITULE);
      if(lIntitule != null) fIntitule = lIntitule;
      String lIcone = pAttributes.getValue(TAG_INSTANCE_ATT_ICONE);
      if(lIcone != null) fIcone = lIcone;
    }

    else if (TAG_ACTEUR == pLocalName) {
      String lRole = pAttributes.getValue(TAG_ACTEUR_ATT_ROLE);
      String lCompte = pAttributes.getValue(TAG_ACTEUR_ATT_COMPTE);
      // An acteur without both role and compte is ignored.
      if(lCompte != null && lRole != null) {
        int lN = -1;
        for (int i = 0; i < fRolesCodes.length; i++) {
          if (fRolesCodes[i].equals(lRole)) {
            lN = i;
            break;
          }
        }
        // A new role is appended to both arrays at the same index, which keeps them parallel. Its
        // account row starts empty.
        if (lN < 0) {
          lN = fRolesCodes.length;
          // On ajoute un role...
          String[] lNewRoles = new String[lN + 1];
          System.arraycopy(fRolesCodes, 0, lNewRoles, 0, fRolesCodes.length);
          lNewRoles[lN] = lRole;
          fRolesCodes = lNewRoles;
          // On ajoute un tableau de comptes...
          String[][] lNewComptes = new String[lN + 1][];
          System.arraycopy(fActeursId, 0, lNewComptes, 0, fActeursId.length);
          lNewComptes[lN] = sVide; // tableau de comptes vide tempo
          fActeursId = lNewComptes;
        }
        // On ajoute le compte au tableau de comptes du role...
        String[] lNewTabComptes = new String[fActeursId[lN].length + 1];
        // Accounts keep document order, and duplicates are kept. For example, compte "x" then "y"
        // for the same role give the row {"x","y"}. Each account copies the whole row.
        System.arraycopy(fActeursId[lN], 0, lNewTabComptes, 0, fActeursId[lN].length);
        lNewTabComptes[lNewTabComptes.length - 1] = lCompte;
        fActeursId[lN] = lNewTabComptes;
      }
    }
    // else traiter les autres tags si besoin...
    return true;
  }

}
