/*
 * Jelly tag that runs an XSL stylesheet over XML produced by its own body. It resolves agent,
 * dialog and service references, gets the stylesheet from the generator held in the dialog's
 * context, and passes those objects to the XSL as parameters. The body reaches the transformer
 * through XTagBodyXMLReader wrapped in a SAXSource. The result is either stored as text in a
 * context variable or written to the Jelly output, as characters or as SAX events, depending on
 * format.
 */
package com.velvevo.m.ge.jelly;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.jelly.ZTag;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.xpath.dtm.XAgent;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HBufferStreamChar;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.jelly.Tag;
import org.apache.commons.jelly.XMLOutput;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * Attributes are set through the setters before xDoTag runs; only xsl is always needed, since the
 * stylesheet is looked up by that path.
 */
public class ZTagTransform extends ZTag { 	 
   /**
    * Text is the format used when none is given.
    */
   public static final String FORMAT_TEXT = "text";
   public static final String FORMAT_XML = "xml";

   /**
    * Le chemin de la xsl.
    */
   protected String fXsl = null;
   /**
    * La référence de l'agent passé à la xsl (paramètre vAgent).
    */
   protected Object fRefAgent = null;
   /**
    * La référence du service passé à la xsl (paramètre vService).
    */
   protected Object fRefService = null;
   /**
    * La référence du dialog passé à la xsl (paramètre vDialog).
    */
   protected Object fRefDialog = null;
   /**
    * Les arguments fournis à la xsl tels quels (paramètre vArguments).
    */
   protected Object fArguments = null;

   // Output

   protected String fFormat = null;
   /**
    * When set, the result goes only into this context variable and nothing is written to the Jelly
    * output.
    */
   protected String fVar = null;

   protected void xDoTag(XMLOutput pOutput) throws Exception {
      try {
         IWAgent uAgent = wGetRefAgentDefault(fRefAgent);
         IHDialog uDialog = wGetRefDialogDefault(fRefDialog);
         IWService uService = wGetRefServiceDefault(fRefService);
         // The dialog's context must be an HContextGenerator; any other type fails here, and the
         // catch below reports it.
         IGenerator uGen = ((HContextGenerator) uDialog.hGetContext()).hGetGenerateur();
         // A new Transformer per run, so the parameters set below apply only to this execution.
         Transformer uTransformer = uGen.wGetXslFromSrcPath(fXsl, uDialog).newTransformer();
         IHSource uSrcXml = uGen.wGetCurrentPubFile();
         // document() calls made during the transform are resolved through the current publication
         // file's source.
         uTransformer.setURIResolver(uSrcXml);
         // Each parameter is set only when its value is non-null; when one is missing, the
         // stylesheet's declared default applies. The agent is passed wrapped in an XAgent.
         if (uAgent != null)
            uTransformer.setParameter("vAgent", new XAgent(uAgent));
         if (uDialog != null)
            uTransformer.setParameter("vDialog", uDialog);
         if (uService != null) 
            uTransformer.setParameter("vService", uService);
         if (fArguments != null) 
            uTransformer.setParameter("vArguments", fArguments);      
         // vFolderDest is read from the Jelly context and forwarded only when it is defined there.
         Object uObj = getContext().getVariable("vFolderDest");
         if (uObj != null) 
            uTransformer.setParameter("vFolderDest", uObj);
         // The reader ignores the InputSource and plays the tag body instead; the publication
         // file's system id becomes the base URI of the generated document.
         xExecuteXsl(uTransformer, new SAXSource(new XTagBodyXMLReader(this), new InputSource(uSrcXml.hGetSystemId())), pOutput);
      } catch (Exception e) {
         // Any failure is rethrown with the stylesheet path added to its message.
         throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'exécution de la xsl " + fXsl);
      }
   }
   
   protected void xExecuteXsl(Transformer pTransformer, Source pSrcXml, XMLOutput pXmlOutput) throws Exception {
      // A format other than text or xml matches no branch below, so the transform is not run and
      // nothing is raised.
      String zFormat = (fFormat != null) ? fFormat : FORMAT_TEXT;
      // out dans une variable (seulement)
      if (fVar != null) {
          if (zFormat.equals(FORMAT_TEXT)) {
              // In text format the result is serialized into a buffer and stored as a string. For
              // example, an output of "ab" sets var to "ab".
              HBufferStreamChar uOut = new HBufferStreamChar();
              try {
                  pTransformer.transform(pSrcXml, new StreamResult(uOut));
                  getContext().setVariable(fVar, uOut.toString());
              } finally {
                  // The buffer is closed even if the transform throws.
                  uOut.hClose();
              }
          } else if (zFormat.equals(FORMAT_XML)) {
              throw HLogMgr.hNewException("Format XML avec variable Non codé...");
          }
      } else {
          // out dans la jelly avec format text => relayer sur xmloutput.charac
          if (zFormat.equals(FORMAT_TEXT)) {
              HBufferStreamChar uOut = new HBufferStreamChar();
              try {
                  pTransformer.transform(pSrcXml, new StreamResult(uOut));
                  // The serialized text is forwarded to the Jelly output as character events.
                  uOut.hSendToSaxHandler(pXmlOutput);
              } finally {
                  uOut.hClose();
              }
          }
          // out dans la jelly avec format xml => relayer sur xmloutput.trans    
          else if (zFormat.equals(FORMAT_XML)) {
              // In xml format the result events go straight to the Jelly output, which serves as
              // the ContentHandler, without buffering.
              SAXResult uSaxResult = new SAXResult(pXmlOutput);
              pTransformer.transform(pSrcXml, uSaxResult);
          }
      }
   }
      
