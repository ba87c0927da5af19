/*
 * Kinds of listing-model change that ListingJobView reacts to when notified.
 */
package ru.dorroria.xjob.listingVisual;

public enum ListingEventType {
    CHARGE_CHANGED,
    PROJECT_CHANGED,
    JOB_NAME_CHANGED,
    LISTING_NUMBER_CHANGED,
    CURRENT_MODULE_CHANGED,
    CONTENT_CHANGED
}
