/*
 * Parses a user definition XML document with SAX and fills the fields of a WUserFs given
 * beforehand through hSetActeur, which must be called before parsing because every callback writes
 * into that object. startElement reads the account, role and attribute-code XML attributes and
 * clears the text buffer, characters appends text to the buffer, and endElement copies the buffer
 * into name, first name, email, password or an attribute value. At the closing acteur tag the
 * collected roles and attribute key/value lists are pushed into the user in one step, so the
 * handler holds per-user state and must not be shared across parallel parses.
 */
package com.velvevo.m.co.user.fs;

import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XUserSaxHandler  extends DefaultHandler {

  /* Constantes de balises Xml */
  public static final String TAG_ACTEUR = "acteur";
  public static final String TAG_ACTEUR_ATT_COMPTE = "compte";

  public static final String TAG_IDENTITE = "identite";
    public static final String TAG_NOM = "nom";
    public static final String TAG_PRENOM = "prenom";
    public static final String TAG_EMAIL = "email";
  public static final String TAG_ACCES = "acces";
    public static final String TAG_PASSWORD = "password";
    public static final String TAG_ROLE = "role";
      public static final String TAG_ROLE_ATT_TYPE = "type";

  public static final String TAG_ATTRIBUTS = "attributs";
    public static final String TAG_ATTRIBUT = "attribut";
      public static final String TAG_ATTRIBUT_ATT_CODE = "code";

  /**
   * Target user; it stays null until hSetActeur, and a callback that writes to it before then
   * fails.
   */
  protected WUserFs fActeur = null;
  /**
   * Text of the current element. It is emptied only at start tags, so at an end tag it holds the
   * text read since the most recent start tag, which for a leaf element such as nom is exactly its
   * content.
   */
  protected StringBuffer fBuf = new StringBuffer(128);
  protected List fRoles = new ArrayList();
  /**
   * Keys are added at the attribut start tag and values at its end tag, so the two lists stay
   * aligned by index, e.g. code="x" with text "1" gives key "x" at index 0 and value "1" at index
   * 0.
   */
  protected List fAttCles = new ArrayList();
  protected List fAttValeurs = new ArrayList();
  
  
  public void characters(char[] pNodeValue, int pStart, int pLength)
      throws SAXException {
    fBuf.append(pNodeValue, pStart, pLength);
  }

  /**
   * Elements are matched by local name only, not by their position in the tree, so a nom anywhere
   * in the document sets the name.
   */
  public void endElement(String pNsUri, String pLName, String pQName)
      throws SAXException {
    try {
      if (pLName.equals(XUserSaxHandler.TAG_NOM))
    	{
        fActeur.fNom=fBuf.substring(0);
    	}
      else
        if (pLName.equals(XUserSaxHandler.TAG_PRENOM))
      	{       	   
          fActeur.fPrenom=fBuf.substring(0);}
        else
          if (pLName.equals(XUserSaxHandler.TAG_EMAIL))
        	{
            fActeur.fEmail=fBuf.substring(0);}
          else
            if (pLName.equals(XUserSaxHandler.TAG_PASSWORD))
          	{
        	  fActeur.fPassword=fBuf.substring(0);}
            else
              if (pLName.equals(XUserSaxHandler.TAG_ATTRIBUT))
            	{
                fAttValeurs.add(fBuf.substring(0));}
              else
                if (pLName.equals(XUserSaxHandler.TAG_ACTEUR)) {
                  // Fin
                	fActeur.xSetRoles(fRoles);
                	// Runs only at the closing acteur tag, once every role and attribute has been
                	// collected.
                	fActeur.xSetAttributs(fAttCles, fAttValeurs);
                }
    } catch (Exception e) {
      // Any failure here, including a missing target user, is logged and then rethrown as a
      // SAXException, which stops the parse.
      HLogMgr.hPublishException(e,"Echec à la lecture d'une définition d'un acteur.");
      throw new SAXException("Echec au parsing d'un fichier de définition d'un acteur. (Voir le log précédent).");
    }
  }

  /**
   * Indique le l'acteur qui doit être défini.
   * @param pActeur L'Acteur à définir.
   */
  public void hSetActeur(WUserFs pActeur){
    // The lists are cleared so one handler can be reused for several users in turn without
    // carrying over roles or attributes.
    fActeur=pActeur;
    fRoles.clear();
    fAttCles.clear();
    fAttValeurs.clear();
  }

  /**
   * Attribute values are read with getValue, so a missing compte, type or code attribute stores
   * null in the user or the list.
   */
  public void startElement(String pNsUri, String pLName, String pQName,
      Attributes pAtts) throws SAXException {
    if (pLName.equals(XUserSaxHandler.TAG_ACTEUR))
      fActeur.fCompte = pAtts.getValue(TAG_ACTEUR_ATT_COMPTE);
    else
      if (pLName.equals(XUserSaxHandler.TAG_ROLE))
        fRoles.add(pAtts.getValue(TAG_ROLE_ATT_TYPE));
      else
        if (pLName.equals(XUserSaxHandler.TAG_ATTRIBUT))
          fAttCles.add(pAtts.getValue(TAG_ATTRIBUT_ATT_CODE));
    // Reset du buffer
    fBuf.setLength(0);
  }

}
