package com.velvevo.c.fw.main;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandler;
import com.velvevo.s.fw.properties.loaders.xml.HPropertiesLoaderXML;
import com.velvevo.s.fw.reflect.HClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Abstract class prenant en charge l'initialisation de la servlet.<br>
 * Le paramètre "InitApplicationURL" qui est une url le plus souvent de type relative permet de charger un
 * fichier définissent des classes de la librairie Scénari s à initialiser.<br>
 * <br>
 */
public abstract class EServletModelXml extends HttpServlet {

  // La trace de cette classe
  public static HTrace sTrace = HTraceMgr.hRegister(EServletModelXml.class.getName(), "Log chaque requete entrante.");

  // La config de la servlet
  protected ServletConfig fConfig = null;

  // Nom du paramètre qui indique l'url du fichier xml des traces et autres initialisation.
  public static final String PARAM_INIT_APP_URL = "InitApplicationURL";
  
  // Utilisé pour gérer la chargement de l'initialisation de l'application (pour une servlet, ça se fait dans le init())
  public static ArrayList sListInitApp = new ArrayList();
  
  //Nom de l'attribut de session signalant le mode trace pour le thread.
  protected static final String ATTRIB_SESSION_NAME_TRACE = "trace";
  
  /**
   * Stocke la config et charge le fichier d'initialisation de l'application.
   * 
   * @param pConfig
   * @throws ServletException
   */
  public void init(ServletConfig pConfig) throws ServletException {
    // Le stockage de la config (nécessaire pour accéder à l'url des fichiers xml d'initialisation)
    fConfig = pConfig;
    // Any failure, Errors included, is caught so the servlet still starts. The console
    // subscription comes first so the error has somewhere to be written.
    try {
      xInitApp(xGetInitAppUrl());
    }
    catch(Throwable e) {
      //Initialistion de la log en console
      HLogMgr.hSubscribeString(System.out);
      // On signale l'erreur dans la trace
      HLogMgr.hPublishException(e);
    }
  }

  /**
   * Déclenche le service(HttpServletRequest pRequest, HttpServletResponse pResponse) Si la log est active,loggue la requête Le log est tracé en débug
   * 
   * @param pRequest
   * @param pResponse
   * @exception ServletException
   * @throws IOException
   */
  public final void service(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
    //En mode selectif, 
    //le flag (stocker dans l'attribut "trace" de la session de l'utilisateur) indique si le traitement de la requête en cour doit etre "tracé" ou non
    //ainsi les logs seront différées au niveau de ce thread
    if(HTraceMgr.hGetThreadSelectiveMode()) {
      // getSession(false) avoids creating a session just for this check. Without a session the
      // thread flag is left unchanged.
      HttpSession s = pRequest.getSession(false);
      if(s != null) {
        // Only the presence of the "trace" attribute counts, not its value.
        HTraceMgr.hSetThreadActiveTrace(s.getAttribute(ATTRIB_SESSION_NAME_TRACE) != null);
      } 
    }
    //Lancement du traitement de la requete
    try {
      // The request trace is written only after xService returns normally. A failing request is
      // logged through the catches below instead.
      xService(pRequest, pResponse);
      //Déclenche la trace
      if (sTrace.hIsActive()) {
        sTrace.hPublishDebug(wLogRequeteClient(pRequest));
      }
    }
    catch(ServletException e) {
      HLogMgr.hPublishException(e);
      throw e;
    }
    catch(IOException e) {
      HLogMgr.hPublishException(e);
      throw e;
    }
    catch(Exception e) {
      // Other checked and runtime exceptions are logged once here and wrapped, since service may
      // only throw ServletException or IOException.
      HLogMgr.hPublishException(e);
      throw new ServletException(e);
    }
  }

