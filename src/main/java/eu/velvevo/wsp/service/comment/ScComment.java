/*
 * Holds one comment's author, creation and update times, content and last updater, and writes them
 * out as an XML comment element or a JSON object. The four-argument constructor strips control
 * characters from the content. The two-argument one leaves content null, to be filled later
 * through initContent or addContent, which both store text as given.
 */
package eu.velvevo.wsp.service.comment;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import com.velvevo.serializer.simple.IXmlWriter;

import java.util.regex.Pattern;

public class ScComment {

  private String fUser = null;
  private String fCreationTime = null;
  private String fUpdateTime = null;
  private String fContent = null;
  private String fUpdatedBy = null;

  public ScComment(String pUser, String pCreationTime, String pUpdateTime, String pContent) {
    fUser = pUser;
    // An empty author becomes null, so toXml leaves out the author attribute, while toJson still
    // writes the user key.
    if ("".equals(fUser)) {
      fUser = null;
    }
    fCreationTime = pCreationTime;
    fUpdateTime = pUpdateTime;
    fContent = filterForbiddenXmlChars(pContent);
    fUpdatedBy = null;
  }

  public ScComment(String pUser, String pCreationTime) {
    fUser = pUser;
    if ("".equals(fUser)) {
      fUser = null;
    }
    fCreationTime = pCreationTime;
    fContent = null;
  }

  /**
   * If we do not have a complete comment at creation time we have to set the content after
   */
  public void initContent(String pContent) {
    fContent = pContent;
  }

  public void setUpdateTime(String pUpdateTime) {
    fUpdateTime = pUpdateTime;
  }

  public void setUpdatedBy(String pUpdatedBy) {
    fUpdatedBy = pUpdatedBy;
  }

  public String getUser() {
    return fUser;
  }

  /**
   * Update comment
   */
  public void updateComment(String pContent, String pUpdateTime, String pUdatedBy) {
    fContent = pContent;
    fUpdateTime = pUpdateTime;

    // Is this comment updated by its owner ?
    if (!pUdatedBy.equals(fUser)) {
      fUpdatedBy = pUdatedBy;
    } else {
      fUpdatedBy = null;
    }
  }

  /**
   * Append text to the comment content
   */
  public void addContent(String pContent) {
    if (fContent == null) {
      fContent = pContent;
    } else {
      // Text is appended with no separator, so "ab" then "cd" gives "abcd".
      fContent += pContent;
    }
  }

  /**
   * Serialize the comment to xml
   */
  public void toXml(IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag("comment");
    if (fUser != null) {
      pWriter.writeAttribute("author", fUser);
    }
    // creationTime is always written, while updateTime and updatedBy appear only once set.
    pWriter.writeAttribute("creationTime", fCreationTime);
    if (fUpdateTime != null) {
      pWriter.writeAttribute("updateTime", fUpdateTime);
    }
    if (fUpdatedBy != null) {
      pWriter.writeAttribute("updatedBy", fUpdatedBy);
    }
    pWriter.writeEndOpenTag();
    pWriter.writeText(fContent);
    pWriter.writeCloseTag("comment");
  }

  /**
   * Serialize the comment to json
   */
  public void toJson(IJsonSerializer pJson) throws Exception {
    pJson.startObject();
    pJson.key("user");
    pJson.valString(fUser);
    pJson.key("creationTime");
    pJson.valString(fCreationTime);
    if (fUpdateTime != null) {
      pJson.key("updateTime");
      pJson.valString(fUpdateTime);
    }
    if (fUpdatedBy != null) {
      pJson.key("updatedBy");
      pJson.valString(fUpdatedBy);
    }
    pJson.key("content");
    pJson.valString(fContent);
    pJson.endObject();
  }

  /**
   * @param pText
   * @return Comment content with all forbbiden chars for xml deleted
   */
  protected String filterForbiddenXmlChars(String pText) {
    // pText must be non-null, because the matcher is built on it directly.
    return sInvalidChars.matcher(pText).replaceAll("");
  }

  protected static Pattern sInvalidChars = Pattern.compile("[\\x01-\\x08\\x0B-\\x0C\\x0E-\\x1F\\x7F-\\x84\\x86-\\x9F]");
}
