/*
 * Single callback that receives a JSBufferChoice whenever the observed choice changes.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.menus;

public interface JSHintChoiceListener {
   void choiceChanged(JSBufferChoice choice);
}
