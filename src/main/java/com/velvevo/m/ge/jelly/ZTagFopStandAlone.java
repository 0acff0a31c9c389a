/*
 * Subclass of ZTagFop that adds no behaviour of its own.
 */
package com.velvevo.m.ge.jelly;

public class ZTagFopStandAlone extends ZTagFop {
   
   public ZTagFopStandAlone () {
      super ();
   }

}
