/*
 * Registers four Jelly tag names (fopJpg, fop, transform, concatpdf) against their tag classes, so
 * scripts using this library can call them. Each class is resolved by its fully qualified name
 * through Class.forName and kept in a static field, so later instances of the library reuse the
 * resolved class.
 */
package com.velvevo.m.ge.jelly;

import org.apache.commons.jelly.TagLibrary;

public class HTagLibraryGen extends TagLibrary    {
    
    static Class fopJpgTagClass;
    static Class fopTagClass;
    static Class transformTagClass;
    static Class concatpdfTagClass;
    
    public HTagLibraryGen() {
        // tag classes are looked up by name once and cached in the static fields
        registerTag("fopJpg", fopJpgTagClass!=null?fopJpgTagClass:(fopJpgTagClass=loadClass("com.velvevo.m.ge.jelly.ZTagFopJpg")));
        registerTag("fop", fopTagClass!=null?fopTagClass:(fopTagClass=loadClass("com.velvevo.m.ge.jelly.ZTagFop")));
        registerTag("transform", transformTagClass!=null?transformTagClass:(transformTagClass=loadClass("com.velvevo.m.ge.jelly.ZTagTransform")));
        registerTag("concatpdf", concatpdfTagClass!=null?concatpdfTagClass:(concatpdfTagClass=loadClass("com.velvevo.m.ge.jelly.ZTagConcatpdf")));
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            // A missing tag class becomes an unchecked NoClassDefFoundError, so the constructor
            // can call loadClass without declaring a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
