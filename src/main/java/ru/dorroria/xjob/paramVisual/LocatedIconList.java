/*
 * Stores icons with fixed positions and paints them, in the order they were added, onto a
 * component's Graphics.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.Icon;

/**
 * Список иконок с координат внутри текущего компонента. Для помощи по отрисовке
 * иконок внутри компонента.
 */
class LocatedIconList {
    /**
     * Created on the first addIcon; while null, removeIcon and paint return at once.
     */
    private ArrayList<IconLocation> list;

    public void addIcon(Icon icon, int x, int y) {
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(new IconLocation(icon, x, y));
    }

    public void removeIcon(Icon icon) {
        if (list == null) {
            return;
        }
        // Walks backwards so that removing index i never shifts an element not yet checked.
        // Matches by identity (==), so every copy of the same icon is removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            IconLocation data = list.get(i);
            if (data.icon == icon) {
                list.remove(i);
            }
        }
    }

    public void paint(Component c, Graphics g) {
        if (list == null) {
            return;
        }
        for (IconLocation data : list) {
            // Later entries draw over earlier ones where they overlap.
            data.icon.paintIcon(c, g, data.x, data.y);
        }
    }

    static class IconLocation {
        Icon icon;
        int x;
        int y;

        public IconLocation(Icon icon, int x, int y) {
            this.icon = icon;
            this.x = x;
            this.y = y;
        }
    }
}
