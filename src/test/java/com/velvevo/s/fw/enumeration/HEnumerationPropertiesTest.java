package com.velvevo.s.fw.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.s.fw.property.HObjectProperty;
import com.velvevo.s.fw.boot.HSystemProperties;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HEnumerationPropertiesTest {

  /** A view loaded as a line of the text file gives it, then found by its value's code. */
  @Test
  void viewFoundByItsValueCode() throws Exception {
    HEnumerationProperties vEnum = new HEnumerationProperties("yesNo");
    vEnum.hAddViewBundle(Integer.valueOf(1), "3,4", 0);

    assertEquals("3,4,", ((IWView) HObjectProperty.hGetValue(vEnum.hScanPropertyView("1"))).xSaveToBundle());
  }

  /**
   * An enumeration with a view saved to its text file, then read back from it; a view with no value at the saved
   * level (walked first: view 2) is skipped and leaves the other views saved.
   */
  @Test
  void viewSavedToTheTextFileAndReadBack(@TempDir Path pDir) throws Exception {
    HSystemProperties.hSetPathCustom(pDir.toString());
    HEnumerationLoaderFromTextFile vLoader = new HEnumerationLoaderFromTextFile();
    vLoader.hSetParameters("yesNo.txt");
    HEnumerationProperties vEnum = new HEnumerationProperties("yesNo");
    vEnum.hAddValue(Integer.valueOf(1), "Oui", 0);
    vEnum.hAddViewBundle(Integer.valueOf(2), "1", 1);
    vEnum.hAddViewBundle(Integer.valueOf(1), "3,4", 0);
    vLoader.hSave(vEnum, 0);

    HEnumerationProperties vRead = new HEnumerationProperties("yesNo");
    vLoader.hLoad(vRead, 0);
    assertEquals("3,4,", ((IWView) HObjectProperty.hGetValue(vRead.hScanPropertyView("1"))).xSaveToBundle());
  }
}
