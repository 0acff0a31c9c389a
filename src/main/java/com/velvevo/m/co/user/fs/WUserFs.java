/*
 * Keeps one user account as the XML file "ac/<account>/acdef.xml" in the universe's user space:
 * account, last and first name, email, password, sorted roles and parallel key/value attributes.
 * wLoad hands a fresh instance to a SAX handler bound to it, then requires the parsed account to
 * equal the requested uid. wCreate and hSet change fields and then call xSave, which rewrites the
 * whole file from the fields. When the static flag is on, hLog appends timestamped entries to
 * size-limited files log0.txt, log1.txt and so on in the same account folder.
 */
package com.velvevo.m.co.user.fs;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * contient des roles
 * contient un ensemble d'attributs (cle, valeur)
 */
public class WUserFs implements IWUser {

  /**
   * When false, hLog returns at once and writes nothing.
   */
  static public boolean sLogActif = false;

  /**
   * Size limit, counted in chars, for each log file: a file at or above it is skipped when
   * opening, and a writer is closed once its running count passes it.
   */
  static public int sLogFileSize = 100000;

  // Duree du sleep a chaque validation de password. 0 si pas de sleep.
  static public long sTimeSleepWhenValidatingPassword = 0L;

  /**
   * Format of the t attribute written on each log entry.
   */
  protected static DateFormat sFormatDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

  protected IWUnivers fUnivers = null;

  /**
   * Sorted by xSetRoles so hHasRight can binary search; null when there are no roles.
   */
  protected String[] fRoles = null;

  /**
   * Cache filled by hGetPrenomNom and cleared by hSet.
   */
  protected String fPrenomNom = null;

  protected String fNom = null;

  protected String fPrenom = null;

  protected String fCompte = null;

  protected String fEmail = null;

  /**
   * Null or empty means hValidPassword accepts any password.
   */
  protected String fPassword = null;

  /**
   * Parallel to fAttributsValeurs: the value at index i belongs to the key at index i.
   */
  protected String[] fAttributsCles = null;

  protected String[] fAttributsValeurs = null;

  protected Writer fLogger = null;

  /**
   * Running count of chars in the open log file, used to decide when to close it.
   */
  protected int fLoggerSize = 0;

  /**
   * Pas news
   */
  private WUserFs() {
  }

  /**
   * @see java.lang.Comparable#compareTo(Object)
   */
  public int compareTo(Object pAutre) {
    // Compares accounts ignoring case, while equals is case-sensitive, so "Bob" and "bob" compare
    // as 0 but are not equal; a non-IWUser compares as 0.
    if (pAutre instanceof IWUser)
      return this.hGetAccount().compareToIgnoreCase(((IWUser) pAutre).hGetAccount());
    return 0;
  }

