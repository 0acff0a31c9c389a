/*
 * Caches compiled XSLT Templates by URI, compiling each stylesheet file the first time it is asked
 * for and keeping it in a map keyed by that URI. hGetTemplate looks in the map and calls
 * xCreateTemplate on a miss. When update checking is on, it drops and recompiles an entry whose
 * file's modification time differs from the one recorded at compile time. Files resolve against an
 * optional root directory, and a TransformerFactory is created on first compilation if none was
 * set. The setters should be called before templates are requested, because cached entries keep
 * the file they were first resolved to.
 */
package com.velvevo.s.fw.util.xsl;

import eu.velvevo.fw.log.LogMgr;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

public class HPoolTemplatesXsl {

    protected String                  fPoolCode     = null;
    protected File                    fRootUrl      = null;
    protected boolean                 fCheckUpdt    = false;
    protected TransformerFactory      fFactory      = null;
    protected Map                     fMap          = new Hashtable();

    public HPoolTemplatesXsl(String pPoolCode) {
        fPoolCode = pPoolCode;
    }

    public Templates hGetTemplate(String pUri) throws Exception {
        XTemplateHandler template = (XTemplateHandler) fMap.get(pUri);
        if (template == null) {
            template = xCreateTemplate(pUri);
        } else {
            // File.lastModified returns 0 for a file that no longer exists, so a deleted
            // stylesheet also counts as changed, and the recompile then throws because the file is
            // missing.
            if (fCheckUpdt && template.fFile.lastModified() != template.fLastUpdates) {
                fMap.remove(pUri);
                template = xCreateTemplate(pUri);
            }
        }
        return (template != null) ? template.fTemplate : null;
    }

    public void hSetCheckUpdates(boolean pCheck) {
        fCheckUpdt = pCheck;
    }

    public void hSetFactoryXsl(TransformerFactory pFactory) {
        fFactory = pFactory;
    }

    public void hSetRootUrl(String pPath) {
        fRootUrl = new File(pPath);
    }

    /**
     * Synchronized, and the map is checked again inside the lock, so concurrent misses on one URI
     * compile it once; later callers get the stored handler.
     */
    public synchronized XTemplateHandler xCreateTemplate(String pUri) throws Exception {
        XTemplateHandler template = (XTemplateHandler) fMap.get(pUri);
        
        if (template != null) return template;
        
        File file = xGetFile(pUri);
        if (!file.isFile())
            throw new Exception("Le fichier '" + file.getAbsolutePath() + "' construit à partir de l'Uri '" + pUri + "' dans le pool de template Xsl '" + fPoolCode + "' est introuvable.");
        try {
            template = new XTemplateHandler();
            template.fFile = file;
            // The timestamp is taken before parsing, so an edit made while compiling still differs
            // on the next checked lookup and triggers another compile.
            template.fLastUpdates = file.lastModified();
            // The default factory is created only when no factory was set through hSetFactoryXsl,
            // and is then kept for later compilations.
            if (fFactory == null) fFactory = TransformerFactory.newInstance();
            StreamSource source = new StreamSource(file);
            template.fTemplate = fFactory.newTemplates(source);
            // The handler goes into the map only after newTemplates succeeds, so a failed compile
            // leaves no entry and the next request tries again.
            fMap.put(pUri, template);
            return template;
        } catch (Exception e) {
            template = null;
            throw (Exception) LogMgr.addMessage(e, "La compilation du template Xsl d'Uri '" + pUri + "' issu du fichier '" + file.getAbsolutePath() + "' dans le pool de code '" + fPoolCode
                    + "' a échoué.");
        }
    }

    public File xGetFile(String pUri) {
        // With a root set, the URI is taken relative to it: root "C:/temp/" and URI "a.xsl" give
        // C:/temp/a.xsl; without one, it is relative to the working directory.
        return fRootUrl != null ? new File(fRootUrl, pUri) : new File(pUri);
    }

    /**
     * Holds one compiled stylesheet together with the file it came from and that file's
     * modification time at compile time, for the staleness check in hGetTemplate.
     */
    class XTemplateHandler {
        protected File        fFile         = null;
        protected long      fLastUpdates  = 0;
        protected Templates fTemplate     = null;
    }
}
