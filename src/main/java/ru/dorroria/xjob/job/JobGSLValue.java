/*
 * Holds GSL code as three mutable parts: an option code, a second option code and a
 * delimiter-separated parameters code. The parts are filled from raw strings or from a DtGSLCode
 * template with '#' placeholders. Values can be appended to or inserted into one another, and
 * doubled delimiters in the parameters part are collapsed after each such change.
 */
package ru.dorroria.xjob.job;

import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.util.Util;

public class JobGSLValue implements Cloneable {
	
	private final StringBuilder code9 = new StringBuilder();
	private final StringBuilder code12 = new StringBuilder();
	private final StringBuilder code31 = new StringBuilder();
    /**
     * Separator between parameters; the DtGSLCode constructor keeps this default comma.
     */
    private String delimiter = ",";

    private JobGSLValue(){}
    public JobGSLValue(String cod910, String cod1213, String cod31, String delimiter){
        this.delimiter = delimiter;
        setOptionCode(cod910);
        setSecondOptionCode(cod1213);
        setParametersCode(cod31);
    }

    public JobGSLValue(final DtGSLCode gsl, final String value, boolean groupMode){
        // Every '#' in each template is replaced by the value.
        if(gsl.isSetCol910()) setOptionCode(gsl.getCol910().replaceAll("#", Util.prepareForReplaceAll(value)));
        if(gsl.isSetCol1213()) setSecondOptionCode(gsl.getCol1213().replaceAll("#", Util.prepareForReplaceAll(value)));
        String gCode = gsl.getBriefValue();
        // In group mode, a template without '#' gets one appended, so the value lands at its end:
        // brief value AB with value x gives ABx.
        if(groupMode && !gCode.contains("#"))
            gCode += "#";
        code31.insert(0, gCode.replaceAll("#", Util.prepareForReplaceAll(value)));
    }

	public void setOptionCode(String cod910){
		code9.setLength(0);
		code9.append(cod910.trim());
	}
	
	/**
	 * Returns the live builder, so changes made by the caller alter this value.
	 */
	public StringBuilder getOptionCode(){
		return code9;
	}
	
	public void setSecondOptionCode(String cod1213){
		code12.setLength(0);
		code12.append(cod1213.trim());
	}
	
	public StringBuilder getSecondOptionCode(){
		return code12;
	}

    private void collapseDoubleParams(){
        if(code31.length() > 0){
            final String doubleDelimiter = delimiter + delimiter;
            // The search restarts from the beginning after each replacement, so runs of any length
            // shrink to one delimiter: ,,, becomes ,, and then ,.
            for(int ind = code31.indexOf(doubleDelimiter); ind >= 0; ind = code31.indexOf(doubleDelimiter)){
                code31.replace(ind, ind + doubleDelimiter.length(), delimiter);
            }
        }
    }

	public void setParametersCode(String cod31){
		code31.setLength(0);
		if(cod31.length() > 0) {
            // Non-empty input always ends with exactly one delimiter: A,B becomes A,B, and A,B,
            // stays A,B,. Empty input leaves the parameters part empty.
            code31.append(cod31).append(delimiter);
            collapseDoubleParams();
        }
	}

	public void clear(){
		code9.setLength(0);
		code12.setLength(0);
		code31.setLength(0);
	}
	
	public StringBuilder getParametersCode(){
		return code31;
	}
	
	public String getDelimiter(){
		return delimiter;
	}
	
	public int length(){
		return code9.length() + code12.length() + code31.length();
	}
	
	@Override
	public String toString(){
		// Fixed-width layout: the first two characters of each option code, padded with spaces,
		// then 18 spaces before the parameters. Option code A and second code BCD give "A  BC";
		// the D is dropped.
		StringBuilder result = new StringBuilder();
		int i;
		for(i = 0; i < 2; i++)
			result.append(code9.length() > i ? code9.charAt(i) : ' ');
		result.append(" ");
		for(i = 0; i < 2; i++)
			result.append(code12.length() > i ? code12.charAt(i) : ' ');
		i = 0;
		while(i < 18){
			i++;
			result = result.append(" ");
		}
		result.append(code31);
		return result.toString();
	}
	
	public void add(JobGSLValue jobGSLValue){
		if(jobGSLValue != null){
			code9.append(jobGSLValue.code9);
			code12.append(jobGSLValue.code12);
			code31.append(jobGSLValue.code31);
            collapseDoubleParams();
		}
	}
	
	public void add(int index, JobGSLValue jobGSLValue){
		if(jobGSLValue != null){
			// The same index is used in all three builders, so it must not exceed the length of
			// any of them, or insert throws StringIndexOutOfBoundsException.
			code9.insert(index, jobGSLValue.code9);
			code12.insert(index, jobGSLValue.code12);
			code31.insert(index, jobGSLValue.code31);
            collapseDoubleParams();
		}		
	}

	public boolean isEmpty() {
		return code31.length() == 0 && code9.length() == 0 && code12.length() == 0;
	}

	@Override
	public Object clone() {
		// Copies contents into fresh builders instead of calling super.clone, so the clone shares
		// no builder with this value.
		JobGSLValue newGSL = new JobGSLValue();
		newGSL.code9.append(code9);
		newGSL.code12.append(code12);
		newGSL.code31.append(code31);
		newGSL.delimiter = delimiter;
		return newGSL;
	}
}