  /**
   * @see java.lang.Object#equals(Object)
   */
  public boolean equals(Object pAutre) {
    if (pAutre instanceof IWUser)
      return this.hGetAccount().equals(((IWUser) pAutre).hGetAccount());
    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see IWUser#hGetAccount()
   */
  public final String hGetAccount() {
    return fCompte;
  }

  /*
   * (non-Javadoc)
   *
   * @see IWUser#hGetAttribute(String)
   */
  public final String hGetAttribute(String pCle) throws Exception {
    // Linear search, so with duplicate keys the first match wins.
    if (pCle == null || fAttributsCles == null)
      return null;
    for (int i = 0; i < fAttributsCles.length; i++)
      if (pCle.equals(fAttributsCles[i]))
        return fAttributsValeurs[i];
    return null;
  }

  /*
   * (non-Javadoc)
   *
   * @see IWUser#hGetEmail()
   */
  public final String hGetEmail() {
    return fEmail;
  }

  /*
   * (non-Javadoc)
   *
   * @see IWUser#hGetNom()
   */
  public final String hGetNom() {
    return fNom;
  }

  /*
   * (non-Javadoc)
   *
   * @see IWUser#hGetPrenom()
   */
  public final String hGetPrenom() {
    return fPrenom;
  }

  /*
   * (non-Javadoc)
   *
   * @see IWUser#hGetPrenomNom()
   */
  public final String hGetPrenomNom() {
    if (fPrenomNom == null) {
      String prenom = hGetPrenom();
      // "Ana" and "Lee" give "Ana Lee"; a null or empty first name gives the last name alone.
      if (prenom != null && !prenom.equals("")) {
        fPrenomNom = prenom+" "+hGetNom();
      } else {
        fPrenomNom = hGetNom();
      }
    }
    return fPrenomNom;
  }

  /*
   * (non-Javadoc)
   *
   * @see IWUser#hGetRights()
   */
  public final List hGetRights() throws Exception {
    return ((fRoles == null) ? Collections.EMPTY_LIST : Arrays.asList(fRoles));
  }

  public IWUnivers hGetUnivers() {
    return fUnivers;
  }

    /*
   * (non-Javadoc)
   *
   * @see IWUser#hHasRight(String)
   */
  public int hHasRight(String pRole) throws Exception {
    if (fRoles != null) {
      // Needs fRoles sorted; returns 1 when the role is present and 0 otherwise.
      return (Arrays.binarySearch(fRoles, pRole) >= 0) ? 1 : 0;
    } else
      return 0;
  }

  /*
   * (non-Javadoc)
   *
   * @see IWUser#hLog(String)
   */
  public void hLog(String pMessage) throws Exception {
    if (sLogActif) {
        synchronized (this) {
          // Locking on this keeps concurrent calls for the same user from opening two writers or
          // interleaving entries.
          ISrcNode espace = fUnivers.hGetEspace(HUserMgrFs.ESPACE_USER);
          int indice = 0;
          // Scans indexes until it finds a file below the limit. With a limit of 100000, a log0 of
          // 100200 chars moves on to log1. A negative content size, e.g. for a file that does not
          // exist yet, is clamped to 0.
          while (fLogger == null) {
            ISrcNode fichier = SrcFeaturePaths.findNodeByPath(espace, "ac/" + fCompte + "/log" + indice + ".txt", false);
            fLoggerSize = Math.max(fichier.getContentSize(), 0);
            if (sLogFileSize > 0 && fLoggerSize >= sLogFileSize) {
              indice++;
              continue;
            }
            fLogger = SrcFeatureStreams.newWriterAppend(fichier, null);
          }
          fLogger.write("<log t=\"");
          String date = sFormatDate.format(new Date());
          fLogger.write(date);
          fLogger.write("\">");
          fLogger.write(pMessage);
          fLogger.write("</log>\r\n");
          fLogger.flush();
          // 18 is the fixed markup: 8 chars for '<log t="', 2 for '">' and 8 for '</log>' plus
          // CRLF.
          fLoggerSize += 18 + date.length() + pMessage.length();
          // Closing here makes the next call rescan, and the scan then skips this full file and
          // moves to the next index.
          if (fLoggerSize > sLogFileSize) {
            fLogger.close();
            fLogger = null;
            fLoggerSize = 0;
          }
        }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see IWUser#hSet(String, String, String, String, String, List, List, List)
   */
  public void hSet(String pCompte, String pPassword, String pNom, String pPrenom, String pEmail, List pRoles, List pAttsCles, List pAttsValeurs) throws Exception {
    fCompte = pCompte;
    // A null password keeps the stored one; an empty string is stored unhashed, which disables the
    // check.
    if (pPassword != null)
      fPassword = (pPassword.length() == 0) ? pPassword : UserFs.wHashPassword(pPassword);
    fNom = pNom;
    fPrenom = pPrenom;
    fEmail = pEmail;
    xSetRoles(pRoles);
    if (pAttsCles != null && pAttsValeurs != null)
      xSetAttributs(pAttsCles, pAttsValeurs);
    // Vidange du cache
    fPrenomNom = null;
    // Persists at once; a failure in xSave leaves the fields changed but the file unchanged.
    xSave();
  }

  /*
   * (non-Javadoc)
   *
   * @see IWUser#hValidPassword(String)
   */
  public boolean hValidPassword(String pPassword) {
    // Le mot de passe est stocké haché (PasswordHasher), ou en clair dans un fichier plus ancien.
    boolean res = fPassword == null || "".equals(fPassword)
        || (UserFs.wIsHashedPassword(fPassword) ? UserFs.wCheckHashedPassword(fPassword, pPassword) : xPasswordEquals(fPassword, pPassword));
    // The delay applies whether or not the password matched; interruption is ignored.
    if (sTimeSleepWhenValidatingPassword > 0) {
      try {
        Thread.sleep(sTimeSleepWhenValidatingPassword);
      } catch (Exception e) {
      }
    }
    return res;
  }

  private static boolean xPasswordEquals(String pExpected, String pGiven) {
    if (pGiven == null)
      return false;
    // Seeds diff with the length difference, so "abc" against "ab" gives 3^2=1 and fails. The loop
    // walks every char of the expected value, padding the given one with 0, so its length does not
    // depend on where the first mismatch lies.
    int diff = pExpected.length() ^ pGiven.length();
    for (int i = 0; i < pExpected.length(); i++) {
      char given = (i < pGiven.length()) ? pGiven.charAt(i) : 0;
      diff |= pExpected.charAt(i) ^ given;
    }
    return diff == 0;
  }

  /*
   * wCreate, wDelete, wLoad
   */
  static IWUser wCreate(IWUnivers pUnivers, String pUid) throws Exception {
    // The file written here has only the account plus empty identity and password elements.
    WUserFs acteur = new WUserFs();
    acteur.fUnivers = pUnivers;
    acteur.fCompte = pUid;
    acteur.xSave();
    return acteur;
  }
  
  static void wDelete(IWUnivers pUnivers, String pUid) {
	    try {
	      // Removes the whole account folder, log files included; failures are logged, not thrown.
	      SrcFeaturePaths.findContentByPath(pUnivers.hGetEspace(HUserMgrFs.ESPACE_USER), "ac/"+pUid, false).removeSrc();
	    } catch (Exception e) {
	      HLogMgr.hPublishException(e, "Erreur lors de la suppression de l'acteur " + pUid);
	    }
	  }

  public static IWUser wLoad(IWUnivers pUnivers, String pUid) throws Exception {
	  if(pUid==null){
		  return null;
	  }
    WUserFs acteur = null;
    ISrcNode espace = pUnivers.hGetEspace(HUserMgrFs.ESPACE_USER);
    String chemin = "ac/"+pUid+"/"+"acdef.xml";
    ISrcNode source = SrcFeaturePaths.findNodeByPath(espace, chemin, false);
    InputStream inputStream = source.newInputStream(false);
    // A null stream means no file for this uid, and wLoad then returns null.
    if (inputStream != null) {
      // Borrowed from the pool and given back in the finally block on every path.
      XMLReader xmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
      try {
        acteur = new WUserFs();
        acteur.fUnivers = pUnivers;
        XUserSaxHandler manager = new XUserSaxHandler();
        manager.hSetActeur(acteur);
        InputSource saxSource = new InputSource(inputStream);
        saxSource.setSystemId(SrcFeaturePaths.getXmlSystemId(source));
        // Entities referenced by the file resolve relative to its node.
        xmlReader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(source, null));
        xmlReader.setContentHandler(manager);
        xmlReader.parse(saxSource);
        // Catches files whose account attribute is missing or names another user.
        if(acteur.fCompte==null || !acteur.fCompte.equals(pUid))
          throw HLogMgr.hNewException("Le fichier Xml '" + chemin+"' dans l'espace 'acteurs' définissant le compte '" + pUid + "' est mal formé.");
      }
      catch (SAXException saxExc) {
        // Adds the message of the wrapped cause so it is not lost behind the SAX wrapper.
        if(saxExc.getException()!=null){
          throw (Exception)HLogMgr.hAddMessage(saxExc, HLogMgr.hGetMessage(saxExc.getException()));
        }
        throw saxExc;
      }
      finally {
        inputStream.close();
        HPoolXmlReader.hGet().hFreeXmlReader(xmlReader);
      }
    }
    return acteur;
  }

  /*
   * protected methods
   */
  protected void xSave() throws Exception {
    String chemin=null;
    Writer writer = null;
    try {
      chemin = "ac/"+fCompte+"/"+"acdef.xml";
      // Opens the file for writing, replacing the previous content, with UTF-8 matching the
      // declared encoding.
      writer = new OutputStreamWriter(fUnivers.hGetEspace(HUserMgrFs.ESPACE_USER).findContentByUri("/"+chemin).newOutputStream(false), "UTF-8");
      XMLSerializer serializer = new XMLSerializer(writer, new OutputFormat("xml", "UTF-8", false));
      AttributesImpl attrs = new AttributesImpl();
      // One 64-char scratch buffer is reused by every xWriteString call.
      char[] tempBuffer = new char[64];
      serializer.startDocument();
      // Balise acteur debut
      attrs.addAttribute("", XUserSaxHandler.TAG_ACTEUR_ATT_COMPTE, "", "CDATA", fCompte);
      attrs.addAttribute("", "version", "", "CDATA", "1.0");
      serializer.startElement("", XUserSaxHandler.TAG_ACTEUR, "", attrs);
      // attrs is shared, so it is cleared after each start tag to keep attributes from leaking
      // into the next element.
      attrs.clear();
      // identité
      serializer.startElement("", XUserSaxHandler.TAG_IDENTITE, "", attrs);
        serializer.startElement("", XUserSaxHandler.TAG_NOM, "", attrs);
        xWriteString(fNom, tempBuffer, serializer);
        serializer.endElement("", XUserSaxHandler.TAG_NOM, "");
        serializer.startElement("", XUserSaxHandler.TAG_PRENOM, "", attrs);
        xWriteString(fPrenom, tempBuffer, serializer);
        serializer.endElement("", XUserSaxHandler.TAG_PRENOM, "");
        serializer.startElement("", XUserSaxHandler.TAG_EMAIL, "", attrs);
        xWriteString(fEmail, tempBuffer, serializer);
        serializer.endElement("", XUserSaxHandler.TAG_EMAIL, "");
      serializer.endElement("", XUserSaxHandler.TAG_IDENTITE, "");
      // acces
      serializer.startElement("", XUserSaxHandler.TAG_ACCES, "", attrs);
        serializer.startElement("", XUserSaxHandler.TAG_PASSWORD, "", attrs);
        // Written exactly as held: hashed, empty, or legacy plain text.
        xWriteString(fPassword, tempBuffer, serializer);
        serializer.endElement("", XUserSaxHandler.TAG_PASSWORD, "");
        if (fRoles != null) {
          for (int i = 0; i < fRoles.length; i++) {
            // Each role becomes an empty element carrying the role in its type attribute.
            attrs.addAttribute("", XUserSaxHandler.TAG_ROLE_ATT_TYPE, "", "CDATA", fRoles[i]);
            serializer.startElement("", XUserSaxHandler.TAG_ROLE, "", attrs);
            attrs.clear();
            serializer.endElement("", XUserSaxHandler.TAG_ROLE, "");
          }
        }
      serializer.endElement("", XUserSaxHandler.TAG_ACCES, "");
      // attributs
      if (fAttributsCles != null) {
        serializer.startElement("", XUserSaxHandler.TAG_ATTRIBUTS, "", attrs);
        for (int i = 0; i < fAttributsCles.length; i++) {
          attrs.addAttribute("", XUserSaxHandler.TAG_ATTRIBUT_ATT_CODE, "", "CDATA", fAttributsCles[i]);
          serializer.startElement("", XUserSaxHandler.TAG_ATTRIBUT, "", attrs);
          attrs.clear();
          // A null value leaves an empty element, since xWriteString skips null.
          xWriteString(fAttributsValeurs[i], tempBuffer, serializer);
          serializer.endElement("", XUserSaxHandler.TAG_ATTRIBUT, "");
        }
        serializer.endElement("", XUserSaxHandler.TAG_ATTRIBUTS, "");
      }
      // Balise acteur fin
      serializer.endElement("", XUserSaxHandler.TAG_ACTEUR, "");
      serializer.endDocument();
    }
    catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Erreur au stockage de l'acteur '" + fCompte + "' à l'url '" + chemin + "'.");
    }
    finally {
      if (writer != null)
        writer.close();
    }
  }

  protected void xSetAttributs(List pCles, List pValeurs) throws Exception {
    // Each array takes the length of its own list.
    fAttributsCles = new String[pCles.size()];
    pCles.toArray(fAttributsCles);
    fAttributsValeurs = new String[pValeurs.size()];
    pValeurs.toArray(fAttributsValeurs);
  }

  protected void xSetRoles(List pRoles) {
    if (pRoles == null || pRoles.size() == 0)
      fRoles = null;
    else {
      fRoles = new String[pRoles.size()];
      pRoles.toArray(fRoles);
      // Sorting is what hHasRight's binary search relies on.
      Arrays.sort(fRoles);
    }
  }

  protected void xWriteString(String pNodeValue, char[] pTemp, XMLSerializer pSerializer) throws Exception {
    if (pNodeValue == null)
      return;
    int debut = 0;
    int fin = debut + pTemp.length;
    // Writes full buffer-sized chunks, then the tail. For 150 chars and a 64-char buffer: 0-64 and
    // 64-128, then fin=192 stops the loop and the tail writes 22 chars. For exactly 128 chars the
    // loop writes 0-64 and the tail writes 64-128.
    while (fin < pNodeValue.length()) {
      pNodeValue.getChars(debut, fin, pTemp, 0);
      pSerializer.characters(pTemp, 0, pTemp.length);
      debut = fin;
      fin = debut + pTemp.length;
    }
    if (debut < pNodeValue.length()) {
      pNodeValue.getChars(debut, pNodeValue.length(), pTemp, 0);
      pSerializer.characters(pTemp, 0, pNodeValue.length() - debut);
    }
  }

}
