/*
 * Declares the step statuses and the calls shared by CDM parsers: a one-pass parse into a handler,
 * and a step-by-step walk whose goto methods return the new status.
 */
package eu.velvevo.fw.syntax.cdm;

public interface ICdmParser {
  /**
   * Each status is its own bit, so several statuses can be tested with one mask.
   */
  public static final int STATUS_START = 1;
  public static final int STATUS_END = 2;
  public static final int STATUS_OBJECT_START = 4;
  public static final int STATUS_OBJECT_END = 8;
  public static final int STATUS_PROPERTY = 16;
  public static final int STATUS_FAILED = 32;
  public static final int STATUS_ARRAY_START = 64;
  public static final int STATUS_ARRAY_END = 128;

  /**
   * A step lands on a new item when (status & MIX_NEWDATA) != 0, that is on a property or on an
   * object or array start.
   */
  public static final int MIX_NEWDATA = STATUS_PROPERTY | STATUS_OBJECT_START | STATUS_ARRAY_START;

  public abstract void parse(CharSequence pSeq, ICdmHandler pHandler) throws Exception;

  public abstract void setSource(CharSequence pSeq);

  public abstract int gotoNextData() throws Exception;

  public abstract int gotoNextSiblingData() throws Exception;

  public abstract int gotoFirstChildData() throws Exception;

  public abstract int gotoEnd() throws Exception;

  public abstract void rewindBeforeCurrentData() throws Exception;

  public abstract CharSequence getCurrName() throws Exception;

  public abstract CharSequence getCurrValue() throws Exception;

  public abstract int getCurrStatus() throws Exception;

  public abstract int getCurrDepth() throws Exception;

}
