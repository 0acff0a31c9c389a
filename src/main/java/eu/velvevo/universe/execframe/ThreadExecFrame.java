/*
 * Keeps the current execution frame per thread; threads started later copy their parent's frame
 * when created.
 */
package eu.velvevo.universe.execframe;

public class ThreadExecFrame {
  protected static InheritableThreadLocal<IExecFrame> fExecFrame = new InheritableThreadLocal<IExecFrame>();
  
  public static void setExecFrame(IExecFrame pExecFrame) {
    fExecFrame.set(pExecFrame);
  }
  
  public static IExecFrame getExecFrame() {
    return fExecFrame.get();
  }
}
