package webeq3.wizard;

/**
 * Stand-in for WebEQ's scanner options (WebEQ 3, served by no registry): the settings Mml2img
 * gives, kept for the scanner.
 */
public class ScannerOptions {

  protected java.io.Reader fIn;
  protected webeq3.util.OutputHandler fOut;
  protected webeq3.util.ErrorHandler fErr;
  protected String fKeyString;
  protected boolean fDoMathML;
  protected String fImgType;
  protected boolean fWriteAppletTags;
  protected boolean fDoImages;
  protected String fDefaultImgDir;
  protected String fUserImgBase;
  protected String fUserImgDir;
  protected String fParser;
  protected int fPointSize;
  protected String fForeground;
  protected String fBackground;
  protected String fCode;
  protected String fCodebase;
  protected boolean fExpandEqn;
  protected boolean fLinebreak;
  protected int fUnicode;
  protected String fAlign;
  protected String fValign;
  protected String fPrefix;
  protected double fLeading;
  protected double fXScale;
  protected double fYScale;
  protected int fPadding;
  protected String fColorspace;
  protected String fQuality;

  public void setIn(java.io.Reader pIn) {
    fIn = pIn;
  }

  public void setOut(webeq3.util.OutputHandler pOut) {
    fOut = pOut;
  }

  public void setErr(webeq3.util.ErrorHandler pErr) {
    fErr = pErr;
  }

  public void setKeyString(String pKeyString) {
    fKeyString = pKeyString;
  }

  public void setDoMathML(boolean pDoMathML) {
    fDoMathML = pDoMathML;
  }

  public void setImgType(String pImgType) {
    fImgType = pImgType;
  }

  public void setWriteAppletTags(boolean pWriteAppletTags) {
    fWriteAppletTags = pWriteAppletTags;
  }

  public void setDoImages(boolean pDoImages) {
    fDoImages = pDoImages;
  }

  public void setDefaultImgDir(String pDefaultImgDir) {
    fDefaultImgDir = pDefaultImgDir;
  }

  public void setUserImgBase(String pUserImgBase) {
    fUserImgBase = pUserImgBase;
  }

  public void setUserImgDir(String pUserImgDir) {
    fUserImgDir = pUserImgDir;
  }

  public void setParser(String pParser) {
    fParser = pParser;
  }

  public void setPointSize(int pPointSize) {
    fPointSize = pPointSize;
  }

  public void setForeground(String pForeground) {
    fForeground = pForeground;
  }

  public void setBackground(String pBackground) {
    fBackground = pBackground;
  }

  public void setCode(String pCode) {
    fCode = pCode;
  }

  public void setCodebase(String pCodebase) {
    fCodebase = pCodebase;
  }

  public void setExpandEqn(boolean pExpandEqn) {
    fExpandEqn = pExpandEqn;
  }

  public void setLinebreak(boolean pLinebreak) {
    fLinebreak = pLinebreak;
  }

  public void setUnicode(int pUnicode) {
    fUnicode = pUnicode;
  }

  public void setAlign(String pAlign) {
    fAlign = pAlign;
  }

  public void setValign(String pValign) {
    fValign = pValign;
  }

  public void setPrefix(String pPrefix) {
    fPrefix = pPrefix;
  }

  public void setLeading(double pLeading) {
    fLeading = pLeading;
  }

  public void setXScale(double pXScale) {
    fXScale = pXScale;
  }

  public void setYScale(double pYScale) {
    fYScale = pYScale;
  }

  public void setPadding(int pPadding) {
    fPadding = pPadding;
  }

  public void setColorspace(String pColorspace) {
    fColorspace = pColorspace;
  }

  public void setQuality(String pQuality) {
    fQuality = pQuality;
  }
}
