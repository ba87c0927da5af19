package ru.telbeza.cluster.xjob.jsTextVisual.visual;

/**
 * Interface to represent any text that can fold/unfold
 */
public interface JSTextExpandable {
  
  void setExpanded(boolean expanded);
  
  boolean isUnfolded();

}
