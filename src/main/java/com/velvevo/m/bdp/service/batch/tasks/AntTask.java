/*
 * Builds an Ant project from the XML nested inside a batch task element, then runs its default
 * target. initTask creates the Project, sets its basedir from the task definition, registers the
 * dialog and a parsing context, and wraps Ant's ProjectHelper2 root handler. The SAX callbacks
 * below forward each parse event to that handler, so Ant reads the nested content as a build file.
 * run executes the default target and keeps any failure in fErrorMessage and fException, which
 * buildRichStatus writes as an error child. initTask must be called before any SAX event or run,
 * since fProject and fSubHandler are null until then.
 */
package com.velvevo.m.bdp.service.batch.tasks;

import com.velvevo.m.bdp.service.batch.HSDialogBatch;
import com.velvevo.m.bdp.service.batch.ITask;
import com.velvevo.m.bdp.service.batch.WServiceBatch;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.util.HashMap;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.helper.AntXMLContext;
import org.apache.tools.ant.helper.ProjectHelper2;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AntTask extends TaskBase {

  public static final String PROP_BASEDIR = "basedir";

  /**
   * Created in initTask; it collects the targets parsed from the nested XML and is executed by
   * run.
   */
  protected Project fProject = null;

  /**
   * Ant's root handler that receives every forwarded SAX event; null until initTask runs.
   */
  protected DefaultHandler fSubHandler = null;

  /**
   * Set from an exception message only while still null, so a message set earlier is kept.
   */
  protected String fErrorMessage = null;

  protected Exception fException = null;

  @Override
  public FragmentSaxHandlerBase initTask(WServiceBatch.TaskDef pTaskDef, HSDialogBatch pDialog, Attributes pAttributes) throws Exception {
    fTaskDef = pTaskDef;
    fDialog = pDialog;
    fProject  = new Project();
    // basedir is set before the <project> element is read: a project without basedir attribute has no build file to take it from
    String basedir = fTaskDef.getStaticProps(PROP_BASEDIR).getString(fDialog, fDialog.hGetService(), null);
    if(basedir != null) {
      fProject.setBasedir(basedir);
    }
    // the dialog under the name that the project's tasks read (indexNodes, resultat...)
    fProject.addReference("vDialog", fDialog);
    AntXMLContext context = new AntXMLContext(fProject);
    // The context and its target table are registered under the reference names Ant's own parser
    // uses, so the handlers fed below find them while parsing.
    fProject.addReference("ant.parsing.context", context);
    fProject.addReference("ant.targets", context.getTargets());
    // Starts with an empty map of current targets before any nested element is parsed.
    context.setCurrentTargets(new HashMap());   
    // RootHandler dispatches the nested elements to MainHandler, which builds the project's
    // targets and tasks into the context.
    fSubHandler = new ProjectHelper2.RootHandler(context, new ProjectHelper2.MainHandler());
    // Returning this makes the task itself receive the nested SAX events, which it then forwards.
    return this;
  }

  @Override
  protected boolean xStartElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    // Each start element reaching this method is passed on to Ant's parser unchanged.
    fSubHandler.startElement(pNamespaceURI, pLocalName, pQName, pAtts);        
    return true;
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    fSubHandler.characters(ch, start, length);
  }
  
  @Override
  public void endDocument() throws SAXException {
    fSubHandler.endDocument();
  }
  
  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    fSubHandler.endPrefixMapping(prefix);
  }
  
  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException  {
    fSubHandler.ignorableWhitespace(ch, start, length);
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    fSubHandler.processingInstruction(target, data);
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    fSubHandler.setDocumentLocator(locator);
  }
  
  @Override
  public void skippedEntity(String name) throws SAXException {
    fSubHandler.skippedEntity(name);
  }

  @Override
  public void startDocument() throws SAXException {
    fSubHandler.startDocument();
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    fSubHandler.startPrefixMapping(prefix, uri);
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // The end of the task's own root element is not forwarded, so Ant only sees ends of elements
    // nested inside it; the base call still runs for every element.
    if(!isRootElt()) fSubHandler.endElement(pNamespaceURI, pLocalName, pQName);
    super.xEndElement(pNamespaceURI, pLocalName, pQName);
  }
  
  @Override
  public boolean isSynchPrefered() {
    // Returns false, so this task does not ask to run synchronously.
    return false;
  }

  @Override
  public void run() {
    // Pending is set first; the finally block then always replaces it with Finished or Failed.
    xSetStatus(ITask.StatusTask.Pending);
    ITask.StatusTask returnStatus = ITask.StatusTask.Finished;
    try {
      // Only the project's default target is executed; its dependencies are handled by Ant.
      fProject.executeTarget(fProject.getDefaultTarget());       
    }
    catch (Exception e){
      fException = e;
      // A message set earlier wins; otherwise the exception's own message is kept, which may
      // itself be null.
      if(fErrorMessage == null) {
        fErrorMessage = e.getMessage();
      }
      LogMgr.publishException(e);
      returnStatus = ITask.StatusTask.Failed;
    }  
    finally {
      xSetStatus(returnStatus);
    }
  }

  @Override
  public void buildRichStatus(IXmlWriter pWriter) throws Exception {
    // The element is always opened for content, so it holds an error child after a failure and is
    // empty after success.
    pWriter.writeStartTag(fTaskDef.getLocalName());
    pWriter.writeAttribute("taskId", fId);
    pWriter.writeAttribute("status", getStatus().name());
    pWriter.writeEndOpenTag();
    xWriteError(pWriter);
    pWriter.writeCloseTag(fTaskDef.getLocalName());
  }
  
  protected void xWriteError(IXmlWriter pWriter) throws Exception {
    // An error element is written only when a message or exception exists: the message as an
    // attribute, the exception's toString as text, or an empty element when there is no exception.
    if(fErrorMessage != null || fException != null) {   
      pWriter.writeStartTag("error");
      if(fErrorMessage != null) {
        pWriter.writeAttribute("message", fErrorMessage);
      }
      if(fException == null) {
        pWriter.writeEndEmptyTag();
      }
      else {   
        pWriter.writeEndOpenTag();
        pWriter.writeText(fException.toString());
        pWriter.writeCloseTag("error");
      }
    }
  }

 
}
