/*
 * At boot, builds the yes/no enumeration at level 0 by handing the property loader this class's
 * fill method by name.
 */
package com.velvevo.s.fw.enumeration;

import com.velvevo.s.fw.boot.IHBoot;

public class BSSEnumerationDefault implements IHBoot {

  /**
   * Stays null until hBoot runs.
   */
  public static HEnumerationProperties sEnumYesNo = null;

  /**
   * @see com.velvevo.s.fw.boot.IHBoot#hBoot()
   */
  public void hBoot() throws Throwable {
    sEnumYesNo = HEnumerationProperties.hCreateLevelDefault("s.s.enumeration.YesNo", BSSEnumerationDefault.class, "zFillEnumYesNoProperties");
  }

  /**
   * Named as a string in hBoot, so renaming it means updating that string.
   */
  public static final void zFillEnumYesNoProperties(HEnumerationProperties pEnu) throws Exception {

    int levelDefault = 0;

    pEnu.hAddValue(1, "OUI", levelDefault);
    pEnu.hAddValue(2, "NON", levelDefault);
  }
}
