package ru.telbeza.cluster.xjob.jsTextVisual.main;

import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import ru.dorroria.xjob.gui.dialogues.FinderReplacer;
import ru.dorroria.xjob.gui.dialogues.SearchFlags;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSTextInserter;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSTextVisualizer;
import ru.telbeza.utils.Translator;

/**
 * This class adapts the text document to the find/replace dialog, which places itself using the
 * text component's geometry.
 */
public class JSFinderReplacer implements FinderReplacer {
  
  private final JSTextJobDocument document;
  private final SearchFlags flags;
  
  private String lookingFor;
  private String replacingWith;
  private JComponent replaceButton;
  private int replaceAllRemaining;

  
  public JSFinderReplacer(JSTextJobDocument doc) {
    document = doc;
    flags = new SearchFlags();
    lookingFor = "";
    replacingWith = "";
    replaceButton = null;
  }
  
  @Override
  public int getWidth() {
    return document.getTextComponent().getWidth();
  }
  
  @Override
  public int getHeight() {
    return document.getTextComponent().getHeight();
  }
  
  @Override
  public Point getLocationOnScreen() {
    return document.getTextComponent().getLocationOnScreen();
  }
  
  /** Obtain the search flags used by the find/replace dialog
   * @return the SearchFlags instance
   */
  @Override
  public SearchFlags getSearchFlags() { return flags; }
  
  /** Handle the user's request to find
   * @param lookFor the search term
   */
  @Override
  public void find(String lookFor) {
    
    // Keep the text and perform a find
    lookingFor = lookFor;
    
    findNext(flags.isForward());
    
  }
  
  /**
   * Handle the user's request to find (for the replace dialog)
   * @param lookFor the search term
   * @param replaceBtn the relevant replace button whose activation is reliant on whether the user is on a match
   */
  @Override
  public void findNext(String lookFor, JComponent replaceBtn) {
    lookingFor = lookFor;
    replaceButton = replaceBtn;
    
    // Unlike find, this goes through the replaceable-only search and enables or disables the
    // replace button to match.
    next(flags.isForward(), flags.isWrapSearch(), false);
  }
  
  /**
   * Handle the user's request to replace
   * @param lookFor the search term
   * @param replaceWith the replacement text
   * @param all true if the user wishes to replace all occurrences
   * @param replaceBtn the relevant replace button whose activation is reliant on whether the user is on a match
   */
  @Override
  public void replace(String lookFor, String replaceWith, boolean all, JComponent replaceBtn) {
    lookingFor = lookFor;
    replacingWith = replaceWith;
    replaceButton = replaceBtn;
    
    if (all) {
      replaceAll();
    }
    else
      replace(false);
  }
  
  public void findNext(boolean forwards)
  {
    document.cancelCurrentHint();
    
    String content, word;
    JSTextPane textComp = document.getTextComponent();
    
    // Save modules before expansion to enable cancel
    document.getJobElement().saveModulesBeforeExpand();
    
    // NB Have to expand modules before searching...
    document.getJobElement().expandModulesBeforeSearch(true);
    
    // Do the get information
    try {
      if (flags.isCaseSensitive()) {
        content = document.getText(0, document.getLength()); 
        word = lookingFor;
      }
      else {
        content = document.getText(0, document.getLength()).toLowerCase();
        word = lookingFor.toLowerCase();
      }
    }
    catch(BadLocationException ble) {
      return;
    }
    
    // Starting one character past the selection start (or one before it) keeps a repeated find
    // from landing on the match already selected. With the selection at 10, a forward search
    // starts at 11 and a backward one at 9.
    int startPos = textComp.getSelectionStart() + (forwards ? 1 : -1);
    
    // Have the positions of the text to start searching from
    int pos = forwards ? content.indexOf(word, startPos) : content.lastIndexOf(word, startPos);
    
    // If not found, move the start position and try again
    boolean found = false;
    if (pos != -1) found = true;
    else {
      if (flags.isWrapSearch()) {
        // On wrap, the search restarts from the far end of the document, so each direction covers
        // the whole text once before reporting not found.
        startPos = forwards ? 0 : document.getLength();
        pos = forwards ? content.indexOf(word, startPos) : content.lastIndexOf(word, startPos);
        if (pos != -1) found = true;
        else {
          // Need to restore previous module contents!
          document.getJobElement().expandModulesBeforeSearch(false);
          
          JOptionPane.showMessageDialog(textComp, Translator.translateJobEditor("TEXT_NOT_FOUND"), Translator.translateJobEditor("FIND"), JOptionPane.WARNING_MESSAGE);
        }
      }
      else {
        JOptionPane.showMessageDialog(textComp, forwards ? Translator.translateJobEditor("SEARCH_REACH_BOTTOM") : Translator.translateJobEditor("SEARCH_REACH_TOP"), Translator.translateJobEditor("FIND"), JOptionPane.WARNING_MESSAGE);
      }
    }
    
    // If found, set view and highlight it
    if (found) {
      final int newPos = pos;
      
      // Set the caret position and don't return to previous location after the search
      document.setCaretPosition(pos, false);
      
      // Add the select as subsequent event
      SwingUtilities.invokeLater(() -> textComp.select(newPos, newPos+word.length()));        
    }
    
    // Clear the saved modules list
    document.getJobElement().clearModulesList();
  }
  
