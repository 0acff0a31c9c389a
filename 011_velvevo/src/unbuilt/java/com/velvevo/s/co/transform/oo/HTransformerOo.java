package com.velvevo.s.co.transform.oo;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.sun.star.lib.loader.InstallationFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/** Permet de transformer un fichier odt, osx, doc, etc. pour lequel on dispose de l'application
 * OpenDocument, par exemple pour récupérer un pdf à partir du odt.
 * <p>Les classes du sous-transformer sont recherchées dans le dossier désigné par la propriété
 * statique sPathOoTransformersClasses, relatif à cette classe.
 * <p>Le sous-transformer est configurable :<code>
 *   <hparam xsi:type="HBeanFactory" code="ooTransformerJar"
 *        factoryClassName="com.velvevo.s.co.transform.oo.HTransformerOo">
 *      <iprops xsi:type="IPschemeSSegp" segp="ooTransformerClassName"
 *        content="com.velvevo.s.oo.transform.HTransformerExport"/>
 *      <!-- Propriétés du sous-transformer de mots-clef quelconques -->          
 *      <iprops xsi:type="IPschemeSSegp" segp=""
 *        content=""/>
 *   </hparam>
 *
 */
public class HTransformerOo extends HTransformer {

  /**
   * Shared by every instance and built at most once per class loader of this class.
   */
  protected static ClassLoader sOoClassLoader=null;
  
  /** Le path du dossier où est installé OpenDocument, par exemple file:/C:/Program%20Files/OpenOffice.org%202.0.1/program/  */
  public static String sOoProgramFolderUrl=null; 
  
  /** Le path, relatif à cette classe, du dossier où sont les classes du sous-transformer. */
  public static String sPathOoTransformersClasses="classes/"; 


  /**
   * Replaced through wSetProperty("ooTransformerClassName", ...).
   */
  protected String fSubTransformerClassName = "com.velvevo.s.oo.transform.HTransformerExport";

  protected IHTransformer fSubTransformer = null;

  /**
   * Flat list of alternating key and value, forwarded in this order to the sub-transformer.
   */
  protected List fSubTransformerProps = null;
  
  /** Lancer la transformation. */
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception{
    try {
      // As with other transformers, a directory stands for the file of the same name inside it.
      if (pSrc instanceof File && ((File)pSrc).isDirectory()) pSrc = new File(((File)pSrc), ((File)pSrc).getName());
      xGetSubTransformer().hTransform(pSrc, pRes, pParams);
    }catch(Exception e) {
      throw (Exception)HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource (OpenDocument).");
    }
  }

  /** Tester si le format de la source est acceptable par la transformation. */
  public boolean hIsSrcAllowed(Class pSrcClass, HTransformParams pParams) {
    try {
      // Failure to load the sub-transformer is logged and reported as false. Mime type and
      // extension rethrow it instead.
      return xGetSubTransformer().hIsSrcAllowed(pSrcClass, pParams);
    }catch(Exception e) {
      HLogMgr.hPublishException(e);
    }
    return false;
  }

  /** Tester si le format de la ressource est produit par la transformation. */
  public boolean hIsResAllowed(Class pResClass, HTransformParams pParams) {
    try {
      return xGetSubTransformer().hIsResAllowed(pResClass, pParams);
    }catch(Exception e) {
      HLogMgr.hPublishException(e);
    }return false;
  }

