package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.job.JobOccurence;

/**
 * Set of markers, which help to place specific occurence
 */
public class JSTextRepeatMarkerSet extends JSTextVisualizer implements JSRefreshableLayout {
    /**
     * Set of markers
     */
    private final ArrayList<JSTextRepeatMarker> markers;

    /**
     * Creates fresh set of visualizers for changed list of occurences
     *
     * @param parent        Parent visualizer
     * @param occurrences   Job occurences of the same repeatable group
     * @param lengths       Padding offsets (marker will be place back-to-the-back with them)
     * @param index         Index in parent document
     */
    public JSTextRepeatMarkerSet(final JSTextVisualizer parent, final List<JobOccurence> occurrences, final int[] lengths, final int index) {
        super(parent, index);
        children = new ArrayList<>(lengths.length);
        markers = new ArrayList<>(lengths.length);
        // Created padded markers
        for (int i = 0; i < occurrences.size(); i++) {
            markers.add(new JSTextRepeatMarker(this, occurrences.get(i), lengths[i]));
        }
    }

    /**
     * Changes markers positions (changes paddings)
     *
     * @param lengths Array of paddings
     */
    @Override
    public void refreshLayout(int[] lengths) {
        // Don't respond to inner changes
        getJobDocument().lockJobListener(this);
        // Align visualizers
        for (int i = 0; i < markers.size(); i++) {
            markers.get(i).setPaddingLength(lengths[i]);
        }
        // Unlock events
        getJobDocument().unlockJobListener(this);
        // Paint the element
        paint(true);
    }

}
