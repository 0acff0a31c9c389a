/*
 * Builds an OpenDocument zip page by letting a SAX description drive an OdFile. xGetContentHandler
 * creates the handler that ZipPage's parsing feeds, and keeps it so producePage can release it
 * afterwards. Start tags set up the document, add folders, copy sources, render agent results or
 * merge another document into the OdFile. The closing od tag exports the assembled file into the
 * destination ZipOutputStream. The OdFile is created with the handler and closed in producePage's
 * finally block, whether or not production failed.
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

/**
 * Page construisant un fichier de type OpenDocument.
 */
public class OdPage extends ZipPage {

   /**
    * Handler from the last xGetContentHandler call; it stays null until that call, in which case
    * producePage has nothing to close.
    */
   protected XOdContentHandler fOdContentHandler;

	/**
	 * @see com.velvevo.m.ge.pages.ZipPage#producePage(com.velvevo.m.ge.agent.IWADialogExport)
	 */
	@Override
	public void producePage(IWADialogExport pDialog) throws Exception {
		try {
			super.producePage(pDialog);
		} finally {
			// Runs even when super.producePage throws, so the OdFile held by the handler is closed
			// on every path; the null check covers a production that failed before any handler was
			// created.
			if(fOdContentHandler!=null) fOdContentHandler.close();
		}
	}

	/**
	 * Construit le resultat via l'algo fourni dans le fichier .xml correspondant
	 */
	protected ContentHandler xGetContentHandler(final HDialogPages pDialog, ZipOutputStream pDestStream) {
	   // Kept in the field so producePage can close its OdFile after parsing; each call replaces
	   // the previous handler.
	   fOdContentHandler = new XOdContentHandler(pDialog, pDestStream);
      return fOdContentHandler;
	}
	
	/**
	 * SAX handler that gathers entries into one OdFile and writes it out when the od element ends.
	 */
	protected class XOdContentHandler extends DefaultHandler{
	  protected OdFile fOdFile;
	  protected ZipOutputStream fOutput;
	  protected HDialogPages fDialog;

     public XOdContentHandler(final HDialogPages pDialog, final ZipOutputStream pDestStream) {
        super();
        fOdFile = new OdFile();
        fOutput = pDestStream;
        fDialog = pDialog;
     }

      /**
       * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
       */
      public void endElement(String uri, String localName, String name) throws SAXException {
          // Export happens only at the end of the od element, after every nested folder and file
          // has been added; a failure is rethrown as a SAXException carrying the logged message,
          // so the parser stops.
          if (localName == "od") {
             try {
               fOdFile.export(fOutput);
            } catch (Exception e) {
               throw (SAXException) HLogMgr.hAddMessage(new SAXException(e),HLogMgr.hGetMessage(e));
            } 
         }
      }
      
