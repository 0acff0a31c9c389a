package com.velvevo.l10n.ant;

import com.velvevo.l10n.IL10nDictionary;
import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.ILocalizer;
import com.velvevo.l10n.apps.L10nSourceCompiler;
import com.velvevo.l10n.core.Format;
import com.velvevo.l10n.helpers.DefaultFormatProvider;
import com.velvevo.l10n.helpers.FormatProvider;
import com.velvevo.l10n.scanmeth.inline.InlineScanner;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

/**
 * Ant task that maps its attributes and nested elements onto one L10nSourceCompiler and then runs
 * it.
 */
public class ScL10nTask extends Task {

  // Used to store the full file structure
  private final Vector<Path> fSourceFiles = new Vector<Path>();
  protected File fSourceFile = null;
  protected File fDestFile = null;
  private boolean fFailOnError = true;
  protected Vector<Path> fXliffImportFiles = new Vector<Path>();
  protected File fXliffExportFile = null;
  protected boolean fXliffExportUseUriParam = false;
  protected String fAddNoteForUsedUrisRegexp = null;
  protected String fAddNoteForUsedUrisReplacement = null;
  protected String fXliffExportExcludeUriRegexp = null;
  protected boolean fXliffExportAddNoteForDuplicates = false;
  protected boolean fCopyAllFiles = true;
  protected boolean fLocalizePropertiesFormat = false;
  protected boolean fLocalizePropertiesUtf8Format = false;
  protected boolean fLocalizeInlineProperties = false;
  protected boolean fLocalizeFilePath = false;
  protected boolean fPublishTextForCommandInError = true;
  protected boolean fLogErrorForMissingEntryInDic = true;
  protected ILogMsg.LogType fLogType = ILogMsg.LogType.Error;
  protected boolean fOpenAndLocalizeJars = true;
  protected String fOpenAndLocalizeJarsPattern = null;
  protected boolean fExcludeRootFolderAsPrefix = false;
  protected String fPrefixForUriSource = "/";
  protected String fUriResolverRegexp = null;
  protected String fUriResolverReplacement = null;
  protected String fFixedUri = null;
  protected String fStep = null;
  protected String fStartIdentifier = null;
  protected String fAddFormaterXmlstrForExts = null;
  protected String fAddFormaterRawForExts = null;
  protected boolean fAddFormaterRawForNoExts = false;
  protected String fEndIdentifier = null;
  protected String fDictionaryRef = null;

