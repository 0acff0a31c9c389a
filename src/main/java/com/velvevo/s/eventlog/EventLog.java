/*
 * Holds one event as an ordered list of code/value fields plus a millisecond timestamp. Fields are
 * read back by index in the order they were added, and duplicate codes are kept as separate
 * entries.
 */
package com.velvevo.s.eventlog;

import java.util.ArrayList;
import java.util.List;

public class EventLog implements IEventLog{
  protected List fFields=new ArrayList();
  protected long fTimestamp = 0;
  public EventLog(){
    this.fTimestamp = System.currentTimeMillis();
  }
  public EventLog(long pTimeStamp){
    // A zero or negative timestamp is replaced by the current time, so a caller can pass 0 to mean
    // now.
    if(pTimeStamp>0) this.fTimestamp = pTimeStamp;
    else this.fTimestamp = System.currentTimeMillis();
  }
  public void addField(String pCode, Object pValue){
    fFields.add(new Field(pCode,pValue));
  }
  public int countField(){
    return fFields.size();
  }
  public IField getField(int pIndex){
    return (IField)fFields.get(pIndex);
  }
  public long getTimeStamp(){
    return fTimestamp;
  }
  public void setTimeStamp(long pTimestamp){
    fTimestamp=pTimestamp;
  }
  
  protected static class Field implements IField{
    protected String fCode=null;
    protected Object fValue=null;
    public Field(String pCode, Object pValue){
      fCode=pCode;
      fValue=pValue;
    }
    public String getCode(){
      return fCode;
    }
    public Object getValue(){
      return fValue;
    }
  }
}
