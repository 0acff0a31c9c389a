/*
 * Renders a MathML string to an image file by running it through one shared scanner set up for
 * image output. process wraps the markup in a StringReader and routes scanner output and errors
 * into string buffers through handlers. It builds the static scanner on the first call only, then
 * fills new options on every call with the input, handlers, a license key read from sPathKey and
 * the rendering settings before running the scanner. main renders the same markup at point sizes
 * 10, 20, 30 and 40 and then exits. Because process is synchronized and static, calls take turns
 * on the shared scanner.
 */
package com.velvevo.ext.mml2img;

import java.awt.Frame;
import java.io.File;
import java.io.Reader;
import java.io.StringReader;

import webeq3.app.Handler;
import webeq3.license.Key;
import webeq3.util.ErrorHandler;
import webeq3.util.OutputHandler;
import webeq3.wizard.Scanner;
import webeq3.wizard.ScannerOptions;

/**
 * Renders MathML to image files with the WebEQ scanner.
 **/
public class Mml2img {
  /**
   * Key file path built from the user's home directory, for example /home/u/.webeqrc-35 on Unix;
   * it is public and not final, so it can be reassigned before process runs, and it is read again
   * on each call.
   */
  public static String sPathKey = System.getProperty("user.home") + File.separator + ".webeqrc-35";
  /**
   * Null until the first process call creates it; every later call reuses the same instance.
   */
  protected static Scanner sScanner = null;

  public Mml2img() {
  }

  /**
   * Renders a sample formula at several point sizes.
   * 
   * @param args
   *          ignored
   */
  public static void main(String[] args) {

    // Each call gets its own base name, so the four images do not overwrite each other; an
    // exception in one call skips the calls after it.
    try {
      Mml2img.process("<math><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mi>xPj</mi><mo>&hArr;</mo><mi>jj</mi><mover><mrow><mi>hgy</mi><mo>&InvisibleTimes;</mo><mo>&ngt;</mo><mi>hg</mi><mo>&cup;</mo><mi>ffygop&Pi;opop</mi></mrow><mrow><mo>&rarr;</mo></mrow></mover></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></math>", 10, "C:\\temp\\", "monImage10", "png", "#003388");
      Mml2img.process("<math><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mi>xPj</mi><mo>&hArr;</mo><mi>jj</mi><mover><mrow><mi>hgy</mi><mo>&InvisibleTimes;</mo><mo>&ngt;</mo><mi>hg</mi><mo>&cup;</mo><mi>ffygop&Pi;opop</mi></mrow><mrow><mo>&rarr;</mo></mrow></mover></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></math>", 20, "C:\\temp\\", "monImage20", "png", "#003388");
      Mml2img.process("<math><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mi>xPj</mi><mo>&hArr;</mo><mi>jj</mi><mover><mrow><mi>hgy</mi><mo>&InvisibleTimes;</mo><mo>&ngt;</mo><mi>hg</mi><mo>&cup;</mo><mi>ffygop&Pi;opop</mi></mrow><mrow><mo>&rarr;</mo></mrow></mover></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></math>", 30, "C:\\temp\\", "monImage30", "png", "#003388");
      Mml2img.process("<math><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mrow><mi>xPj</mi><mo>&hArr;</mo><mi>jj</mi><mover><mrow><mi>hgy</mi><mo>&InvisibleTimes;</mo><mo>&ngt;</mo><mi>hg</mi><mo>&cup;</mo><mi>ffygop&Pi;opop</mi></mrow><mrow><mo>&rarr;</mo></mrow></mover></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></mrow></math>", 40, "C:\\temp\\", "monImage40", "png", "#003388");
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Exit status is 0 even when a render failed, because the catch only prints the stack trace.
    System.exit(0);
  }

  /**
   * pTypeImage is the image type such as "png", pBackGround is a colour string such as "#003388"
   * as main passes, and pPointSize sets the text size; any failure reaches the caller as an
   * exception.
   */
  public synchronized static void process(String pMathML, int pPointSize, String pDefaultImgDir, String pUserImgBase, String pTypeImage, String pBackGround) throws Exception {
    StringBuffer resultOutput = new StringBuffer();
    StringBuffer resultErr = new StringBuffer();
    try {
      Reader in = null;
      OutputHandler outHandler = null;
      ErrorHandler errHandler = null;
      // WRITING TO INPUT
      in = new StringReader(pMathML);
      // INITIALIZE SCANNER
      outHandler = new OutputHandler(resultOutput);
      errHandler = new ErrorHandler(resultErr);
      // The handler must get its parameters before the scanner is built on it, and this happens
      // once per JVM.
      if (sScanner == null) {
        Handler handler = new Handler();
        handler.setParameters(new Frame(), null);
        sScanner = new Scanner(handler);
      }
      // New options on each call, so point size, type, directory and base name come only from this
      // call's arguments.
      ScannerOptions options = new ScannerOptions();
      options.setIn(in);
      options.setOut(outHandler);
      options.setErr(errHandler);
      Key key = new Key();
      String keyString = key.loadKeyString(sPathKey);
      options.setKeyString(keyString);
      // MathML output and applet tags are turned off and image generation on, so the run produces
      // image files.
      options.setDoMathML(false);
      options.setImgType(pTypeImage);
      options.setWriteAppletTags(false);
      options.setDoImages(true);
      options.setDefaultImgDir(pDefaultImgDir);
      options.setUserImgBase(pUserImgBase);
      options.setUserImgDir("");
      options.setParser("mathml");
      options.setPointSize(pPointSize);
      options.setForeground("black");
      options.setBackground(pBackGround);
      options.setCode(null);
      options.setCodebase(null);
      options.setExpandEqn(false);
      options.setLinebreak(false);
      options.setUnicode(0);
      options.setAlign("left");
      options.setValign("middle");
      options.setPrefix(null);
      options.setLeading(0.0);
      options.setXScale(1.0);
      options.setYScale(1.0);
      options.setPadding(1);
      options.setColorspace(null);
      options.setQuality("excellent");
      // PROCESS
      sScanner.process(options);// Notez qu'il faudrait également intercepter les warning lors de la génération des img
      // The handlers and the reader are closed only after the scanner has finished with them.
      errHandler.close();
      outHandler.close();
      in.close();
    } catch (Exception e) {
      throw e;
    }
  }

}