  public boolean next(boolean forwards, boolean forceWrap, boolean suppressError) {
    document.cancelCurrentHint();
    
    String content, word;
    JSTextPane textComp = document.getTextComponent();
    // Do the get information
    try {
      if (flags.isCaseSensitive()) {
        content = document.getText(0, document.getLength()); 
        word = lookingFor;
      }
      else {
        content = document.getText(0, document.getLength()).toLowerCase();
        word = lookingFor.toLowerCase();
      }
    }
    catch(BadLocationException ble) {
      return false;
    }
    
    // Look for the next occurrence of the text that is also replaceable
    Error error = new Error();
    int pos = nextReplaceable(forwards, forceWrap, word, content, error);
    if (pos >= 0) {
      final int newPos = pos;
      // Set the caret position and don't return to previous location after the search
      document.setCaretPosition(newPos, false);
            
      // Add the select as subsequent event
      SwingUtilities.invokeLater(() -> textComp.select(newPos, newPos+word.length()));
      
      // Activate the replace button
      if (replaceButton != null) replaceButton.setEnabled(true);
      return true;
    }
    else {
      // De-activate the replace button
      if (replaceButton != null) replaceButton.setEnabled(false);
    }
    
    // Show an error message if required and refuse to replace
    if (!suppressError) {
      JOptionPane.showMessageDialog(textComp, error.msg, Translator.translateJobEditor("REPLACE"), JOptionPane.WARNING_MESSAGE);
    }
    
    return false;
  }
  
  boolean replace(boolean forceWrap) {
    JSTextPane textComp = document.getTextComponent();
    int start = textComp.getSelectionStart();
    int end = textComp.getSelectionEnd();
    
    // Replace the selected text if it is replaceable, then move to the next occurrence
    JSTextVisualizer vis = document.getElement(start);
    // Only a replaceable selection inside an inserter element is changed. Otherwise nothing is
    // replaced and false is returned.
    if (vis.isReplaceable(start, end) && vis instanceof JSTextInserter) {
      ((JSTextInserter)vis).insertStr(replacingWith, true);
      // Errors are suppressed here so replace-all can run through without a message dialog each
      // step.
      return next(flags.isForward(), forceWrap, true);
    }
    
    return false;
  }
  
  void replaceAll() {
    // Do a forced next search to position the caret at the first replaceable item
    replaceAllRemaining = countOccurrences();
    // Replace-all always searches forwards with wrap forced on, whatever the dialog flags say.
    if (next(true, true, true))
      SwingUtilities.invokeLater(this::replaceAllNext);
  }
  
  void replaceAllNext()
  {
    // If not immediately replaceable, then force the search across the document
    if (replaceAllRemaining > 0 && replace(true))
    {
      replaceAllRemaining--;
      // Move to the next occurrence and replace it again on the next EDT batch
      SwingUtilities.invokeLater(this::replaceAllNext);
    }
  }
  
