/*
 * Boot hook that builds the default yes/no enumeration: hBoot registers it at level 0 through a
 * static-method loader that calls zFillEnumYesNoProperties, which adds value 1 as "OUI" and 2 as
 * "NON".
 */
package com.velvevo.s.fw.enumeration;

import com.velvevo.s.fw.boot.IHBoot;

public class BSSEnumerationDefault implements IHBoot {

  public static HEnumerationProperties sEnumYesNo = null;

  public void hBoot() throws Throwable {
    sEnumYesNo = HEnumerationProperties.hCreateLevelDefault("s.s.enumeration.YesNo", BSSEnumerationDefault.class, "zFillEnumYesNoProperties");
  }
  
  public static final void zFillEnumYesNoProperties(HEnumerationProperties pEnum) throws Exception {
    int level = 0;
    pEnum.hAddValue(new Integer(1), "OUI", level);
    pEnum.hAddValue(new Integer(2), "NON", level);
  }
}
