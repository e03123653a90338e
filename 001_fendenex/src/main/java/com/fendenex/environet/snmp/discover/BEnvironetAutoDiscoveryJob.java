package com.fendenex.environet.snmp.discover;

import com.tridium.ddf.comm.req.BIDdfDiscoverRequest;
import com.tridium.ddf.discover.BIDdfDiscoveryHost;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryJob;
import com.tridium.ddf.identify.BIDdfDiscoverParams;

import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Auto discovery job that walks the preference range from min to max, one request per parameter
 * set.
 */
public class BEnvironetAutoDiscoveryJob extends BDdfAutoDiscoveryJob
{

  public Type getType() {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BEnvironetAutoDiscoveryJob.class);


  //////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////
  
  public BEnvironetAutoDiscoveryJob() {
  }
  
  
  public BEnvironetAutoDiscoveryJob(BIDdfDiscoveryHost host) {
    super(host);
  }
  
  
  
  //////////////////////////////////////////////////////
  // Overridden Methods
  //////////////////////////////////////////////////////
  
  /**
    * Learns every parameter set from the preferred min to max
    * using the given request type, updating the job progress.
    */
  protected void learnFromRequestType(Type requestType, int extraProgress) 
  { 
    
    // Min and max are copied so stepping through them never changes the stored preferences.
    BIDdfDiscoverParams minParams = 
    		(BIDdfDiscoverParams)getDiscoveryPreferences().getMin().newCopy();
    BIDdfDiscoverParams maxParams = 
    		(BIDdfDiscoverParams)getDiscoveryPreferences().getMax().newCopy();
    
        // set up discover counter and progress
        int total = minParams.countTo(maxParams);
        BIDdfDiscoverParams current = minParams;
        BIDdfDiscoverParams previous = minParams;
        
        // loop through parameters learning each value
        taskCounter = 0;
        // Stops at max, and also when getNext does not move forward, for example when it wraps or
        // repeats at the last value.
        while (!previous.isAfter(current) && !current.isAfter(maxParams)) {
        	taskCounter++;
        	
            // check for cancellation
        	if (getJobState() == BJobState.canceling) {
        		throw new JobCancelException();
        	}
        
        	// learn the item
        	learn((BIDdfDiscoverRequest)requestType.getInstance(), current);

        	// go to the next instance of parameters
			previous = current;
			// A new request instance is made for each step, so no request state carries over
			// between steps.
			current = current.getNext();
        	
        	// update progress
        	int prog = (int)(((double)taskCounter)/((double)total) * 100);
        	progress(prog);
        
        }
        
        // A total of Integer.MAX_VALUE means the range could not be counted, so the caller's extra
        // progress is added at the end.
        if (total == Integer.MAX_VALUE) progress(getProgress() + extraProgress);
    
  }
  
  
  //////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////

  private int taskCounter;

}
