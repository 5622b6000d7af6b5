/*
 * Retrieves data from a VectoGraph or ProvoGraph-style recorder through its facade once the base
 * job has connected. The steps run in a fixed order: search the transport, initialise with the
 * schedule's password, read the clock lag, sync the clock if allowed and needed, then retrieve
 * every record. refresh reports progress from the retriever's record count. stop aborts the
 * retriever before the base class closes the transport.
 */
package com.melvanix.autoretriever.model;

import com.melvanix.autoretriever.model.pqrm.PqrmContext;
import com.melvanix.comms.transports.Transport;
import com.melvanix.recorders.provo2.IRecorderRetrievalFacade;
import com.melvanix.recorders.provo2.VectoProvoNativeRetrievalService;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class VectoProvoRetrieveJob extends RecorderCommsJob {

    private static Logger CLOCK_LOGGER = Logger.getLogger("clocks");
    private boolean syncClockIfRequired;

    public VectoProvoRetrieveJob(IRecorderRetrievalFacade recorderFacade,
            boolean doClockSync) {
        this.recorder = recorderFacade;
        this.syncClockIfRequired = doClockSync;
        retriever = new VectoProvoNativeRetrievalService(data,recorder);
    }
    /**
     * Read once when the job is built, so later preference changes don't affect a job that already
     * exists.
     */
    private long maxClockLag = PqrmContext.singleton.globalPreferencesStore
            .getPreferences().tolerableClockDifference;
    private IRecorderRetrievalFacade recorder;
	
    private VectoProvoNativeRetrievalService retriever;

    @Override
    protected void doRecorderStuff(Transport t) throws IOException {

        try {
            recorder.search(t);
        } catch (IOException ex) {
            // Every search failure becomes "Not found" and the original cause is dropped, so run
            // reports "Error: Not found".
            throw new IOException("Not found");
        }
        status.setRecorder(recorder.getRecorderName());
        // The MDC values tag later log lines on this thread with the recorder, meter point and
        // clock lag.
        MDC.put("recorder", recorder.getRecorderName());

        status.setStatus("Initialising");
        recorder.init(status.getSchedule().getPassword());
        status.setMeterPoint(recorder.getMeterPoint());
        MDC.put("meterpoint", recorder.getMeterPoint());


        status.setStatus("Reading recorder clock offset");
        long clockLag = recorder.getClockLag();
        status.setClockLag(clockLag);
        MDC.put("clocklag", clockLag);



        boolean syncedClock = false;
        // Sync is tried only when enabled and the size of the lag is above the tolerance, so a lag
        // of -90 with a tolerance of 60 triggers it.
        if (syncClockIfRequired && Math.abs(clockLag) > maxClockLag) {
            syncedClock = recorder.syncClock();
            if (!syncedClock) {
                LOG.warn("Cannot sync clock of " + recorder.getRecorderName());
                CLOCK_LOGGER.warn("Recorder wont accept sync command");
            }
        }
        // "Clock not synced" is also logged when no sync was needed.
        CLOCK_LOGGER.info(syncedClock ? "Clock synced" : "Clock not synced");



        status.setStatus("Retrieving");

        retriever.retrieveAll();

    }

    @Override
    public void refresh() {
        // Reports two bytes per retrieved record, so 500 records show as 1000 bytes.
        status.setBytesRetrieved(2 * retriever.getNumRetrievedRecords());
    }

    @Override
    public void stop(String msg) {
        if (retriever!=null){
            // Aborting first lets retrieval stop before the base stop closes the transport beneath
            // it.
            retriever.abort();
        }
        super.stop(msg);
    }
}
