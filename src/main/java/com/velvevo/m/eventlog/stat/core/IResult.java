/*
 * Node of a stat's result tree: it accumulates entries, writes itself as XML, and on reload
 * initResult gives the node that children are matched under.
 */
package com.velvevo.m.eventlog.stat.core;

import com.velvevo.serializer.simple.IXmlWriter;

import org.xml.sax.Attributes;

public interface IResult {

  public IResType getResultType();
  
  public IResult getParent();

  public Stat getStat();
  
  public IResult[] getChilds();
  
  public void treatEntry(StatEntry pEntry) throws Exception;
  
  public void writeResult(IXmlWriter pWriter) throws Exception;
  
  public IResult initResult(String pQName, Attributes pAttributes);
}
