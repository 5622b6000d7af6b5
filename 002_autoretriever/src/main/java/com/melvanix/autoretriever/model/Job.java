/*
 * A runnable unit of work that reports to its JobStatus, with refresh and stop hooks.
 */
package com.melvanix.autoretriever.model;

public abstract class Job implements Runnable
{
  protected JobStatus status;
  public void setJobStatus(JobStatus js) {status=js;} 
  public abstract void stop(String msg);
  public abstract void run();
  public abstract void refresh();
}
