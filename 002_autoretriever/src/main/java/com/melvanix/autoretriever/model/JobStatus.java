/*
 * An observable record of one job run: its schedule, timestamps, byte progress, recorder, meter
 * point, clock lag and status text. Setters fire bean property changes, which the scheduler's
 * observable list forwards to listeners such as the finished-job logger. The lifecycle comes only
 * from the dates: waiting while started is null, running once started is set, and finished once
 * finished is set. finish ends the run and drops the job reference.
 */
package com.melvanix.autoretriever.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class JobStatus implements Comparable<JobStatus>
{

  private static Logger finishedJobsLogger=Logger.getLogger("com.melvanix.autoretriever.logs.finishedjobs");

  private final PropertyChangeSupport support = new PropertyChangeSupport(this);

  public void addPropertyChangeListener(PropertyChangeListener l) {support.addPropertyChangeListener(l);}
  public void removePropertyChangeListener(PropertyChangeListener l) {support.removePropertyChangeListener(l);}

  /**
   * The link goes both ways: the job receives this status so that its progress updates land here.
   */
  public JobStatus(ScheduleEntry e, Job j) {setSchedule(e);job=j;job.setJobStatus(this);}

  private int bytesRetrieved=0;
  private String recorder="";
  private String meterPoint="";
  private Job job;
  private ScheduleEntry schedule;
  private Date started=null;
  private Date finished=null;
  private Date created = new Date();
  private String status="Waiting to be started";
  private long clockLag=0;
  private SimpleDateFormat dformat=new SimpleDateFormat("yyyyMMddHHmmssSSS");

  /**
   * A 17-digit timestamp of the creation instant down to milliseconds, then an underscore and the
   * schedule name.
   */
  public String getUniqueName() 
  {
    return dformat.format(created)+"_"+schedule.getName();
  }

  protected void setStatus(String s) {
    String old=status;
    status=s;
    support.firePropertyChange("status",old,status);
  }

  public Job getJob() {return job;}

  private boolean successful=false;

  public boolean isSuccessful() {return successful;}
  public void setSuccessful(boolean s) {
    boolean old=successful;  
    successful=s;
    support.firePropertyChange("successful",old,successful);
  }

  /**
   * A job that never started gets the same instant as its start time, so the run shows zero
   * duration. Success and status are set before finished, so when the finished change makes the
   * job match the logger's filter, the row already carries the final status.
   */
  public void finish(boolean success,String finalStatus)
  {
    Date doneDate=new Date();
    if(isWaitingToRun()) setStarted((Date) doneDate.clone());
    setSuccessful(success);
    setStatus(finalStatus);
    Date old=finished;  
    finished=doneDate;
    support.firePropertyChange("finished", old, finished);
    finishedJobsLogger.info(this);
    // After this, getJob returns null. The scheduler only calls getJob on jobs that are not
    // finished.
    job=null; // Drop the reference to the finished job
  }

  public String getTitle() {return schedule.getName();}
  public boolean isFinished() {return finished!=null;}
  public boolean isWaitingToRun() {return started==null;}
  public boolean isRunning() {return started!=null && !isFinished();}

  public Date getCreated() {return created;}
  public void setCreated(Date created) {this.created = created;}

  public Date getFinished() {return finished;}
  /**
   * Unlike finish, this fires no property change, so observable lists and filters are not
   * notified.
   */
  public void setFinished(Date finished) {this.finished = finished;}

  public ScheduleEntry getSchedule() {return schedule;}
  public void setSchedule(ScheduleEntry schedule) {this.schedule = schedule;}

  public Date getStarted() {return started;}
  public void start(String s) {setStarted(new Date());setStatus(s);}
  public void setStarted(Date s) {
    Date old=started;  
    started=s;
    support.firePropertyChange("started", old, started);
  }

  public String getStatus() {return status;}

  /**
   * Equality uses created and schedule. hashCode uses created alone, so equal objects still hash
   * alike.
   */
  public boolean equals(Object o)
  {
    if(!(o instanceof JobStatus)) return(false);
    JobStatus oo=(JobStatus)o;
    return(oo.created.equals(created) && oo.schedule.equals(schedule));
  }
  /**
   * The comparison is reversed, so sorting puts the newest job first.
   */
  public int compareTo(JobStatus o) {return(o.created.compareTo(created));}
  public int hashCode() {return created.hashCode();}

  public int getBytesRetrieved() {return bytesRetrieved;}
  public void setBytesRetrieved(int b) {
    int old=bytesRetrieved;  
    bytesRetrieved = b;
    support.firePropertyChange("bytesRetrieved", old, bytesRetrieved);
  }

  public String getMeterPoint() {return meterPoint;}
  public void setMeterPoint(String m) {
    String old=meterPoint;  
    meterPoint=m;
    support.firePropertyChange("meterPoint", old, meterPoint);
  }

  public String getRecorder() {return recorder;}
  public void setRecorder(String r) {
    String old=recorder;  
	  recorder = r;
    support.firePropertyChange("recorder", old, recorder);
  }  

  public long getClockLag() {return clockLag;}
  public void setClockLag(long dt) {
    long old=clockLag;  
    clockLag=dt;
    // The values are boxed because firePropertyChange has no long overload.
    support.firePropertyChange("clockLag", Long.valueOf(old), Long.valueOf(clockLag));
  }



}
