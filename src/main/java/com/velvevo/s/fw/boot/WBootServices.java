/*
 * Starts boot classes by reflection: each named class is loaded, instantiated with its no-argument
 * constructor, and its public no-argument hBoot method is invoked. wReadBootListFromFile turns a
 * text file into the list of class names, one per line, that wBootLauncher runs in order.
 * wBootClass boots a single class and publishes failures through HLogMgr instead of throwing them.
 */
package com.velvevo.s.fw.boot;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.properties.HTextFileReader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

public abstract class WBootServices {  
  
  public static final void wBootClass(String pClassName) {

    Class classe = null;
    String nomMethode = "hBoot";
    Class[] parametresMethodeClasse = new Class[0];
    Object[] parametresMethode = new Object[0];
    Method method = null;
    try {
      classe = Class.forName(pClassName);
      // getMethod finds only public methods, including inherited ones.
      method = classe.getMethod(nomMethode, parametresMethodeClasse);
      }
    catch (Exception e) {
      HLogMgr.hPublishException(e, "Boot class '" + pClassName + "' with method " + nomMethode + " is missing");
      }
    try {
      
      method.invoke(classe.newInstance(), parametresMethode);
      }
    catch (InvocationTargetException e) {
      HLogMgr.hAddMessage(e.getTargetException(), "Exception occured in " + nomMethode + " method in class '" + pClassName + "'.");
      HLogMgr.hPublishException(e.getTargetException());
      }
    catch (Exception e) {
      HLogMgr.hPublishException(e);
      };    
    }
    
  public static final void wBootLauncher(String[] argumentLine) throws Throwable {

    Class classe = null;
    String nomMethode = "hBoot";
    Class[] parametresMethodeClasse = new Class[0];
    Object[] parametresMethode = new Object[0];
    Method m = null;

    // On exécute les boot classes
    for (int i = 0; i < argumentLine.length; i++) {
      try {
        classe = Class.forName(argumentLine[i]);
        m = classe.getMethod(nomMethode, parametresMethodeClasse);
        }
      catch (Exception e) {
        HLogMgr.hPublishException(e, "Boot class '" + argumentLine[i] + "' with method hBoot not found");
        // Stops at the first class or hBoot method that cannot be found, so names after it are
        // never booted.
        return;
        }
      try {
        // Only exceptions thrown by hBoot itself are caught here, and the loop then goes on;
        // instantiation or access errors propagate to the caller.
        m.invoke(classe.newInstance(), parametresMethode);
        }
      catch (InvocationTargetException e) {
        HLogMgr.hPublishException(e.getTargetException(), "Exception occured in " + nomMethode + " method in class '" + argumentLine[i] + "'");
        };
      }
    }
    
  public static final String[] wReadBootListFromFile(String pFichierNames) throws Throwable {
    Vector namesVector = new Vector();
    HTextFileReader fichier = null;
    try {
      fichier = new HTextFileReader(pFichierNames, "Boot list");
      String val = null;
      // Each line becomes one name unchanged, with no trimming, and file order is kept.
      while ((val = fichier.hReadLine()) != null) {    //  On lit les noms du fichier
        namesVector.addElement(val);
        }
      fichier.hClose();
      }
    catch (Throwable e) {
      // Read failures are logged with the file name and rethrown.
      HLogMgr.hAddMessage(e, "The file with the boot list '" + pFichierNames + "' can't be loaded");
      throw e;
      }
    // An empty file yields an empty array.
    String[] names = new String[namesVector.size()];
    namesVector.copyInto(names);
    return names;
    }
  }
