/*
 * Passes each logged event to the registered listeners in registration order. add and remove are
 * synchronized, while log iterates without taking the lock.
 */
package com.velvevo.s.eventlog;

import java.util.ArrayList;
import java.util.List;

public class EventLogger {
  protected List fListeners=new ArrayList();
  public EventLogger(){
  }
  public void log(IEventLog pLog){
    for(int i=0; i<fListeners.size();i++) ((IEventLogListener)fListeners.get(i)).handleEventLog(pLog);
  }
  
  public synchronized void addEventListener(IEventLogListener pListener) {
    fListeners.add(pListener);
  }

  public synchronized void removeEventListener(IEventLogListener pListener) {
    fListeners.remove(pListener);
  }
  
}
