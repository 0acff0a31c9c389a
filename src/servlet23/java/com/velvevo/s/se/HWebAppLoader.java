package com.velvevo.s.se;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandlerBase;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * <p>Parser de fichiers web.xml pour la d&eacute;finition d'une servlet.</p>
 * <p>L'initialisation de ce parser se fait par {@link #HWebAppLoader(HServletContext)}</p>
 * 
 *         <p>
 *         Ce parser g&eacute;re uniquement les niveaux suivants, les autres sont ignor&eacute;s :
 *         web-app
 *         web-app/servlet
 *         web-app/servlet/servlet-name
 *         
 *         web-app/servlet/servlet-class
 *         
 *         web-app/servlet/init-param
 *         web-app/servlet/init-param/param-name
 *         web-app/servlet/init-param/param-value
 *         
 *         web-app/servlet-mapping
 *         web-app/servlet-mapping/servlet-name
 *         web-app/servlet-mapping/url-pattern
 *         
 *         
 *         web-app/mime-mapping
 *         web-app/mime-mapping/extension
 *         web-app/mime-mapping/mime-type
 */
public class HWebAppLoader extends HInitAppSaxHandlerBase {
  
  public static final String TAG_WEBAPP = "web-app";
  
  public static final String TAG_SERVLET = "servlet";
  public static final String TAG_SERVLETNAME = "servlet-name";
  public static final String TAG_SERVLETCLASS = "servlet-class";
  public static final String TAG_INITPARAM = "init-param";
  public static final String TAG_PARAMNAME = "param-name";
  public static final String TAG_PARAMVALUE = "param-value";
  public static final String TAG_SERVLETMAPPING = "servlet-mapping";
  public static final String TAG_URLPATTTERN = "url-pattern";
  
  public static final String TAG_MIMEMAPPING = "mime-mapping";
  public static final String TAG_EXTENSION = "extension";
  public static final String TAG_MIMETYPE = "mime-type";

  protected HServletContext fCurrentContext = null;
  protected XRegisteredServlet fCurrentServlet = null;
  protected String fCurrentParamName = null;
  protected String fCurrentExtension = null;
  protected StringBuffer fBuf = new StringBuffer(256);
  protected boolean fReadCharactters = false;

  public HWebAppLoader() {
    hSetTagRoot(TAG_WEBAPP);
  }

  public HWebAppLoader(HServletContext pWebApp) {
    hSetTagRoot(TAG_WEBAPP);
    fCurrentContext = pWebApp;
  }
  
  /**
   * Returns true only for the tags handled here and false for all others. Each text tag empties
   * the shared buffer and turns on character capture until its end tag.
   */
  protected boolean xStartElement(String pUri, String pLocalName, String pName, Attributes pAttributes) throws Exception {
    if (TAG_SERVLET.equals(pLocalName)) {
      // The servlet is registered as soon as its start tag is read, so its name, class and init
      // params are filled in later on the same object.
      fCurrentServlet = new XRegisteredServlet(fCurrentContext);
      fCurrentContext.hAddRegisteredServlet(fCurrentServlet);
    } else if (TAG_SERVLETCLASS.equals(pLocalName)) {
      fBuf.setLength(0);
      fReadCharactters = true;
    } else if (TAG_SERVLETNAME.equals(pLocalName)) {
      fBuf.setLength(0);
      fReadCharactters = true;
    } else if (TAG_PARAMNAME.equals(pLocalName)) {
      fBuf.setLength(0);
      fReadCharactters = true;
    } else if (TAG_PARAMVALUE.equals(pLocalName)) {
      fBuf.setLength(0);
      fReadCharactters = true;
    } else if (TAG_URLPATTTERN.equals(pLocalName)) {
      fBuf.setLength(0);
      fReadCharactters = true;
    } else if (TAG_EXTENSION.equals(pLocalName)) {
      fBuf.setLength(0);
      fReadCharactters = true;
    } else if (TAG_MIMETYPE.equals(pLocalName)) {
      fBuf.setLength(0);
      fReadCharactters = true;
    } else {
      return false;      
    }
    return true;
  }

