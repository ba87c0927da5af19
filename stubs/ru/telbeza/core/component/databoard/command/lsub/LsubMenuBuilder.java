/*
 * Stand-in for the company platform's ru.telbeza.core.component.databoard.command.lsub.LsubMenuBuilder
 * (not available): the entries of the "Submission" menu that send a job to the cluster. No cluster here: no entries.
 */
package ru.telbeza.core.component.databoard.command.lsub;

import ru.telbeza.core.foundation.command.ContextI;
import ru.telbeza.core.foundation.component.menumanager.MenuEntryBuilderI;

/**
 * Пункты меню отправки заданий на кластер (lsub). Кластера нет: пунктов нет.
 */
public class LsubMenuBuilder {

  public LsubMenuBuilder() {
  }

  /** Строители пунктов меню для контекста: ни одного. */
  public MenuEntryBuilderI[] getMenuEntryBuilders(ContextI context) {
    return new MenuEntryBuilderI[0];
  }
}
