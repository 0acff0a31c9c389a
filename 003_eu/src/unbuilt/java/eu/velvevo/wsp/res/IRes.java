/*
 * Describes a resource identified by key, language and version. It may be bound to a local file,
 * resolved to an available installed copy, written to XML or installed from a source path.
 */
package eu.velvevo.wsp.res;

import eu.velvevo.fw.initapp.ScVersion;
import com.velvevo.serializer.simple.IXmlWriter;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

public interface IRes {

  String DEFAULT_LANG = "";

  /**
   * ex: /tiny/dialog/byChoice/byChoice.bsx
   */
  String getKey();

  IRes getAvailableRes();

  IRes getAvailableRes(String pPreferredLang, ScVersion pPreferredVersion);

  @Nullable
  Path getLocalFile();

  @Nullable
  Path getPath();

  ScVersion getVersion();

  String getLang();

  void writeXml(IXmlWriter pIXmlWriter) throws Exception;

  IRes installRes(Path pSrc);
}
