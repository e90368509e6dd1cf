/*
 * Stand-in for JAI 1.1's javax.media.jai.ParameterBlockJAI: a ParameterBlock with named parameters.
 */
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;
import java.util.HashMap;
import java.util.Map;

public class ParameterBlockJAI extends ParameterBlock {

	private final Map<String, Object> named = new HashMap<String, Object>();

	/**
	 * The operationName is ignored, so no default parameters are filled in as JAI does.
	 */
	public ParameterBlockJAI(String operationName) {
	}

	public ParameterBlockJAI setParameter(String name, float value) {
		named.put(name, value);
		return this;
	}

	public Object getObjectParameter(String name) {
		return named.get(name);
	}
}
