/*
 * Describes an event as indexed code/value fields plus a millisecond timestamp, which
 * EventLogRecorder writes out.
 */
package com.velvevo.s.eventlog;

public interface IEventLog {
  public IField getField(int pIndex);
  public int countField();
  public void addField(String pCode, Object pValue);
  public long getTimeStamp();
  public void setTimeStamp(long pTimestamp);
  public interface IField{
    public String getCode();
    public Object getValue();
  }
}
