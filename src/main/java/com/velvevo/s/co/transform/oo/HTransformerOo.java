package com.velvevo.s.co.transform.oo;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.IHTransformer;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * This HTransformer works in three different cases :
 * <ul>
 * <li> Server is running with main in OO JRE, the OO program folder is in the classpath et the App code wil use UNO objects to discuss with Open Office. In this case, the method getOoClassLoader() returns the system classloader.
 * <li> OO is installed in the server and OO transformers are running in OO JRE inside OO program folder. In this case, the method getOoClassLoader() return an URLClassLoader on the OO JRE files.
 * <li> UNO and Connection Pool are packaged in the same jar. In this case, the method getOoClassLoader() returns the system classloader without using UNO classes
 * </ul>
 * </p>
 */
public class HTransformerOo extends HTransformer
{
  public static TracePoint sTraceOoClassloader = TraceMgr.register(HTransformerOo.class.getName() + ".sTraceOoClassloader");
  
  /**
   * Built once and then reused; every access goes through the synchronized getOoClassLoader.
   */
  protected static ClassLoader sOoClassLoader = null;
  
  public static int sOoLoadWaitFactor = 2;
  
  /** The URL of the folder where OO programs are. */
  public static String sOoProgramFolderUrl = null;
  
  /** Partial pathname to the folder classes containing OO-impl java code : OOTransformers. */
  public static String sPathOoTransformersClasses = "classes/";
  
  /** The full classname of the OoTransformer effectively used. */
  protected String fSubTransformerClassName = "com.velvevo.s.co.transform.oo.impl.TransformerExport";

  /**
   * Created on first use by xGetSubTransformer and shared by all the delegating methods.
   */
  protected IHTransformer fSubTransformer = null;

  /**
   * Flat list of alternating name and value entries, always appended and read in pairs.
   */
  protected List fSubTransformerProps = null;
  
