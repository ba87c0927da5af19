/*
 * Holds a movable text note on the job canvas and saves it to XML through JAXB, with its anchor
 * stored as an ID reference. Setters for position, width, font size and text skip unchanged
 * values; otherwise they record the old and new value through storeReplaceCommand so the change
 * can be undone. Text and anchor changes also send a JobEvent carrying the previous value. A box
 * built without coordinates keeps Integer.MIN_VALUE as an "unplaced" marker until
 * correctFlowPosition moves it next to its anchor.
 */
package ru.dorroria.xjob.job;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.xjob.job.undo.ReplaceCommand;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommentBox")
public class JobCommentBox extends JobObjectVisualizable {
    @XmlElement(defaultValue = "")
    private String text;
    @XmlAttribute(required = true)
    private float x;
    @XmlAttribute(required = true)
    private float y;
    @XmlAttribute(required = true)
    private int width;
    @XmlAttribute(required = true)
    private int fontSize;
    @XmlAttribute(name = "anchor")
    @XmlIDREF
    private JobAbstractObject anchor = null;

    public JobCommentBox() {
        // Integer.MIN_VALUE is the marker that correctFlowPosition tests for, so boxes created
        // this way count as not yet positioned.
        this(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public JobCommentBox(final float x, final float y) {
        this.x = x;
        this.y = y;
        this.fontSize = 12;
        this.text = "Comment";
        this.width = 70;
    }

    @Override
    public JobObject getCopy() {
        // The copy's fields are filled from this box's getters; the result is null whenever
        // super.getCopy gives null.
        JobCommentBox copyCommentBox = (JobCommentBox) super.getCopy();
        if (copyCommentBox == null) {
            return null;
        }
        copyCommentBox.x = getX();
        copyCommentBox.y = getY();
        copyCommentBox.width = getWidth();
        copyCommentBox.fontSize = getFontSize();
        copyCommentBox.text = getText();
        return copyCommentBox;

    }

    public float getX() {
        return x;
    }

    public void setX(float newValue) {
        if (x == newValue) {
            return;
        }
        final float oldValue = x;
        x = newValue;
        storeReplaceCommand(ReplaceCommand.Type.CommentBoxX, oldValue, newValue);
    }

    public float getY() {
        return y;
    }

    public void setY(float newValue) {
        if (y == newValue) {
            return;
        }
        final float oldValue = y;
        y = newValue;
        storeReplaceCommand(ReplaceCommand.Type.CommentBoxY, oldValue, newValue);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int newValue) {
        if (width == newValue) {
            return;
        }
        final int oldValue = width;
        width = newValue;
        storeReplaceCommand(ReplaceCommand.Type.CommentBoxWidth, oldValue, newValue);
    }

    public String getText() {
        return text;
    }

    public void setText(String newValue){
        setText(newValue, false);
    }

    /**
     * With arrangeComments set, a second event asks listeners to rearrange comment boxes after the
     * text change has been announced and recorded.
     */
    public void setText(String newValue, boolean arrangeComments) {
        if (text.equals(newValue)) {
            return;
        }
        final String oldValue = text;
        text = newValue;
        sendEvent(new JobEvent(this, JobEvent.Type.Comment_Box_Text_Changed, oldValue));
        storeReplaceCommand(ReplaceCommand.Type.CommentBoxText, oldValue, newValue);
        if(arrangeComments) sendEvent(new JobEvent(this, JobEvent.Type.Comment_Box_Arrange_Required, this));
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int newValue) {
        if (fontSize == newValue) {
            return;
        }
        final int oldValue = fontSize;
        fontSize = newValue;
        storeReplaceCommand(ReplaceCommand.Type.CommentBoxFontSize, oldValue, newValue);
    }

    /**
     * Only an event with the old anchor is sent here; the cast requires the argument to be a
     * JobAbstractObject or null.
     */
    public void setAnchor(JobObject object){
        if (anchor == object) {
            return;
        }
        final JobAbstractObject oldValue = anchor;
        anchor = (JobAbstractObject)object;
        sendEvent(new JobEvent(this, JobEvent.Type.Comment_Box_Anchor_Changed, oldValue));
    }

    /**
     * With no anchor set, the box reports its parent as the anchor, so callers always get the
     * owning object in that case.
     */
    public JobObject getAnchor(){
        if(anchor == null)
            return getParent();
        return anchor;
    }

    @Override
    public String toString() {
        return "CommentBox(x = " + x + ", y = " + y + ", w = " + width + ", text = " + text + ")";
    }

    /**
     * Reads the anchor field directly, so a box whose anchor falls back to its parent is not moved
     * here.
     */
    public void correctFlowPosition(){
        // Both coordinates are overwritten even when only one of them still holds the marker.
        if((x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) && anchor != null){
            if(anchor instanceof JobModule){
                // The position is truncated to an int and shifted 2 to the right, so a module at
                // (100.7, 40.0) puts the box at (102, 40).
                x = ((JobModule) anchor).getX().intValue() + 2;
                y = ((JobModule) anchor).getY().intValue();
            }
            else if(anchor instanceof JobValue){
                // A value has no position of its own, so its owner module's position is used.
                x = ((JobValue) anchor).getOwner().getX().intValue() + 2;
                y = ((JobValue) anchor).getOwner().getY().intValue();
            }
            else if(anchor instanceof JobLoop && ((JobLoop)anchor).getModules().size() > 0){
                x = ((JobLoop) anchor).getModules().get(0).getX().intValue() + 2;
                y = ((JobLoop) anchor).getModules().get(0).getY().intValue();
            }
        }
    }


}
