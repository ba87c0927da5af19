package ru.dorroria.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

import ru.telbeza.core.foundation.command.ContextI;
import ru.telbeza.core.foundation.component.menumanager.MenuBuilder;

/**
 * Строитель кнопки выбора инструмента с контекстным меню
 */
public class MenuButtonBuilder {
  
  /**
   * Строит кнопку с выпадающим меню.
   * 
   * @param icon иконка инструмента
   * @param builder строитель меню
   * @param context контекст для функций в меню
   * @param action связанная с кнопкой функция
   * @return кнопка выбора инструмента
   */
    public static JButton buildArrowButton(
            final Icon icon,
            final MenuBuilder builder,
            final ContextI context,
            final Action action) {
        
        final MutableBoolean nextClickClosesPopup = new MutableBoolean();
        
        final JButton b = new JButton(icon);
        b.setText(" \u25BC");
        b.setOpaque(false);
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        b.setForeground(Color.GRAY);
        
        b.addMouseListener(new MouseAdapter() {
            
            private JPopupMenu popup;

            /* 
             * Показать меню по нажатию левой кнопки мыши на стрелку,
             * иначе выполнить связанную функцию
             */
            @Override
            public void mousePressed(MouseEvent e) {
                
                if (e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                
                Point loc = e.getPoint();
                
                if (loc.x > icon.getIconWidth()) {
                    popup = builder.buildPopupMenu(context);
                    popup.show(b, 0, b.getHeight() + 4);
                    nextClickClosesPopup.value = true;

                } else {
                  action.actionPerformed(null);
                }
            }

            /*
             * По попаданию курсора на кнопку окрашивает ее текст в черный
             */
            @Override
            public void mouseEntered(MouseEvent e) {
                
                b.setForeground(Color.BLACK);                              
                if (popup == null) {
                  popup = builder.buildPopupMenu(context);
                }                
                nextClickClosesPopup.value = popup.isVisible();
            }

            /*
             * По уходу курсора с кнопки возвращает серый цвет текста
             */
            @Override
            public void mouseExited(MouseEvent e) {
                b.setForeground(Color.GRAY);
            }
        });
        b.setFont(b.getFont().deriveFont(Font.PLAIN));
        
        return b;
    }
    
    /**
     * Булево значение заворачиваемое в объект.
     */
    private static class MutableBoolean {
        boolean value;
    }
}
