/*
 * Maps HTTP and WebDAV status codes to their reason phrases and builds status lines from them. The
 * static block fills the table once, when the class loads; hGetStatusText only reads it
 * afterwards. WResultatPropfind uses hGetStatusText for the status element of each response, and
 * WResultatSimpleStatus uses it in its debug trace.
 */
package com.velvevo.m.co.dialog.webdav;

import java.util.HashMap;
import java.util.Map;

/**
 * Codes de statut HTTP et WebDAV (RFC 2616, RFC 4918) et leur ligne de statut.
 */
public class HWebdavCodes {

  /**
   * The WebDAV codes get named constants, and the static block reuses these constants as keys, so
   * a constant and its phrase cannot drift apart.
   */
  public static final int SC_MULTI_STATUS = 207;
  public static final int SC_UNPROCESSABLE_ENTITY = 422;
  public static final int SC_LOCKED = 423;
  public static final int SC_FAILED_DEPENDENCY = 424;
  public static final int SC_INSUFFICIENT_STORAGE = 507;

  /**
   * Keyed by the code autoboxed to Integer. A code with no entry, such as 306 or 418, has no
   * phrase.
   */
  protected static final Map<Integer, String> sTexts = new HashMap<Integer, String>();

  static {
    sTexts.put(100, "Continue");
    sTexts.put(101, "Switching Protocols");
    sTexts.put(102, "Processing");
    sTexts.put(200, "OK");
    sTexts.put(201, "Created");
    sTexts.put(202, "Accepted");
    sTexts.put(203, "Non-Authoritative Information");
    sTexts.put(204, "No Content");
    sTexts.put(205, "Reset Content");
    sTexts.put(206, "Partial Content");
    sTexts.put(SC_MULTI_STATUS, "Multi-Status");
    sTexts.put(300, "Multiple Choices");
    sTexts.put(301, "Moved Permanently");
    sTexts.put(302, "Found");
    sTexts.put(303, "See Other");
    sTexts.put(304, "Not Modified");
    sTexts.put(305, "Use Proxy");
    sTexts.put(307, "Temporary Redirect");
    sTexts.put(400, "Bad Request");
    sTexts.put(401, "Unauthorized");
    sTexts.put(402, "Payment Required");
    sTexts.put(403, "Forbidden");
    sTexts.put(404, "Not Found");
    sTexts.put(405, "Method Not Allowed");
    sTexts.put(406, "Not Acceptable");
    sTexts.put(407, "Proxy Authentication Required");
    sTexts.put(408, "Request Timeout");
    sTexts.put(409, "Conflict");
    sTexts.put(410, "Gone");
    sTexts.put(411, "Length Required");
    sTexts.put(412, "Precondition Failed");
    sTexts.put(413, "Request Entity Too Large");
    sTexts.put(414, "Request-URI Too Long");
    sTexts.put(415, "Unsupported Media Type");
    sTexts.put(416, "Requested Range Not Satisfiable");
    sTexts.put(417, "Expectation Failed");
    sTexts.put(SC_UNPROCESSABLE_ENTITY, "Unprocessable Entity");
    sTexts.put(SC_LOCKED, "Locked");
    sTexts.put(SC_FAILED_DEPENDENCY, "Failed Dependency");
    sTexts.put(500, "Internal Server Error");
    sTexts.put(501, "Not Implemented");
    sTexts.put(502, "Bad Gateway");
    sTexts.put(503, "Service Unavailable");
    sTexts.put(504, "Gateway Timeout");
    sTexts.put(505, "HTTP Version Not Supported");
    sTexts.put(SC_INSUFFICIENT_STORAGE, "Insufficient Storage");
  }

  /**
   * Ligne de statut du code, ex : "HTTP/1.1 404 Not Found" ; un code inconnu n'a que son numéro.
   */
  public static String hGetStatusText(int pStatus) {
    // pStatus is autoboxed, so the lookup matches by value. For example, 404 finds "Not Found" and
    // gives "HTTP/1.1 404 Not Found", while 418 has no entry and gives just "HTTP/1.1 418".
    String vText = sTexts.get(pStatus);
    return vText != null ? "HTTP/1.1 " + pStatus + " " + vText : "HTTP/1.1 " + pStatus;
  }
}