  /** Obtenir le type mime du résultat de la transformation. */
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    return xGetSubTransformer().hGetMimeType(pParams);
  }

  /** Obtenir l'extension du fichier du résultat de la transformation. */
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    return xGetSubTransformer().hGetFileExtension(pParams);
  }

  /** Rechercher le transformer de gestion de la relation avec ooo. */
  protected synchronized IHTransformer xGetSubTransformer()  throws Exception {
    if (fSubTransformer == null) {
      try {
        fSubTransformer = (IHTransformer)getOoClassLoader().loadClass(fSubTransformerClassName).newInstance();
        fSubTransformer.wSetCode(hGetCode());
        if (fSubTransformerProps != null) {
          // Entries are read two at a time: key at i, value at i+1.
          for(int i=0; i<fSubTransformerProps.size(); i+=2) {
            fSubTransformer.wSetProperty((String)fSubTransformerProps.get(i), (String)fSubTransformerProps.get(i+1));
          }
        }
      }catch(Exception e) {
        throw (Exception)HLogMgr.hAddMessage(e, "Echec à la recherche de l'application traitant les fichiers openDocument.");
      }
    }
    return fSubTransformer;
  }
  
  protected static String sOoVersion = null;
  /**
   * The result is cached, including "?" after a failure, so the files are read only once.
   */
  public static synchronized String getOoVersion() {
    if (sOoVersion == null) {
      try {
        URL vUrlProgram = (sOoProgramFolderUrl != null)?new URL(sOoProgramFolderUrl):new File(InstallationFinder.getPath()).toURL();
        URL vPathVersionIni;
        // Case-insensitive prefix test on the OS name. Windows installations have version.ini,
        // others versionrc.
        if (System.getProperty("os.name").regionMatches(true, 0, "windows", 0, 7)) {
          vPathVersionIni = new URL(vUrlProgram,  "version.ini");
        } else {
          vPathVersionIni = new URL(vUrlProgram,  "versionrc");
        }
        String vVersion = null;
        InputStream vStream = vPathVersionIni.openStream();
        try {
          BufferedReader vReader = new BufferedReader(new InputStreamReader(vStream, "UTF-8"));
          String vLine = vReader.readLine();
          while(vLine != null) {
            if (vLine.startsWith("buildid=")) {
              // 8 is the length of "buildid=".
              vVersion = vLine.substring(8);
              break;
            }
            vLine = vReader.readLine();
          }
        }finally{
          vStream.close();
        }
        if (vVersion != null) {
          // Two exact build ids map to fixed labels. Any other id is reported as "2.0+".
          if (vVersion.equals("680m5(Build:9011)")){
            sOoVersion = "2.0.2";
          } else if (vVersion.equals("680m1(Build:8990)")){
            sOoVersion = "2.0.1";
          } else {
            sOoVersion = "2.0+";
          }
        } else {
          sOoVersion = "?";
        }
      }catch (Exception e){
        HLogMgr.hPublishException(e);
        sOoVersion = "?";
      }
    }
    return sOoVersion;
  }
  
  /**
   * If the Bootstrap class is already visible, this class's own loader is used and the
   * sub-transformer folder is not added. Otherwise a dedicated loader is built from that folder
   * and four jars of the program folder.
   */
  protected static synchronized ClassLoader getOoClassLoader() throws Exception {
    if (sOoClassLoader != null) return sOoClassLoader;
    String vBootstrapClassName = "com.sun.star.comp.helper.Bootstrap";
    try {
      // Les classes sont dans le classpath, si non : lancer une exception
      Class.forName(vBootstrapClassName);
      sOoClassLoader = HTransformerOo.class.getClassLoader();
    }catch(Exception e) {
      // Le classloader dédié à oouno n'existe pas encore, le créer
      URL[] vUrls = new URL[5];
      // Resolved relative to this class, so sPathOoTransformersClasses must name a resource next
      // to it.
      vUrls[0] = HTransformerOo.class.getResource(sPathOoTransformersClasses);
      URL vUrlProgram = (sOoProgramFolderUrl != null)?new URL(sOoProgramFolderUrl):new File(InstallationFinder.getPath()).toURL();
      vUrls[1] = new URL(vUrlProgram, "classes/jurt.jar");
      vUrls[2] = new URL(vUrlProgram, "classes/ridl.jar");
      vUrls[3] = new URL(vUrlProgram, "classes/unoil.jar");
      vUrls[4] = new URL(vUrlProgram, "classes/juh.jar");
      // The context class loader is the parent when there is one, so the classes it sees stay
      // reachable.
      ClassLoader vParent = Thread.currentThread().getContextClassLoader();
      sOoClassLoader = null;
      if (vParent != null) {
        sOoClassLoader = new URLClassLoader(vUrls, vParent);
      }else {
        sOoClassLoader = new URLClassLoader(vUrls);
      }
      // Tester l'existence de la classe com.sun.star.comp.helper.Bootstrap dans le nouveau classloader
      sOoClassLoader.loadClass(vBootstrapClassName);
    }
    return sOoClassLoader;
  }

  /**
   * Arguments: source file, result file, filter name. The process always exits, even after a
   * failure.
   */
  public static void main(String[] pArgs) {
    try {
      HTransformerOo vTrans = new HTransformerOo();
      vTrans.wSetCode("od2x");
      vTrans.wSetProperty("ooTransformerClassName", "com.velvevo.s.oo.transform.HTransformerExport");
      vTrans.wSetProperty("filterName", pArgs[2]);
      vTrans.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x", "UTF-8"));
    }catch(Exception e) {
      e.printStackTrace();
    }finally{
      System.exit(0);
    }
  }

  public void wSetProperty(String pKey, String pValue) {
    // This key selects the sub-transformer class. Every other key is stored for it.
    if(pKey.equals("ooTransformerClassName")) {
      fSubTransformerClassName = pValue;
    }else{
      if (fSubTransformerProps == null) fSubTransformerProps = new ArrayList();
      fSubTransformerProps.add(pKey);
      fSubTransformerProps.add(pValue);
    }
  }

}
