package com.velvevo.m.co.ant;

import com.velvevo.s.fw.util.xml.HXPathContextDyn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.resources.Resources;
import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xml.dtm.DTM;

/**
 * Base des tâches Ant qui appliquent une feuille XSL (attribut "style") aux documents xml de leurs
 * ressources (par exemple des {@link AntResourceSrcNode}) et de leurs filesets : chaque document
 * retenu par le filtre XPath est remplacé par le résultat de la feuille. fFilesets reste null tant
 * qu'aucun fileset n'est déclaré.
 */
public abstract class ApplyXslBase extends MigrateXslTask {

  /** Ressources déclarées, null sans ressource. */
  protected Resources fResources = null;

  public ApplyXslBase() {
    // Null means no fileset was declared; execute relies on this.
    fFilesets = null;
  }

  @Override
  public void add(ResourceCollection pResources) {
    if (fResources == null) {
      fResources = new Resources();
      fResources.setProject(getProject());
    }
    fResources.add(pResources);
  }

  @Override
  public void addFileset(FileSet pSet) {
    // Created on first use because the constructor sets it to null.
    if (fFilesets == null) fFilesets = new Vector();
    super.addFileset(pSet);
  }

  @Override
  protected void validate() {
    if (fFilesets == null) throw new BuildException("Fileset not set");
  }

  /** Les ressources d'abord, puis les filesets. */
  @Override
  public void execute() throws BuildException {
    // At least one source is required. When both are set, resources are processed before filesets.
    if (fResources == null && fFilesets == null) throw new BuildException("No resource or fileset set");
    if (fResources != null) {
      if (fStyle == null) throw new BuildException("no stylesheet specified");
      Project vProject = getProject();
      vProject.log("- Execute XSL '" + fStyle + "' on resources", Project.MSG_INFO);
      try {
        for (Iterator vIt = fResources.iterator(); vIt.hasNext();) {
          Resource vRes = (Resource) vIt.next();
          if (processResource(vRes)) vProject.log("applyXsl on '" + vRes.getName() + "'", Project.MSG_INFO);
        }
      } finally {
        // invalidation des XSL
        fStylesheet = null;
        fXPath = null;
      }
    }
    if (fFilesets != null) super.execute();
  }

  /**
   * Remplace le document de la ressource par le résultat de la feuille. Les dossiers, les
   * ressources absentes, celles qui ne sont pas du xml et les documents écartés par le filtre XPath
   * ne sont pas modifiés (false).
   */
  protected boolean processResource(Resource pRes) throws BuildException {
    // Directories and missing resources are skipped without being read.
    if (pRes.isDirectory() || !pRes.isExists()) return false;
    try {
      HXPathContextDyn vXpDyn = new HXPathContextDyn();
      DTM vDtm;
      try (InputStream vIn = pRes.getInputStream()) {
        vDtm = vXpDyn.hGetDtm(vIn, null, false);
      } catch (Exception e) {
        // A document that cannot be parsed is skipped and logged only at verbose level; it is not
        // an error.
        getProject().log("Skipping " + pRes.getName() + ": it is not a well formed xml file.", Project.MSG_VERBOSE);
        return false;
      }
      // With a filter set, a document whose XPath evaluates to false is left unchanged.
      if ((getXPath() != null) && !getXPath().execute(vXpDyn, vDtm.getDocument(), vXpDyn.getNamespaceContext()).bool()) return false;
      // Le résultat complet est produit avant que la ressource ne soit réécrite.
      ByteArrayOutputStream vResult = new ByteArrayOutputStream();
      TransformerImpl vTransformer = createTransformer(vXpDyn);
      // The stylesheet gets the resource name as pCurrentItemUri. For an AntResourceSrcNode, that
      // name is relative to the collection root.
      vTransformer.setParameter("pCurrentItemUri", pRes.getName());
      vTransformer.transformNode(vDtm.getDocument(), new StreamResult(vResult));
      try (OutputStream vOut = pRes.getOutputStream()) {
        vResult.writeTo(vOut);
      }
      return true;
    } catch (Exception e) {
      // Any failure after parsing, including a write failure, stops the whole task.
      getProject().log("Failed to process " + pRes.getName(), Project.MSG_INFO);
      throw new BuildException(e);
    }
  }
}
