/*
 * Caches compiled XSLT Templates by URI string, each compiled from a file found under an optional
 * root directory. hGetTemplate reads the map first and compiles only on a miss. When update checks
 * are on, it also recompiles when the file's modification time differs from the time recorded at
 * compile. Compilation runs in the synchronized xCreateTemplate, which checks the map again before
 * reading the file. The factory is created on the first compile unless set earlier, and cached
 * entries keep the file they were resolved to.
 */
package com.velvevo.s.fw.util.xsl;

import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

public class HPoolTemplatesXsl {

  protected String fPoolCode = null;
  protected File fRootUrl = null;
  protected boolean fCheckUpdt = false;
  protected TransformerFactory fFactory = null;
  /**
   * Maps each URI to its handler; an entry is stored only after a successful compile and is
   * replaced when a change is detected.
   */
  protected Map fMap = new Hashtable();

  /**
   * Ties a compiled template to its source file and that file's modification time at compile,
   * which hGetTemplate compares against.
   */
  class XTemplateHandler {
    protected File fFile = null;
    protected long fLastUpdates = 0;
    protected Templates fTemplate = null;
  }

  public HPoolTemplatesXsl(String pPoolCode) {
    fPoolCode = pPoolCode;
  }

  public Templates hGetTemplate(String pUri) throws Exception {
    XTemplateHandler vHandler = (XTemplateHandler) fMap.get(pUri);
    if (vHandler == null) {
      vHandler = xCreateTemplate(pUri);
    } else {
      if (fCheckUpdt) {
        // Any difference, earlier or later, triggers recompilation; a deleted file reports 0, so
        // it differs and the rebuild then throws not-found.
        if (vHandler.fFile.lastModified() != vHandler.fLastUpdates) {
          // Removal is required because xCreateTemplate returns any mapped entry unchanged.
          fMap.remove(pUri);
          vHandler = xCreateTemplate(pUri);
        }
      }
    }
    return (vHandler != null ? vHandler.fTemplate : null);
  }

  public void hSetCheckUpdates(boolean pCheck) {
    fCheckUpdt = pCheck;
  }

  public void hSetFactoryXsl(TransformerFactory pFactory) {
    fFactory = pFactory;
  }

  public void hSetRootUrl(String pRootUrl) {
    fRootUrl = new File(pRootUrl);
  }

  public synchronized XTemplateHandler xCreateTemplate(String pUri) throws Exception {
    // A URI compiled by another caller while this one waited for the lock is reused, not compiled
    // twice.
    XTemplateHandler vHandler = (XTemplateHandler) fMap.get(pUri);
    if (vHandler != null) {
      return vHandler;
    } else {
      File vFile = xGetFile(pUri);
      if (vFile.isFile()) {
        try {
          vHandler = new XTemplateHandler();
          vHandler.fFile = vFile;
          // The time is read before compiling, so an edit made during compilation is seen on the
          // next check.
          vHandler.fLastUpdates = vFile.lastModified();
          if (fFactory == null) {
            fFactory = TransformerFactory.newInstance();
          }
          StreamSource vSource = new StreamSource(vFile);
          vHandler.fTemplate = fFactory.newTemplates(vSource);
          fMap.put(pUri, vHandler);
          return vHandler;
        } catch (Exception e) {
          // The failure is rethrown with the URI, file path and pool code added; nothing is
          // stored, so the next call tries again.
          Exception oEx= null;
          oEx=(Exception) HLogMgr.hAddMessage(
                  e,
                  "La compilation du template Xsl d'Uri '"
                      + pUri
                      + "' issu du fichier '"
                      + vFile.getAbsolutePath()
                      + "' dans le pool de code '"
                      + fPoolCode
                      + "' a échoué.");
          throw oEx;
        }
      } else {
        throw new Exception(
            "Le fichier '"
                + vFile.getAbsolutePath()
                + "' construit à partir de l'Uri '"
                + pUri
                + "' dans le pool de template Xsl '"
                + fPoolCode
                + "' est introuvable.");
      }
    }
  }

  public File xGetFile(String pUri) {
    // With no root set, a relative URI resolves against the working directory.
    return (fRootUrl != null ? new File(fRootUrl, pUri) : new File(pUri));
  }
}
