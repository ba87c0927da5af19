/*
 * Callback contract through which a listing model notifies its observers of changes.
 */
package ru.dorroria.xjob.listingVisual;

public interface ListingModelListener {

    /**
     * The single argument carries the event's type.
     */
    void modelChanged(ListingEventType et);

}