  /**
   * The container tags only reset state. Text is handled below only when a text tag has turned on
   * capture.
   */
  protected void xEndElement(String pUri, String pLocalName, String pName) throws Exception {
    if (TAG_SERVLET.equals(pLocalName)) {
      fCurrentServlet = null;
    } else if (TAG_INITPARAM.equals(pLocalName)) {
      fCurrentParamName = null;
    } else if (TAG_SERVLETMAPPING.equals(pLocalName)) {
      // Inside servlet-mapping, fCurrentParamName holds the servlet name, so it is cleared when
      // the mapping closes.
      fCurrentParamName = null;
    } else if(TAG_MIMEMAPPING.equals(pLocalName)){
      fCurrentExtension = null;
    }
    // Gestion de la récupération du contenu texte
    if (!fReadCharactters) {
      return;
    }
    // On traitera le char en cours
    String charRead;
    // web-app/servlet/servlet-class
    if (fCurrentServlet != null && TAG_SERVLETCLASS.equals(pLocalName)) {
      charRead = fBuf.substring(0).trim(); //On trim car l'une des rares fois, il y a des espaces en début et fin de chaine !
      fCurrentServlet.fClassServlet = charRead;
      fReadCharactters = false;
      // (web-app)|(web-app/servlet)/servlet-name
    } else if (fCurrentServlet != null && TAG_SERVLETNAME.equals(pLocalName)) {
      charRead = fBuf.substring(0).trim();
      fCurrentServlet.fName = charRead;
      fReadCharactters = false;
      // (web-app)|(web-app/servlet)/init-param/param-name
    } else if (fCurrentServlet != null && TAG_PARAMNAME.equals(pLocalName)) {
      charRead = fBuf.substring(0).trim();
      fCurrentParamName = charRead;
      fReadCharactters = false;
      // (web-app)|(web-app/servlet)/init-param/param-value
    } else if (fCurrentServlet != null && fCurrentParamName != null && TAG_PARAMVALUE.equals(pLocalName)) {
      charRead = fBuf.substring(0).trim();
      fCurrentServlet.hGetServletConfig().fInitParams.put(fCurrentParamName, charRead);
      fReadCharactters = false;
      // web-app/servlet-mapping/servlet-name Dans ce cas fCurrentServlet devrait
      // être à null
    } else if (fCurrentServlet == null && TAG_SERVLETNAME.equals(pLocalName)) {
      charRead = fBuf.substring(0).trim();
      fCurrentParamName = charRead;
      fReadCharactters = false;
      // web-app/servlet-mapping/url-pattern Avec fCurrentParamName non à null
    } else if (fCurrentServlet == null && fCurrentParamName != null && TAG_URLPATTTERN.equals(pLocalName)) {
      charRead = fBuf.substring(0).trim();
      // On retrouve le servlet dont on a gardé le nom dans fCurrentParamName
      XRegisteredServlet servlet = fCurrentContext.hGetRegisteredServlet(fCurrentParamName);
      if (servlet != null) {
        servlet.xAddPattern(charRead);
      } else {
        HLogMgr.hPublishException("Définition incorrect d'un servlet-mapping dans la webb-app '"+fCurrentContext.fContextPath+"' : la servlet '"+fCurrentParamName+"' n'a pas été déclarée.");
      }
      fReadCharactters = false;
    }else if (TAG_EXTENSION.equals(pLocalName)) {
      charRead = fBuf.substring(0).trim(); //On trim car l'une des rares fois, il y a des espaces en début et fin de chaine !
      fCurrentExtension = charRead;
      fReadCharactters = false;
    }else if (fCurrentExtension!= null && TAG_MIMETYPE.equals(pLocalName)) {
        charRead = fBuf.substring(0).trim(); 
        fCurrentContext.hAddMimeType(fCurrentExtension, charRead);
        fReadCharactters = false;
     }

  }

  /**
   * SAX may split one element's text across several calls, so the chunks are appended until the
   * end tag.
   */
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    if (fReadCharactters) {
      fBuf.append(pCh, pStart, pLength);
    }
  }
}
