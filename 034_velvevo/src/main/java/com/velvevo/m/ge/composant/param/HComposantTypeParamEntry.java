package com.velvevo.m.ge.composant.param;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IWADonnee;

/**
 * Shared type for parameter entries: holds a default value datum and an error datum, read by the
 * loader of each concrete type.
 */
public abstract class HComposantTypeParamEntry extends HComposantType {

  /**
   * Both start at IWADonnee.NULL, so a type with no such element still returns a non-null datum.
   */
  protected IWADonnee fValDefault = IWADonnee.NULL;
  protected IWADonnee fError = IWADonnee.NULL;
 
	private static final long serialVersionUID = -232653775830895L;

	public IWADonnee hGetValDefault() {
	  return fValDefault;
	}

  public void xSetValDefault(IWADonnee valDefault) {
    fValDefault = valDefault;
  }

  public IWADonnee hGetError() {
    return fError;
  }

  public void xSetError(IWADonnee error) {
    fError = error;
  }

}