  /**
   * Settings are only copied onto the compiler here; nothing is localized until compiler.execute()
   * at the end.
   */
  public void execute() {
    if(fSourceFiles == null && fSourceFile == null) throw new BuildException("sourceFile tag is required", getLocation());
    try {
      L10nSourceCompiler compiler = new L10nSourceCompiler();
      // Each nested Path is expanded to its file list. Backslashes become forward slashes so paths
      // look the same on every platform.
      for (Iterator<Path> iterator = fSourceFiles.iterator(); iterator.hasNext();) {
        Path path = iterator.next();
        String[] includedFiles = path.list();
        for(int i=0;i<includedFiles.length;i++) {
          String filename = includedFiles[i].replace('\\','/');
          compiler.addSourceFiles(new File(filename));
        }
      }
      if(fSourceFile != null) {
        compiler.addSourceFiles(fSourceFile);
      }
      if(fDestFile != null) {
        compiler.setDestFile(fDestFile);
      }
      if(fXliffExportFile != null) {
        compiler.setXliffExportFile(fXliffExportFile);
        if(fXliffExportUseUriParam) {
          compiler.setXliffExportUseUriParam(fAddNoteForUsedUrisRegexp, fAddNoteForUsedUrisReplacement);
        } else {
          compiler.setXliffExportUseUriParam(false);
        }
        compiler.setXliffExportExcludeUriRegexp(fXliffExportExcludeUriRegexp);
      }
      // Inline delimiters are set only when both are given, and before the formats below, because
      // those formats read them from the compiler.
      if(fStartIdentifier != null && fEndIdentifier != null) {
        compiler.setInlineIdentifiers(new IL10nFormat.InlineIdentifiers(fStartIdentifier, fEndIdentifier));
      }
      if(fAddFormaterXmlstrForExts != null || fAddFormaterRawForExts != null || fAddFormaterRawForNoExts) {
        FormatProvider formatProvider = compiler.getFormatProvider();
        // The provider is created only when extra formats are needed, using the compiler's current
        // inline identifiers.
        if(formatProvider == null) {
          formatProvider = DefaultFormatProvider.initDefaultInlineFormatsProvider(null, compiler.getInlineIdentifiers());
          compiler.setFormatProvider(formatProvider);
        }
        if(fAddFormaterXmlstrForExts != null) {
          // The comma-separated list becomes a regex alternation. For example, "xml,html" gives
          // ^.*\.(xml|html)$, matched without regard to case.
          Pattern extsXmlstrPattern = Pattern.compile("^.*\\.("+fAddFormaterXmlstrForExts.replace(',', '|')+")$", Pattern.CASE_INSENSITIVE);
          formatProvider.addFormat(
              new Format(DefaultFormatProvider.METHOD_XMLSTR.getCode(), InlineScanner.class, DefaultFormatProvider.METHOD_XMLSTR,
                  DefaultFormatProvider.initDefaultAvailableInlineMethods(null)).setInlineIdentifiers(compiler.getInlineIdentifiers()),
                  extsXmlstrPattern, 0);
        }
        // The raw format can cover listed extensions, paths with no extension, or both.
        if(fAddFormaterRawForExts != null || fAddFormaterRawForNoExts) {
          StringBuilder patternStr = new StringBuilder();
          patternStr.append("^.*(");
          if(fAddFormaterRawForExts != null) {
            // For example, "txt" together with the no-extension flag builds
            // ^.*((\.(txt))|([\\/][^.]+))$.
            patternStr.append("(\\.("+fAddFormaterRawForExts.replace(',', '|')+"))");
            if(fAddFormaterRawForNoExts) {
              patternStr.append("|");
            }
          }
          if(fAddFormaterRawForNoExts) {
            // This matches a path whose text after a slash or backslash contains no dot, such as
            // dir/README.
            patternStr.append("([\\\\/][^.]+)");
          }
          patternStr.append(")$");
          Pattern extsRawPattern = Pattern.compile(patternStr.toString(), Pattern.CASE_INSENSITIVE);
          formatProvider.addFormat(
              new Format(DefaultFormatProvider.METHOD_RAW.getCode(), InlineScanner.class, DefaultFormatProvider.METHOD_RAW,
                  DefaultFormatProvider.initDefaultAvailableInlineMethods(null)).setInlineIdentifiers(compiler.getInlineIdentifiers()),
                  extsRawPattern, 0);
        }
      }
      compiler.setCopyAllFiles(fCopyAllFiles);
      compiler.setLocalizePropertiesFormat(fLocalizePropertiesFormat);
      compiler.setLocalizePropertiesUtf8Format(fLocalizePropertiesUtf8Format);
      compiler.setLocalizeInlinePropertiesFormat(fLocalizeInlineProperties);
      compiler.setOpenAndLocalizeJars(fOpenAndLocalizeJars, fOpenAndLocalizeJarsPattern);
      compiler.setPublishTextForCommandInError(fPublishTextForCommandInError);
      compiler.setLogErrors(true, fLogType);
      // When missing dictionary entries are not to be logged, the 0x40 bit is removed from the
      // logging mask.
      compiler.setLogErrorsStageFilter(fLogErrorForMissingEntryInDic ? ILocalizer.ALLSTAGES : ILocalizer.ALL_EXCEPT_DIC_NOENTRY_STAGES);
      compiler.setLocalizePath(fLocalizeFilePath);
      // The prefix defaults to "/". It is skipped only if it was set to null explicitly.
      if(fPrefixForUriSource != null) compiler.setPrefixForUriSource(fPrefixForUriSource);
      if(fFixedUri != null) compiler.setFixedUri(fFixedUri);
      if(fUriResolverRegexp != null) compiler.setUriResolverRegexp(fUriResolverRegexp);
      if(fUriResolverReplacement != null) compiler.setUriResolverReplacement(fUriResolverReplacement);
      compiler.setXliffExportAddNoteForDuplicates(fXliffExportAddNoteForDuplicates);
      compiler.setExcludeRootFolderAsPrefix(fExcludeRootFolderAsPrefix);
      compiler.setStep(fStep);
      // XLIFF import paths are expanded and their separators normalized in the same way as the
      // source files.
      for (Iterator<Path> iterator = fXliffImportFiles.iterator(); iterator.hasNext();) {
        Path path = iterator.next();
        String[] includedFiles = path.list();
        for(int i=0;i<includedFiles.length;i++) {
          String filename = includedFiles[i].replace('\\','/');                                
          compiler.addXliffImportFiles(new File(filename));
        }
      }
      if(fDictionaryRef != null) {
        // The dictionary is an object already registered in the Ant project under this reference
        // id.
        IL10nDictionary dictionary = (IL10nDictionary) getProject().getReference(fDictionaryRef);
        compiler.addDictionnary(dictionary);
      }
      compiler.execute();
    } catch (Exception e) {
      log("ScL10nTask failed :\n"+e, Project.MSG_ERR);
      if(fFailOnError) {
        throw LogMgr.wrapMessage(e, "ScL10nTask failed");
      }
    }
  }
  
