package ru.dorroria.xjob.flowVisual;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import ru.telbeza.utils.Translator;

/**
 * Панель выбора номера из диапазона 1..N (номера переключателей модуля, номер библиотеки), встраиваемая
 * во всплывающее меню: кнопка "нет" (номер 0) и сетка кнопок с номерами. Текущие номера показаны нажатыми,
 * занятые номера недоступны. Выбор номера обрабатывает подкласс в {@link #numberSelected(int)}.
 */
public abstract class SelectMultiNumberPanel extends JPanel {
    private static final long serialVersionUID = -6510265658829167124L;

    private static final int COLUMNS = 8;
    private static final Font NUMBER_FONT = new Font("SansSerif", Font.PLAIN, 10);
    private static final Insets NUMBER_MARGIN = new Insets(1, 1, 1, 1);

    private final JToggleButton[] numberButtons;
    private final JButton bNone = new JButton(Translator.translateJobEditor("HINT_NONE"));

    /**
     * @param count наибольший номер, который можно выбрать.
     */
    protected SelectMultiNumberPanel(int count) {
        super(new BorderLayout(0, 2));
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        setOpaque(false);

        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                numberSelected(Integer.parseInt(e.getActionCommand()));
            }
        };

        bNone.setActionCommand("0");
        bNone.setMargin(NUMBER_MARGIN);
        bNone.setFont(NUMBER_FONT);
        bNone.setFocusable(false);
        bNone.addActionListener(listener);
        add(bNone, BorderLayout.NORTH);

        JPanel pNumbers = new JPanel(new GridLayout(0, COLUMNS, 1, 1));
        pNumbers.setOpaque(false);
        numberButtons = new JToggleButton[count];
        for (int i = 0; i < count; i++) {
            JToggleButton button = new JToggleButton(String.valueOf(i + 1));
            button.setActionCommand(String.valueOf(i + 1));
            button.setMargin(NUMBER_MARGIN);
            button.setFont(NUMBER_FONT);
            button.setFocusable(false);
            button.addActionListener(listener);
            numberButtons[i] = button;
            pNumbers.add(button);
        }
        add(pNumbers, BorderLayout.CENTER);
    }

    /**
     * Отмечает текущие номера.
     * @param currentNumbers выбранные сейчас номера (0 - нет номера).
     * @param disabledNumbers номера, которые выбрать нельзя (например, занятые), или null.
     */
    protected void setCurrentNumbers(List<Integer> currentNumbers, List<Integer> disabledNumbers) {
        boolean none = true;
        for (int i = 0; i < numberButtons.length; i++) {
            Integer number = i + 1;
            boolean current = currentNumbers != null && currentNumbers.contains(number);
            none &= !current;
            numberButtons[i].setSelected(current);
            numberButtons[i].setEnabled(current || disabledNumbers == null || !disabledNumbers.contains(number));
        }
        bNone.setFont(none ? NUMBER_FONT.deriveFont(Font.BOLD) : NUMBER_FONT);
    }

    /**
     * Вызывается при выборе номера; 0 - выбрана кнопка "нет".
     */
    protected abstract void numberSelected(int number);
}