  private int countOccurrences() {
    try {
      String content = document.getText(0, document.getLength());
      String word = lookingFor;
      if (!flags.isCaseSensitive()) {
        content = content.toLowerCase();
        word = word.toLowerCase();
      }
      // An empty term would make the loop below never advance, so it counts as no matches.
      if (word.isEmpty()) return 0;
      int count = 0;
      // Each search resumes after the previous match, so matches never overlap. "aa" in "aaa"
      // counts once.
      for (int pos = content.indexOf(word); pos != -1; pos = content.indexOf(word, pos + word.length()))
        if (document.getElement(pos).isReplaceable(pos, pos + word.length())) count++;
      return count;
    }
    catch(BadLocationException ble) {
      return 0;
    }
  }
  
  private int nextReplaceable(boolean forwards, boolean forceWrap, String word, String content, Error error) {
    int pos;
    JSTextPane textComp = document.getTextComponent();
    error.msg = "";
    boolean lapped = false;
    // A forward search starts at the selection end and a backward one just before the selection
    // start, so the selected match is skipped. With 10–15 selected, the search starts at 15
    // forwards or at 9 backwards.
    int startPos = forwards ? textComp.getSelectionEnd() : textComp.getSelectionStart() - 1;
    int origStartPos = startPos;
    // Repeatedly seek the next word from the relevant text location
    while (true) {
      // Have the positions of the text to start searching from
      pos = forwards ? content.indexOf(word, startPos) : content.lastIndexOf(word, startPos);
      
      // If not found, move the start position and try again
      boolean found = false;
      if (pos != -1) found = true;
      else {
        // Running off the end after a lap means the whole document was covered without a
        // replaceable match.
        if (lapped) {
          error.msg = forwards ? Translator.translateJobEditor("SEARCH_REACH_BOTTOM") : Translator.translateJobEditor("SEARCH_REACH_TOP");
          return -1;
        }
        else if (forceWrap || flags.isWrapSearch()) {
          startPos = forwards ? 0 : document.getLength();
          pos = forwards ? content.indexOf(word, startPos) : content.lastIndexOf(word, startPos);
          if (pos != -1) found = true;
          else {
            error.msg = Translator.translateJobEditor("TEXT_NOT_FOUND");
            return -1;
          }
        }
        else {
          // Stop searching!
          error.msg = forwards ? Translator.translateJobEditor("SEARCH_REACH_BOTTOM") : Translator.translateJobEditor("SEARCH_REACH_TOP");
          return -1;
        }
      }
      
      // If found, check whether it may be replaced
      if (found) {

        // Obtain the element we have found to see if it is available for replacement
        JSTextVisualizer vis = document.getElement(pos);
        if (vis.isReplaceable(pos, pos + word.length())) break;
        else {
          // if we still haven't moved, then abort
          if (pos == startPos) {
            // A non-replaceable match sitting at the starting point is stepped over by one
            // character once. A second stall ends the search, so it cannot spin on the same
            // position.
            if (pos == origStartPos && !lapped) {
              lapped = true;
              // Advance by one character and try again
              if (forwards)
                startPos = pos + 1;
              else
                startPos = pos - 1;
            }
            else {
              error.msg = "Replaceable text not found";
              return -1;
            }
          }
          else {
            // Lapped and we haven't reached the caret location?
            if (forwards) {
              // A match before the starting point means the search has wrapped. Reaching the
              // starting point again after that means a full lap found nothing replaceable.
              if (pos < origStartPos && !lapped) {
                lapped = true;
              }
              else if (lapped && pos >= origStartPos) {
                error.msg = "Replaceable text not found";
                return -1;
              }
              startPos = pos + 1;
            }
            else {
              // This is the backward mirror of the lap check: after wrapping to the end, coming
              // back down to the starting point ends the search.
              if (pos > origStartPos && !lapped) {
                lapped = true;
              }
              else if (lapped && pos <= origStartPos) {
                error.msg = "Replaceable text not found";
                return -1;
              }
              startPos = pos -1;
            }
          }
          
        }
      }
    }
    
    return pos;
  }
  
  /**
   * This is a mutable holder that lets the search return a message alongside the position.
   */
  private static class Error {
    String msg;
  }
}
