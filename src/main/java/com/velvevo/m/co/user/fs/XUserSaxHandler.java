package com.velvevo.m.co.user.fs;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lecture du fichier 'ac/[compte]/acdef.xml' d'un utilisateur dans un {@link UserFs} :
 * <pre>
 * &lt;acteur compte version&gt;
 *   &lt;identite&gt;&lt;nom/&gt;&lt;prenom/&gt;&lt;email/&gt;&lt;/identite&gt;
 *   &lt;acces&gt;[&lt;digestPwd&gt;...&lt;/digestPwd&gt;][&lt;role type="admin"/&gt;]&lt;/acces&gt;
 * &lt;/acteur&gt;
 * </pre>
 * Le digest du mot de passe est la forme exportée par PasswordHasher ("{PBKDF2}..."), ou l'ancien digest
 * SHA : deux lettres 'A'..'P' par octet, le quartet bas puis le quartet haut.
 * <br>Il lit aussi le fichier d'un {@link WUserFs} (hSetActeur), le mot de passe (haché ou en clair) et les
 * attributs en plus : &lt;acces&gt;&lt;password/&gt;...&lt;/acces&gt;&lt;attributs&gt;&lt;attribut code&gt;valeur&lt;/attribut&gt;&lt;/attributs&gt;.
 */
public class XUserSaxHandler extends DefaultHandler {

  public static final String TAG_ACTEUR = "acteur";
  public static final String TAG_ACTEUR_ATT_COMPTE = "compte";
  public static final String TAG_NOM = "nom";
  public static final String TAG_PRENOM = "prenom";
  public static final String TAG_EMAIL = "email";
  public static final String TAG_DIGESTPWD = "digestPwd";
  public static final String TAG_ROLE = "role";
  public static final String TAG_ROLE_ATT_TYPE = "type";
  public static final String TAG_IDENTITE = "identite";
  public static final String TAG_ACCES = "acces";
  public static final String TAG_PASSWORD = "password";
  public static final String TAG_ATTRIBUTS = "attributs";
  public static final String TAG_ATTRIBUT = "attribut";
  public static final String TAG_ATTRIBUT_ATT_CODE = "code";

  protected UserFs fUser = null;

  protected StringBuilder fBuf = new StringBuilder(64);

  protected List<String> fRoles = new ArrayList<String>();

  /** L'acteur à remplir à la place de fUser (fichier d'un WUserFs), et ses attributs. */
  protected WUserFs fActeur = null;
  protected List<String> fAttCles = new ArrayList<String>();
  protected List<String> fAttValeurs = new ArrayList<String>();

  /**
   * Indique l'utilisateur à remplir par la lecture suivante.
   */
  public void setUser(UserFs pUser) {
    fUser = pUser;
    fActeur = null;
    fRoles.clear();
    fBuf.setLength(0);
  }

  /**
   * Indique l'acteur (WUserFs) à remplir par la lecture suivante.
   */
  public void hSetActeur(WUserFs pActeur) {
    setUser(null);
    fActeur = pActeur;
    fAttCles.clear();
    fAttValeurs.clear();
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    String vName = xName(pLocalName, pQName);
    if (fActeur != null) {
      if (TAG_ACTEUR.equals(vName)) {
        fActeur.fCompte = pAtts.getValue(TAG_ACTEUR_ATT_COMPTE);
      } else if (TAG_ROLE.equals(vName)) {
        fRoles.add(pAtts.getValue(TAG_ROLE_ATT_TYPE));
      } else if (TAG_ATTRIBUT.equals(vName)) {
        fAttCles.add(pAtts.getValue(TAG_ATTRIBUT_ATT_CODE));
      }
    } else if (TAG_ACTEUR.equals(vName)) {
      fUser.fAccount = pAtts.getValue(TAG_ACTEUR_ATT_COMPTE);
    } else if (TAG_ROLE.equals(vName)) {
      fRoles.add(pAtts.getValue(TAG_ROLE_ATT_TYPE));
    }
    fBuf.setLength(0);
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    fBuf.append(pCh, pStart, pLength);
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    String vName = xName(pLocalName, pQName);
    if (fActeur != null) {
      xEndElementActeur(vName);
    } else if (TAG_NOM.equals(vName)) {
      fUser.fLastName = fBuf.toString().trim();
    } else if (TAG_PRENOM.equals(vName)) {
      fUser.fFirstName = fBuf.toString().trim();
    } else if (TAG_EMAIL.equals(vName)) {
      fUser.fEmail = fBuf.toString().trim();
    } else if (TAG_DIGESTPWD.equals(vName)) {
      String vDigest = fBuf.toString().trim();
      if (UserFs.wIsHashedPassword(vDigest)) fUser.fHashedPassword = vDigest;
      else fUser.fDigestPassword = xDecodeDigest(vDigest);
    } else if (TAG_ACTEUR.equals(vName)) {
      // Une identité absente se lit comme vide, comme UserFs l'écrit.
      if (fUser.fLastName == null) fUser.fLastName = "";
      if (fUser.fFirstName == null) fUser.fFirstName = "";
      if (fUser.fEmail == null) fUser.fEmail = "";
      fUser.xSetRights(fRoles);
    }
    fBuf.setLength(0);
  }

  /** Fin d'un élément du fichier d'un WUserFs : les valeurs sont gardées telles qu'écrites. */
  protected void xEndElementActeur(String pName) throws SAXException {
    if (TAG_NOM.equals(pName)) {
      fActeur.fNom = fBuf.toString();
    } else if (TAG_PRENOM.equals(pName)) {
      fActeur.fPrenom = fBuf.toString();
    } else if (TAG_EMAIL.equals(pName)) {
      fActeur.fEmail = fBuf.toString();
    } else if (TAG_PASSWORD.equals(pName)) {
      fActeur.fPassword = fBuf.toString();
    } else if (TAG_ATTRIBUT.equals(pName)) {
      fAttValeurs.add(fBuf.toString());
    } else if (TAG_ACTEUR.equals(pName)) {
      fActeur.xSetRoles(fRoles);
      try {
        fActeur.xSetAttributs(fAttCles, fAttValeurs);
      } catch (Exception e) {
        throw new SAXException("Echec au parsing d'un fichier de définition d'un acteur.", e);
      }
    }
  }

  /**
   * Octets du digest : chaque paire de lettres donne le quartet bas puis le quartet haut d'un
   * octet. Un digest vide se lit comme l'absence de mot de passe.
   */
  protected static byte[] xDecodeDigest(String pDigest) throws SAXException {
    if (pDigest.length() == 0) return null;
    if (pDigest.length() % 2 != 0) throw new SAXException("Digest de mot de passe mal formé : '" + pDigest + "'.");
    byte[] vBytes = new byte[pDigest.length() / 2];
    for (int i = 0; i < vBytes.length; i++) {
      int vLow = pDigest.charAt(2 * i) - 'A';
      int vHigh = pDigest.charAt(2 * i + 1) - 'A';
      if (vLow < 0 || vLow > 15 || vHigh < 0 || vHigh > 15) throw new SAXException("Digest de mot de passe mal formé : '" + pDigest + "'.");
      vBytes[i] = (byte) (vLow | (vHigh << 4));
    }
    return vBytes;
  }

  private static String xName(String pLocalName, String pQName) {
    return (pLocalName != null && pLocalName.length() > 0) ? pLocalName : pQName;
  }
}
