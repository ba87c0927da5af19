/*
 * Pairs an event kind from Type with the JobVisualizable that raised it and an optional payload.
 * getJobSource casts the source back, and the cast always succeeds because every constructor
 * accepts only a JobVisualizable source.
 */
package ru.dorroria.xjob.job;

import java.util.EventObject;

public class JobEvent extends EventObject {
    private static final long serialVersionUID = 2060536127647432177L;

    public static enum Type {
        Loop_Added,
        Loop_Removed,
        Loop_Number_Changed,
        Loop_Index_Changed,
        Instruction_Added,
        Instruction_Removed,
        Library_Number_Changed,
        External_Instruction_Added,
        External_Instruction_State_Changed,
        External_Instruction_Duplicate_Changed,
        External_Instruction_Value_Changed,
        Instruction_Name_Changed,
        Module_Validated_Changed,
        Module_Added,
        Module_Removed,
        Modules_Selected,
        Module_Replaced,
        Module_Name_Changed,
        Module_Option_Changed, Module_Ifthn_Changed, Opposite_Buffer_Added, Opposite_Buffer_Removed, Buffer_Name_Changed,Comment_Box_Text_Changed,
        Comment_Box_Added, Comment_Box_Removed,
        Call_Loop_Changed, PROCS_Changed, PROCS_Added, PROCS_Removed,
        Maspro_Enable_Changed,
        Maspro_Script_Changed, Switch_Changed, Job_Layout_Changed,
        Job_Level_Changed, Correct_Changed, Listing_Reviewer_Changed,
        Dt_Patch_Added, Dt_Patch_Removed, Dt_Patches_Added, Dt_Patches_Removed,
        PatchList_Content_Changed, GeoMod_Content_Changed, GeoLib_Content_Changed,
        Repaint_Please, ShowHighlightedModule, Text_Layout_Changed,
        MainBuffer_UseEqualsPlus_Changed, Instruction_Replaced, Comment_Box_Selected, Switch_Added, Switch_Removed,
        Level_Changed, Comment_Box_Anchor_Changed, Comment_Box_Arrange_Required, Commented_Out_Changed,
        MatrixFlowControl_Enable_Changed, First_Module_Changed,
        Reparse_Started, Reparse_Complete
    }

    private final Type type;
    private final Object data;

    public JobEvent(final JobVisualizable source, final Type type) {
        // EventObject rejects a null source with IllegalArgumentException, so every constructor
        // needs a non-null source.
        super(source);
        this.type = type;
        this.data = null;
    }

    public JobEvent(final JobVisualizable source, final Type type, final Object data) {
        super(source);
        this.type = type;
        this.data = data;
    }

    /**
     * With two or more payload arguments, data holds the Object[] itself, so getData returns an
     * array and toString prints the array's identity rather than its elements. A single argument
     * resolves to the Object constructor instead, so data is then that object unwrapped.
     */
    public JobEvent(final JobVisualizable source, final Type type, final Object ... data) {
        super(source);
        this.type = type;
        this.data = data;
    }


    public Type getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public JobVisualizable getJobSource() {
        return (JobVisualizable)getSource();
    }

    @Override
    public String toString() {
        // The payload goes through string concatenation, so a null payload prints as null.
        return "EVENT: " + type + "; SOURCE: " + getSource() + "; DATA: " + data;
    }
}
