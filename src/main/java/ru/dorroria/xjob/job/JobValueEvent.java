package ru.dorroria.xjob.job;

import java.util.EventObject;

/**
 * Event for notification observes of changes in button values.
 * 
 */
public class JobValueEvent extends EventObject {

    /**
     * Type of event.
     */
    public static enum Type {
        /**
         * Value state changed; <code>Object</code> data is the previous state.
         * @see JobValueState
         */
        State_changed, 
        /**
         * Content of value defind by data: false or true (<code>Boolean</code>)
         * @see JobValue#isContainValue()
        */
        Content_changed,
        /**
         * Value has changed it's marked as default (<code>Boolean</code>)
         */
        Defaulted_changed, 
        /**
         * Value changed it's Occurence enabled (<code>Boolean</code>)
         */
        Occur_Enable_changed,
        /**
         * Now Group has and array <code>JobOccurences[]</code> by this event data
         * are added
         */
        Occur_Added,
        /**
         * Now Group has and array <code>JobOccurences[]</code> by this event data
         * are removed
         */
        Occur_Removed, 
        /**
         * Now Group has and array <code>JobOccurences[]</code> by this event data
         * are recovered
         */
        Occur_Recovered,         
        /**
         * Group change it's unfolded state, for first time
         */
        Group_Unfolded_Changed, 
        /**
         * Value has changed it's correct state (<code>Boolean</code>)
         */
        Correct_Changed,
        /**
         * User has active view of JobValue
         */
        Value_Focused,
        /**
         * Event <code>Transaction</code>
         *done with <code>JobLineation.begLine</code>
         *and <code>JobLineation.endLine</code>
         *and always along with flag <code>JobTransaction.isLock()</code> 
         */
        Transaction
    }
    
    private final Type type;
    /**
     * Object's data.
     */
    private final Object data;

    /**
     * Creates a instance of <code>JobValueEvent</code> class with specified valueSource and event type.
     * @param source the <code>JobValue</code> which has changed it's value    
     */
    public JobValueEvent(JobValue source, Type type, Object data) {
        super(source);
        this.type = type;
        this.data = data;
    }
    
    /**
     * Returns the value of the <code>getSource()</code> of this instance
     * @return the <code>JobValue</code> value that was the source of this event
     */
    public JobValue getJobValue() {
        return (JobValue)getSource();
    }
    
    /**
     * Returns the type of this event.
     * @return type of event 
     */
    public Type getType() {
        return type;
    }

    /**
     * Returns the data associated with the event. The details of the data
     * depend upon the event type. 
     * @return data associated with the event 
     */
    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return getSource() + " " + getType() + " " + getData();
    }
}
