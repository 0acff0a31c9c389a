/*
 * Parameter-entry agent whose dialog class is loaded by name and kept in a static field, so the
 * lookup runs only while that field is still null.
 */
package com.velvevo.m.ge.agent.param.file;

import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.param.HAgentParamEntry;

public class HAgentParamFile extends HAgentParamEntry{
  
  public HAgentParamFile (IWComposant pComposant, IWInstFormation pInstance){
		super (pComposant, pInstance);
	}			
	static Class sDialogClass;
	protected Class xGetClassDialog () {
		return sDialogClass == null ? (sDialogClass = classForName ("com.velvevo.m.ge.agent.param.file.HDialogParamFile")) : sDialogClass;
	}
	
  /**
   * A missing class becomes an unchecked NoClassDefFoundError, so callers need not handle
   * ClassNotFoundException.
   */
  static Class classForName (String pClassName) {
    try {
      return Class.forName (pClassName);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError (e.getMessage ());
    }
  }	
	
}