  public void addSourceFiles(Path pSourceFile)  {
    fSourceFiles.add(pSourceFile);
  }

  public void setFailOnError(boolean pFailOnError) {
    fFailOnError = pFailOnError;
  }

  /**
   * @return Returns the failonerror.
   */
  public boolean getFailOnError() {
    return fFailOnError;
  }

  /**
   * Each nested xliff Path adds files to import; several can be given.
   */
  public void addXliff(Path pSourceFile)  {
    fXliffImportFiles.add(pSourceFile);
  }

  /**
   * @return Returns the sourcefile.
   */
  public File getSourceFile() {
    return fSourceFile;
  }

  /**
   * @param pSourceFile The sourcefile to set.
   */
  public void setSourceFile(File pSourceFile) {
    fSourceFile = pSourceFile;
  }

  /**
   * @return Returns the destFile.
   */
  public File getDestFile() {
    return fDestFile;
  }

  /**
   * @param pDestFile The destFile to set.
   */
  public void setDestFile(File pDestFile) {
    fDestFile = pDestFile;
  }

  /**
   * @return Returns the fXliffExportFile.
   */
  public File getXliffExportFile() {
    return fXliffExportFile;
  }

  /**
   * @param pXliffExportFile The xliff export file to set.
   */
  public void setXliffExportFile(File pXliffExportFile) {
    fXliffExportFile = pXliffExportFile;
  }

  /**
   * @return Returns the fXliffExportExcludeUriRegexp.
   */
  public String getXliffExportExcludeUriRegexp() {
    return fXliffExportExcludeUriRegexp;
  }

  /**
   * @param pXliffExportExcludeUriRegexp The xliffExportExcludeUriRegexp to set.
   */
  public void setXliffExportExcludeUriRegexp(String pXliffExportExcludeUriRegexp) {
    fXliffExportExcludeUriRegexp = pXliffExportExcludeUriRegexp;
  }

  /**
   * @return Returns the fXliffExportUseUriParam.
   */
  public boolean isXliffExportUseUriParam() {
    return fXliffExportUseUriParam;
  }

  /**
   * @param pXliffExportUseUriParam The xliffExportUseUriParam to set.
   */
  public void setXliffExportUseUriParam(boolean pXliffExportUseUriParam) {
    fXliffExportUseUriParam = pXliffExportUseUriParam;
  }

  /**
   * @return Returns the localizePropertiesFormat.
   */
  public boolean getLocalizePropertiesFormat() {
    return fLocalizePropertiesFormat;
  }

  /**
   * @param pLocalizePropertiesFormat The localizePropertiesFormat to set.
   */
  public void setLocalizePropertiesFormat(boolean pLocalizePropertiesFormat) {
    fLocalizePropertiesFormat = pLocalizePropertiesFormat;
  }

  /**
   * @return Returns the localizePropertiesUtf8Format.
   */
  public boolean isLocalizePropertiesUtf8Format() {
    return fLocalizePropertiesUtf8Format;
  }

  /**
   * @param pLocalizePropertiesUtf8Format The localizePropertiesUtf8Format to set.
   */
  public void setLocalizePropertiesUtf8Format(boolean pLocalizePropertiesUtf8Format) {
    fLocalizePropertiesUtf8Format = pLocalizePropertiesUtf8Format;
  }
  
  /**
   * @return Returns the localizeInlineProperties.
   */
  public boolean isLocalizeInlineProperties() {
    return fLocalizeInlineProperties;
  }

  /**
   * @param pLocalizeInlineProperties The localizeInlineProperties to set.
   */
  public void setLocalizeInlineProperties(boolean pLocalizeInlineProperties) {
    fLocalizeInlineProperties = pLocalizeInlineProperties;
  }

