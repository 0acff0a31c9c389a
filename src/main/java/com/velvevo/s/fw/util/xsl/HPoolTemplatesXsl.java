/*
 * Caches compiled XSLT Templates in a Hashtable keyed by a path string, which is resolved against
 * an optional root directory. hGetTemplate serves the cached entry and calls xCreateTemplate on a
 * miss. When update checking is on, it also recompiles any entry whose file modification time
 * differs from the time recorded at compile time. xCreateTemplate is synchronized, compiles only
 * regular files and creates a default TransformerFactory on first use unless one was set. Changing
 * the root or the factory affects only later compilations; entries already cached keep their
 * Templates.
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

  protected String                 fPoolCode    = null;
  protected File                   fRootUrl     = null;
  protected boolean                fCheckUpdt   = false;
  protected TransformerFactory     fFactory     = null;
  protected Map                    fMap         = new Hashtable();

  public HPoolTemplatesXsl(String pPoolCode) {
    fPoolCode = pPoolCode;
  }

  public Templates hGetTemplate(String idx) throws Exception {
    XTemplateHandler lTemplateHandler = (XTemplateHandler) fMap.get(idx);
    if (lTemplateHandler == null) {
      lTemplateHandler = xCreateTemplate(idx);
    } else {
      // Any difference in the timestamp, earlier or later, counts as a change. A deleted file
      // reports 0, so its entry is removed and xCreateTemplate then throws the not-found
      // exception.
      if (fCheckUpdt && lTemplateHandler.fFile.lastModified() != lTemplateHandler.fLastUpdates) { // controle des dates
        fMap.remove(idx);
        lTemplateHandler = xCreateTemplate(idx);
      }
    }
    return lTemplateHandler != null ? lTemplateHandler.fTemplate : null;
  }

  public void hSetCheckUpdates(boolean pCheckUpdts) {
    fCheckUpdt = pCheckUpdts;
  }

  public void hSetFactoryXsl(TransformerFactory pFactory) {
    fFactory = pFactory;
  }

  public void hSetRootUrl(String pPipeRoot) {
    fRootUrl = new File(pPipeRoot);
  }

  public synchronized XTemplateHandler xCreateTemplate(String idx) throws Exception {
    XTemplateHandler lTemplateHandler = (XTemplateHandler) fMap.get(idx);
    // Checked again under the lock so that two threads missing on the same key compile it once;
    // the second thread gets the handler stored by the first.
    if (lTemplateHandler != null) { return lTemplateHandler; }
    File lFile = xGetFile(idx);
    if (lFile.isFile()) {
      try {
        lTemplateHandler = new XTemplateHandler();
        lTemplateHandler.fFile = lFile;
        lTemplateHandler.fLastUpdates = lFile.lastModified();
        // Created lazily and kept in fFactory, so every later compilation reuses the same factory.
        if (fFactory == null) {
          fFactory = TransformerFactory.newInstance();
        }
        StreamSource ss = new StreamSource(lFile);
        lTemplateHandler.fTemplate = fFactory.newTemplates(ss);
        fMap.put(idx, lTemplateHandler);
        return lTemplateHandler;
      } catch (Exception e) {
        // On a compilation failure nothing is cached; the exception, with a message naming the
        // key, the file and the pool, goes through HLogMgr.hAddMessage, and its result is thrown.
        throw (Exception) HLogMgr.hAddMessage(e, "La compilation du template Xsl d'Uri '" + idx + "' issu du fichier '" + lFile.getAbsolutePath() + "' dans le pool de code '" + fPoolCode + "' a échoué.");
      }
    } else
      throw new Exception("Le fichier '" + lFile.getAbsolutePath() + "' construit à partir de l'Uri '" + idx + "' dans le pool de template Xsl '" + fPoolCode + "' est introuvable.");
  }

  public File xGetFile(String idx) {
    // Without a root, idx is resolved as given, so a relative key is taken against the process
    // working directory.
    return (fRootUrl != null) ? new File(fRootUrl, idx) : new File(idx);
  }

  class XTemplateHandler {
    protected File      fFile        = null;
    protected long      fLastUpdates = 0;
    protected Templates fTemplate    = null;
  }
}
