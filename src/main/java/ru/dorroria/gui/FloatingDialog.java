package ru.dorroria.gui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JDialog;

/**
 * Диалог, который можно показывать в различных местах
 */
public abstract class FloatingDialog extends JDialog {

    public FloatingDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }

    public FloatingDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public FloatingDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    /**
     * Скорректировать положение диалога, чтобы он располагался целиком
     * видимым на экране
     */
    private void correctDialogPosition() {
        
        // смещение
        int x = getLocation().x;
        int y = getLocation().y;

        // скорректируем, что бы не выходило за границы экрана
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        // The inner max keeps the bound at 0 for a dialog wider than the screen: 2000 wide on a
        // 1920 screen gives x = 0.
        x = Math.min(x, Math.max(0, Toolkit.getDefaultToolkit().getScreenSize().width - getWidth()));
        y = Math.min(y, Math.max(0, Toolkit.getDefaultToolkit().getScreenSize().height - getHeight()));
        setLocation(x, y);

        // корректировка размеров
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Size is trimmed after moving, so the position above was clamped with the old size.
        setSize(Math.min(getSize().width, screenSize.width),
                Math.min(getSize().height, screenSize.height));
    }
    
    /**
     * Показать диалог так, чтобы центр указанной компоненты находился под курсором мыши.
     *
     * @param component Компонента, с которой вызывается данный метод
     * @param mouseCursor Позиция мыши
     */
    public void showUnderMouse(Component component, Point mouseCursor) {
        
        // Размеры диалогового окна
        Dimension s = getSize();
        // pack lays out the child components so the locations read below are valid; the earlier
        // size is then restored.
        pack();
        setSize(s);
        validate();

        // Центр компоненты
        Point thisLeftTop = new Point(component.getWidth() / 2, component.getHeight() / 2);
       
        // суммируем смещения компонент вплоть до диалога
        while (!(component instanceof FloatingDialog)) {
            // Sums offsets up to the enclosing FloatingDialog, giving the component centre
            // relative to the dialog's corner; the component must lie inside a FloatingDialog.
            thisLeftTop.x += component.getLocation().x;
            thisLeftTop.y += component.getLocation().y;
            component = component.getParent();
        }
        
        // Позиция диалогового окна
        setLocation(mouseCursor.x - thisLeftTop.x, mouseCursor.y - thisLeftTop.y);
        correctDialogPosition();
        setVisible(true);
    }

    /**
     * Показать диалог так, чтобы его центр совпадал с позицией мыши
     *
     * @param mouseCursor Позиция мыши
     */
    public void showWithMouseInCenter(Point mouseCursor) {
        
        // Позиция диалогового окна
        setLocation(mouseCursor.x - getWidth() / 2, mouseCursor.y - getHeight() / 2);
        // With the mouse at x = 10 and width 400, x = -190 is clamped to 0.
        correctDialogPosition();
        setVisible(true);
    }
    
    /**
     * Показать диалог посередине экран
     */
    public void showOnCenterOfScreen() {
        
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = getSize();

        correctDialogPosition();
        setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        setVisible(true);
    }
}
