package ru.dorroria.xjob.visualizers.text.buffer;

/**
 * Callback that is passed a TextBufferEvent when the text buffer changes.
 */
public interface TextBufferListener {

	void changed(TextBufferEvent textBufferEvent);

}
