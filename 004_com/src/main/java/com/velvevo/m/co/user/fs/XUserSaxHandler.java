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
 * Le digest du mot de passe est écrit comme le fait UserFs : deux lettres 'A'..'P' par octet, le
 * quartet bas puis le quartet haut.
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

  protected UserFs fUser = null;

  protected StringBuilder fBuf = new StringBuilder(64);

  protected List<String> fRoles = new ArrayList<String>();

  /**
   * Indique l'utilisateur à remplir par la lecture suivante.
   */
  public void setUser(UserFs pUser) {
    fUser = pUser;
    fRoles.clear();
    fBuf.setLength(0);
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    String vName = xName(pLocalName, pQName);
    if (TAG_ACTEUR.equals(vName)) {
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
    if (TAG_NOM.equals(vName)) {
      fUser.fLastName = fBuf.toString().trim();
    } else if (TAG_PRENOM.equals(vName)) {
      fUser.fFirstName = fBuf.toString().trim();
    } else if (TAG_EMAIL.equals(vName)) {
      fUser.fEmail = fBuf.toString().trim();
    } else if (TAG_DIGESTPWD.equals(vName)) {
      fUser.fDigestPassword = xDecodeDigest(fBuf.toString().trim());
    } else if (TAG_ACTEUR.equals(vName)) {
      // Une identité absente se lit comme vide, comme UserFs l'écrit.
      if (fUser.fLastName == null) fUser.fLastName = "";
      if (fUser.fFirstName == null) fUser.fFirstName = "";
      if (fUser.fEmail == null) fUser.fEmail = "";
      fUser.xSetRights(fRoles);
    }
    fBuf.setLength(0);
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
