/*
 * Adapts an IMutatorKt to IMutator by forwarding each mutate call and passing itself along, which
 * gives the delegate access to the owning ModuleMutation through getModule. Its log text is the
 * delegate's class name.
 */
package com.velvevo.m.bdp.module.mut;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.save.StreamHandler;

public class KtMutator extends MutatorBase {

  protected ModuleMutation fModule;

  protected IMutatorKt fKtMutator;

  public KtMutator(IMutatorKt pKtMutator, ModuleMutation pModule){
    fKtMutator = pKtMutator;
    fModule = pModule;
  }

  /**
   * @return le fModule
   */
  public ModuleMutation getModule() {
    return fModule;
  }

  @Override
  public void mutate(String pSrcUri, StreamHandler pStream, IHWorkspace pWsp ) {
    fKtMutator.mutate(pSrcUri, pStream, this, pWsp);
  }

  @Override
  public void toLogInfo(StringBuilder pBuf) {
    pBuf.append("Kt mutation: ").append(fKtMutator.getClass().getName());
  }

}
