package ru.telbeza.cluster.xjob.jsTextVisual.menus;

import java.awt.Color;
import java.awt.datatransfer.Transferable;

import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSTextVisualizer;

/**
* Управляет принятием решений по запросам пользователя на автодополнение.
*/
public abstract class JSChooser {
   /**
    * Подсказка, к которой относится данный выборщик.
    */
   protected JSHint hint;
   /**
    * Компонент ввода для этой подсказки.
    * Используется для произведения пасты (см. {@link #doPaste}).
    */
   protected JSTextVisualizer paster;

   public JSChooser(JSHint hint,
                    JSTextVisualizer paster)
   {
      this.hint= hint;
      this.paster= paster;
   }
   public abstract boolean accepts(char key);
   /**
    * Принять решение по нажатой клавише на подсказку.
    * @param key клавиша, по которой было запрошено решение
    */
   public abstract void choose(char key);
   /**
    * Получить желательный цвет для подсказки, к которой относится данное
    * решение.
    * @see Color
    * @see JSHint
    */
   public abstract Color getColour();
   /**
    * Получить подсказку, к которой относится данное решение.
    * <p>В частности, получить текущий выбор из этой подсказки.</p>
    * @see JSHint
    * @see JSBufferChoice
    */
   public JSHint getHint() {
      return hint;
   }
   /**
    * Произвести пасту данных через компонент ввода.
    */
   public void doPaste(Transferable t) {
      paster.doPaste(t);
   }
}
