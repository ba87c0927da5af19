/*
 * Represents a switch parameter "SW<n><delimiter>" that belongs to a job module. A value of 0
 * means not decoded. decode reads the number from the front of a parameters code and consumes that
 * text. rollbackDecoding puts the text back and resets the value to 0, and it can block later
 * decoding until unCancel is called. The delimiter is taken from the parent module's DtModule
 * whenever the parent is set.
 */
package ru.dorroria.xjob.job;

import java.util.LinkedHashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.util.CharSequenceComparator;
import ru.dorroria.xjob.job.undo.ReplaceCommand;
import ru.telbeza.utils.Translator;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Switch")
public class JobSwitch
extends JobObjectVisualizable
implements JobDecodedValue {
        
        @XmlTransient
	private static final long serialVersionUID = -6063456025629231915L;
	
	@XmlAttribute(name = "value", required = true)
	private short value;
        
	@XmlTransient
	private boolean cancel = false;
        
	@XmlTransient
	private String delim = "";
	
	public JobSwitch() {
	}
	
	public JobSwitch(JobModule parent) throws JobException {
		if (parent == null) {
			throw new JobException(Translator.translateJobEditor("MODULE_WITHOUT_LOOP"));
		}
		setParent(parent);
		value = 0;
		// The constructor sets the parent directly, yet still fills the delimiter here the same
		// way setParent does.
		delim = parent.getDtModule().getDelimiter();
	}
	
	@Override
	public JobObject getCopy() {
		JobSwitch copySwitch = (JobSwitch) super.getCopy();
		if (copySwitch == null) {
			return null;
		}
		copySwitch.delim = this.delim;
		copySwitch.cancel = this.cancel;
		// Goes through setValue, so if the copy's value differs the copy records an undo step and
		// sends Switch_Changed.
		copySwitch.setValue(this.value);
		return copySwitch;
	}

	public short getValue() {
		return value;
	}
	
	public void setValue(short newValue) {
		if (newValue == value) return;
		JobEvent e = new JobEvent(this, JobEvent.Type.Switch_Changed, value);
		storeReplaceCommand(ReplaceCommand.Type.SwitchValue, getValue(), newValue);
		value = newValue;
		sendEvent(e);
	}

	@Override
	public void setParent(JobObject par) {
		// A parent that is not a JobModule is ignored, and the current parent and delimiter stay
		// as they were.
		if (par instanceof JobModule) {
			super.setParent(par);
			this.delim = ((JobModule) par).getDtModule().getDelimiter();
		}
	}

	@Override
	public boolean isReadyToDecode() {
		return (getValue() == 0 && !cancel);
	}

	@Override
	public void unCancel() {
		cancel = false;
	}

	@Override
	public boolean decode(
			JobGSLValue cod,
			LinkedHashMap<JobParameter, Integer> stack,
			String parentLimiter,
			StarterOfDecoding starter
			) {
		// SW<номер><разделитель>
		if (CharSequenceComparator.includes(cod.getParametersCode(), "SW")) {
			// The delimiter is searched for after the two-letter prefix. For example, with
			// delimiter "," the code "SW5,REST" gives comma 3 and number 5, and deleting up to
			// index 4 leaves "REST".
			final int comma = cod.getParametersCode().indexOf(delim, "SW".length());
			if (comma <= 0) return false;
			
			try {
				final short number = Short.parseShort(cod.getParametersCode().substring("SW".length(), comma));
				// Only switch numbers 1 through 31 are accepted; out-of-range or unparsable
				// numbers leave the code and the value unchanged.
				if (number <= 0 || number >= 32) {
					return false;
				}
				setValue(number);
				cod.getParametersCode().delete(0, comma + 1);
				return true;
			} catch (Exception e) {
					
			}
		}
		return false;
	}

	@Override
	public void rollbackDecoding(
			JobGSLValue cod,
			LinkedHashMap<JobParameter, Integer> stack,
			boolean cancelForever, boolean parentRollback) {
		// A switch that was never decoded (value 0) is left alone. Otherwise its text goes back to
		// the front of the code, it is removed from the decoding stack, and cancelForever decides
		// whether it may be decoded again.
		if (getValue() != 0) {
			cod.add(0, getJobGSLValue());
			setValue((short) 0);
			stack.remove(this);
			cancel = cancelForever;
		}
	}

	@Override
	public JobGSLValue getJobGSLValue() {
		// Rebuilds the consumed text, for example "SW5,", or an empty code when the value is 0.
		return new JobGSLValue("", "", getValue() != 0 ? "SW" + getValue() + delim : "", delim);
	}
	
	@Override
	public String toString() {
		if (getValue() != 0) {
			return "SW" + getValue();
		}
		return "";
	}

	@Override
	public boolean isCorrect() {
		return (value >= 1 && value <= 32);
	}

}
