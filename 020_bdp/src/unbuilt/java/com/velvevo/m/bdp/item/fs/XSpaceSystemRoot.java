package com.velvevo.m.bdp.item.fs;

import com.velvevo.s.co.source.IHSource;

public class XSpaceSystemRoot extends XSpaceSystem {
  /**
   * A mettre à true si l'on autorise l'écriture des espaces système.
   */
  public static boolean sSystemSpacesWritable = false;
  
  public XSpaceSystemRoot(String  iName, IHSource iHSource, char[] iPrefixCode, String iRoot){
    super(iName, iHSource, iPrefixCode, iRoot);
  }
  
  /**
   * This space is its own system root, so the search ends here whatever state is passed.
   */
  @Override
  public XSpaceSystemRoot hSearchSystemRoot(int iBeginState) {
    return this;
  }

}