  /**
   * @return Returns the value of fXliffExportAddNoteForDuplicates
   */
  public boolean getXliffExportAddNoteForDuplicates() {
    return fXliffExportAddNoteForDuplicates;
  }

  /**
   * @param pXliffExportAddNoteForDuplicates the new value of fXliffExportAddNoteForDuplicates to set.
   */
  public void setXliffExportAddNoteForDuplicates(boolean pXliffExportAddNoteForDuplicates) {
    fXliffExportAddNoteForDuplicates = pXliffExportAddNoteForDuplicates;
  }

  /**
   * @return Returns the copyAllFiles.
   */
  public boolean getCopyAllFiles() {
    return fCopyAllFiles;
  }

  /**
   * @param pCopyAllFiles The copyAllFiles to set.
   */
  public void setCopyAllFiles(boolean pCopyAllFiles) {
    fCopyAllFiles = pCopyAllFiles;
  }

  /**
   * @return Returns the fExcludeRootFolderAsPrefix.
   */
  public boolean getExcludeRootFolderAsPrefix() {
    return fExcludeRootFolderAsPrefix;
  }

  /**
   * @param pExcludeRootFolderAsPrefix The fExcludeRootFolderAsPrefix to set.
   */
  public void setExcludeRootFolderAsPrefix(boolean pExcludeRootFolderAsPrefix) {
    fExcludeRootFolderAsPrefix = pExcludeRootFolderAsPrefix;
  }
  /**
   * @return Returns the prefixForUriSource.
   */
  public String getPrefixForUriSource() {
    return fPrefixForUriSource;
  }

  /**
   * @param pOpenAndLocalizeJars Sets if jars must be scanned
   */
  public void setOpenAndLocalizeJars(boolean pOpenAndLocalizeJars) {
    fOpenAndLocalizeJars = pOpenAndLocalizeJars;
  }

  /**
   * @return Returns if jars must be scanned
   */
  public boolean getOpenAndLocalizeJars() {
    return fOpenAndLocalizeJars;
  }

  /**
   * @param pFileName The pattern for the jars to be scanned
   */
  public void setOpenAndLocalizeJarsPattern(String pFileName) {
    fOpenAndLocalizeJarsPattern = pFileName;
  }

  /**
   * @return Returns the pattern for the jars to be scanned
   */
  public String getOpenAndLocalizeJarsPattern() {
    return fOpenAndLocalizeJarsPattern;
  }

  /**
   * @param pLocalizeFilePath Sets if full file paths must be localized
   */
  public void setLocalizeFilePath(boolean pLocalizeFilePath) {
    fLocalizeFilePath = pLocalizeFilePath;
  }

  /**
   * @return Returns if full file paths must be localized
   */
  public boolean getLocalizeFilePath() {
    return fLocalizeFilePath;
  }

  /**
   * @param pPrefixForUriSource The prefixForUriSource to set.
   */
  public void setPrefixForUriSource(String pPrefixForUriSource) {
    fPrefixForUriSource = pPrefixForUriSource;
  }

  /**
   * @return Returns publishTextForCommandInError.
   */
  public boolean getPublishTextForCommandInError() {
    return fPublishTextForCommandInError;
  }

  /**
   * @param pPublishTextForCommandInError To set the flag publishTextForCommandInError.
   */
  public void setPublishTextForCommandInError(boolean pPublishTextForCommandInError) {
    fPublishTextForCommandInError = pPublishTextForCommandInError;
  }

  /**
   * @return Returns uriResolverRegexp.
   */
  public String getUriResolverRegexp() {
    return fUriResolverRegexp;
  }

  /**
   * @param pUriResolverRegexp To set the regexp
   */
  public void setUriResolverRegexp(String pUriResolverRegexp) {
    fUriResolverRegexp = pUriResolverRegexp;
  }

  /**
   * @return Returns uriResolverReplacement.
   */
  public String getUriResolverReplacement() {
    return fUriResolverReplacement;
  }

  /**
   * @param pUriResolverReplacement To set the replacement
   */
  public void setUriResolverReplacement(String pUriResolverReplacement) {
    fUriResolverReplacement = pUriResolverReplacement;
  }

  /**
   * @return Returns fixedUri.
   */
  public String getFixedUri() {
    return fFixedUri;
  }

  /**
   * @param pFixedUri To set the fixedUri
   */
  public void setFixedUri(String pFixedUri) {
    fFixedUri = pFixedUri;
  }

