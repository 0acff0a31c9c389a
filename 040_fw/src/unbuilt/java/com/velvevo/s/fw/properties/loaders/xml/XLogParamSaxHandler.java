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
 * Classe utilisée pour parser le fichier xml d'initialisation des logs.
 * Permet de renseigner différents paramètres de logs
 * - Utilisation ou non de la sortie standard
 * - Inscription dans un fichier log
 * - Log externe par IP
 */
public class XLogParamSaxHandler extends HExtraitSaxHandler
{
	public static final String TAG_LOGFILE = "logfile";
	public static final String TAG_LOGFILE_ATT_FILE = "file";

	public static final String TAG_LOGSYSTEM = "logsystem";
	public static final String TAG_LOGSYSTEM_ATT_ACTIVE = "active";

	public static final String TAG_LOGTEXTIP = "logtextip";
	public static final String TAG_LOGTEXTIP_ATT_IP = "ip";
	public static final String TAG_LOGTEXTIP_ATT_PORT = "port";
	

	/**
	 * Returns true when the element is logfile, logsystem or logtextip and has been handled. Any
	 * other element returns false.
	 */
	protected boolean xStartElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		// Indique si la balise a été traitée
		boolean lTagTraite = true;

		// Inscription dans un fichier log
		if (localName.equals(TAG_LOGFILE))
		{
			String lPathLog = atts.getValue(TAG_LOGFILE_ATT_FILE);
			if (lPathLog!=null)
			{
				try
				{
					// Braced segments in the path go through xReplace before the file is resolved.
					lPathLog=xReplace(lPathLog);
				    File fPathLog = new File(lPathLog).getCanonicalFile();
				    // Missing parent directories are created so that FileWriter can open the file.
				    fPathLog.getParentFile().mkdirs();
					// FileWriter without append truncates an existing file, so each load starts
					// the log afresh.
					PrintWriter lFichierLog = 
						new PrintWriter(new FileWriter(fPathLog));
	            	// Ajout de l'écriture dans un fichier log en plus
						
					HLogMgr.hSubscribeString(lFichierLog);
				}
				catch(Exception e)
				{
					HLogMgr.hPublishException(e,"Log file "+lPathLog+" defined in the xml init file failed.");
				}
			}	
		}
		
		// Inscription dans la sortie système (si demandé)
		else if (localName.equals(TAG_LOGSYSTEM))
		{
			String lActif = atts.getValue(TAG_LOGSYSTEM_ATT_ACTIVE);
			// Only a value starting with "N" unsubscribes standard output. A missing attribute or
			// any other value subscribes it.
			if (lActif!=null && lActif.startsWith("N"))
				HLogMgr.hUnsubscribeString(System.out);
			else HLogMgr.hSubscribeString(System.out);
		}
		
		// Log externe par IP
		else if (localName.equals(TAG_LOGTEXTIP))
		{
			String lHost = atts.getValue(TAG_LOGTEXTIP_ATT_IP);
			String lPort = atts.getValue(TAG_LOGTEXTIP_ATT_PORT);
			// 842 stays the port when the attribute is absent or not an integer, because parseInt
			// then throws and the empty catch keeps the default.
			int lSPort = 842;
			try
			{
				lSPort = Integer.parseInt(lPort);
			}
			catch (Exception e)
			{}
			try
			{
				
				// Without an ip attribute, the port-only constructor is used.
				if (lHost!=null) new HLogServerIP(lHost, lSPort);
				else new HLogServerIP(lSPort);
			}
			catch(Exception e)
			{
				HLogMgr.hPublishException(e,"Subscribe log via IP "+lHost+":"+lPort+" defined in the xml init file failed.");
			}
			
		}
		else lTagTraite = false;
		return lTagTraite;
	}
	
	/**
	 * Returns the input unchanged when it is null or has no '{'. An unclosed '{' and everything
	 * after it are copied as they are.
	 */
	protected String xReplace(String s)
	{
		String retour = s;
		StringBuffer sb = null;
		if (s!=null) 
		{
			int ifo = 0;
			int iba = 0;
			if ((ifo = retour.indexOf('{'))>=0)
			{
				sb = new StringBuffer(retour.length()+128);
				if (ifo>0) sb.append(retour.substring(0,ifo));
				iba = ifo;
				while(ifo>=0)
				{
					iba = retour.indexOf('}', ifo+1);
					if (iba<0)
					{
						// Accolade non fermée : le reste est recopié tel quel
						iba = ifo-1;
						break;
					}
					String nomPropJVM = retour.substring(ifo+1, iba);
					String propJVM = System.getProperty(nomPropJVM);
					String val = System.getProperty(propJVM);
					if (val==null) sb.append(propJVM);
					else sb.append(val);
					ifo  = retour.indexOf('{', iba+1);
				}
				sb.append(retour.substring(iba+1, retour.length()));
				
			}
		}
		return sb!=null ? sb.toString():retour;
	}
}
