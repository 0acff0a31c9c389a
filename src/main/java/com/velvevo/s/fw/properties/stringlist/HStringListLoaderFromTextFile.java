/*
 * Reads and writes a string-list property set as a text file, with one tab-separated key and value
 * per line after a header that the base class handles. hLoad adds each line at the given level and
 * then records itself as the loader for that level. hSave writes, for each key, the value it holds
 * at exactly that level.
 */
package com.velvevo.s.fw.properties.stringlist;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.properties.HPropertiesLoaderTextFileAbstract;
import com.velvevo.s.fw.properties.HTextFileReader;
import com.velvevo.s.fw.properties.HTextFileWriter;
import com.velvevo.s.fw.properties.IHProperties;
import com.velvevo.s.fw.property.HStringProperty;
import com.velvevo.s.fw.property.XPropertyNotFoundException;

import java.util.Enumeration;

public final class HStringListLoaderFromTextFile extends HPropertiesLoaderTextFileAbstract {

  public static HTrace sTrace = HTraceMgr.hRegister(HStringListLoaderFromTextFile.class.getName(), "");

  // Charge les propriétés gròce à un fichier texte.
  @Override
  public final void hLoad(IHProperties pProperties, int pLevel) throws Exception {

    HTextFileReader reader = this.hOpenAndReadHeader(pProperties);
    HStringListProperties stringListProperties = (HStringListProperties) pProperties;
    String line = null;
    int index = -1;
    StringBuffer traceBuff = null;
    // Trace text is gathered only when tracing is active at the start, and it is published as one
    // message after the whole file has been read.
    if (sTrace.hIsActive()) {
      traceBuff = new StringBuffer();
      traceBuff.append("Read proerties : ");
      traceBuff.append(stringListProperties.hGetCode());
      traceBuff.append("\n");
    }

    while ((line = reader.hReadLine()) != null) {
      // The split uses the first tab only, so "title\tA\tB" gives key "title" and value "A\tB". A
      // line with no tab, including an empty line, is logged and skipped.
      if ((index = line.indexOf('\t')) >= 0) {
        stringListProperties.hAddProperty(line.substring(0, index), line.substring(index + 1), pLevel);
        if (sTrace.hIsActive()) {
          traceBuff.append(line.substring(0, index));
          traceBuff.append("=");
          traceBuff.append(line.substring(index + 1));
          traceBuff.append("\n");
        }
      }
      else {
        HLogMgr.hPublishException("In properties '" + stringListProperties.hGetCode() + "' with " + pLevel + " level , the line " + line + " has not been loaded");
      }
    }
    if (sTrace.hIsActive()) {
      HLogMgr.hPublishTrace(traceBuff.toString());
    }
    reader.hClose();
    // The loader is recorded only after a full read, so an exception thrown earlier leaves it
    // unset.
    pProperties.hSetLoader(this, pLevel);
  }

  // Sauve les propriétés gròce à un fichier texte.
  @Override
  public final void hSave(IHProperties pProperties, int pLevel) throws Exception {
    HTextFileWriter writer = this.hOpenAndWriteHeader(pProperties, "1");
    HStringListProperties stringListProperties = (HStringListProperties) pProperties;
    StringBuffer line = new StringBuffer();
    // Keys and values come from two separate enumerations over the same list, so each value is
    // paired with its key only because both are walked in the same order.
    Enumeration keys = stringListProperties.hScanPropertyList().keys();
    Enumeration values = stringListProperties.hScanPropertyList().elements();

    while (keys.hasMoreElements()) {
      line.setLength(0);
      try {
        line.append((String) keys.nextElement());
        line.append('\t');
        // nextElement runs before hGetValue can throw, so both enumerations stay in step. A key
        // with no value at exactly pLevel throws XPropertyNotFoundException and is left out of the
        // file.
        line.append(HStringProperty.hGetValue((HStringProperty) values.nextElement(), pLevel));
        writer.hWriteLine(line);
      }
      catch (XPropertyNotFoundException e) {
      }
    }
    writer.hClose();
  }
}
