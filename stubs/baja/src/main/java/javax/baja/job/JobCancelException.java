// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.job;

/** Thrown inside a job to stop it when it is being canceled. */
public class JobCancelException
  extends RuntimeException
{
  public JobCancelException() { super("job canceled"); }
}
