package ru.dorroria.dict;

import ru.dorroria.xjob.visualizers.text.ModuleNaming;

/**
 * Данные узла дерева, которые хранят информацию о модуле
 */
public class NodeDataModule extends NodeData {
       
   private final DtModuleGist module;
   
   /**
    * Конструктор
    */
   public NodeDataModule(DtModuleGist module, String shortDescription) {
      super(module.getModuleID(), shortDescription);
      this.module = module;
   }
   
   /**
    * Возвращает модуль, сохраненный в данных
    */
   public DtModuleGist getModule() {
      return module;
   }
   
   @Override
   public String toString() {
      return ModuleNaming.getName(module);
   }
}
