/*
 * Reads and writes enumeration properties as tab-delimited text, one entry per line: "Value", an
 * integer and a label, or "View", an integer and a view bundle. Loading opens the file through the
 * inherited header reader, feeds each entry into HEnumerationProperties at the given level, then
 * records itself as that level's loader. Saving writes every value and the views held at that
 * level. The static block registers this class with HPropertiesMgr as the "Text file" loader for
 * enumerations.
 */
package com.velvevo.s.fw.enumeration;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.properties.HPropertiesLoaderTextFileAbstract;
import com.velvevo.s.fw.properties.HPropertiesMgr;
import com.velvevo.s.fw.properties.HTextFileReader;
import com.velvevo.s.fw.properties.HTextFileWriter;
import com.velvevo.s.fw.properties.IHProperties;
import com.velvevo.s.fw.property.HObjectProperty;
import com.velvevo.s.fw.property.XPropertyNotFoundException;

import java.util.Enumeration;

public class HEnumerationLoaderFromTextFile extends HPropertiesLoaderTextFileAbstract {

  static {
    HPropertiesMgr.hRegisterPropertiesLoader(HEnumerationProperties.TYPE_CODE, "Text file", HEnumerationLoaderFromTextFile.class);
    }

  // Tab delimited file
  // 
  // Value \t int VALUE \t String LABEL
  // View \t int VALUE \t String BUNDLE
  // .....       

  /**
   * Charge les valeurs et les vues de l'enum pour le niveau pLevel
   */
  public final void hLoad(IHProperties pProperties, int pLevel) throws Exception {
    HTextFileReader textFileReader = hOpenAndReadHeader(pProperties);
    HEnumerationProperties enumProperties = (HEnumerationProperties) pProperties;
    String line = null;
    String trace = null;
    String method = null;
    String key = null;
    int first = 0;
    int second = 0;
    final String cKEY = "Value";
    final String cVIEW = "View";
    try {
      while ((line = textFileReader.hReadLine()) != null) {
        key = null;
        // Example: "Value\t1\tOUI" splits at the first tab into key "Value" and trace "1\tOUI",
        // then at the next tab into param1 "1" and param2 "OUI", giving hAddValue(1, "OUI",
        // pLevel).
        first = line.indexOf('\t');
        if (first >= 0) {
          key = line.substring(0, first);
          trace = line.substring(first + 1);
          // A line with nothing after its first tab is skipped without any message.
          if (!trace.equals("")) {
            // A line without a second tab is logged and skipped. A non-numeric param1 throws
            // NumberFormatException below, which propagates to the caller.
            second = trace.indexOf('\t');
            if (second < 0) {
              HLogMgr.hPublishException("In Enumeration properties '" + enumProperties.hGetCode() + "' with " + pLevel
                  + " level , the line " + line + " has not been loaded (no tabulation)");
              continue;
              }
            String param1 = trace.substring(0, second);
            // param2 keeps everything after the second tab, so a label may itself contain tabs.
            String param2 = trace.substring(second + 1);
            if (key.equals(cKEY)) {
              enumProperties.hAddValue(new Integer(param1), param2, pLevel);
              }
            else if (key.equals(cVIEW)) {
              enumProperties.hAddViewBundle(new Integer(param1), param2, pLevel);
              }
            else {
              // Any key other than Value or View is published and the line is skipped.
              HLogMgr.hPublishException("In Enumeration properties '" + enumProperties.hGetCode() + "' with " + pLevel
                  + " level , the line " + line + " has not been loaded");
              }
            }
          }
        else {
          HLogMgr.hPublishException("In Enumeration properties '" + enumProperties.hGetCode() + "' with " + pLevel
              + " level , the line " + line + " has not been loaded (no tabulation)");
          }
        }
      }
    catch (XPropertyNotFoundException e) {
      }

    // Also reached when an XPropertyNotFoundException ends reading early, so the reader is closed
    // and the loader recorded in that case too.
    textFileReader.hClose();
    pProperties.hSetLoader(this, pLevel);
    }

  @Override
  public final void hSave(IHProperties pProperties, int pLevel) throws Exception {

    HTextFileWriter textFileWriter = hOpenAndWriteHeader(pProperties, "1");

    HEnumerationProperties enumProperties = (HEnumerationProperties) pProperties;
    String key = null;
    HObjectProperty viewsProperty = null;
    IWView enumView = null;
    // The keys and elements enumerations walk the same Hashtable, so the nth key pairs with the
    // nth element as long as the table is not changed while saving.
    Enumeration enumValueKeys = enumProperties.hScanPropertyListValues().keys();
    Enumeration enumValues = enumProperties.hScanPropertyListValues().elements();
    Enumeration enumViewKeys = enumProperties.hScanPropertyListViews().keys();
    Enumeration enumViews = enumProperties.hScanPropertyListViews().elements();
    try {
      while (enumValueKeys.hasMoreElements()) {
        textFileWriter.hWrite("\nValue\t");
        textFileWriter.hWrite((enumValueKeys.nextElement()).toString());
        textFileWriter.hWrite("\t");
        // Writes whatever toString() returns for the stored HStringProperty; unlike views, no
        // level is selected here.
        textFileWriter.hWrite((enumValues.nextElement()).toString());
        textFileWriter.hWrite("\n");
        }
      }
    catch (XPropertyNotFoundException e) {
      }
    while (enumViewKeys.hasMoreElements()) {
      try {
        key = enumViewKeys.nextElement().toString();
        viewsProperty = (HObjectProperty) enumViews.nextElement();
        // Only the view held for pLevel is written; a view with none at pLevel is skipped.
        enumView = (IWView) HObjectProperty.hGetValue(viewsProperty, pLevel);
        // The View prefix is written only after hGetValue has succeeded, so a skipped view leaves
        // no partial line in the file.
        textFileWriter.hWrite("\nView\t");
        textFileWriter.hWrite(key);
        textFileWriter.hWrite("\t");
        textFileWriter.hWrite(enumView.xSaveToBundle());
        textFileWriter.hWrite("\n");
        }
      catch (XPropertyNotFoundException e) {
        }
      }
    textFileWriter.hClose();
    }
  }
