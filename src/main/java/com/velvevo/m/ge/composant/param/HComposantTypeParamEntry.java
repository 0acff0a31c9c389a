package com.velvevo.m.ge.composant.param;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IAgentData;

/**
 * Shared type for parameter entries: holds a default value datum and an error datum, read by the
 * loader of each concrete type.
 */
public abstract class HComposantTypeParamEntry extends HComposantType {

  /**
   * Both start at IAgentData.NULL, so a type with no such element still returns a non-null datum.
   */
  protected IAgentData fValDefault = IAgentData.NULL;
  protected IAgentData fError = IAgentData.NULL;
 
	private static final long serialVersionUID = -232653775830895L;

	public IAgentData hGetValDefault() {
	  return fValDefault;
	}

  public void xSetValDefault(IAgentData valDefault) {
    fValDefault = valDefault;
  }

  public IAgentData hGetError() {
    return fError;
  }

  public void xSetError(IAgentData error) {
    fError = error;
  }

}