  /**
   * Implemented by each servlet. Anything it throws is logged by service before it reaches the
   * container.
   */
  protected abstract void xService(HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception;

  /**
   * Construit le message de la trace pour la requête client.
   * 
   * @param pRequest
   *          La requête client
   * @return Le message de la trace de la requête
   */
  protected String wLogRequeteClient(HttpServletRequest pRequest) {
    // Null values, such as a missing encoding or query string, are appended as "null". An unknown
    // content length is appended as -1.
    StringBuffer s = new StringBuffer(256);
    s.append("Encoding : ");
    s.append(pRequest.getCharacterEncoding());
    s.append("\nLength : ");
    s.append(pRequest.getContentLength());
    s.append("\nType : ");
    s.append(pRequest.getContentType());
    s.append("\n\nParameters");
    Enumeration en = pRequest.getParameterNames();
    while (en.hasMoreElements()) {
      String key = (String) en.nextElement();
      String params[] = pRequest.getParameterValues(key);
      s.append("\n");
      s.append(key);
      s.append(" : ");
      // Every value is followed by ", ", the last one included: parameter a with values 1 and 2
      // gives "a : 1, 2, ".
      for (int i = 0; i < params.length; i++) {
        s.append(params[i]);
        s.append(", ");
      }
    }
    s.append("\n\nProtocol : ");
    s.append(pRequest.getProtocol());
    s.append("\nAddress : ");
    s.append(pRequest.getRemoteAddr());
    s.append("\nHost : ");
    s.append(pRequest.getRemoteHost());
    s.append("\nScheme : ");
    s.append(pRequest.getScheme());
    s.append("\nServer Name : ");
    s.append(pRequest.getServerName());
    s.append("\nServer Port : ");
    s.append(pRequest.getServerPort());
    
    s.append("\n\nHTTP Header Info\n");
    s.append("\nAuthentication Type : ");
    s.append(pRequest.getAuthType());
    s.append("\nHTTP Method : ");
    s.append(pRequest.getMethod());
    s.append("\nQuery string : ");
    s.append(pRequest.getQueryString());
    
    // On liste les entêtes et les valeurs de cette requête HTTP
    en = pRequest.getHeaderNames();
    if (en.hasMoreElements()) {
			s.append("\n\nHeaders : ");
			while (en.hasMoreElements()) {
				final String sHeader = (String) en.nextElement();
				s.append("\n");
				s.append(sHeader);
				s.append(" : ");
				// Les identifiants et cookies de session ne sont pas écrits dans la trace
				if ("Authorization".equalsIgnoreCase(sHeader) || "Cookie".equalsIgnoreCase(sHeader)) {
					s.append("***");
				} else {
					s.append(pRequest.getHeader(sHeader));
				}
			}
    }
    return s.toString();
  }
  
	/**
	 * Each class gets its own try, so a class that fails to load is logged without stopping the
	 * others.
	 */
	protected void wLoadClass() {
		HClassLoader cCL = new HClassLoader();
		try {
			cCL.hGetClass("com.velvevo.s.fw.properties.stringlist.HLabelsProperties");
		}
		catch(Exception e) {
      HLogMgr.hPublishException(e);
		}
		try {
			cCL.hGetClass("com.velvevo.s.fw.log.HLogStringsProperties");
		}
		catch(Exception e) {
      HLogMgr.hPublishException(e);
		}
		try {
			cCL.hGetClass("com.velvevo.s.fw.enumeration.HEnumerationProperties");
		}
		catch(Exception e) {
      HLogMgr.hPublishException(e);
		}
		try {
			cCL.hGetClass("com.velvevo.s.fw.enumeration.HEnumerationLoaderFromTextFile");
		}
		catch(Exception e) {
      HLogMgr.hPublishException(e);
		}
		try {
			cCL.hGetClass("com.velvevo.s.fw.properties.alone.XPropAloneProperties");
		}
		catch(Exception e) {
      HLogMgr.hPublishException(e);
		}
	}
	
  /**
	 * Permet de réinitialiser la configuration et les fichiers d'initialisations du produit.<br/>
	 * Attention : on ne passe pas à nouveau dans l'initialisation de toutes les propriétés publiques,
	 * par contre on peut rejouer des fichiers de propriétés de types "Set".<br/>
	 * Attention si l'initialisation s'est trop mal passée, il reste possible que le logging en serveur ne fonctionne
	 * plus et qu'il faille tout retravailler.<br/>
   * @throws Exception
   */
  public void wReloadInitApp() throws Exception {
    // This replays the file even if it is already in sListInitApp. On failure the URL is added to
    // the exception message and the exception is rethrown to the caller.
    String cAppUrl = xGetInitAppUrl();
    try {
    	xExecuteInitAppUrl(cAppUrl);
    } catch(Exception e) {
      HLogMgr.hAddMessage(e, "Reloading InitApplication '"+cAppUrl+"' failed.");
      throw e;
    }
  }

  /**
   * The URL may carry "?SaxHandler=<class>" to choose the SAX handler. With
   * "conf/init.xml?SaxHandler=a.B&x=1", the file is "conf/init.xml" and the handler class is
   * "a.B". A null URL does nothing.
   */
  protected void xExecuteInitAppUrl(String pAppUrl) throws Exception {
    if (pAppUrl == null) return;
    String filePath = pAppUrl;
    //Récupération du handler d'initialisation
    //par défaut celui de base
    Class InitAppHandlerClass = HInitAppSaxHandler.class;
    
    //Eclatement de l'url
    int pos = pAppUrl.indexOf('?');
    if(pos >= 0) {
	    filePath = pAppUrl.substring(0, pos);
	    //Placement après le ? pour rechercher le parametre
	    pos = pAppUrl.indexOf("SaxHandler=", pos);
	    if(pos >= 0) {
	    	// 11 is the length of "SaxHandler=", so the value starts right after the equals sign
	    	// and stops at the next '&'.
	    	String tmpStr = pAppUrl.substring(pos + 11);
	      pos = tmpStr.indexOf('&');
	      if (pos >= 0) {
	        tmpStr = tmpStr.substring(0,pos);
	      }
	    	// The named class must extend HInitAppSaxHandler and have a public no-argument
	    	// constructor, or the cast or newInstance below throws.
	    	InitAppHandlerClass = Class.forName(tmpStr);
	    }
    }
    HPropertiesLoaderXML pl = new HPropertiesLoaderXML();
    // A relative path is resolved under the web app's WEB-INF directory. An absolute URL in the
    // parameter replaces that base.
    pl.hSetParameters(new URL(new File(fConfig.getServletContext().getRealPath("WEB-INF")).getCanonicalFile().toURL(), filePath).toExternalForm());
    pl.hInitApplication((HInitAppSaxHandler) InitAppHandlerClass.newInstance());
  }
  
  private String xGetInitAppUrl() throws Exception {
    // This is null when the parameter is not set, which makes the loading methods return at once.
    return fConfig.getInitParameter(PARAM_INIT_APP_URL);
  }

  /**
   * Lit le fichier xml définissant les classes de la librairie Scénari librairie s à initialiser.<BR>
   * Ce fichier est indiqué par le paramètre "InitApplicationURL"
   */
  private final void xInitApp(String pAppUrl) {
    if (pAppUrl == null) return;
    //On controle dans une synchronisation qu'aucun autre thread n'a chargé ce fichier
    synchronized (sListInitApp) {
      // The lock on sListInitApp makes servlets that share the same init URL load it only once.
      // EInitAppMgr reads the list under the same lock.
      if (!sListInitApp.contains(pAppUrl)) {
	      // On indique que l'on est dans le cas présent mettant toutes les traces.
	      HTraceMgr.hSetThreadSelectiveMode(false);
	      // Initialisation de la log en console
	      HLogMgr.hSubscribeString(System.out);
			  //On commence par vérifier que les classes "de base" nécessaires ont été chargées.
	      wLoadClass();
	      try {
	        xExecuteInitAppUrl(pAppUrl);
	      } catch (Exception e) {
	        HLogMgr.hPublishException(e, "Loading InitApplication from URL '" + pAppUrl + "' failed.");
	      }
	      // The URL is recorded even when loading failed, so later servlets do not retry it. Only
	      // a reload or an explicit execute replays it.
	      sListInitApp.add(pAppUrl);
      }
    }
  }
}
