/*
 * Lists every operation descriptor registered with JAI's default registry, grouped by registry
 * mode, logging each mode and each descriptor name. All the work happens in the constructor, which
 * main calls.
 */
package uk.co.braleria.images.tools;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.JAI;
import javax.media.jai.OperationRegistry;
import javax.media.jai.RegistryMode;

/**
 * produce list of actions available for jai
 */
public class ListJaiOperations {
    
	private static final Logger log = Logger.getLogger(ListJaiOperations.class.getName());
	
	private OperationRegistry or;
	
	/**
	 * print out list of operators
	 */
	public ListJaiOperations(){
	 
	    or = JAI.getDefaultInstance().getOperationRegistry();
	
	    String[] modeNames = RegistryMode.getModeNames();
	
	    for(int i=0; i<modeNames.length; i++){
	        log.log(Level.INFO, "For registry mode: "+modeNames[i]);
	
	        String[] descriptorNames = 
	          or.getDescriptorNames(modeNames[i]);
	
	        for(int j=0; j<descriptorNames.length; j++){
	            // The label goes to standard output without a newline while the name goes to the
	            // log, so the two appear on separate streams.
	            System.out.print("\tRegistered Operator: ");
	            log.log(Level.INFO, descriptorNames[j]);
	        }
	    }
	}
	
	public static void main(String[] args) {
		new ListJaiOperations();
	}
}
