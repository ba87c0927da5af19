/*
 * Shows seismic traces as a scrollable section: a middle panel draws each trace as a wiggle line
 * and/or a filled area, a row header labels sample time and a column header numbers the traces.
 * All three inner panels read the outer plot's data set and display settings and turn them into
 * pixels with the same two factors: cell_t (pixels between traces) and cell_s (sample-interval
 * units per vertical pixel). That way the headers keep the same size and alignment as the traces.
 * The setters only store values, so callers run validatePlot afterwards to resize and repaint,
 * while addTrace does its own resize on the event thread.
 */
package ru.dorroria.xtrd;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class SeismicDataPlot extends JScrollPane {
    private static final int firstTraceOffset = 10;
    
    private static final int lastTraceOffset = 10;
    
    /**
     * These plain ints are matched against lineStyle, normType and polarity; drawTrace draws
     * nothing for a line style outside the three values.
     */
    static int LINE_STYLE_FILL=2;
    
    static int LINE_STYLE_WIGGLE = 1;
    
    static int LINE_STYLE_WIGGLE_PLUS_FILL=0;
    
    static int NORMALIZATION_SECTION = 1;
    
    static int NORMALIZATION_TRACE=0;
    
    static int POLARITY_NORMAL=0;
    
    static int POLARITY_REVERSE=1;
    
    private boolean autoScroll = true;
    
    SeismicDataSet dataSet;
    
    /**
     * Multiplies the normalized sample amplitude to give its sideways deflection in pixels.
     * paintComponent also uses it as the number of extra neighbour traces to repaint at each side
     * of the clip.
     */
    private double gain = 2;
    
    private int lineStyle = LINE_STYLE_WIGGLE_PLUS_FILL;
    
    private int normType = NORMALIZATION_TRACE;
    
    private int pixPerCm; //pixels per centimetre
    
    private int polarity = POLARITY_NORMAL;
    
    SeismicDataSampleTimeScalePanel sampleTimeScalePanel;
    
    private boolean selectLastTrace = true;
    
    /**
     * Together with pixPerCm, this gives cell_s = timeScale / pixPerCm * 1000; with the defaults
     * 100 and 40 that is 2500 sample-interval units per pixel.
     */
    private double timeScale = 100;
    
    SeismicDataTraceNumberScalePanel traceNumberScalePanel;
    
    SeismicDataTracePanel tracePanel;
    
    /**
     * Gives cell_t = pixPerCm / traceSpacing, so the defaults put traces 40 / 5 = 8 pixels apart.
     */
    private double traceSpacing = 5;
    
    public SeismicDataPlot(SeismicDataSet _dataSet) {
        dataSet = _dataSet;
        // At 96 dpi this gives 960 / 24 = 40. A result of zero or less, such as 2 dpi giving 20 /
        // 24 = 0, falls back to 40 so that cell_t and cell_s never divide by zero.
        pixPerCm = (getToolkit().getScreenResolution() * 10) / 24;
        if (pixPerCm <=0) pixPerCm = 40;
        tracePanel = new SeismicDataTracePanel();
        sampleTimeScalePanel = new SeismicDataSampleTimeScalePanel();
        traceNumberScalePanel = new SeismicDataTraceNumberScalePanel();
        setViewportView(tracePanel);
        setRowHeaderView(sampleTimeScalePanel);
        setColumnHeaderView(traceNumberScalePanel);
    }
    
    /**
     * Stores the trace in the data set on the calling thread, then resizes the panels later on the
     * Swing event thread. Always returns true.
     */
    public boolean addTrace(float[] samples, byte[] header) {
        SeismicDataTrace trace = new SeismicDataTrace(samples, header);
        dataSet.addTrace(trace);
        // Selecting the newest index makes drawTrace paint that trace in red.
        if(selectLastTrace == true) dataSet.setSelectedTrace(dataSet.getNumberOfTraces()-1);
        SwingUtilities.invokeLater(
                () -> {
                    tracePanel.setSize(tracePanel.getPreferredSize());
                    sampleTimeScalePanel.setSize(sampleTimeScalePanel.getPreferredSize());
                    traceNumberScalePanel.setSize(traceNumberScalePanel.getPreferredSize());
                    if (autoScroll == true) {
                        // Raising the maximum first lets setValue move the view to the right edge,
                        // so the new trace at the end comes into view.
                        getHorizontalScrollBar().setMaximum(tracePanel.getPreferredSize().width );
                        getHorizontalScrollBar().setValue(tracePanel.getPreferredSize().width );
                    }
                    
                });
        
        return true;
    }
    
    public double getGain() {
        return gain;
    }
    
    public int getLineStyle() {
        return lineStyle;
    }
    
    public int getNormalization() {
        return normType;
    }
    
    public int getPolarity() {
        return polarity;
    }
    
    public double getTimeScale() {
        return timeScale;
    }
    
    public double getTraceSpacing() {
        return traceSpacing;
    }
    
    public boolean isAutoScroll() {
        return autoScroll;
    }
    
    public boolean isSelectLastTrace() {
        return selectLastTrace;
    }
    
    public void setAutoScroll(boolean b) {
        autoScroll = b;
    }
    
    public void setGain(double gain) {
        this.gain = gain;
    }
    
    public void setLineStyle(int lineStyle) {
        this.lineStyle = lineStyle;
    }
    
    public void setNormalization(int normType) {
        this.normType = normType;
    }
    
    public void setPolarity(int polarity) {
        this.polarity = polarity;
    }
    
    public void setSelectLastTrace(boolean selectLastTrace) {
        this.selectLastTrace = selectLastTrace;
    }
    
    public void setTimeScale(double timeScale) {
        this.timeScale = timeScale;
    }
    
    public void setTraceSpacing(double traceSpacing) {
        this.traceSpacing = traceSpacing;
    }
    
    /**
     * Call after changing gain, spacing, time scale or other settings, because the preferred sizes
     * depend on them and setSize is not refreshed by itself.
     */
    public void validatePlot() {
        tracePanel.setSize(tracePanel.getPreferredSize());
        sampleTimeScalePanel.setSize(sampleTimeScalePanel.getPreferredSize());
        traceNumberScalePanel.setSize(traceNumberScalePanel.getPreferredSize());
        invalidate();
        repaint();
    }
    
    /**
     * Maps a click on the plot back to a trace index and a sample time; it returns null when the
     * point lies outside the traces or samples. Example: with orig_x 60 and cell_t 8, xpixel 85
     * gives 25 / 8 → trace 3. The returned y is the sample index times the sample interval, not a
     * pixel value.
     */
    public Point2D.Double getTraceFromScreen(int xpixel, int ypixel) {
        int orig_x = tracePanel.getX() + sampleTimeScalePanel.getWidth() + firstTraceOffset;
        int orig_y = tracePanel.getY() + traceNumberScalePanel.getHeight();
        double cell_t =  pixPerCm / traceSpacing; /* determine trace width (x) and separation (y) */
        double cell_s =  ((timeScale / pixPerCm)*1000); /* determine sample width (x) and separation (y) */
        
        //find clicked trace
        int trace=(int)((xpixel-orig_x)/cell_t);
        // The division is truncated toward zero, so a point less than one cell left of the origin
        // still maps to trace 0.
        if ((trace<0) || (trace>dataSet.getNumberOfTraces()-1)) return null;
        //find clicked sample
        int sample=(int)((ypixel-orig_y)*cell_s/dataSet.getSamplesInterval());
        if ((sample<0) || (sample>dataSet.getTraceLength()-1)) return null;
        return new Point2D.Double(trace,sample*(dataSet.getSamplesInterval()));
    }
    
    class SeismicDataSampleTimeScalePanel extends JPanel {
        SeismicDataSampleTimeScalePanel() {
            setBackground(Color.WHITE);
            setBorder(new LineBorder(Color.BLACK));
        }
        
        /**
         * Its height uses the same formula as the trace panel, so the labels stay in line with the
         * samples while scrolling.
         */
        @Override
        public Dimension getPreferredSize() {
            int width, height;
            double cell_s =  ((timeScale / pixPerCm)*1000); /* determine sample width (x) and separation (y) */
            width =   50;
            height =  50;
            if (dataSet != null) {
                height= (int)((dataSet.getTraceLength()*dataSet.getSamplesInterval()) / cell_s);
            }
            return new Dimension(width, height);
        }
        
        @Override
        protected void paintComponent(Graphics g) {
            
            double cell_s =  ((timeScale / pixPerCm)*1000); /* determine sample width (x) and separation (y) */
            super.paintComponent(g); 
            if (dataSet == null) return;
            Graphics2D canvas = (Graphics2D) g; 
            canvas.setColor(Color.BLACK);
            /* a tick with a millisecond label every 10 samples */
            for (int i=0; i < dataSet.getTraceLength(); i+=10) {
                // Integer division. With an interval of 2000, sample 10 gives a label of 20 and
                // lies at y = 20000 / 2500 = 8 pixels.
                int timeSample = i*dataSet.getSamplesInterval() / 1000;
                int y = (int) (i*dataSet.getSamplesInterval() / cell_s);
                canvas.drawLine(40,y,50,y);
                canvas.drawString(String.valueOf(timeSample), 5,y+5);
            }
        }
    }
    
    class SeismicDataTraceNumberScalePanel extends JPanel {
        SeismicDataTraceNumberScalePanel() {
            setBackground(Color.WHITE);
            setBorder(new LineBorder(Color.BLACK));
        }
        
        @Override
        public Dimension getPreferredSize() {
            int width, height;
            double cell_t =  pixPerCm / traceSpacing; /* determine trace width (x) and separation (y) */
            width =   50;
            height =  50;
            if (dataSet != null) {
                // Its width matches the trace panel width, so the header scrolls in step with it.
                width = (int)(firstTraceOffset + cell_t*(dataSet.getNumberOfTraces()) + lastTraceOffset);
            }
            return new Dimension(width, height);
        }
        
        @Override
        protected void paintComponent(Graphics g) {
            double cell_t =   pixPerCm / traceSpacing; /* determine trace width (x) and separation (y) */
            super.paintComponent(g);
            if (dataSet == null) return;
            int base_x = firstTraceOffset;
            int off_label = 50;
            Graphics2D canvas = (Graphics2D) g;
            canvas.setColor(Color.BLACK);
            // Labels are kept about 50 pixels apart. With cell_t 8 this is 6, so traces 1, 7, 13 …
            // are labelled. When cell_t is over 50 the result is 0 and is set to 1, so every trace
            // is labelled.
            int order_label = (int) (off_label/cell_t);
            if (order_label == 0) order_label = 1;
            for (int traceNumber=0; traceNumber < dataSet.getNumberOfTraces(); traceNumber++) {
                // Every trace gets a short tick; labelled traces also get a longer tick from 40 to
                // 50.
                canvas.drawLine(base_x, 45, base_x, 50);
                if (traceNumber % order_label == 0) { 
                    canvas.drawString(String.valueOf(traceNumber+1), base_x-5,35);
                    canvas.drawLine(base_x, 40, base_x, 50);
                }
                // The position grows by truncated steps, while drawTrace multiplies cell_t by the
                // index. With a fractional cell_t the two can therefore fall up to a few pixels
                // apart.
                base_x = (int)(base_x + cell_t);
            }
            
        }
    }
    
    class SeismicDataTracePanel extends JPanel {
        
        
        SeismicDataTracePanel() {
            setBackground(Color.WHITE);
            setBorder(new LineBorder(Color.BLACK));
            setDoubleBuffered(false);
        }
        /**
         * @return the amount to be multiplied by each sample to normalize.
         */
        private double calculateNormalizationFactor(int traceNumber, int normalizationType) {
            double result = 1;
            if (normalizationType == NORMALIZATION_SECTION) {
                double sectionSumm = 0;
                long sectionCount = 0;
                for (int t=0; t < dataSet.getNumberOfTraces(); t++) {
                    SeismicDataTrace tr = dataSet.getTraces().get(t);
                    if (tr == null) continue;
                    for (int i=0; i < tr.numberOfSamples; i++) sectionSumm += Math.abs(tr.samples[i]);
                    sectionCount += tr.numberOfSamples;
                }
                if (sectionSumm != 0) result = sectionCount / sectionSumm;
                return result;
            }
            SeismicDataTrace trace = dataSet.getTraces().get(traceNumber);
            if (trace != null) {
                double summ = 0;
                for (int i=0; i < trace.numberOfSamples; i++) summ += Math.abs(trace.samples[i]);
                if (summ != 0) result = trace.numberOfSamples / summ;
            }
            return result;
        }
        
        /**
         * Fills arrays for one trace between the two sample indices given, then draws the area
         * fill first and the line on top of it. Polarity decides only which side of the baseline
         * is filled; the wiggle line is always drawn as recorded.
         */
        public void drawTrace(Graphics2D canvas, int traceNumber, int firtSample, int lastSample ) {
            double cell_t =  pixPerCm / traceSpacing;
            double cell_s =  ((timeScale / pixPerCm)*1000);
            
            SeismicDataTrace trace = dataSet.getTraces().get(traceNumber);
            if (trace==null) return;
            
            /* normalizing */
            double normFactor=calculateNormalizationFactor(traceNumber, normType);
            if (dataSet.getSelectedTrace() == traceNumber) canvas.setColor(Color.RED);
            else canvas.setColor(Color.BLACK);
            
            // The baseline is the trace's rest position; a deflection of zero is drawn here.
            int base_x = (int) (firstTraceOffset + cell_t*(traceNumber));
            
            int numSampl = lastSample - firtSample + 1;
            /* preparing the polyline */
            int sampleNo=0;
            int[] x_polyline = new int[numSampl];
            int[] y_polyline = new int[numSampl];
            for(int i=firtSample; i <= lastSample; i++) {
                
                // Truncated pixel deflection. With normFactor 0.25 and gain 2, a sample of 6 moves
                // 3 pixels to the right.
                int x = (int) (trace.samples[i]*normFactor*gain);
                int y = (int) (i * (dataSet.getSamplesInterval()) / cell_s);
                x_polyline[sampleNo] = base_x + x;
                y_polyline[sampleNo] = y;
                sampleNo++;
            }
            /* preparing the polygone */
            int[] x_polygone = new int[numSampl+2];
            int[] y_polygone = new int[numSampl+2];
            // The polygon starts on the baseline at y 0, even when firstSample is further down.
            // The fill then runs down the baseline to the first visible sample.
            x_polygone[0] = base_x;
            y_polygone[0] = 0;
            sampleNo=0;
            for(int j=firtSample; j <= lastSample; j++) {
                if (polarity==POLARITY_NORMAL) {
                    // Clamping to the baseline keeps only positive deflections; the reverse case
                    // below keeps only negative ones.
                    x_polygone[sampleNo+1] = Math.max(x_polyline[sampleNo],base_x);
                }
                else {
                    x_polygone[sampleNo+1] = Math.min(x_polyline[sampleNo],base_x);
                }
                y_polygone[sampleNo+1] = y_polyline[sampleNo];
                sampleNo++;
            }
            x_polygone[numSampl+1] = base_x;
            // Closing back on the baseline at the last sample's depth makes the fill a closed
            // shape between the curve and the baseline.
            y_polygone[numSampl+1] = (int)(lastSample * (dataSet.getSamplesInterval()) / cell_s);
            /* actual drawing of the filled variable area display */
            if ((lineStyle == LINE_STYLE_WIGGLE_PLUS_FILL ) || (lineStyle == LINE_STYLE_FILL)) {
                canvas.fillPolygon(x_polygone, y_polygone, numSampl+2);
            }
            /* actual drawing of the line */
            if ((lineStyle == LINE_STYLE_WIGGLE_PLUS_FILL ) || (lineStyle == LINE_STYLE_WIGGLE)) {
                canvas.drawPolyline(x_polyline, y_polyline, numSampl);
            }
        }
        
        @Override
        public Dimension getPreferredSize() {
            int width, height;
            double cell_t =  pixPerCm / traceSpacing;
            double cell_s =  ((timeScale / pixPerCm)*1000);
            width =  50;
            height = 50;
            if (dataSet != null) {
                width =  (int)(firstTraceOffset + cell_t*(dataSet.getNumberOfTraces()) + lastTraceOffset);
                height = (int)((dataSet.getTraceLength() * (dataSet.getSamplesInterval())) / cell_s);
            }
            return new Dimension(width, height);
        }
        
        /**
         * Repaints only the traces and samples that the clip rectangle touches, turning clip
         * pixels into index ranges with cell_t and cell_s.
         */
        @Override
        protected void paintComponent(Graphics g) {
            double cell_t =   pixPerCm / traceSpacing;
            double cell_s =   ((timeScale / pixPerCm)*1000);
            Graphics2D g2d = (Graphics2D)g;
            super.paintComponent(g);
            if (dataSet == null) return;
            /* calculate what needs to be displayed */
            /* here operate always on screen pixels for the PC! Converting to humane units has already been done at this stage */
            Rectangle rect = g2d.getClipBounds();
            int start_x= rect.x;                    /* find leftmost pixel that we have to display to update the screen */
            int end_x = rect.x + rect.width;        /* find rightmost pixel that we have to display to update the screen */
            int start_y= rect.y;                    /* find topmost pixel that we have to display to update the screen */
            int end_y = rect.y + rect.height;       /* find bottommost pixel that we have to display to update the screen */
            /*filter the appropriate traces that need to be drawn */
            int firstTrace = (int) (start_x/cell_t - gain);   /* safer to round off (the 1.0*gain) in case clipping */
            int lastTrace = (int) (end_x/cell_t + gain);
            if (firstTrace < 0)  firstTrace = 0;
            // With no traces this becomes -1 and the loop below draws nothing.
            if (lastTrace > (dataSet.getNumberOfTraces()-1)) lastTrace = (dataSet.getNumberOfTraces()-1);
            // One extra sample above and below keeps line segments that cross the clip edge
            // continuous.
            int firstSample = (int) (start_y * cell_s / dataSet.getSamplesInterval()  - 1);
            if (firstSample < 0) firstSample = 0;
            int lastSample = (int) (end_y * cell_s / dataSet.getSamplesInterval()  + 1);
            if (lastSample > (dataSet.getTraceLength()-1)) lastSample = (dataSet.getTraceLength()-1);
            /* extract out the affected traces/samples and draw them as a polyline */
            for(int i=firstTrace; i <= lastTrace; i++) {
                drawTrace(g2d, i, firstSample, lastSample);
            }
        }
    }
}