  /**
   * @return Returns step.
   */
  public String getStep() {
    return fStep;
  }

  /**
   * @param pStep To set the step
   */
  public void setStep(String pStep) {
    fStep = pStep;
  }

  /**
   * @return Returns startIdentifier.
   */
  public String getStartIdentifier() {
    return fStartIdentifier;
  }

  /**
   * @param pStartIdentifier To set the fStartIdentifier
   */
  public void setStartIdentifier(String pStartIdentifier) {
    fStartIdentifier = pStartIdentifier;
  }

  /**
   * @return Returns addFormaterXmlstrForExts.
   */
  public String getAddFormaterXmlstrForExts() {
    return fAddFormaterXmlstrForExts;
  }

  /**
   * @param pAddFormaterXmlstrForExts To set the fAddFormaterXmlstrForExts
   */
  public void setAddFormaterXmlstrForExts(String pAddFormaterXmlstrForExts) {
    fAddFormaterXmlstrForExts = pAddFormaterXmlstrForExts;
  }

  /**
   * @return Returns addFormaterRawForExts.
   */
  public String getAddFormaterRawForExts() {
    return fAddFormaterRawForExts;
  }

  /**
   * @param pAddFormaterRawForExts To set the fAddFormaterRawForExts
   */
  public void setAddFormaterRawForExts(String pAddFormaterRawForExts) {
    fAddFormaterRawForExts = pAddFormaterRawForExts;
  }

  /**
   * @return Returns addFormaterRawForNoExts.
   */
  public boolean getAddFormaterRawForNoExts() {
    return fAddFormaterRawForNoExts;
  }

  /**
   * @param pAddFormaterRawForNoExts To set the addFormaterRawForNoExts
   */
  public void setAddFormaterRawForNoExts(boolean pAddFormaterRawForNoExts) {
    fAddFormaterRawForNoExts = pAddFormaterRawForNoExts;
  }

  /**
   * @return Returns endIdentifier.
   */
  public String getEndIdentifier() {
    return fEndIdentifier;
  }

  /**
   * @param pEndIdentifier To set the endIdentifier
   */
  public void setEndIdentifier(String pEndIdentifier) {
    fEndIdentifier = pEndIdentifier;
  }

  /**
   * @return Returns fDictionaryRef
   */
  public String getDictionaryRef() {
    return fDictionaryRef;
  }
  /**
   * @param pDictionaryRef To set the fDictionaryRef
   */
  public void setDictionaryRef(String pDictionaryRef) {
    fDictionaryRef = pDictionaryRef;
  }

  /**
   * @param pLogErrorForMissingEntryInDic To set the fLogErrorForMissingEntryInDic
   */
  public void setLogErrorForMissingEntryInDic(boolean pLogErrorForMissingEntryInDic) {
    fLogErrorForMissingEntryInDic = pLogErrorForMissingEntryInDic;
  }

  /**
   * @param pL10nLogsLevel Name of the log type to set
   */
  public void setL10nLogsLevel(String pL10nLogsLevel) {
    // The name must match a LogType constant exactly, including case. Any other name makes valueOf
    // throw IllegalArgumentException.
    fLogType = ILogMsg.LogType.valueOf(pL10nLogsLevel);
  }

  /**
   * Get the fAddNoteForUsedUrisRegexp value.
   * @return the fAddNoteForUsedUrisRegexp value.
   */
  public String getAddNoteForUsedUrisRegexp() {
    return fAddNoteForUsedUrisRegexp;
  }

  /**
   * Set the fAddNoteForUsedUrisRegexp value.
   * @param pRegExp the fAddNoteForUsedUrisRegexp value.
   */
  public void setAddNoteForUsedUrisRegexp(String pRegExp) {
    fAddNoteForUsedUrisRegexp = pRegExp;
  }

  /**
   * Get the fAddNoteForUsedUrisReplacement value.
   * @return the fAddNoteForUsedUrisReplacement value.
   */
  public String getAddNoteForUsedUrisReplacement() {
    return fAddNoteForUsedUrisReplacement;
  }

  /**
   * Set the fAddNoteForUsedUrisReplacement value.
   * @param pReplacement the fAddNoteForUsedUrisReplacement value.
   */
  public void setAddNoteForUsedUrisReplacement(String pReplacement) {
    fAddNoteForUsedUrisReplacement = pReplacement;
  }
}
