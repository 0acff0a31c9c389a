/*
 * Checks that a label read from an XML properties file keeps the whole text of its element, even
 * around an entity reference such as &amp;. The labels object is got from the properties manager
 * by type code and code. The XML loader then fills it at level 0, and the value is read back by
 * its key.
 */
package com.velvevo.s.fw.properties.loaders.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.s.fw.properties.HPropertiesMgr;
import com.velvevo.s.fw.properties.stringlist.HLabelsProperties;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XStringListSaxHandlerTest {

  /** Labels read from an XML properties file keep their whole text, entity references included (class loaded first: it registers the type). */
  @Test
  void labelsKeepTheirWholeText(@TempDir Path pDir) throws Exception {
    Path vFile = pDir.resolve("labels.xml");
    // The 'Labels' type and 'test.labels' code in the file match the type code and code used to
    // get the labels object.
    Files.write(vFile, ("<propertieslist><properties type='Labels' code='test.labels' level='0'>"
        + "<string code='a'>Tom &amp; Jerry</string>"
        + "</properties></propertieslist>").getBytes(StandardCharsets.UTF_8));
    new HLabelsProperties("init");
    HLabelsProperties vLabels = (HLabelsProperties) HPropertiesMgr.hGetOrCreateProperties(HLabelsProperties.TYPE_CODE, "test.labels");
    HPropertiesLoaderXML vLoader = new HPropertiesLoaderXML();
    vLoader.hSetParameters(vFile.toUri().toString());
    vLoader.hLoad(vLabels, 0);
    // A SAX parser may deliver this text in several characters calls split at the entity, so the
    // stored value must join them all.
    assertEquals("Tom & Jerry", vLabels.hGetValue("a"));
  }
}
