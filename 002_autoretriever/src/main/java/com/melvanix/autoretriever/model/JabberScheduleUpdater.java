/*
 * Mirrors the XMPP roster into a Schedule. A timer checks the shared connection every 10 seconds.
 * While it is not connected, the timer detaches from the old roster, fetches the connection, waits
 * 5 seconds, rebuilds all schedule entries from the new roster and attaches rosterListener. Roster
 * additions, updates and deletions trigger another full rebuild, and presence changes are passed
 * to the schedule. shutdown stops the timer, detaches the listener and disconnects.
 */
package com.melvanix.autoretriever.model;

import com.melvanix.autoretriever.model.pqrm.PqrmContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

/**
 * Keeps the Schedule in sync with the remote Jabber Roster.
 */
public class JabberScheduleUpdater
{
  private Schedule schedule;

  public JabberScheduleUpdater(Schedule s) 
  {
    schedule=s;
    // Field initializers run before this body, so connectTimer and connecterTask already exist.
    // The first check runs immediately on the timer's thread.
    connectTimer.schedule(connecterTask, 0, 10000);
  }


  private Timer connectTimer=new Timer("XMPP Connection monitor");
  private TimerTask connecterTask=new TimerTask() {
    @Override
    public void run() {
      // Does nothing while connected, so the roster is only re-read after the connection reports
      // down.
      if(PqrmContext.singleton.isXMPPConnected()) return;
      // Detached first so the previous roster can no longer push rebuilds into the schedule.
      if(roster!=null) roster.removeRosterListener(rosterListener);
      try {
        XMPPConnection conn=PqrmContext.singleton.getXMPPConnection();
        if(conn==null) return;
        Thread.sleep(5000);
        roster=conn.getRoster();
        schedule.populateFrom(createScheduleEntries(),false);
        roster.addRosterListener(rosterListener);
      } catch (Exception e) {
        e.printStackTrace();
      } 
    }
  };

  private Roster roster;

  /**
   * Contacts whose address prefix names no known recorder type are left out.
   */
  private List<ScheduleEntry> createScheduleEntries() 
  {
    List<ScheduleEntry> book=new ArrayList<ScheduleEntry>();

    for (RosterEntry re:roster.getEntries())
    {
      ScheduleEntry se=createEntry(re);
      if(se!=null)
        book.add(se);
    }

    return(book);
  }


  /**
   * The recorder type comes from the contact's address prefix, checked case-insensitively:
   * "vec12@host" becomes VECTO, and any other prefix returns null. New entries start disabled,
   * with a 60-minute interval and an empty password. Group names are joined with a trailing space,
   * so groups A and B give "A B ".
   */
  private ScheduleEntry createEntry(RosterEntry re) 
  {
    // Read from contact details
    ScheduleEntry newEntry=new ScheduleEntry(re.getName());
    newEntry.setEnabled(false);
    newEntry.setIntervalInMinutes(60);
    newEntry.setPassword("");
    String jid=re.getUser().toUpperCase();
    if(jid.startsWith("VEC"))
      newEntry.setRecorderType(ScheduleEntry.RECORDER_VECTO);
    else if(jid.startsWith("PRO"))
      newEntry.setRecorderType(ScheduleEntry.RECORDER_PROVO);
    else if(jid.startsWith("IMP"))
      newEntry.setRecorderType(ScheduleEntry.RECORDER_IMPEDO);
    else return(null);
    newEntry.setAddress(re.getUser());
    String groups="";
    for (RosterGroup g:re.getGroups()) groups=groups+g.getName()+" "; 
    newEntry.setRosterGroups(groups);
    Presence p=roster.getPresence(newEntry.getAddress());
    newEntry.setLatestPresence(p);
    newEntry.setLastPresenceUpdate(null);
    newEntry.setCommsResource(ScheduleEntry.COMMS_RESOURCE_XMPP);
    return(newEntry);
  }

  private RosterListener rosterListener=new RosterListener()
  {

    public void rosterModified() {
      // Events that arrive while disconnected are ignored. The timer does the rebuild after
      // reconnecting.
      if(!PqrmContext.singleton.isXMPPConnected()) return;
      schedule.populateFrom(createScheduleEntries(),false);
    }

    @Override
    public void presenceChanged(Presence p) {
      schedule.updatePresence(p);
    }

    @Override
    public void entriesAdded(Collection<String> addresses) {
      rosterModified();
    }

    @Override
    public void entriesUpdated(Collection<String> addresses) {
      rosterModified();
    }

    @Override
    public void entriesDeleted(Collection<String> addresses) {
      rosterModified();
    }

  };

  /**
   * Cancels the timer before detaching, so no tick re-attaches the listener. Any failure to
   * disconnect, including a missing connection, is swallowed.
   */
  public void shutdown() 
  {
    connecterTask.cancel();
    connectTimer.cancel();
    if(roster!=null) roster.removeRosterListener(rosterListener);
    try {
      PqrmContext.singleton.getXMPPConnection().disconnect();
    } catch (Throwable e) {/*Failures while disconnecting are ignored*/}
  }
}
