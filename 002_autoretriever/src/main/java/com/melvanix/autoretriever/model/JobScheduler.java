/*
 * Turns enabled schedule entries into retrieval jobs and runs them. After start, a timer fires
 * every 2 seconds. Each tick creates jobs that are due, submits at most one waiting job whose
 * comms resource has capacity, and asks unfinished jobs to refresh their progress. Jobs live in an
 * event list wrapped by an observable list that the finished-job logger watches. shutdown cancels
 * the timer, stops running and waiting jobs, and closes the logger.
 */
package com.melvanix.autoretriever.model;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.ObservableElementList;

import com.melvanix.autoretriever.model.pqrm.PqrmContext;
import com.melvanix.recorders.provo2.ProvoRetrievalFacade;
import com.melvanix.recorders.vecto1.VectoRetrievalFacade;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JobScheduler
{
  
  /**
   * The pool has no thread limit. Concurrency is bounded only by isResourceAvailable.
   */
  private ExecutorService executorService=Executors.newCachedThreadPool();
  
  public JobScheduler(EventList<ScheduleEntry> s) {schedules=s;}

  public void shutdown() {refreshTimer.cancel(); stopAllJobs(); finishedJobLogger.close();}

  public void start(long delayMillis) {refreshTimer.schedule(refreshTask, delayMillis, 2000);}
  
  /**
   * Read when each job is created, so a change affects only later jobs.
   */
  public boolean mayClockSync=false;

  private EventList<ScheduleEntry> schedules;

  private Timer refreshTimer=new Timer("Job status refresher");
  public EventList<JobStatus> jobs=new BasicEventList<JobStatus>();
  public ObservableElementList<JobStatus> observableJobs=new ObservableElementList<JobStatus>(jobs,GlazedLists.beanConnector(JobStatus.class));
  /**
   * Initializers run in declaration order, so observableJobs exists before the logger wraps it.
   */
  private FinishedJobLogger finishedJobLogger=new FinishedJobLogger(observableJobs);

  /**
   * Returns the unfinished job of this schedule if there is one,
   * otherwise creates a new Job and puts it at the end of the list
   */
  public JobStatus scheduleASAP(ScheduleEntry se)
  {
    // Returning the existing unfinished job keeps an entry from having two jobs queued at once.
    JobStatus job=getMostRecentJob(se);
    if(job!=null && !job.isFinished()) return(job);
    return(createJob(se));
  }


  /**
   * The job class is chosen by recorder type in createRetrieveJob. The add happens under the
   * list's write lock.
   */
  private JobStatus createJob(ScheduleEntry se) 
  {
    JobStatus j=new JobStatus(se,createRetrieveJob(se));
    jobs.getReadWriteLock().writeLock().lock();
    jobs.add(j);
    jobs.getReadWriteLock().writeLock().unlock();
    return(j);
  }


  private void stopAllJobs()
  {
    for (JobStatus j:jobs)
    {
      // Finished jobs are skipped. Their job reference has already been dropped by
      // JobStatus.finish.
      if(j.isRunning() || j.isWaitingToRun()) 
        j.getJob().stop("Stopped: Exiting");
    }
  }

  private TimerTask refreshTask=new TimerTask() {

    @Override
    public void run() {
      // Jobs created on this tick can be started on the same tick.
      createNewJobs();
      startJobs();
      refreshJobs();
    }

  };

  private void createNewJobs()
  {
    schedules.getReadWriteLock().readLock().lock();
    try {
    for (ScheduleEntry se:schedules)
    {
      if(!se.isEnabled()) continue;
      JobStatus mostRecentJob=getMostRecentJob(se);
      // An entry's first job is created only inside its time window.
      if(mostRecentJob==null)
      {
        if(se.isWithinTimeWindow())
          createJob(se);
        continue;
      }
      // An unfinished job blocks any new job for the same entry.
      if(!mostRecentJob.isFinished()) continue;
      // The interval counts from the previous finish. With 60 minutes, a new job is created once
      // more than 3,600,000 ms have passed and the entry is within its window.
      long millisSinceFinish=System.currentTimeMillis()-mostRecentJob.getFinished().getTime();
      if(millisSinceFinish>se.getIntervalInMinutes()*60000)
      {
        if(se.isWithinTimeWindow())
          createJob(se);
      }
    }
    } finally {
      schedules.getReadWriteLock().readLock().unlock();
    }
  }


  /**
   * Picks the job with the latest creation time. On equal times, the one found first in the list
   * is kept.
   */
  private JobStatus getMostRecentJob(ScheduleEntry se) 
  {
    JobStatus lastJob=null;
    for (JobStatus j:jobs) 
    {
      if(!j.getSchedule().equals(se)) continue;
      if(lastJob==null) lastJob=j;
      else if(j.getCreated().after(lastJob.getCreated())) lastJob=j;
    }
    return lastJob;
  }

  private void startJobs()
  {
    jobs.getReadWriteLock().readLock().lock();
    try {
    for (JobStatus j : jobs) 
    {
      // Scans in list order, which is creation order, and returns after the first submit, so at
      // most one job starts per tick.
      if(!j.isFinished() && !j.isRunning() && isResourceAvailable(j.getSchedule()))
      {
        executorService.submit(j.getJob());
        return;
      }
    }
    } finally {
      jobs.getReadWriteLock().readLock().unlock();
    }
  }
  

  /**
   * XMPP and network resources are capped by the preferences. Any other resource allows only one
   * running job. For example, maxSimultaneousTCPJobs of 3 with 3 running jobs gives false.
   */
  private boolean isResourceAvailable(ScheduleEntry se) 
  {
    int c=countResourceUsage(se.getCommsResource());
    if(se.isXMPPCommmsResource())
      return(c<PqrmContext.singleton.globalPreferencesStore.getPreferences().maxSimultaneousXMPPJobs);
    if(se.isNetworkCommmsResource())
      return(c<PqrmContext.singleton.globalPreferencesStore.getPreferences().maxSimultaneousTCPJobs);
    return (c==0);
  }

  /*
   * Count how many running jobs use the given comms resource
   */
  private int countResourceUsage(String r)
  {
    int c=0;
    for (JobStatus j : jobs) 
    {
      // Only started, unfinished jobs count toward usage.
      if(j.isRunning() && j.getSchedule().getCommsResource().equals(r)) c++;
    }
    return(c);
  }

  private void refreshJobs()
  {
    for (JobStatus jobStatus : jobs) 
    {
      if(!jobStatus.isFinished()) jobStatus.getJob().refresh();
    }
  }


  /**
   * Vecto and Provo share one job class and differ only in the facade passed to it. The match is
   * case-insensitive, and an unknown type returns null.
   */
  private Job createRetrieveJob(ScheduleEntry se)
  {
    if(se.getRecorderType().equalsIgnoreCase(ScheduleEntry.RECORDER_VECTO))
      return(new VectoProvoRetrieveJob(new VectoRetrievalFacade(),mayClockSync));
    else if(se.getRecorderType().equalsIgnoreCase(ScheduleEntry.RECORDER_PROVO))
      return(new VectoProvoRetrieveJob(new ProvoRetrievalFacade(),mayClockSync));
    else if(se.getRecorderType().equalsIgnoreCase(ScheduleEntry.RECORDER_IMPEDO))
      return(new ImpedoRetrieveJob(mayClockSync));
    return(null);
  }

}
