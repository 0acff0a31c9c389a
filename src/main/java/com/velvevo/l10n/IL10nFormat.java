/*
 * Describes one localization format: a code, the method parsing starts with, the scanner class to
 * create, a name-keyed map of available methods, and optional inline start and end markers.
 * InlineIdentifiers keeps each marker as a String, a char array and UTF-8 bytes. Its setters fill
 * in all three forms, so a scanner can match markers against either chars or bytes without
 * converting them on each use.
 */
package com.velvevo.l10n;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public interface IL10nFormat {

  public String getCode();
  public IL10nMethod getStartMethod();
  /**
   * The class must implement the localizer-facing scanner interface, which accepts raw bytes,
   * chars and streams.
   */
  public Class<? extends IL10nScanner.IScannerForLocalizer> getScannerType();
  public void setAvailableMethods(Map<String, IL10nMethod> pAvailableMethods);
  public Map<String, IL10nMethod> getAvailableMethods();
  public InlineIdentifiers getInlineIdentifiers();
  /**
   * Returns the format so it can be chained onto a constructor call.
   */
  public IL10nFormat setInlineIdentifiers(InlineIdentifiers pInlineIdentifiers);

  static public class InlineIdentifiers {

    protected String fStartIdentifier;
    protected String fEndIdentifier;
    protected char[] fStartIdentifierC;
    protected char[] fEndIdentifierC;
    protected byte[] fStartIdentifierB;
    protected byte[] fEndIdentifierB;

    public InlineIdentifiers(String pStartIdentifier, String pEndIdentifier) {
      super();
      // Going through the setters fills the char and byte forms too; a null marker throws
      // NullPointerException at toCharArray.
      setStartIdentifier(pStartIdentifier).setEndIdentifier(pEndIdentifier);
    }
    public String getStartIdentifier() {
      return fStartIdentifier;
    }
    public String getEndIdentifier() {
      return fEndIdentifier;
    }
    /**
     * Returns the stored array itself, so a caller that changes it also changes the marker.
     */
    public char[] getStartIdentifierChars() {
      return fStartIdentifierC;
    }
    public char[] getEndIdentifierChars() {
      return fEndIdentifierC;
    }
    public byte[] getStartIdentifierBytes() {
      return fStartIdentifierB;
    }
    public byte[] getEndIdentifierBytes() {
      return fEndIdentifierB;
    }
    public InlineIdentifiers setStartIdentifier(String pStart) {
      fStartIdentifier = pStart;
      fStartIdentifierC = fStartIdentifier.toCharArray();
      try {
        // Java requires every platform to support UTF-8, so the catch is not reached in practice.
        fStartIdentifierB = fStartIdentifier.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      return this;
    }
    public InlineIdentifiers setEndIdentifier(String pEnd) {
      fEndIdentifier = pEnd;
      fEndIdentifierC = fEndIdentifier.toCharArray();
      try {
        fEndIdentifierB = fEndIdentifier.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      return this;
    }
  }
}
