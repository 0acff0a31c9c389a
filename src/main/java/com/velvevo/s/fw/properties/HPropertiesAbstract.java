/*
 * Base for properties objects. It holds a fixed code plus a display name and a loader list, both
 * kept as level-tagged properties. Each update passes the current holder and a level to hUpdate
 * and stores what it returns.
 */
package com.velvevo.s.fw.properties;

import com.velvevo.s.fw.property.HObjectProperty;
import com.velvevo.s.fw.property.HStringProperty;
import com.velvevo.s.fw.property.XPropertyNotFoundException;

public abstract class HPropertiesAbstract implements IHProperties{
	protected String fCode=null;
	protected HStringProperty fDisplayName=null;
	protected HObjectProperty fLoaders=null;

  public HPropertiesAbstract(String aCode) {
    fCode=aCode;
  }

  public final String hGetCode() {
		return fCode;
  }
  /**
   * hGetDisplayName may throw XPropertyNotFoundException, while the other getters return the raw
   * holder, which is null until first set.
   */
  public final String hGetDisplayName() throws XPropertyNotFoundException {
    return HStringProperty.hGetValue(fDisplayName);
	}
  public final String hGetDisplayName(int aMinLevel) throws XPropertyNotFoundException {
    return HStringProperty.hGetValue(fDisplayName, aMinLevel);
  }
  public final HObjectProperty hGetLoaders() {
    return fLoaders;
  }
  public final HStringProperty hScanDisplayName() {
		return fDisplayName;
	}
  public final HObjectProperty hScanLoaders() {
    return fLoaders;
  }
  public final void hSetDisplayName(String aDisplayName, int aLevel) {
    fDisplayName=HStringProperty.hUpdate(fDisplayName, aDisplayName, aLevel);
	}
  public final void hSetLoader(IHPropertiesLoader aLoader, int aLevel) {
    fLoaders=HObjectProperty.hUpdate(fLoaders, aLoader, aLevel);
	}
}
