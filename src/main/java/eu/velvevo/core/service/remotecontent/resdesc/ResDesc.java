/*
 * Mutable holder of a remote resource's description: the url is fixed at construction, while
 * status, perma url, type and tags are set afterwards, with status staying 0 and the others null
 * until then.
 */
package eu.velvevo.core.service.remotecontent.resdesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Description d'une ressource distante, remplie par un {@link ResDescHandler}.
 */
public class ResDesc implements IResDesc {

  protected String fUrl;

  protected int fStatus = 0;

  protected String fPermaUrl = null;

  protected String fType = null;

  /**
   * Insertion-ordered, so tags come back in the order their names were first added; getTags hands
   * out this live map.
   */
  protected Map<String, List<String>> fTags = new LinkedHashMap<String, List<String>>();

  public ResDesc(String pUrl) {
    fUrl = pUrl;
  }

  @Override
  public String getUrl() {
    return fUrl;
  }

  @Override
  public int getStatus() {
    return fStatus;
  }

  public void setStatus(int pStatus) {
    fStatus = pStatus;
  }

  @Override
  public String getPermaUrl() {
    return fPermaUrl;
  }

  public void setPermaUrl(String pPermaUrl) {
    fPermaUrl = pPermaUrl;
  }

  @Override
  public String getType() {
    return fType;
  }

  public void setType(String pType) {
    fType = pType;
  }

  @Override
  public Map<String, List<String>> getTags() {
    return fTags;
  }

  public void addTag(String pName, String pValue) {
    // Values pile up per name, duplicates kept: addTag("k","a") then addTag("k","b") gives k ->
    // [a, b].
    fTags.computeIfAbsent(pName, (k) -> new ArrayList<String>()).add(pValue);
  }
}
