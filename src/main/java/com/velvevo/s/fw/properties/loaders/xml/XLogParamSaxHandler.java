package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.i.fw.log.serveurip.HLogServerIP;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Sets up log outputs (file, standard output, TCP server) from elements of the XML init file.
 */
public class XLogParamSaxHandler extends HExtraitSaxHandler {

  /** Balise du nom de fichier de log */
  public static final String TAG_LOGFILE = "logfile" ;
  
  /** Attribut 'file' de la balise <logfile> : nom du fichier de log */
  public static final String TAG_LOGFILE_ATT_FILE = "file" ;

  /** Balise d'activation du log sur la sortie standard */
  public static final String TAG_LOGSYSTEM = "logsystem" ;
  
  /** Attribut 'active' de la balise <logsystem> - valeur : Y ou N */
  public static final String TAG_LOGSYSTEM_ATT_ACTIVE = "active" ;


  /** Balise du log via IP */
  public static final String TAG_LOGTEXTIP = "logtextip" ;
  
  /** Attribut 'ip' de la balise <logtextip> : ip du server tcp à joindre */
  public static final String TAG_LOGTEXTIP_ATT_IP = "ip" ;

  /** Attribut 'port' de la balise <logtextip> : port du server tcp à joindre */
  public static final String TAG_LOGTEXTIP_ATT_PORT = "port" ;


  @Override
  protected boolean xStartElement(String uri, String localName, String name, Attributes atts) throws SAXException {
    boolean lElementKnowed = true ;
    // Balise init
    if(localName.equals(TAG_LOGFILE)) {
      String lFilenameLog = atts.getValue(TAG_LOGFILE_ATT_FILE) ;
      if(lFilenameLog != null) {
        // remplacement des proprietes systemes.
        try {
          // Brace placeholders are replaced from system properties before the path is used.
          lFilenameLog = xReplace(lFilenameLog) ;
          File lLogFile = new File(lFilenameLog).getCanonicalFile() ;
          // The parent directories are created so the writer can open the file. FileWriter
          // truncates an existing file.
          lLogFile.getParentFile().mkdirs() ;
          HLogMgr.hSubscribeString(new PrintWriter(new FileWriter(lLogFile))) ;
        } catch(Exception e) {
          HLogMgr.hPublishException(e, "Log file "+lFilenameLog+" defined in the xml init file failed.") ;
        }
      }
    } else if(localName.equals(TAG_LOGSYSTEM)) {
      String lActivate = atts.getValue(TAG_LOGSYSTEM_ATT_ACTIVE) ;
      // Only values starting with an uppercase "N" unsubscribe standard output. A missing
      // attribute, "n" or any other value subscribes it.
      if(lActivate != null && lActivate.startsWith("N")) {
        HLogMgr.hUnsubscribeString(System.out) ;
      } else {
        HLogMgr.hSubscribeString(System.out) ;
      }
    } else if(localName.equals(TAG_LOGTEXTIP)) {
      String lIP = atts.getValue(TAG_LOGTEXTIP_ATT_IP) ;
      String lPortStr = atts.getValue(TAG_LOGTEXTIP_ATT_PORT) ;
      // 842 is kept when the port is missing or not an integer, because parseInt throws in both
      // cases.
      int lPort = 842 ;
      try {
        lPort = Integer.parseInt(lPortStr) ;
      } catch(Exception e) {
        // rien on utilise le port par défaut
      }
      try {
        if(lIP != null) {
          // Without an ip attribute, the port-only constructor is used.
          new HLogServerIP(lIP, lPort);
        } else {
          new HLogServerIP(lPort);
        }
      } catch(Exception e) {
        HLogMgr.hPublishException(e, "Subscribe log via IP "+lIP+":"+lPortStr+" defined in the xml init file failed.") ;
      }
    }
    // Autres balises ?
    else {
      lElementKnowed = false ;
    }
    return lElementKnowed ;
  }
  
  /**
   * Returns the input unchanged when it holds no '{'. Text outside braces is copied as is. An
   * unterminated '{' and everything after it are copied verbatim, for example "logs/{x" stays
   * "logs/{x".
   */
  protected String xReplace(String pValue) {
    StringBuffer lBuff = null ;
    if(pValue != null) {
      int lIdxBegin = pValue.indexOf('{') ;
      if(lIdxBegin >= 0) {
        // The extra 128 characters leave room for substituted values, which are longer than their
        // names.
        lBuff = new StringBuffer(pValue.length()+128) ;
        if(lIdxBegin > 0) lBuff.append(pValue.substring(0,lIdxBegin)) ;
        int lIdxEnd = lIdxBegin ;
        while(lIdxBegin >= 0) {
          lIdxEnd = pValue.indexOf('}', lIdxBegin+1) ;
          if(lIdxEnd < 0) {
            lIdxEnd = lIdxBegin-1 ;
            break;
          }
          String lProp = pValue.substring(lIdxBegin+1, lIdxEnd) ;
          String lReplaceString = System.getProperty(lProp) ;
          if(lReplaceString == null) {
            lBuff.append(lProp) ;
          } else {
            lBuff.append(lReplaceString) ;
          }
          lIdxBegin = pValue.indexOf('{', lIdxEnd+1) ;
          if(lIdxBegin >= 0) lBuff.append(pValue.substring(lIdxEnd+1, lIdxBegin)) ;
        }
        lBuff.append(pValue.substring(lIdxEnd+1, pValue.length())) ;
      }
    }
    return lBuff != null ? lBuff.toString() : pValue ;
  
  }
}
