/*
 * Holds an instance definition read from XML: a root element with prescription id, title and icon
 * attributes, and child acteur elements that each pair a role code with an account. As a SAX
 * handler, xStartElement fills the fields during parsing. The static hParseInstanceDef methods
 * feed it either a string, through a pooled XMLReader, or a DOM node, through a transformer. Roles
 * and accounts sit in two parallel arrays: fActeursId[i] lists the accounts for fRolesCodes[i].
 * Lookups, hIsUserRole and toString all rely on that index pairing, and toString writes the data
 * back in the shape the parser reads.
 */
package com.velvevo.m.co.univers;

import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import java.io.Serializable;
import java.io.StringReader;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HInstanceDef extends HExtraitSaxHandler implements IWInstanceDef, Serializable {

   /** Balise racine de l'extrait */
   private final static String      TAG_INSTANCE                   = "instanceformation";

   // Attributs de la balise instanceformation
   private final static String      TAG_INSTANCE_ATT_PRESCID       = "prescriptionid";

   private final static String      TAG_INSTANCE_ATT_INTITULE      = "intitule";

   private final static String      TAG_INSTANCE_ATT_ICONE         = "icone";

   //  Sous balise acteur
   private final static String      TAG_ACTEUR                     = "acteur";

   // Attributs de la balise acteur
   private final static String      TAG_ACTEUR_ATT_COMPTE          = "compte";

   private final static String      TAG_ACTEUR_ATT_ROLE            = "role";

   /**
    * Shared empty defaults, so a new definition starts with zero roles and zero account rows
    * rather than null arrays.
    */
   private static String[]          sVide                          = new String[0];

   private static String[][]        sVide2d                        = new String[0][0];

   /**
    * Not read from XML; it is set only through wSetId.
    */
   protected String                 fId                            = null;

   protected String                 fIcone                         = null;

   protected String                 fIntitule                      = null;

   protected String                 fPrescriptionId                = null;

   /**
    * Index i here owns the account row fActeursId[i]; when filled by the parser, each role code
    * appears at most once.
    */
   protected String[]               fRolesCodes                    = sVide;

   protected String[][]             fActeursId                     = sVide2d;

   private static final long serialVersionUID = 7466761718414456340L;


   /* ********************************************************************
    * Constructeurs
    * ********************************************************************/

   public HInstanceDef () {
      hSetTagRoot(TAG_INSTANCE);
   }

   /* ********************************************************************
    * IWInstanceDef
    * ********************************************************************/

   public String[][] hGetActeursId () {
      return fActeursId;
   }

   /**
    * Takes the first index whose role code equals aCdRole and returns that row. It returns null
    * when the role is absent, and the shared empty array when the row is missing or null. With
    * roles [A,B] and accounts [[x],[y,z]], role B gives [y,z] and role C gives null.
    */
   public String[] hGetActeursIdByRole (String aCdRole) {
      int lIdxAProduire = -1;
      for (int i = 0; i < fRolesCodes.length; i++) {
         if (fRolesCodes[i].equals(aCdRole)) {
            lIdxAProduire = i;
            break;
         }
      }
      if (lIdxAProduire >= 0) {
         if (lIdxAProduire >= fActeursId.length) return sVide;
         String[] lAProduire = fActeursId[lIdxAProduire];
         return lAProduire == null ? sVide : lAProduire;
      }
      return null;
   }

   public String hGetIcone () {
      return fIcone;
   }

   public String hGetID () throws Exception {
      return fId;
   }

   public String hGetIntitule () {
      return fIntitule;
   }

   public String hGetPrescriptionId () {
      return fPrescriptionId;
   }

   public String[] hGetRolesCodes () {
      return fRolesCodes;
   }

   /**
    * A null account or an unknown role gives false; otherwise the role's row is scanned for an
    * exact match.
    */
   public boolean hIsUserRole (String aCdRole, String aCompte) {
      if (aCompte != null) {
         String[] lIdAProduire = hGetActeursIdByRole(aCdRole);
         // role inconnu : aucun acteur
         if (lIdAProduire == null) return false;
         for (int i = 0; i < lIdAProduire.length; i++) {
            if (aCompte.equals(lIdAProduire[i])) {
               return true;
            }
         }
      }
      return false;
   }

   /* ********************************************************************
    * Parsage XML
    * ********************************************************************/

   public static final HInstanceDef hParseInstanceDef (String aXml) throws Exception {
      // The reader is borrowed from a shared pool, and the finally block returns it even when
      // parsing throws.
      XMLReader lXmlReader = HPoolXmlReader.hGet().hGetXmlReader(false, false);
      HInstanceDef lInstanceDef = new HInstanceDef();
      try {
         // The handler receives the reader and is installed as its content handler before parse is
         // called.
         lInstanceDef.hSetXmlReader(lXmlReader);
         lXmlReader.setContentHandler(lInstanceDef);
         lXmlReader.parse(new InputSource(new StringReader(aXml)));
      } finally {
         HPoolXmlReader.hGet().hFreeXmlReader(lXmlReader);
      }
      return lInstanceDef;
   }

   public static final HInstanceDef hParseInstanceDef (Node aXml) throws Exception {
      HInstanceDef lInstanceDef = new HInstanceDef();
      TransformerFactory lTransfoFactory = TransformerFactory.newInstance();
      Transformer lXmlTransformer = lTransfoFactory.newTransformer();
      // A transformer made without a stylesheet replays the DOM node as SAX events into the new
      // handler, so xStartElement fills it exactly as for the string form.
      lXmlTransformer.transform(new DOMSource(aXml), new SAXResult(lInstanceDef));
      return lInstanceDef;
   }

   public String toString () {
      StringBuffer lBuffer = new StringBuffer(256);
      // Ecriture de la balise instanceformation
      lBuffer.append("<");
      lBuffer.append(hGetTagRoot());
      lBuffer.append(" ");
      lBuffer.append(TAG_INSTANCE_ATT_PRESCID);
      lBuffer.append("=\"");
      // Unlike the optional attributes below, this one is written even when it is unset.
      lBuffer.append(fPrescriptionId);
      lBuffer.append("\"");
      if (fIntitule != null) {
         lBuffer.append(" ");
         lBuffer.append(TAG_INSTANCE_ATT_INTITULE);
         lBuffer.append("=\"");
         lBuffer.append(fIntitule);
         lBuffer.append("\"");
      }
      if (fIcone != null) {
         lBuffer.append(" ");
         lBuffer.append(TAG_INSTANCE_ATT_ICONE);
         lBuffer.append("=\"");
         lBuffer.append(fIcone);
         lBuffer.append("\"");
      }
      lBuffer.append(">");

      // Ecriture des acteurs
      int lLg = Math.min(fActeursId.length, fRolesCodes.length);
      // Only indices present in both arrays are written. Each account becomes its own self-closing
      // acteur element, so role A with [x,y] produces two elements with role A.
      for (int i = 0; i < lLg; i++) {
         for (int j = 0; j < fActeursId[i].length; j++) {
            lBuffer.append("<");
            lBuffer.append(TAG_ACTEUR);
            lBuffer.append(" ");
            lBuffer.append(TAG_ACTEUR_ATT_ROLE);
            lBuffer.append("=\"");
            lBuffer.append(fRolesCodes[i]);
            lBuffer.append("\" ");
            lBuffer.append(TAG_ACTEUR_ATT_COMPTE);
            lBuffer.append("=\"");
            lBuffer.append(fActeursId[i][j]);
            lBuffer.append("\"/>");
         }
      }

      // Fermeture de la balise instanceformation
      lBuffer.append("</");
      lBuffer.append(hGetTagRoot());
      lBuffer.append(">");

      return lBuffer.toString();
   }

   /* ********************************************************************
    * Writers
    * ********************************************************************/

   public void wSetActeursId (String[][] aValue) throws Exception {
      // Stores the caller's array itself; it must stay index-aligned with fRolesCodes.
      fActeursId = aValue;
   }

   public void wSetIcone (String aValue) throws Exception {
      fIcone = aValue;
   }

   public void wSetIntitule (String aValue) throws Exception {
      fIntitule = aValue;
   }

   public void wSetPrescriptionId (String aValue) throws Exception {
      fPrescriptionId = aValue;
   }

   public void wSetId (String aValue) throws Exception {
      fId = aValue;
   }

   /**
    * Stores the caller's array itself; its length should match fActeursId, because xStartElement
    * and toString pair them by index.
    */
   public void wSetRolesCodes (String[] aValue) throws Exception {
      fRolesCodes = aValue;
   }

   protected boolean xStartElement (String aUri, String aLocalName, String aName, Attributes aAtts) throws Exception {
      // An attribute overwrites a field only when it is present, so a value set before parsing
      // survives if the attribute is missing.
      if (hGetTagRoot().equals(aLocalName)) {
         // balise instanceformation
         // lecture du prescriptionid
         String lVal = aAtts.getValue(TAG_INSTANCE_ATT_PRESCID);
         if (lVal != null) {
            fPrescriptionId = lVal;
         }
         // lecture de l'intitule
         lVal = aAtts.getValue(TAG_INSTANCE_ATT_INTITULE);
         if (lVal != null) {
            fIntitule = lVal;
         }
         // lecture de l'icone
         lVal = aAtts.getValue(TAG_INSTANCE_ATT_ICONE);
         if (lVal != null) {
            fIcone = lVal;
         }
      } else if (TAG_ACTEUR.equals(aLocalName)) {
         // Balise acteur
         // Lecture role
         String lCdRole = aAtts.getValue(TAG_ACTEUR_ATT_ROLE);
         // Lecture acteur
         String lCompte = aAtts.getValue(TAG_ACTEUR_ATT_COMPTE);
         // An acteur element missing either its role or its account is ignored.
         if (lCompte != null && lCdRole != null) {

            int lIdxAProduire = -1;
            for (int i = 0; i < fRolesCodes.length; i++) {
               if (fRolesCodes[i].equals(lCdRole)) {
                  lIdxAProduire = i;
                  break;
               }
            }
            // For an unknown role, both arrays grow by one so that the new role and an empty
            // account row share the new last index. Starting from no roles, role A gives roles [A]
            // and accounts [[]].
            if (lIdxAProduire < 0) {
               lIdxAProduire = fRolesCodes.length;
               String[] lTmp = new String[lIdxAProduire + 1];
               System.arraycopy(fRolesCodes, 0, lTmp, 0, fRolesCodes.length);
               lTmp[lIdxAProduire] = lCdRole;
               fRolesCodes = lTmp;
               String[][] lTmpA = new String[lIdxAProduire + 1][];
               System.arraycopy(fActeursId, 0, lTmpA, 0, fActeursId.length);
               lTmpA[lIdxAProduire] = sVide;
               fActeursId = lTmpA;
            }
            // Appends the account by copying the row into an array one element longer. Duplicates
            // are kept, so after accounts x then y for role A the row is [x,y], and a second x
            // would make it [x,y,x].
            String[] lTmp = new String[fActeursId[lIdxAProduire].length + 1];
            System.arraycopy(fActeursId[lIdxAProduire], 0, lTmp, 0, fActeursId[lIdxAProduire].length);
            lTmp[lTmp.length - 1] = lCompte;
            fActeursId[lIdxAProduire] = lTmp;
         }
      }
      return true;
   }

}
