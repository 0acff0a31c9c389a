/*
 * Ant task that rewrites XML files in place with one XSL stylesheet. execute checks the settings,
 * walks each fileset and calls process for each included file. process loads the file into a DTM
 * and skips it when the optional filter XPath is false. Otherwise it transforms the file into a
 * temporary file and replaces the original with it. The compiled stylesheet and filter are cached
 * across files and cleared when execute ends, and nested param and outputproperty elements are
 * applied to each new transformer.
 */
package com.velvevo.m.co.ant;

import com.velvevo.s.fw.util.xml.HPrefixResolverNull;
import com.velvevo.s.fw.util.xml.HPrefixResolverStatic;
import com.velvevo.s.fw.util.xml.HTransformerXalanDyn;
import com.velvevo.s.fw.util.xml.HXPathContextDyn;
import org.apache.xalan.processor.TransformerFactoryImpl;
import org.apache.xalan.templates.StylesheetRoot;
import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xml.dtm.DTM;
import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.XSLTProcess;
import org.apache.tools.ant.types.FileSet;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class MigrateXslTask extends XSLTProcess {

  protected File fBaseDir = null;

  protected String fStyle = null;

  protected Vector fParams = new Vector();

  protected Vector fOutputProperties = new Vector();

  protected String fFilterXPath = null;
  protected String fFilterXPathNs = null;
  protected XPath fXPath = null;

  protected StylesheetRoot fStylesheet;


  protected Vector fFilesets = new Vector();

  /**
   * Only the text after the last dot is replaced, whether or not outExtension starts with a dot:
   * "a.xml" with ".xsl" or "xsl" gives "a.xsl", and "a" gives "a.xsl".
   */
  public static String replaceExtension(String inFilename, String outExtension) {
    String outFilename;
    int dotPos = inFilename.lastIndexOf('.');
    if (dotPos >= 0) {
      if (outExtension.startsWith(".")) {
        // replace the existing extension by outExtension
        outFilename = inFilename.substring(0, dotPos).concat(outExtension);
      } else {
        // replace the existing extension by .outExtension
        outFilename = inFilename.substring(0, dotPos + 1).concat(outExtension);
      }
    } else {
      if (outExtension.startsWith(".")) {
        // the file had no extension, append outExtension
        outFilename = inFilename.concat(outExtension);
      } else {
        // the file had no extension, append .outExtension
        outFilename = inFilename + '.' + outExtension;
      }
    }
    return outFilename;
  }


  protected void validate() {
    if (fFilesets.size() < 1) {
      throw new BuildException("Fileset not set");
    }
  }

  /**
   * Every error is logged and printed rather than thrown, so a failing file stops the remaining
   * files but execute itself never throws.
   */
  public void execute() throws BuildException {
    Project project = getProject();
    try {
      validate();
      if (fStyle == null) {
        throw new BuildException("no stylesheet specified");
      }
      if (fBaseDir == null) {
        // A missing basedir defaults to the project directory.
        fBaseDir = project.resolveFile(".");
      }

      project.log("- Execute XSL '" + fStyle + "'", Project.MSG_INFO);

      // traitement récursif avec pattern etc., création de l'itérateur
      Iterator iterFileSets = fFilesets.iterator();
      while (iterFileSets.hasNext()) {
        FileSet set = (FileSet) iterFileSets.next();
        DirectoryScanner ds = set.getDirectoryScanner(getProject());
        String[] srcs = ds.getIncludedFiles();
        for (int i = 0; i < srcs.length; i++) {
          // Each path is relative to the scanner's base directory; a true return, for a migrated
          // or a missing file, is logged.
          if (process(ds.getBasedir(), srcs[i])) {
            project.log("migrateXsl on '" + srcs[i] + "'", Project.MSG_INFO);
          }
        }
      }

    } catch (Exception e) {
      project.log(e.getMessage(), Project.MSG_ERR);
      e.printStackTrace();
    } finally {
      // invalidation des XSL
      fStylesheet = null;
      fXPath = null;

    }
  }

  /**
   * Process the input file to the output file with the given filterchain
   *
   * @param baseDir the base directory for resolving files.
   * @param xmlFile the input file
   * @exception BuildException if the processing fails.
   */
  protected boolean process(File baseDir, String xmlFile) throws BuildException {
    // Returns false for a directory or a file the filter rejects, and true after a migration or
    // for a missing file; any other failure becomes a BuildException.
    final Project project = getProject();

    File outFile = null;
    File inFile = null;
    try {
      inFile = new File(baseDir, xmlFile);
      if (inFile.isDirectory()) {
        project.log("Skipping " + inFile + " it is a directory.", 3);
        return false;
      }
      if (!inFile.exists()) {
        project.log("File '" + inFile.getPath() + " does not exist. Ignored", Project.MSG_INFO);
        return true;
      }

      // Migration de ce fichier, si nécessaire
      HXPathContextDyn xpDyn = new HXPathContextDyn();
      // The same DTM is the input the filter is evaluated against and the node that gets
      // transformed, and xpDyn becomes the transformer's XPath context.
      DTM dtm = xpDyn.hGetDtm(new FileInputStream(inFile), null, false);
      // The filter is evaluated from the document root and converted to a boolean, so a node-set
      // counts as true when it is non-empty; with no filter, every file is migrated.
      if ((getXPath() != null) && (getXPath().execute(xpDyn, dtm.getDocument(), xpDyn.getNamespaceContext()).bool() == false)) {
        return false;
      }

      // Output goes to a temporary file first, so the original is deleted only after the transform
      // has succeeded.
      outFile = File.createTempFile(inFile.getName(), ".tmp.xml");
      try {
        TransformerImpl transformer = createTransformer(xpDyn);
        // The stylesheet receives the file's path relative to the fileset base as pCurrentItemUri.
        transformer.setParameter("pCurrentItemUri", xmlFile);
        transformer.transformNode(dtm.getDocument(), new StreamResult(outFile.getCanonicalPath()));
      } catch (TransformerException e) {
        throw e;
      }

      // The original is deleted before the rename, since File.renameTo may fail onto an existing
      // file; if the rename still fails, the bytes are copied into the original path.
      inFile.delete();
      if (!(outFile.renameTo(inFile))) {
        // <move> style rename failed: make an overwrite copy
        FileChannel iChannel = null;
        FileChannel oChannel = null;
        try {
          iChannel = new FileInputStream(outFile).getChannel();
          oChannel = new FileOutputStream(inFile).getChannel();
          oChannel.transferFrom(iChannel, 0, iChannel.size());
        } catch (Exception copyEx) {
          // the input is already deleted: keep the temporary output
          project.log("Output of " + inFile + " kept in " + outFile, Project.MSG_ERR);
          outFile = null;
          throw copyEx;
        } finally {
          iChannel.close();
          oChannel.close();
        }
        outFile.delete();
      }
    } catch (Exception ex) {
      project.log("Failed to process " + inFile, Project.MSG_INFO);

      throw new BuildException(ex);

    } finally {
      // After a successful rename the temporary file no longer exists and this delete does
      // nothing; after a failure it removes the partial output, unless the copy over the deleted
      // input failed.
      if (outFile != null) {
        outFile.delete();
      }
    }

    return true;
  }


  protected TransformerImpl createTransformer(HXPathContextDyn xpDyn) throws Exception {

    // The stylesheet is compiled once per execute and shared by every file; the cast relies on
    // Xalan's factory returning a StylesheetRoot.
    if (fStylesheet == null) {
      File stylesheetFile = getProject().resolveFile(fStyle);
      fStylesheet = (StylesheetRoot) new TransformerFactoryImpl().newTemplates(new StreamSource(stylesheetFile));
    }

    // A new transformer is built for each file, since the XPath context and pCurrentItemUri differ
    // from file to file.
    TransformerImpl transformer = new HTransformerXalanDyn(fStylesheet, xpDyn);
    Enumeration e = fParams.elements();
    while (e.hasMoreElements()) {
      Param p = (Param) e.nextElement();
      // Each param's expression text is set as a string parameter value.
      transformer.setParameter(p.getName(), p.getExpression());
    }

    for (int i = 0; i < fOutputProperties.size(); i++) {
      OutputProperty prop = (OutputProperty) fOutputProperties.elementAt(i);
      transformer.setOutputProperty(prop.getName(), prop.getValue());
    }

    return transformer;
  }

  protected XPath getXPath() throws Exception {
    // Compiled lazily and cached in fXPath; a null or empty filter leaves it null, which process
    // treats as accepting every file.
    if ((fXPath == null) && (fFilterXPath != null) && (fFilterXPath.length() > 0)) {
      PrefixResolver pr;
      // With filterXPathNs set, the prefixes in the filter are bound by its parsed namespace
      // declarations; otherwise the shared HPrefixResolverNull instance is used.
      if ((fFilterXPathNs != null) && (fFilterXPathNs.length() > 0)) {
        pr = new HPrefixResolverStatic();
        ((HPrefixResolverStatic) pr).parseNsDecl(fFilterXPathNs);
      } else {
        pr = HPrefixResolverNull.hGet();
      }
      fXPath = new XPath(fFilterXPath, null, pr, XPath.SELECT);
    }
    return fXPath;
  }

  /**
   * Called by Ant for each nested param element; Ant fills the returned object after it is added
   * to the list.
   */
  public Param createParam() {
    Param p = new Param();
    fParams.addElement(p);
    return p;
  }

  public OutputProperty createOutputProperty() {
    OutputProperty op = new OutputProperty();
    fOutputProperties.addElement(op);
    return op;
  }




  public void setBasedir(File baseDir) {
    fBaseDir = baseDir;
  }

  public void addFileset(FileSet set) {
    fFilesets.add(set);
  }

  public void setStyle(String ss) {
    fStyle = ss;
  }

  public void setFilterXPath(String xpath) {
    fFilterXPath = xpath;
  }
  public void setFilterXPathNs(String ns) {
    fFilterXPathNs = ns;
  }


  /**
   * SAX handler that prints warnings and recoverable errors to standard output without throwing.
   */
  class Handler extends DefaultHandler {
    public void warning(SAXParseException e) throws SAXException {
      System.out.println("SAXParseException warning: " + e.getMessage());
    }

    public void error(SAXParseException e) throws SAXException {
      System.out.println("SAXParseException error: " + e.getMessage());
    }

  }


}
