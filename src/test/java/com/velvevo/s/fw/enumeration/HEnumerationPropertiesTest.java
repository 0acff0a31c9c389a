package com.velvevo.s.fw.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.s.fw.property.HObjectProperty;

import org.junit.jupiter.api.Test;

class HEnumerationPropertiesTest {

  /** A view loaded as a line of the text file gives it, then found by its value's code. */
  @Test
  void viewFoundByItsValueCode() throws Exception {
    HEnumerationProperties vEnum = new HEnumerationProperties("yesNo");
    vEnum.hAddViewBundle(Integer.valueOf(1), "3,4", 0);

    assertEquals("3,4,", ((IWView) HObjectProperty.hGetValue(vEnum.hScanPropertyView("1"))).xSaveToBundle());
  }
}
