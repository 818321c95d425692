/*
 * A client action read from a purchase response, exposed through the InputActionConfig interface
 * and sortable by its sequence number.
 */
package app.purchase;

import com.garsafen.mobile.android.ui.InputActionConfig;

public final class ClientAction implements InputActionConfig, Comparable {

	private Integer sequence;
	private String target;
	private String type;
	private String content;
	private String subType;

	public final void setSequence(Integer seq) {
		this.sequence = seq;
	}

	/**
	 * The interface accessors map onto the parsed fields: default value is type, name is target,
	 * hint is sub-type and error message is content.
	 */
	@Override
	public final String getDefaultValue() {
		return type;
	}
	
	public final String getType() {
		return type;
	}

	public final void setType(String type) {
		this.type = type;
	}
	
	public final void setSubType(String type) {
		this.subType = type;
	}
	public final String getTarget() {
		return target;
	}
	
	public final void setTarget(String target) {
		this.target = target;
	}
	
	public final String getContent() {
		return content;
	}

	public final void setContent(String content) {
		this.content = content;
	}
	
	@Override
	public final String getName() {
		return this.target;
	}
	
	@Override
	public final String getHint() {
		return subType;
	}
	
	@Override
	public final String getErrorMessage() {
		return content;
	}
	

	/**
	 * Orders by sequence ascending, so Collections.sort in PurchaseParser puts actions in seq
	 * order; for example seq 3 against seq 1 gives 1, and equal seqs give 0.
	 */
	@Override
	public final int compareTo(final Object o) {
		ClientAction ca = (ClientAction)o;
		int value = 0;
		
		if(this.sequence.intValue() == ca.sequence.intValue()){
			value = 0;
		}else if(this.sequence > ca.sequence){
			value = 1;
		}else{
			value = -1;
		}
		return value;
	}
}
