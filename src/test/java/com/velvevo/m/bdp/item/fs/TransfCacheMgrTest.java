package com.velvevo.m.bdp.item.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The index of an item's cached transformations and facets. */
class TransfCacheMgrTest {

  /** A facet cache rebuilt as FacetCache does it: its key, then the dependencies met this time. */
  @Test
  void aRebuiltFacetCacheKeepsItsDependenciesInTheIndex(@TempDir Path pDir) throws Exception {
    TransfCacheMgr vMgr = new TransfCacheMgr(pDir.toFile(), "item", 42);
    TransfCacheMgr.CacheDef vDef = vMgr.getCacheDef("facet=a");
    // The definition is a tab-separated line with empty middle fields. Only its last field changes
    // between builds.
    vDef.fDef = "facet=a\tsp\tcode\t\t\t7";
    vMgr.saveNewCacheDef(vDef, new File("fac1"));
    vDef.fDef = "facet=a\tsp\tcode\t\t\t8";
    vMgr.saveCacheDef(vDef, new File("fac2"));
    // A fresh manager reads the index back from disk: the last saved definition, with the cache
    // file name appended as a final field.
    assertEquals("facet=a\tsp\tcode\t\t\t8\tfac2", new TransfCacheMgr(pDir.toFile(), "item", 42).getCacheDef("facet=a").fDef);
  }
}
