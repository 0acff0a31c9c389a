/*
 * Callback that EventLogger invokes for each event it logs.
 */
package com.velvevo.s.eventlog;

public interface IEventLogListener {
  public void handleEventLog(IEventLog pEvent);
}
