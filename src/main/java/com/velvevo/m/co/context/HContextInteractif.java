/*
 * Holds the context of an interactive session: the acting user and a map of buffers by name. Whole
 * buffers are stored and fetched by name. The entry methods read or write inside a buffer
 * according to its runtime type: Collection, Map or StringBuffer.
 */
package com.velvevo.m.co.context;

import com.velvevo.m.co.user.IUser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class HContextInteractif implements IHContextInteractif, IHContextBuffers {
  protected IUser fActeur = null;
  protected Map fBuffers = new HashMap();
  
  public IUser hGetUser() {
    return fActeur;
  }

  public void wSetUser(IUser user) {
    fActeur = user;
  }

  public HContextInteractif() {
  }

  public Object hGet(String info) {
    // Only the key "user" answers, with the current user. Any other key, or null, gives null.
    if (info != null && info.equals("user"))
      return fActeur;
    return null;
  }

  public void putBuffer(String bufferName, Object buffer) {
    fBuffers.put(bufferName, buffer);
  }

  public Object removeBuffer(String bufferName) {
    return fBuffers.remove(bufferName);
  }

  public Object getBuffer(String bufferName) {
    return fBuffers.get(bufferName);
  }

  public Object getEntryBuffer(String bufferName, Object key) {
    Object buffer = fBuffers.get(bufferName);
    if(buffer != null) {
      // With a null key the whole buffer is returned. A Collection gives whether it contains the
      // key, a Map gives the mapped value, and a StringBuffer gives its whole text whatever the
      // key is.
      if(key == null) {
        return buffer;
      }
      else if(buffer instanceof Collection) {
        return(((Collection)buffer).contains(key))? Boolean.TRUE:Boolean.FALSE;
      }
      else if(buffer instanceof Map) {
        return ((Map)buffer).get(key);
      }
      else if(buffer instanceof StringBuffer) {
        return buffer.toString();
      }
    }
    return null;
  }

  public boolean setEntryBuffer(String bufferName, Object key, Object value) throws Exception {
    Object buffer = fBuffers.get(bufferName);
    if(buffer != null) {
      if(buffer instanceof Collection) {
        // For a Collection, the value is ignored and the key is added. The result is add's result,
        // so a Set holding the key already gives false.
        return ((Collection)buffer).add(key);
      }
      else if(buffer instanceof Map) {
        // Returns true when there was no previous mapping. A key that was mapped to null also
        // counts as new.
        return(((Map)buffer).put(key, value) == null);
      }
      else if(buffer instanceof StringBuffer) {
        ((StringBuffer)buffer).append(key);
        return true;
      }
    }
    // Reached when there is no buffer under that name, or its type is none of the three.
    return false;
  }
}