  /*==================================================================================================================*/
  
  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    try{
      // A directory source is replaced by the file of the same name inside it, e.g. "out/doc"
      // becomes "out/doc/doc".
      if( pSrc instanceof File && ((File)pSrc).isDirectory()) pSrc = new File((File)pSrc, ((File)pSrc).getName());
      xGetSubTransformer().hTransform(pSrc, pRes, pParams);
    } catch (Exception e) {
      throw (Exception) LogMgr.addMessage(e, "Echec \u00e0 la transformation d'une ressource (OpenDocument).");
    }
  }

  @Override
  public boolean hIsSrcAllowed(Class pOptionalSrcClass, HTransformParams pParams) {
    // A failure to build the sub-transformer is logged and answered as "not allowed" instead of
    // being thrown.
    try {
      return xGetSubTransformer().hIsSrcAllowed(pOptionalSrcClass, pParams);
    } catch (Exception e) {
      LogMgr.publishException(e);
      return false;
    }
  }

  @Override
  public boolean hIsResAllowed(Class pOptionalResClass, HTransformParams pParams) {
      try {
        return xGetSubTransformer().hIsResAllowed(pOptionalResClass, pParams);
      } catch (Exception e) {
        LogMgr.publishException(e);
        return false;
      }
  }

  @Override
  public String hGetMimeType(HTransformParams pParams) throws Exception {
      return xGetSubTransformer().hGetMimeType(pParams);
  }

  @Override
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
      return xGetSubTransformer().hGetFileExtension(pParams);
  }
  
  /**
   * Properties are passed on only when the instance is created, so wSetProperty calls made after
   * the first use never reach it.
   */
  protected synchronized IHTransformer xGetSubTransformer() throws Exception {
    if (fSubTransformer == null) {
      try {
        fSubTransformer = (IHTransformer) getOoClassLoader().loadClass(fSubTransformerClassName).newInstance();
        fSubTransformer.wSetCode(hGetCode());
        if (fSubTransformerProps != null) {
          for (int i = 0; i < fSubTransformerProps.size(); i += 2) {
            fSubTransformer.wSetProperty((String)fSubTransformerProps.get(i), (String)fSubTransformerProps.get(i+1));
          }
        }
      } catch (Exception e) {
        throw (Exception) LogMgr.addMessage(e, "Echec \u00e0 la recherche de l'application traitant les fichiers openDocument.");
      }
    }
    return fSubTransformer;
  }
  
  protected static String sOoVersion = null;
  protected static final boolean ISMAC;
  protected static final boolean ISWIN;
  static {
    final String os = System.getProperty("os.name").toLowerCase();
    ISMAC = os.startsWith("mac os x");
    ISWIN = os.startsWith("windows");
  }
  
  public static synchronized String getOoVersion() {
    if (sOoVersion == null) {
      try {
        // The configured URL wins; otherwise the folder found by OoFinder is used. Windows
        // installs keep version data in version.ini, others in versionrc.
        URL program = (sOoProgramFolderUrl != null) ? new URL(sOoProgramFolderUrl) : new File(OoFinder.getPath()).toURL();
        URL version;
        if (ISWIN) {
          version = new URL(program, "version.ini");
        } else {
          version = new URL(program, "versionrc"); 
        }
        
        String ver = null;
        String buildid = null;
        InputStream in = version.openStream();
        try {
          BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
          String line = r.readLine();
          while (line != null) {
            // If a key appears more than once, the last line wins.
            if (line.startsWith("OOOBaseVersion=")) {
              ver = line.substring("OOOBaseVersion=".length());
            }
            if (line.startsWith("buildid=")) {
              buildid = line.substring("buildid=".length());
            }
            line = r.readLine();
          }
        } finally {
          in.close();
        }
        // Two known build ids map to fixed versions. Otherwise OOOBaseVersion is used, and if that
        // key is absent, the field stays null and the file is read again on the next call.
        if(buildid != null){
          if (
                  buildid.equals("680m5(Build:9011)")
          ) {
              sOoVersion = "2.0.2";
          } else if(
                  buildid.equals("680m1(Build:8990)")
          ){
              sOoVersion = "2.0.1";
          } else {
              sOoVersion = ver;
          }
        } else {
            sOoVersion = "?";
        }
      } catch (Exception e) { 
        LogMgr.publishException(e);
        // "?" is cached, so a failed lookup is not retried.
        sOoVersion = "?";
      }
    }
    return sOoVersion;
  }
  
  public static Integer getOoVersionMaj() throws Exception{
    String ver = HTransformerOo.getOoVersion();
    // The major number comes before the first dot, e.g. "3.1.0" gives 3; "?" or any non-numeric
    // prefix gives 0.
    String[] splitVer = ver.split("[.]");
    try{
      return Integer.parseInt(splitVer[0]);
    }catch (Exception e) {
      LogMgr.publishException(e);
      return 0;
    }
  }
  
  static synchronized ClassLoader getOoClassLoader() throws Exception {
    if (sOoClassLoader != null) return sOoClassLoader;
    
    // Some servers are run by OO JRE : the OO program files are in the program classpath and the OoTransformers
    // classes too. In this case no necessary to load files.
    boolean needLoadUno = true;
    final String strBootstrap = "com.sun.star.comp.helper.Bootstrap";
    try {
       // Each probe uses this class's own loader; a class found here means no extra jar is needed
       // for that part.
       Class.forName(strBootstrap);
      needLoadUno = false;
      if (sTraceOoClassloader.isEnabled()) sTraceOoClassloader.publishDebug("OO init : no sub-classloader needed for Uno.");
      
    } catch (Exception e) {
      // NOP
    }
    
    boolean needLoadScen = true;
    final String strScenImpl = "com.velvevo.s.co.transform.oo.impl.OoConnectionPool";
    try {
       Class.forName(strScenImpl);
      needLoadScen = false;
      if (sTraceOoClassloader.isEnabled()) sTraceOoClassloader.publishDebug("OO init : no sub-classloader needed for scenari impl.");
    } catch (Exception e) {
      // NOP
    }
    
    // In this case the loader is still built below, with only the UNO jars.
    if(!needLoadScen && needLoadUno){
      // scen classes available without uno !
      LogMgr.publishException("Oo class loader config will not work : "
                             +"Scenari classes already defined in classLoader without Uno classes.",ILogMsg.LogType.Error);
    }
    
      
    // If Uno and ScenOo classes available : nothing to do => the context or main application classloader is ok
    // (please config OO UNO in main server classloader (with OO UNO classes))
    if (!needLoadScen && !needLoadUno) {
      try {
        // When both are visible, the context loader is reused. If access to it is denied, this
        // class's loader is used instead.
        sOoClassLoader = Thread.currentThread().getContextClassLoader();
      } catch (SecurityException e) {      
       sOoClassLoader = HTransformer.class.getClassLoader();
      }
      return sOoClassLoader;
    }
      
      
    // Si Uno ou Classes scenari indisponible : on charge en URLClassLoader, fils du contexte
    URL[] urls = new URL[(needLoadScen ? 1 : 0)+ (needLoadUno ?  8 : 0)];
    int n = 0;
    if (needLoadScen) {
      // Load OO-impl
      urls[n++]= HTransformerOo.class.getResource(sPathOoTransformersClasses);
    }
    
    if (needLoadUno) {
      // Load OoBase-code
      URL ooProgram = (sOoProgramFolderUrl != null) ? new URL(sOoProgramFolderUrl) : new File(OoFinder.getPath()).toURL();
      String dirUre, dirBasis;
      // Jar folders are relative to the program folder and differ between Windows and other
      // installs.
      if (ISWIN) {
        dirUre = "../URE/java";
        dirBasis = "../Basis/program/classes";
      } else {
        dirUre = "../basis-link/ure-link/share/java";
        dirBasis = "../basis-link/program/classes";
      }
      
      urls[n++] = new URL(ooProgram, dirUre+"/jurt.jar");
      urls[n++] = new URL(ooProgram, dirUre+"/ridl.jar");
      urls[n++] = new URL(ooProgram, dirBasis+ "/unoil.jar");
      urls[n++] = new URL(ooProgram, dirUre+ "/juh.jar");
      
      // The same jars are also listed under program/classes, so either install layout can supply
      // them.
      urls[n++] = new URL(ooProgram, "classes/jurt.jar");
      urls[n++] = new URL(ooProgram, "classes/ridl.jar");
      urls[n++] = new URL(ooProgram, "classes/unoil.jar");
      urls[n++] = new URL(ooProgram, "classes/juh.jar");
    }
    
    // The new loader is a child of the context loader, so application classes stay visible to it.
    ClassLoader parent = null;
    try {
      parent = Thread.currentThread().getContextClassLoader();
    }catch(SecurityException e){
      // No access to the context classloader : no parent
    }
    if( parent != null ){
      sOoClassLoader = new URLClassLoader(urls, parent);      
    } else {
      sOoClassLoader = new URLClassLoader(urls);
    }
    
    try {
        // Bootstrap is loaded eagerly to prove the jars work. On failure the field is reset, so
        // the next call rebuilds the loader.
        sOoClassLoader.loadClass(strBootstrap);
    } catch (Exception e) {
      sOoClassLoader = null;
      throw (Exception) LogMgr.addMessage(e,  "Load '"+strBootstrap+"' failed in jars : "+Arrays.toString(urls));
    }
    if (sTraceOoClassloader.isEnabled()) sTraceOoClassloader.publishDebug("OO init : classloader instantiated with urls : "+Arrays.toString(urls));
    
    return sOoClassLoader;
  }
  
  /*==================================================================================================================*
   *                                                                                                                  *
   * Test methods                                                                                                     *
   *                                                                                                                  *
   *==================================================================================================================*/
  public static void main(String[] pParams) {
    // Arguments are source, result and filter name; the JVM always exits at the end.
    try {
      HTransformerOo ooTrsf = new HTransformerOo();
      ooTrsf.wSetCode("od2x");
      ooTrsf.wSetProperty("ooTransformerClassName", "com.velvevo.s.co.transform.oo.impl.TransformerExport");
      ooTrsf.wSetProperty("filterName", pParams[2]);
      ooTrsf.hTransform(new File(pParams[0]), new File(pParams[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x", "UTF-8"));
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      System.exit(0);
    }
  }
  
  @Override
  public void wSetProperty(String pName, String pVal) {
    // This name selects the sub-transformer class. Every other property is queued and handed to
    // that instance when it is created.
    if (pName.equals("ooTransformerClassName")) {
      fSubTransformerClassName = pVal;
    } else {
      if (fSubTransformerProps == null) fSubTransformerProps = new ArrayList();
      fSubTransformerProps.add(pName);
      fSubTransformerProps.add(pVal);
    }
  }
}
