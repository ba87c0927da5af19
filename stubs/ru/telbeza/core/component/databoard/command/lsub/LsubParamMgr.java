/*
 * Stand-in for the company platform's ru.telbeza.core.component.databoard.command.lsub.LsubParamMgr
 * (not available): the parameters of cluster job submission (lsub). There is no cluster here: nothing to load.
 */
package ru.telbeza.core.component.databoard.command.lsub;

/**
 * Параметры отправки заданий на кластер (lsub). Кластера нет: параметров нет.
 */
public class LsubParamMgr {

  /**
   * @param flag признак режима платформы (заглушке не нужен)
   * @param clusters кластеры отправки, например "Chorus"
   */
  public LsubParamMgr(boolean flag, String[] clusters) {
  }

  /** Загрузка параметров: загружать нечего. */
  public void load() {
  }
}
