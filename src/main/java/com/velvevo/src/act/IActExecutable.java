package com.velvevo.src.act;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Source dont l'acte peut être exécuté (ex : par le planificateur à sa date).
 */
public interface IActExecutable {

  /**
   * Declared as writing content, so rightsToCheck gives 4. Rights wrappers check for write access
   * before handing it out.
   */
  public static final ISrcAspectDef<IActExecutable> TYPE = new SrcAspectDef<IActExecutable>(IActExecutable.class).writeContent();

  /**
   * Exécute l'acte de la source.
   */
  public void executeAct(Object... pOptions);
}
