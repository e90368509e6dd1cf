/*
 * Stand-in for JAI 1.1's javax.media.jai.RegistryMode: the stand-in has one mode, "rendered".
 */
package javax.media.jai;

public class RegistryMode {

	/**
	 * JAI also names renderable and collection modes; this stub gives only "rendered".
	 */
	public static String[] getModeNames() {
		return new String[] { OperationRegistry.RENDERED };
	}
}
