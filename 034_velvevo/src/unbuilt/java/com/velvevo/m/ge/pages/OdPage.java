/*
 * Produces a zip archive from an XML description read by SAX, through `XOdContentHandler`, which
 * fills an `OdFile` element by element. An `od` element starts the file, either from a source or
 * empty. `folder`, `file` and `includeOd` elements add entries to it, and the closing `od` tag
 * exports the result into the zip stream. A `file` entry comes either from a resolved source or
 * from the output of the nearest agent that produces a result. `xGetContentHandler` keeps the
 * handler it creates in a field, so that `producePage` can close its `OdFile` once the base class
 * has finished, even on failure.
 */
package com.velvevo.m.ge.pages;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.agent.pages.HDialogPages;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.s.co.odstorage.OdFile;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.externes.HSourceOneShot;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HBufferStream;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.ZipOutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OdPage extends ZipPage {
	
  /**
   * Handler created by the last xGetContentHandler call; null until then, in which case
   * producePage has nothing to close.
   */
  protected XOdContentHandler fOdContentHandler;
	
  /**
   * La balise "includeOd" intègre un fichier OdFile avec une procédure init du OdFile
   * 
   * L'attribut "removeSettings" choisit ou non de supprimer le fichier de parametres.
   *
   */
  
  protected static class XOdContentHandler extends DefaultHandler {
  	/**
  	 * Built empty here and filled by the od, folder, file and includeOd elements in document
  	 * order.
  	 */
  	protected OdFile fOdFile;
  	protected ZipOutputStream fOutput;
  	protected HDialogPages fDialog;
  	private final OdPage fOdPage;

  	public XOdContentHandler(OdPage pOdPage, HDialogPages pDialogPage, ZipOutputStream pOutput){
  	  fOdPage = pOdPage;
  		fOdFile = new OdFile();
  		fOutput = pOutput;
  		fDialog = pDialogPage;
  	}
  	
  	@Override
  	public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
  		// The file is exported only when its od element closes, so every child element must
  		// already have added its entry.
  		if (pLocalName == "od"){
  			try {
  				fOdFile.export(fOutput);
  			} catch (Exception e) {
  	      // Wraps any export failure in a SAXException that is passed through HLogMgr.hAddMessage
  	      // with the cause's message, so the parser stops with a logged error.
  	      throw (SAXException)HLogMgr.hAddMessage(new SAXException(e), HLogMgr.hGetMessage(e)); 
  			}
  		}
  	}
  	
  	@Override
  	public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
  		try {
  			if (pLocalName == "od"){
  				// With fromSrc the archive starts from an existing file resolved through the
  				// generator; without it an empty file of the given mime type is started.
  				String vUrlSrc = pAttributes.getValue("fromSrc");
  				if (vUrlSrc != null) {
            IGenerator.IXxxUri vXxxUri = fOdPage.fGenerator.resolveXxxPath(vUrlSrc, fDialog, fDialog.hGetAgent());
            IHSource vSrc = fOdPage.fGenerator.getSourceFromXxxUri(vXxxUri, fDialog);
  					fOdFile.initFromOdFile(vSrc);
  				} else {
  					String vMime= pAttributes.getValue("mime");
  					fOdFile.initEmptyFile(vMime);
  				}
  			} else if (pLocalName == "folder"){
  				String vName = pAttributes.getValue("pathInZip");
  				String vMime= pAttributes.getValue("mime");
  				fOdFile.addEmptyFolder(vName, vMime);
  			} else if (pLocalName == "file"){
  				String vUrlSrc = pAttributes.getValue("src");
  				String vName = pAttributes.getValue("pathInZip");
  				String vMime= pAttributes.getValue("mime");
  				// A static src is resolved through the generator; without src the entry's content
  				// is produced on the fly from an agent's result.
  				if (vUrlSrc != null) {
            IGenerator.IXxxUri vXxxUri = fOdPage.fGenerator.resolveXxxPath(vUrlSrc, fDialog, fDialog.hGetAgent());
            IHSource vSrc = fOdPage.fGenerator.getSourceFromXxxUri(vXxxUri, fDialog);
  					fOdFile.addFileOrFolder(vName, vSrc, vMime);
  				} else {
  				  // Cas dynamique
            String vPathAgent = pAttributes.getValue("agent");
            String vPathDialog = pAttributes.getValue("dialog");
            // The dialog attribute moves relative to the current dialog; when it is absent or
            // hGoTo finds nothing, the current dialog is used.
            IHDialog vDialog = vPathDialog != null ? fDialog.hGoTo(vPathDialog) : fDialog;
            if (vDialog == null){
              vDialog = fDialog;
            }
            // Without an agent attribute the dialog must be an IWADialog, since its agent is read
            // through that cast.
            IWAgent vAgent = vPathAgent != null ? fDialog.hGetAgent().hGetAgentParRef(vPathAgent) : ((IWADialog)vDialog).hGetAgent();
            // Remonte jusqu'au premier agent produisant un résultat.
            while ((vAgent != null) && !(vAgent instanceof IWAgentAvecResultat)){
              vAgent = vAgent.hGetAgentPere();
            }
            // When no agent up the chain produces a result, the file element adds nothing to the
            // archive.
            if (vAgent != null) {
              String vEncoding = pAttributes.getValue("encoding");
              // A missing or empty encoding falls back to UTF-8.
              if ((vEncoding == null) || (vEncoding.length() == 0)) vEncoding = "UTF-8";
              HBufferStream vBuf = new HBufferStream();
              Writer vWriter = new OutputStreamWriter(vBuf,vEncoding);
              DynamicInclWriter vDynWriter = new DynamicInclWriter(vWriter, vDialog);
              fOdPage.fGenerator.wAddInclResolver(vDynWriter);
              // The wrapping writer is used only if the generator registered at least one resolver
              // on it; otherwise the result goes straight to the buffer.
              if (vDynWriter.countResolvers() > 0) vWriter = vDynWriter;
              ((IWAgentAvecResultat)vAgent).hGetResultat(vDialog, pAttributes.getValue("arguments")).hWriteValue(vWriter);
              // Closing flushes the encoded text into vBuf, which must happen before its input
              // stream is read on the next line.
              vWriter.close();
              fOdFile.addFile(vName, new HSourceOneShot(vBuf.hGetInputStream(true)));
            }
  				}
  			} else if (pLocalName == "includeOd"){
  				String vUrlSrc = pAttributes.getValue("src");
  				String vName = pAttributes.getValue("pathInZip");
  				// new Boolean(String) is true only for "true" in any case, so a missing or other
  				// value keeps the settings file.
  				Boolean vSettings=new Boolean(pAttributes.getValue("removeSettings"));
          IGenerator.IXxxUri vXxxUri = fOdPage.fGenerator.resolveXxxPath(vUrlSrc, fDialog, fDialog.hGetAgent());
          IHSource vSrc = fOdPage.fGenerator.getSourceFromXxxUri(vXxxUri, fDialog);
  				fOdFile.includeOd(vName, vSrc, vSettings);
  			}
  		} catch (Exception e) {
        throw (SAXException)HLogMgr.hAddMessage(new SAXException(e), HLogMgr.hGetMessage(e)); 
  		}
  	}
  	
  	/**
  	 * Releases the OdFile; called by OdPage.producePage after the page has been produced.
  	 */
  	public void close() throws Exception {
  		fOdFile.close();
  	}
  }
  
  
  
  @Override
  public void producePage(IWADialogExport pDialogPage) throws Exception {
    try{
      super.producePage(pDialogPage);
    } finally {
      // Runs even when production throws, so the OdFile built during parsing is always closed if a
      // handler was created.
      if (fOdContentHandler != null) fOdContentHandler.close();
    }
  }


  @Override
  protected ContentHandler xGetContentHandler(HDialogPages pDialogPage, ZipOutputStream pZipOutputStream) {
    // Each call replaces the stored handler, so only the one from the latest call is closed by
    // producePage.
    fOdContentHandler = new XOdContentHandler(this, pDialogPage, pZipOutputStream);
    return fOdContentHandler;
  }	
}
