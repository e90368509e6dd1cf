/*
 * Stand-in for JAI 1.1's javax.media.jai.OperationRegistry: lists the operations that the JAI stand-in does.
 */
package javax.media.jai;

public class OperationRegistry {

	static final String RENDERED = "rendered";

	public String[] getDescriptorNames(String modeName) {
		// Any mode but "rendered" gives an empty array here.
		return RENDERED.equalsIgnoreCase(modeName) ? JAI.OPERATIONS.clone() : new String[0];
	}
}
