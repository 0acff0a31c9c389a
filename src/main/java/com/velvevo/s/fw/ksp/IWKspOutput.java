/*
 * Output sink for rendering KSP pages. It offers print and println overloads for characters,
 * numbers, booleans and strings, plus printWithBR and raw byte writes. Every operation declares
 * IOException, so callers must handle or propagate write failures.
 */
package com.velvevo.s.fw.ksp;

import java.io.IOException;

public interface IWKspOutput {
  
  public void print(char x) throws IOException;
  public void print(double x) throws IOException;
  public void print(float x) throws IOException;
  public void print(int x) throws IOException;
  public void print(long x) throws IOException;
  public void print(String x) throws IOException;
  public void print(boolean x) throws IOException;
  public void println() throws IOException;
  public void println(char x) throws IOException;
  public void println(double x) throws IOException;
  public void println(float x) throws IOException;
  public void println(int x) throws IOException;
  public void println(long x) throws IOException;
  public void println(String x) throws IOException;
  public void println(boolean x) throws IOException;
  public void printWithBR(String pString) throws IOException;
  public void write(byte[] buf) throws IOException;
  /**
   * off and len select the slice of buf to write.
   */
  public void write(byte[] buf, int off, int len) throws IOException;
  public void write(int pByte) throws IOException;
}