   public String getFormat() {
      return fFormat;
   }

   public Object getRefAgent() {
      return fRefAgent;
   }

   public Object getRefDialog() {
      return fRefDialog;
   }

   public Object getRefService() {
      return fRefService;
   }

   public String getVar() {
      return fVar;
   }

   public void setFormat(String pFormat) {
      fFormat = pFormat;
   }

   public void setRefAgent(Object pRefAgent) {
      fRefAgent = pRefAgent;
   }

   public void setRefDialog(Object pRefDialog) {
      fRefDialog = pRefDialog;
   }

   public void setRefService(Object pRefService) {
      fRefService = pRefService;
   }

   public void setVar(String pVar) {
      fVar = pVar;
   }

   public Object getArguments() {
      return fArguments;
   }

   public void setArguments(Object pArguments) {
      fArguments = pArguments;
   }

   public String getXsl() {
      return fXsl;
   }

   public void setXsl(String pXsl) {
      fXsl = pXsl;
   }
   
   /**
    * An XMLReader that parses nothing. parse ignores its argument and runs the tag body into an
    * XMLOutput, and the transformer plugs its own content handler into that output. The body's SAX
    * events therefore become the transformer's source document.
    */
   private static class XTagBodyXMLReader implements XMLReader {
       
      protected Tag fTag;
      protected XMLOutput fXmlOutput;
      protected DTDHandler fDtdHandler;
      protected ErrorHandler fErrorHandler;
      protected EntityResolver fEntityResolver;

      public XTagBodyXMLReader(Tag pTag) {
         fTag = pTag;
         // The output starts with no handler, so setContentHandler must be called before parse;
         // the transformer does this when it reads a SAXSource.
         fXmlOutput = new XMLOutput();
      }

      public void parse(InputSource input) throws IOException, SAXException {
         xDoInvokeBody();
      }

      public void parse(String systemId) throws IOException, SAXException {
         xDoInvokeBody();
      }
      
      /**
       * Checked exceptions from the body are wrapped in SAXException to fit the parse signature.
       */
      protected void xDoInvokeBody() throws SAXException {
         try {
            fTag.invokeBody(fXmlOutput);
         }catch (Exception e) {
            throw new SAXException(e);
         }
      }

      public ContentHandler getContentHandler() {
         return fXmlOutput.getContentHandler();
      }

      public void setContentHandler(ContentHandler handler) {
         fXmlOutput.setContentHandler(handler); 
         // When the handler is also a LexicalHandler, it receives the body's lexical events too,
         // such as comments.
         if (handler instanceof LexicalHandler){
            fXmlOutput.setLexicalHandler((LexicalHandler)handler);
         }
      }

      public DTDHandler getDTDHandler() {
         return fDtdHandler;
      }

      public void setDTDHandler(DTDHandler handler) {
         fDtdHandler = handler;
      }

      public ErrorHandler getErrorHandler() {
         return fErrorHandler;
      }

      public void setErrorHandler(ErrorHandler handler) {
         fErrorHandler = handler;
      }

      public EntityResolver getEntityResolver() {
         return fEntityResolver;
      }

      public void setEntityResolver(EntityResolver resolver) {
         fEntityResolver = resolver;
      }

      /**
       * Only the lexical-handler property is supported, matched case-insensitively. Other names
       * return null instead of throwing SAXNotRecognizedException.
       */
      public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
         if (name.equalsIgnoreCase("http://xml.org/sax/properties/lexical-handler"))
            return fXmlOutput.getLexicalHandler();
         else 
            return null;
      }

      /**
       * A value set under this property must be a LexicalHandler, or the cast throws
       * ClassCastException.
       */
      public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
         if (name.equalsIgnoreCase("http://xml.org/sax/properties/lexical-handler"))
            fXmlOutput.setLexicalHandler((LexicalHandler)value);
      }

      /**
       * Every feature reports false and setFeature accepts any name silently, so the transformer
       * cannot switch reader features on.
       */
      public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
         return false;
      }

      public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
      }
   }   // class XTagBodyXMLReader 
   
   
}
