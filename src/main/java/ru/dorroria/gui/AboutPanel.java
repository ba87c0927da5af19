package ru.dorroria.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.JPanel;

import ru.dorroria.xjob.job.JobViewFactory;
import ru.telbeza.utils.Translator;

/**
 * Отображает в стартовом окне версии планировщика и плагинов
 */
public class AboutPanel extends JPanel {
    
    private final Font font = Font.decode("SansSerif Bold 10");    
    /**
     * Built with one hint and extended in the constructor; the same object is applied on every
     * paint.
     */
    private final RenderingHints hints =
            new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,
            RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    
    private final Image img;
    private final String versionString;
    private final List<JobViewFactory> factories;
    
    /**
     * Конструктор
     */
    public AboutPanel(Image img, List<JobViewFactory> factories) {        
        super();
        hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        
        // Looked up once, at construction, while the other labels are translated again on each
        // paint.
        versionString = Translator.translate("APPLICATION_PATCH_INFO");
        this.img = img;
        this.factories = factories;
    }
    
    /**
     * Предпочтительные размеры окна
     */
    @Override
    public Dimension getPreferredSize() {
        // Adds 25 pixels below the image; for example, a 400x300 image gives a preferred size of
        // 400x325.
        return new Dimension(img.getWidth(this), img.getHeight(this) + 25);
    }

    /**
     * Отображает версии планировщика и плагинов
     */
    @Override
    public void paintComponent(Graphics g) {
        
        // An alpha of 165 out of 255 lets the image show through the white text.
        final int alpha = 165;
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHints(hints);
        g2.drawImage(img, 0, 0, this);
        
        g2.setFont(font);
        String versionLabel = Translator.translateJobEditor("VERSION") + "" + "       : ";
        g2.setPaint(new Color(255, 255, 255, alpha));
        // Labels start at x=14 and values at x=64, which makes two columns; this line sits on the
        // baseline y=15.
        g2.drawString(versionLabel, 14, 15);
        g2.drawString(versionString, 64, 15);

        // The plugins heading is drawn once, and only when at least one factory has a non-null
        // version, on the same baseline y=45 as the first plugin line.
        boolean pluginsLabelled = false;
        int i = 45;
        for (JobViewFactory factory : factories) {
            if (factory.getJobViewVersion() != null) {
                if (!pluginsLabelled) {
                    String pluginLabel = Translator.translateJobEditor("PLUGINS") + "" + " : ";
                    g2.drawString(pluginLabel, 14, 45);
                    pluginsLabelled = true;
                }
                String pluginNameVersion = factory.getJobViewName() + "-" + factory.getJobViewVersion();
                g2.drawString(pluginNameVersion, 64, i);
                i += 10;
            }
        }
        
        g2.setFont(font);
        // Placed relative to the current panel height, so it stays 32 pixels above the bottom edge
        // when the panel is resized.
        g2.drawString(Translator.translateJobEditor("COPYRIGHT"), 14, getHeight() - 32);
    }
}
