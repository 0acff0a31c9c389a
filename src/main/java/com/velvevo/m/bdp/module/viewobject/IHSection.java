/*
 * Contract for one module section: a code, a type, three editable texts and a page URL built for a
 * given dialog.
 */
package com.velvevo.m.bdp.module.viewobject;

import com.velvevo.m.co.dialog.IHDialog;

public interface IHSection {
  /**
   * HSectionUrl reports "url", and the loader builds only url sections; a "service" type is
   * reported there as unknown.
   */
  public static final String TYPE_SECTION_URL = "url";
  public static final String TYPE_SECTION_SERVICE = "service";
  
  /**
   * @return url ou service
   */
  public abstract String hGetType();

  public abstract String hGetCode();

  public abstract String hGetUrlPage(IHDialog pDialog);

  public abstract String hGetDescription();

  public abstract String hGetWaitText();

  public abstract String hGetIntitule();

  public abstract void hSetIntitule(String pIntitule);

  public abstract void hSetDescription(String pDescription);

  public abstract void hSetWaitText(String pWaitText);
}