      /**
       * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
       */
      public void startElement(final String pUri, final String pLocal, final String pName, final Attributes pAtt)
            throws SAXException {
         try {
            // The od element initialises the document, either as a copy of the source named by
            // fromSrc (resolved by the generator against the dialog and its agent) or as an empty
            // file of the given mime type.
            if (pLocal == "od") {
               String fromSrc = pAtt.getValue("fromSrc");
               if (fromSrc != null) {
                  IGenerator.IXxxUri xxxUri = fGenerator.resolveXxxPath(fromSrc, fDialog, fDialog.hGetAgent());
                  IHSource source = fGenerator.getSourceFromXxxUri(xxxUri, fDialog);
                  fOdFile.initFromOdFile(source);
               } else {
                  String mime = pAtt.getValue("mime");
                  fOdFile.initEmptyFile(mime);
               }
            } else if (pLocal == "folder") {
               String pathInZip = pAtt.getValue("pathInZip");
               String mime = pAtt.getValue("mime");
               fOdFile.addEmptyFolder(pathInZip, mime);
            } else if (pLocal == "file") {
               String srcFile= pAtt.getValue("src");
               String pathInZip = pAtt.getValue("pathInZip");
               String mime = pAtt.getValue("mime");
               // With src the resource is copied as is; without it the entry's content is produced
               // from an agent's result.
               if (srcFile != null) {
                  IGenerator.IXxxUri xxxUri = fGenerator.resolveXxxPath(srcFile, fDialog, fDialog.hGetAgent());
                  IHSource source = fGenerator.getSourceFromXxxUri(xxxUri, fDialog);
                  fOdFile.addFileOrFolder(pathInZip, source, mime);
               } else { // écriture du fichier ainsi configuré
                  String agentUrn = pAtt.getValue("agent");
                  String dialogUrn = pAtt.getValue("dialog");
                  // A dialog URN that does not resolve falls back to the page's own dialog rather
                  // than failing.
                  IHDialog dialog = dialogUrn != null ? fDialog.hGoTo(dialogUrn) : fDialog;
                  if (dialog == null) {
                     dialog = fDialog;
                  }
                  // The agent is looked up by agentUrn through the page dialog's agent; otherwise
                  // it comes from the chosen dialog, which must then be an IWADialog.
                  IWAgent agent = agentUrn != null ? fDialog.hGetAgent().hGetAgentParRef(agentUrn) : ((IWADialog) dialog).hGetAgent();
                  // on boucle de l'agent jusqu'à trouver un agent avec résultat
                  for (; agent != null && !(agent instanceof IWAgentAvecResultat); agent = agent.hGetAgentPere()) {
                  }
                  // No agent in the parent chain can give a result, so the file element adds
                  // nothing.
                  if (agent != null) {
                     String encoding = pAtt.getValue("encoding");
                     // A missing or empty encoding attribute defaults to UTF-8.
                     if (encoding == null || encoding.length() == 0) {
                        encoding = "UTF-8";
                     }
                     HBufferStream buffer = new HBufferStream();
                     Writer writer = new OutputStreamWriter(buffer, encoding);
                     // The generator registers its inclusion resolvers on this wrapper. Output
                     // goes through the wrapper only if at least one resolver was added; otherwise
                     // the plain writer receives the result directly.
                     DynamicInclWriter dynW = new DynamicInclWriter(writer, dialog);
                     fGenerator.wAddInclResolver(dynW);
                     if (dynW.countResolvers()>0) writer = dynW;
                     ((IWAgentAvecResultat) agent).hGetResultat(dialog, pAtt.getValue("arguments")).hWriteValue(writer);
                     // Closing flushes the encoder, and when wrapped any pending inclusion text,
                     // into the buffer before its bytes are read; those bytes then become a
                     // one-shot source for the entry at pathInZip.
                     writer.close();
                     fOdFile.addFile(pathInZip, new HSourceOneShot(buffer.hGetInputStream(true)));
                  }
               }
            } else if (pLocal == "includeOd") { // ajout du contenu d'un autre OD
               // includeOd merges the content of another OpenDocument, read from src, under
               // pathInZip.
               String srcFile= pAtt.getValue("src");
               String pathInZip = pAtt.getValue("pathInZip");
               IGenerator.IXxxUri xxxUri = fGenerator.resolveXxxPath(srcFile, fDialog, fDialog.hGetAgent());
               IHSource source = fGenerator.getSourceFromXxxUri(xxxUri, fDialog);
               fOdFile.includeOd(pathInZip, source);
            } 
         } catch (Exception e) {
            // A failure in any element is rethrown as a SAXException with the logged message
            // attached, which aborts parsing.
            throw (SAXException) HLogMgr.hAddMessage(new SAXException(e),HLogMgr.hGetMessage(e));
         } 
      }
      
	   /**
	    * Releases the OdFile; called from producePage's finally block.
	    */
	   public void close() throws Exception {
         fOdFile.close();
	   }
	}
}
