/*
 * Builds a field from its format name, mapping 'Text', 'Xml' and 'Group' to their field classes;
 * WChampGroup calls it while rebuilding child fields from SAX.
 */
package com.velvevo.m.co.production;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Factory pour les champs.
 */
public class HChampMgr {
  public static final IWChamp hNewChamp(IWAgent pAgent, String pFormat, String pCode) throws Exception {
    WChamp lChamp = null;
    // The match is exact and case-sensitive; any other format, null included, raises an exception.
    if ("Text".equals(pFormat)) lChamp = new WChampText(pAgent, pCode);
    else if ("Xml".equals(pFormat)) lChamp = new WChampXml(pAgent, pCode);
    else if ("Group".equals(pFormat)) lChamp = new WChampGroup(pAgent, pCode);
    else throw HLogMgr.hNewException("Le format du champ " + pFormat + " est inconnu.");
    return lChamp;
  }
  
  public static final XObject hNewChampXObject(IWAgent pAgent, String pFormat, String pCode) throws Exception {
    return new XObject(hNewChamp(pAgent, pFormat, pCode));
  }
}
