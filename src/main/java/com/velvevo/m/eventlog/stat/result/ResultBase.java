/*
 * Holds the result type, owning stat and parent shared by every result kind, set once in the
 * constructor and returned by the getters; getChilds returns null unless a subclass overrides it.
 */
package com.velvevo.m.eventlog.stat.result;

import com.velvevo.m.eventlog.stat.core.IResType;
import com.velvevo.m.eventlog.stat.core.IResult;
import com.velvevo.m.eventlog.stat.core.Stat;

public abstract class ResultBase implements IResult {

  protected IResType fResType = null;
  protected Stat fStat = null;
  protected IResult fParent = null;

  public ResultBase(IResType pResType, Stat pStat, IResult pParent) {
    fResType = pResType;
    fParent = pParent;
    fStat = pStat;
  }

  @Override
  public IResType getResultType() {
    return fResType;
  }

  @Override
  public IResult getParent() {
    return fParent;
  }

  @Override
  public IResult[] getChilds() {
    return null;
  }

  @Override
  public Stat getStat() {
    return fStat;
  }

}
