package eu.velvevo.wsp.ant;

import com.velvevo.m.bdp.module.save.SrcNodeCanonSc;
import com.velvevo.m.co.ant.AntResourceSrcNode;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer.ECanonizerMode;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.resources.FileResource;

/**
 * Ant resource implementation that applies the {@link SrcNodeCanonSc canonizer} to a given native source resource.
 */
public class AntResourceCanonSc extends AntResourceSrcNode{
  
  /**
   * Canonizer mode handed to every SrcNodeCanonSc this resource builds. It stays null until
   * setMode is called.
   */
  protected ECanonizerMode fMode;
  
  /**
   * Empty constructor.
   */
  public AntResourceCanonSc(){
  }
  
  /**
   * Constructor that applies the conversion on the given resource
   * @param pRootPath Represents the native source that stores the resource
   * @param pMode
   * @throws Exception
   */
  public AntResourceCanonSc(String pRootPath, ECanonizerMode pMode) throws Exception{
    // The root node is built from the given path. The mode is passed on as given, so a null mode
    // reaches SrcNodeCanonSc unchanged.
    ISrcNode vRootNode = FsMiniFactory.newNodeFromPath(pRootPath, true);
    SrcNodeCanonSc vRoot = new SrcNodeCanonSc(vRootNode, pMode);
    initSrcNode(vRoot);
  }
  
  @Override
  public ISrcNode getSrcNode(){
    // A reference resource delegates fully to its target, so this resource's own mode is ignored
    // for it.
    if(isReference())
      return ((AntResourceSrcNode)getCheckedRef()).getSrcNode();
    if(fSrcNode != null)
      return fSrcNode;
    if(fFromId != null){
      Object vFrom = getProject().getReference(fFromId);
      // A FileResource is wrapped through its canonical file. Any other kind of referenced object
      // falls through to the plain source node below.
      if(vFrom instanceof FileResource)
        try {
          return new SrcNodeCanonSc(FsMiniFactory.newNodeFromCanonicalFile(((FileResource)vFrom).getFile(), true), fMode);
        } catch (Exception e) {
          throw new BuildException(e);
        }
    }
    // Every call past this point builds a new wrapper, so callers should not expect the same
    // instance twice.
    return new SrcNodeCanonSc(super.getSrcNode(), fMode);
  }

  /**
   * Gives the current {@link ECanonizerMode transformation mode} used by this instance
   * @return the current {@link ECanonizerMode transformation mode} used by this instance
   */
  public ECanonizerMode getMode(){
    return fMode;
  }

  /**
   * Sets the demanded {@link ECanonizerMode transformation mode} for this instance, given by its name.
   * 
   * @see ECanonizerMode
   */
  public void setMode(String pMode){
    // Enum valueOf needs the exact constant name. An unknown name throws IllegalArgumentException
    // and a null name throws NullPointerException.
    fMode = ECanonizerMode.valueOf(pMode);
  }

  /**
   * True when the content status of the source node is 2.
   */
  public boolean isDirectory(){
    return xGetContentStatus() == 2;
  }

}
