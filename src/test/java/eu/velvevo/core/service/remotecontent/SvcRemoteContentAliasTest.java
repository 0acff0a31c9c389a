package eu.velvevo.core.service.remotecontent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The aliases of the remote-content service: "alias:path" is unaliased onto the alias's base url;
 * an alias declared again with another url migrates the urls under its former base, once, even when
 * the new base extends the former one; other urls stay as they are.
 */
class SvcRemoteContentAliasTest {

  /**
   * Redeclaring "cdn" with a base that extends the former one: a url already under the new base
   * must not be migrated a second time.
   */
  @Test
  void aliasesUnaliasAndMigrateUrls() {
    SvcRemoteContent vSvc = new SvcRemoteContent();
    vSvc.addAlias("cdn", "http://localhost:9000/");
    vSvc.addAlias("cdn", "http://localhost:9000/v2/");
    vSvc.addAlias("doc", "http://localhost:9100/doc/");
    assertEquals("http://localhost:9100/doc/a.html", vSvc.unaliasUrl("doc:a.html"));
    // An unknown alias leaves the url untouched.
    assertEquals("nosuch:a.html", vSvc.unaliasUrl("nosuch:a.html"));
    assertEquals("http://localhost:9000/v2/img/a.png", vSvc.migrateUrl("http://localhost:9000/img/a.png"));
    assertEquals("http://localhost:9000/v2/img/a.png", vSvc.migrateUrl("http://localhost:9000/v2/img/a.png"));
    // A url under an alias declared only once is not migrated.
    assertEquals("http://localhost:9100/doc/a.html", vSvc.migrateUrl("http://localhost:9100/doc/a.html"));
  }
}
