/*
 * Ant task that drives an L10nSourceCompiler: Ant fills the fields through the setters
 * (attributes) and the add methods (nested path elements), then execute copies them onto a fresh
 * compiler and runs it. The source files from every nested path and the single source file are
 * registered first, then the options, then the XLIFF import files, and only after all of that does
 * the compiler execute. Any exception from that sequence is logged and, unless failOnError is
 * false, turned into a BuildException that stops the build.
 */
package com.velvevo.i8n.ant;

import com.velvevo.i8n.ILocalizer;
import com.velvevo.l10n.apps.L10nSourceCompiler;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class ScI8nTask extends Task {

  /**
   * Nested source paths; each file listed by each path becomes one compiler source file.
   */
  private Vector<Path> fSourceFiles = new Vector<Path>();

  protected File fSourceFile = null;

  protected File fDestFile = null;

  /**
   * When true (the default), a failure of the compiler fails the Ant build; when false it is only
   * logged.
   */
  private boolean fFailOnError = true;
  
  protected Vector<Path> fXliffImportFiles = new Vector<Path>();
  
  protected File fXliffExportFile = null;

  /**
   * Only passed to the compiler when fXliffExportFile is set; otherwise it has no effect.
   */
  protected boolean fXliffExportUseUriParam = false;

  protected boolean fXliffExportAddNoteForDuplicates = false;

  protected boolean fCopyAllFiles = true;
  
  protected boolean fLocalizePropertiesFormat = false;
  
  protected boolean fLocalizePropertiesUtf8Format = false;
  
  protected boolean fLocalizeDtdEntitiesFormat = false;
  
  protected boolean fPublishTextForCommandInError = true;
  
  /**
   * Chooses the stage mask given to the compiler for logging errors: true keeps the
   * dictionaryNoEntry stage, false drops it.
   */
  protected boolean fLogErrorForMissingEntryInDic = true;
  
  protected boolean fOpenAndLocalizeJars = true;
  
  protected boolean fExcludeRootFolderAsPrefix = false;
  
  /**
   * Defaults to "/" and is handed to the compiler unless set to null, in which case the compiler
   * keeps its own value.
   */
  protected String fPrefixForUriSource = "/";
  
  protected String fUriResolverRegexp = null;
  
  protected String fUriResolverReplacement = null;
  
  protected String fStep = null;
  
  
  
  public void execute() {
    if (fSourceFiles == null && fSourceFile == null) {
      throw new BuildException("sourceFile tag is required", getLocation());
    }
    try {
      // A new compiler per run, so no configuration leaks between two executions of the task.
      L10nSourceCompiler vCompiler = new L10nSourceCompiler();
      
      Iterator itPaths = fSourceFiles.iterator();
      while (itPaths.hasNext()) {
        Path path = (Path)itPaths.next();
        String[] includedFiles = path.list();
        for (int i = 0; i < includedFiles.length; i++) {
          // Backslashes are turned into forward slashes so paths listed on Windows take the same
          // form as elsewhere, e.g. "src\a.txt" becomes "src/a.txt".
          String filename = includedFiles[i].replace('\\','/');
          vCompiler.addSourceFiles(new File(filename));
        }
      } 
      // The single sourceFile attribute is added after the nested paths, so it comes last among
      // the sources.
      if (fSourceFile != null) {
        vCompiler.addSourceFiles(fSourceFile);
      }
      if (fDestFile != null) {
        vCompiler.setDestFile(fDestFile);
      }
      if (fXliffExportFile != null) {
        vCompiler.setXliffExportFile(fXliffExportFile);
        vCompiler.setXliffExportUseUriParam(fXliffExportUseUriParam);
      }
      vCompiler.setCopyAllFiles(fCopyAllFiles);
      vCompiler.setLocalizePropertiesFormat(fLocalizePropertiesFormat);
      vCompiler.setLocalizePropertiesUtf8Format(fLocalizePropertiesUtf8Format);
      vCompiler.setLocalizeDtdEntitiesFormat(fLocalizeDtdEntitiesFormat);
      vCompiler.setOpenAndLocalizeJars(fOpenAndLocalizeJars);
      vCompiler.setPublishTextForCommandInError(fPublishTextForCommandInError);      
      // ALLSTAGES is 1023 (bits 1 to 512 all set); removing the dictionaryNoEntry bit 64 gives
      // 959, so missing dictionary entries are no longer logged as errors.
      vCompiler.setLogErrorsStageFilter(fLogErrorForMissingEntryInDic?ILocalizer.ALLSTAGES:ILocalizer.ALL_EXCEPT_DIC_NOENTRY_STAGES);      
      if(fPrefixForUriSource!=null) {
        vCompiler.setPrefixForUriSource(fPrefixForUriSource);
      }
      // The regexp and its replacement are each forwarded only when set, leaving the compiler's
      // values untouched otherwise.
      if(fUriResolverRegexp!=null) {
        vCompiler.setUriResolverRegexp(fUriResolverRegexp);
      }
      if(fUriResolverReplacement!=null) {
        vCompiler.setUriResolverReplacement(fUriResolverReplacement);
      }
      vCompiler.setXliffExportAddNoteForDuplicates(fXliffExportAddNoteForDuplicates);
      vCompiler.setExcludeRootFolderAsPrefix(fExcludeRootFolderAsPrefix);
      // Passed even when null, unlike the URI settings above.
      vCompiler.setStep(fStep);
      
      // XLIFF import files are registered after all options, using the same slash normalisation as
      // the source files.
      itPaths = fXliffImportFiles.iterator();
      while (itPaths.hasNext()) {
        Path path = (Path)itPaths.next();
        String[] includedFiles = path.list();
        for (int i = 0; i < includedFiles.length; i++) {
          String filename = includedFiles[i].replace('\\','/');
          vCompiler.addXliffImportFiles(new File(filename));
        }
      } 

      vCompiler.execute();
      } catch (Exception e) {
        // Every exception, checked or not, is logged at error level before deciding whether to
        // fail the build.
        log("ScI8nTask failed :\n" + e, Project.MSG_ERR);
        if (fFailOnError) {
          throw new BuildException("ScI8nTask failed :\n" + e, getLocation());
        }
      }
  }

  /**
   * Ant calls this once per nested sourceFiles element, so several paths may be accumulated.
   */
  public void addSourceFiles(Path path) {
    fSourceFiles.add(path);
  }

  public void setFailOnError(boolean failOnError) {
    fFailOnError = failOnError;
  }

  public boolean getFailOnError() {
    return fFailOnError;
  }

  /**
   * Ant calls this once per nested xliff element; the paths are only read in execute.
   */
  public void addXliff(Path path) {
    this.fXliffImportFiles.add(path);
  }  

  
  public File getSourceFile() {
    return fSourceFile;
  }

  public void setSourceFile(File pSourceFile) {
    fSourceFile = pSourceFile;
  }

  public File getDestFile() {
    return fDestFile;
  }

  public void setDestFile(File pDestFile) {
    fDestFile = pDestFile;
  }

  public File getXliffExportFile() {
    return fXliffExportFile;
  }

  public void setXliffExportFile(File pXliffExportFile) {
    fXliffExportFile = pXliffExportFile;
  }

  public boolean isXliffExportUseUriParam() {
    return fXliffExportUseUriParam;
  }

  public void setXliffExportUseUriParam(boolean pXliffExportUseUriParam) {
    fXliffExportUseUriParam = pXliffExportUseUriParam;
  }

  public boolean getLocalizePropertiesFormat() {
    return fLocalizePropertiesFormat;
  }

  public void setLocalizePropertiesFormat(boolean pLocalizePropertiesFormat) {
    fLocalizePropertiesFormat = pLocalizePropertiesFormat;
  }

  public boolean isLocalizePropertiesUtf8Format() {
    return fLocalizePropertiesUtf8Format;
  }

  public void setLocalizePropertiesUtf8Format(boolean pLocalizePropertiesUtf8Format) {
    fLocalizePropertiesUtf8Format = pLocalizePropertiesUtf8Format;
  }

  public boolean getXliffExportAddNoteForDuplicates() {
    return fXliffExportAddNoteForDuplicates;
  }

  public void setXliffExportAddNoteForDuplicates(boolean pXliffExportAddNoteForDuplicates) {
    fXliffExportAddNoteForDuplicates = pXliffExportAddNoteForDuplicates;
  }

  public boolean getCopyAllFiles() {
    return fCopyAllFiles;
  }

  public void setCopyAllFiles(boolean pCopyAllFiles) {
    fCopyAllFiles = pCopyAllFiles;
  }

  public boolean getExcludeRootFolderAsPrefix() {
    return fExcludeRootFolderAsPrefix;
  }

  public void setExcludeRootFolderAsPrefix(boolean pExcludeRootFolderAsPrefix) {
    fExcludeRootFolderAsPrefix = pExcludeRootFolderAsPrefix;
  }

  public boolean getLocalizeDtdEntitiesFormat() {
    return fLocalizeDtdEntitiesFormat;
  }

  public void setLocalizeDtdEntitiesFormat(boolean pLocalizeDtdEntitiesFormat) {
    fLocalizeDtdEntitiesFormat = pLocalizeDtdEntitiesFormat;
  }

  public String getPrefixForUriSource() {
    return fPrefixForUriSource;
  }

  public void setOpenAndLocalizeJars(boolean pOpenAndLocalizeJars) {
    fOpenAndLocalizeJars = pOpenAndLocalizeJars;
  }

  public boolean getOpenAndLocalizeJars() {
    return fOpenAndLocalizeJars;
  }

  public void setPrefixForUriSource(String pPrefixForUriSource) {
    fPrefixForUriSource = pPrefixForUriSource;
  }

  public boolean getPublishTextForCommandInError() {
    return fPublishTextForCommandInError;
  }

  public void setPublishTextForCommandInError(boolean pPublishTextForCommandInError) {
    fPublishTextForCommandInError = pPublishTextForCommandInError;
  }

  public String getUriResolverRegexp() {
    return fUriResolverRegexp;
  }

  public void setUriResolverRegexp(String pUriResolverRegexp) {
    fUriResolverRegexp = pUriResolverRegexp;
  }

  public String getUriResolverReplacement() {
    return fUriResolverReplacement;
  }

  public void setUriResolverReplacement(String pUriResolverReplacement) {
    fUriResolverReplacement = pUriResolverReplacement;
  }

  public String getStep() {
    return fStep;
  }

  public void setStep(String pStep) {
    fStep = pStep;
  }

  public boolean isLogErrorForMissingEntryInDic() {
    return fLogErrorForMissingEntryInDic;
  }

  public void setLogErrorForMissingEntryInDic(boolean pLogErrorForMissingEntryInDic) {
    fLogErrorForMissingEntryInDic = pLogErrorForMissingEntryInDic;
  }
}
