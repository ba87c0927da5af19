package ru.telbeza.cluster.xjob.jsTextVisual.visual;

/**
 * Interface to represent any structured text that can insert another text
 */
public interface JSTextInserter {
  
  void insertStr(String str, boolean join);
  
}
