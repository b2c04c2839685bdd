/*
 * Collects SNMP performance samples for one network device on its own thread and turns them into
 * zipped text files, one set per rollup window. run waits for configuration and loads device, path
 * and SNMP security settings through loadConfig. It aligns the first sample to a minute boundary
 * plus a random second offset, then loops between two deadlines. At each collection time it calls
 * collectData (gatherPerfData, then calculateDeltas); at each rollup time it calls
 * dumpAndZipRollup. Raw samples pass through currentSamples and pendingSamples, while deltaData
 * gains one comma-separated column per sample slot until a rollup writes it out and clears it.
 * requestStop sets a flag and interrupts the thread, and the loops poll that flag.
 */
package unnamed;

import com.cs.core.AppProperties;
import com.cs.core.probe.conf.ProbeConfig;
import com.cs.probe.ProbeController;
import com.cs.probe.network.SnmpDevice;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance handles the single device held in snmpDevice. The sample maps, deltaData and
 * counters are read and written by run and the methods it calls, without locks. requestStop is the
 * synchronized method that sets the stop flag.
 */
public class NetworkPerfCollector extends BaseProbeThread {

    private  String rootDir = "";
    private  String siteName = "";
    /**
     * loadConfig fills this as rootDir/siteName/device IP/perfFolderName. Each rollup directory is
     * created under it and named after the rollup start time.
     */
    private  String deviceDir = "";
    private  String perfFolderName = "";
    private  String tempDir = "";
    private  String variablesFile;
    /**
     * Written into the metric file header as probe_version.
     */
    private  String version = "10";
    private boolean stopRequested = false;
    /**
     * Changed only through setRunning; run itself does not set it.
     */
    private boolean running = false;
    private boolean encryptedOutput = false;
    private ProbeConfig probeConfig;
    private ProbeUtil perfConfig;

    private ConfigListener configTracker;

    public SnmpDevice snmpDevice = new SnmpDevice();
    public SnmpUtil snmpDataCollector = new SnmpUtil();
    
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    
    /**
     * Keeps at most the two most recently added entries. The same instance is handed to each
     * DeltaCalculator as its pendingQueue, so its contents carry over from one calculation to the
     * next.
     */
    private BoundedList historyBuffer = new BoundedList(2);
    
    /**
     * Maps metric name to (interface index or sample key to comma-joined delta columns). It is
     * seeded by initFirstDeltas or by the first diff result, extended by writeDeltas, written out
     * by dumpAllPerfData and cleared by dumpAndZipRollup.
     */
    public HashMap<String, HashMap<String, String>> deltaData = new HashMap<>();
    /**
     * Raw samples. gatherPerfData fills currentSamples when it is empty and pendingSamples
     * otherwise. After each delta calculation the pending samples are merged into currentSamples,
     * and run clears both after a failed collection or a skipped slot.
     */
    private HashMap<String, HashMap<String, MibVariable>> currentSamples = new HashMap<String, HashMap<String, MibVariable>>();
    private HashMap<String, HashMap<String, MibVariable>> pendingSamples = new HashMap<String, HashMap<String, MibVariable>>();

    /**
     * Counts samples in the current rollup window. It goes up by one per delta calculation and per
     * skipped collection slot, and is reset to 0 after a rollup. It becomes number_of_samples in
     * the file header, and in writeDeltas it decides whether a missing sample adds an empty
     * column.
     */
    private int iterationCount = 0;

    protected HashMap<String, Future> futures;
    /**
     * Replaced by a new single-thread pool on every calculateDeltas call and shut down at the end
     * of that call.
     */
    protected ExecutorService executor;
    
    private Random random = new Random();
    private boolean flag;


    /**
     * Length of a rollup window in seconds. loadConfig reads it with 900 as the default, and run
     * forces 1200 when the collection interval is 10 minutes.
     */
    private int rollupIntervalSecs;
    private int collectedCount = 0;
    /**
     * True until calculateDeltas first reaches its end. While it is true, a missing sample adds no
     * column in writeDeltas.
     */
    private boolean firstDeltaRun = true;
    /**
     * Remaining sleep carried from one waitUntilNextSample call to the next.
     */
    private long	leftoverSleepMillis = 0;



    /**
     * waitForConfig needs configSource to be a ConfigListener. Any other type is only logged, and
     * configTracker stays null.
     */
    public NetworkPerfCollector(ProbeUtil perfConfig, ProbeConfig props, ConfigSource configSource){
      this.perfConfig = perfConfig;
      this.probeConfig = props;


      if( configSource instanceof ConfigListener){
	this.configTracker = (ConfigListener)configSource;
      }else{
	AppLogger.log(LogCategory.PERF, LogLevel.INFO, "Invalid argument passed : " + configSource.getClass());
      }

      futures = new HashMap<>();
    }

    /**
     * Each setup step returns early on an expired license, a stop request or missing interfaces.
     * The main loop then runs until a stop request or license expiry, and any Throwable that
     * escapes ends the thread after an error status event.
     */
    @Override
    public void run(){

        try{
            if(!checkLicense()){
             return;
             }
            if(checkStopped()){
                return;
            }
            // A random second in 0..39, drawn once per thread. doInitialTimeSync later waits until
            // the current minute reaches this second.
            int randomNumberInScheduledTime = random.nextInt(40);
            // waitForConfig also returns on a stop request, hence the second check below.
            waitForConfig();
            if(checkStopped()){
                return;
            }

            // loadConfig returns false when no InterfaceList is configured, which ends the thread
            // without collecting anything.
            if(!loadConfig()){
                return;
            }
            // The current time is truncated to the whole minute. The first collection then lands
            // on the next minute that is a multiple of the collection interval.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.SECOND,0);
            now.set(Calendar.MILLISECOND, 0);

            int minute = now.get(Calendar.MINUTE);
            int startMinuteForHour = minute;
            int intervalMins = (int)snmpDevice.getCollectionInterval();

            // Rounds up to the next interval boundary, shown here with a 5-minute interval. Minute
            // 17 gives 17 % 5 = 2, so 17 + 3 = 20. Minute 20 gives 25, the following boundary.
            // Minute 57 gives 60, which the lenient Calendar rolls to minute 0 of the next hour.
            // Minute 0 stays 0, so the first collection time has already been reached. An interval
            // of 0 makes the modulo throw, and the outer catch reports it.
            if( minute > 0 ){
                int minuteDivider = minute % (intervalMins);
                startMinuteForHour = minute + (intervalMins - minuteDivider);

            }

            AppLogger.log("Run: Minute of hour in which this probe will start :%s : %s  ",snmpDevice.getIpAddress(),startMinuteForHour);

            now.set(Calendar.MINUTE, startMinuteForHour);
            now.add(Calendar.HOUR_OF_DAY, 0);
            long nextCollectionTime = now.getTimeInMillis();
            sendStatusEvent("Doing initial time sync up",false, probeConfig);

            // An interrupt here comes from requestStop, and ends the thread.
            while(System.currentTimeMillis() < nextCollectionTime ){
                try{
                    sleep(2000);
                }catch(InterruptedException ie){
                    AppLogger.trace(ie, "Run: Performance : Perf thread interrupted %s",snmpDevice.getIpAddress());
                    sendStatusEvent("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED",false, probeConfig);
                    return;
                }
            }
            // After the minute boundary it waits further, until the seconds of the minute equal
            // the random offset. The first collection therefore starts up to about a minute after
            // nextCollectionTime, while the schedule itself stays on the boundary.
            doInitialTimeSync(randomNumberInScheduledTime);

            AppLogger.log("Run: Next collection time  is : %s for device %s",ProbeUtil.convertTimeToUTC(nextCollectionTime),snmpDevice.getIpAddress() );

            long startRollupTime = 0;
            // Set the rollupInterval to 20 mins  if collection interval is 10 mins
            if(intervalMins == 10){
                rollupIntervalSecs = (60*20);
            }

            notifyRollupScheduled(new Date(nextCollectionTime),rollupIntervalSecs, probeConfig);

            // The first rollup falls one window after the first collection. A first collection at
            // minute 20 with a 900 s window gives minute 35.
            long nextRollupTime = nextCollectionTime + (rollupIntervalSecs*1000);
            AppLogger.log("Run: Next rollup time  is : %s",ProbeUtil.convertTimeToUTC(nextRollupTime));

           collectedCount = 0;

            // An InterruptedException or other Exception inside the loop is reported, and the loop
            // is entered again. The thread leaves only on a stop request, which ends the inner
            // loop and returns, or on an expired license.
            while(true){
                try{
                    while(!checkStopped()){

                        if(!checkLicense()){
                            return;
                        }

                        AppLogger.log("Run: Current time is : %s",ProbeUtil.convertTimeToUTC(System.currentTimeMillis()), snmpDevice.getIpAddress());

                        // Collection runs once the scheduled time has passed. The schedule is kept
                        // in nextCollectionTime, not in the time a collection actually started.
                        if( nextCollectionTime <= System.currentTimeMillis() ){     // time to gather data

                            try{
                                collectData(nextCollectionTime);
                            }catch(Exception ee){
                                AppLogger.trace(ee, "Exception while collecting data for %s",snmpDevice.getIpAddress());
                                sendStatusEvent("PADUL_ERROR_IN_DATA_COLLECTION",true,probeConfig);
                                // A failed collection discards both sample maps, so the next delta
                                // is not computed against an older sample.
                                currentSamples.clear();
                                pendingSamples.clear();
                            }
                            AppLogger.log("Run: Number of iterations done : %d",iterationCount,snmpDevice.getIpAddress());

                            // set the start time of collection for rollup
                            if(startRollupTime == 0 ){
                                // The window start is the rollup deadline minus one window;
                                // deadline minute 35 with 900 s gives minute 20. It names the
                                // rollup directory and stays fixed until the rollup resets it to
                                // 0.
                                startRollupTime = (nextRollupTime - (rollupIntervalSecs*1000) );
                                
                            }
                            AppLogger.log("Run: Collection begin time is : %s ",ProbeUtil.convertTimeToUTC(startRollupTime),snmpDevice.getIpAddress());
                            // Advances by the collection interval, in minutes converted to
                            // milliseconds. The schedule therefore stays on the original
                            // boundaries however long the collection took.
                            nextCollectionTime = nextCollectionTime + (snmpDevice.getCollectionInterval()*60L*1000L);

                            AppLogger.log("Run: Next Collection time is : %s ", ProbeUtil.convertTimeToUTC(nextCollectionTime), snmpDevice.getIpAddress());

                            /*
                            Skip the collection times that have already passed
                            and move the next collection into the future.
                            */
                            while(nextCollectionTime <= System.currentTimeMillis() ){
                                nextCollectionTime = nextCollectionTime + (snmpDevice.getCollectionInterval()*60L*1000L);
                                AppLogger.log("Run: Next Collection time in future is : %s ", ProbeUtil.convertTimeToUTC(nextCollectionTime), snmpDevice.getIpAddress());

                                // Each missed slot counts as a sample. Through writeDeltas(null)
                                // it adds one empty column once the first delta run is over and
                                // iterationCount is above 1, which keeps the columns in step with
                                // the schedule.
                                iterationCount++;

                                writeDeltas(null);
                                // Clearing both the maps so old sample values are not reused
                                currentSamples.clear();
                                pendingSamples.clear();
                            }
                        }

                        if(checkStopped()){
                            return;
                        }

                        AppLogger.log("Run: Rollup time is : %s ", ProbeUtil.convertTimeToUTC(nextRollupTime));

                        // A rollup writes and zips whatever columns deltaData holds for the window
                        // starting at startRollupTime. Only a true result sends the created
                        // notification.
                        if(nextRollupTime <= System.currentTimeMillis() ){     // time to rollup data
                                if (dumpAndZipRollup(startRollupTime) ) {
                                    notifyRollupCreated(new Date(), probeConfig);
                                }
                                // Reset so that the next collection recomputes the window start
                                // from the advanced nextRollupTime.
                                startRollupTime =0;
                                collectedCount = 0;


                                // Announces the next window, which starts at the deadline just
                                // reached, before nextRollupTime moves on.
                                notifyRollupScheduled(new Date(nextRollupTime), rollupIntervalSecs, probeConfig);

                                // Advances by one window only. If more than one window has passed,
                                // the next pass of the loop rolls up again at once.
                                nextRollupTime = nextRollupTime + (rollupIntervalSecs*1000) ;

                                AppLogger.log("Run: Setting next Rollup time to : %s ", ProbeUtil.convertTimeToUTC(nextRollupTime),snmpDevice.getIpAddress());

                        }

                        if(checkStopped()){
                            return;
                        }

                        // Sleeps until the earlier of the two deadlines. A next collection in 210
                        // s and a rollup in 810 s give a 210 s sleep. A deadline already passed
                        // gives zero or less, and no sleep happens.
                        long timeToSleep = ((nextCollectionTime < nextRollupTime)? nextCollectionTime : nextRollupTime) - System.currentTimeMillis();

                        AppLogger.log("Run: Sleeping for : %s ",timeToSleep/1000, snmpDevice.getIpAddress());

                        if(timeToSleep > 0){                    
                            Thread.sleep(timeToSleep);

                        }
                    }
                    // Reached when the inner loop sees a stop request.
                    return;
                }catch(InterruptedException ie){
                    // requestStop's interrupt lands here while the thread sleeps. After the status
                    // event the outer loop starts the inner loop again, and checkStopped makes run
                    // return.
                    AppLogger.trace(ie, "Run: Performance : Perf thread interrupted %s",snmpDevice.getIpAddress());
                    sendStatusEvent("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED",false, probeConfig);
                }catch(Exception t){
                    AppLogger.trace(t, "Run: Performance : Exception in  performance data collection for %s",snmpDevice.getIpAddress());
                    sendStatusEvent("PADUL_ERROR_IN_DATA_COLLECTION",true,probeConfig);
                }
            }
        }catch(Throwable t){
            // Catches failures from the setup steps and any Throwable not caught inside the loop.
            // The thread then ends.
            AppLogger.trace(t, "Run: Performance : Exception in  performance thread for %s",snmpDevice.getIpAddress());
            sendStatusEvent("PADUL_ERROR_IN_DATA_COLLECTION",true,probeConfig);
        }

    }


    /**
     * Once ProbeController reports that the configured run time is over, this logs a warning,
     * sends a status event and returns false. run stops on false.
     */
    private boolean checkLicense()throws Exception{
     if(!ProbeController.getInstance().isWithinRunTime(probeConfig)){
            logProbeEvent(LogLevel.WARNING,true,"Configured run-time is over. Stopping now.");
            sendStatusEvent("PADUL_RUNTIME_OVER_DUE_TO_LICENSE_EXPIRATION",false, probeConfig);
            return false;
        }
     return true;
    }
    /**
     * Sleeps until the seconds of the current minute equal the offset. At second 50 with offset
     * 10, secDiff is 40 and it sleeps 20 s. At second 5 with offset 30, secDiff is -25 and it
     * sleeps 25 s. Equal seconds give no sleep.
     */
    private void doInitialTimeSync(int probeRandomTimeOffset)throws Exception{
         Date now = new Date();
         SimpleDateFormat s = new SimpleDateFormat("ss");

         String seconds = s.format(now);

         int secs = Integer.parseInt(seconds);
         int timeToSleep = 0;
        AppLogger.log("doInitialTimeSyncup : Time offset for current probe is " + probeRandomTimeOffset + ". Current seconds is " + secs);
         int secDiff = secs - probeRandomTimeOffset;
         if(secDiff > 0){
             timeToSleep = 60 - (secDiff);
         }else if(secDiff < 0){
             timeToSleep = -(secDiff);
         }
        AppLogger.log("Perf : doInitialTimeSyncUp : sleeping for " +timeToSleep + " seconds to start the 1st sample.");
         int slept = 0;
         int timeSlice = 2;
         long sleepInterval = timeSlice *1000;
         // Sleeps in 2 s slices so a stop request is seen within 2 s. The total rounds up to an
         // even count, so 25 s becomes 26 s. An interrupt ends the wait early without a status
         // event.
         while(slept <timeToSleep  ){
             try{
                 Thread.sleep(sleepInterval);
             }catch(InterruptedException ie ){
                 AppLogger.trace(ie, "Perf thread interrupted...");
                 return;
             }
             slept += timeSlice;
             if(isStopRequested()){
                 logShutdown();
                 sendStatusEvent("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED",false, probeConfig);
                 return;
             }
         }

    }
    /**
     * Waits in 2 s slices while less than timeTillNextSamplingBoundary has passed since startTime
     * and the clock is before endTime. Past endTime it stores the time left until
     * nextSampleStartTime in leftoverSleepMillis and returns. The next call first sleeps that
     * amount in one piece and returns; returning 30 s before nextSampleStartTime leaves 30000 ms
     * for it. A remainder of zero or less is never slept.
     */
    public void waitUntilNextSample(long startTime, long endTime, long timeTillNextSamplingBoundary, long nextSampleStartTime) throws InterruptedException,Exception{

        while( (System.currentTimeMillis()-startTime) < timeTillNextSamplingBoundary ){
            try {

                if(leftoverSleepMillis > 0){
                  AppLogger.log("Completing left over sleep of %s secs",(leftoverSleepMillis/1000));
                  Thread.sleep(leftoverSleepMillis) ;
                  leftoverSleepMillis = 0;
                  return;
                }

                if(System.currentTimeMillis() < endTime){
                    Thread.sleep(2000);

                    if(isStopRequested()){
                        logShutdown();
                        sendStatusEvent("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED",false, probeConfig);
                        return;
                    }
                }else{
                    leftoverSleepMillis = nextSampleStartTime - System.currentTimeMillis();
                    return;
                }
            }catch(InterruptedException ie){
                // An interrupt without a stop request is only logged, and the wait goes on.
                if(isStopRequested()){

                    sendStatusEvent("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED",false, probeConfig);
                    return;
                }else{
                    AppLogger.trace(ie," SleepTillNextSamplingBoundary threw exception. ");
                }
            }
        }
    }

    /**
     * Collects one sample set. For each CollectionType that has Performance variables, walk
     * variables go to collectWalkData and scalar ones to collectScalarData; other types are left
     * out. Results from a later type replace earlier ones with the same key.
     */
    private void gatherPerfData()throws Exception, Throwable{

        HashMap<String, HashMap<String, MibVariable>> collectedMibVariables = new HashMap<String, HashMap<String, MibVariable>>();
        List<MibVariable> mibVariables = new ArrayList<MibVariable>();
        boolean intfcType32 = false;
        try{
          for ( CollectionType ct : CollectionType.values() ) {
              List<MibVariable> mibs = snmpDataCollector.getVariablesByCollectionType("Performance", ct.toString());
              if( !mibs.isEmpty() ){
                if(ct.equals(CollectionType.walk) ){
                    // The ifHC variables are walked only if at least one interface is not marked
                    // as 32-bit. Otherwise only names without the ifHC prefix are walked.
                    for(SnmpInterface sIntf : snmpDevice.getInterfaces()){
                     if( !sIntf.getCounterType32() ){
                         intfcType32 = true;
                         break;
                     }
                    }
                   for(MibVariable mibVariable : mibs){
                       if( !mibVariable.getName().startsWith("ifHC") ){
                            mibVariables.add( mibVariable );
                        }else{
                             if( intfcType32 && mibVariable.getName().startsWith("ifHC") )
                                mibVariables.add(mibVariable);
                           }

                    }
                
                // With a 1-minute interval retries are turned off. The setting stays on snmpDevice
                // for later calls.
                if(snmpDevice.getCollectionInterval() == 1l){
                 snmpDevice.setRetryCount(0);
                    }
                collectedMibVariables.putAll(snmpDataCollector.collectWalkData(snmpDevice, mibVariables));
                }else if(ct.equals(CollectionType.scalar)){
                  collectedMibVariables.putAll(snmpDataCollector.collectScalarData(snmpDevice, mibs));
                }
              }  
          }
            // The first sample set fills currentSamples. While that map is non-empty, new sets go
            // into pendingSamples so that DeltaCalculator has both to work with.
            if(currentSamples != null
                    && currentSamples.size() != 0)
                pendingSamples.putAll(collectedMibVariables);
            else
                currentSamples.putAll(collectedMibVariables);



        }catch(Exception e){
            AppLogger.error("Exception while gathering perf data for %s ",snmpDevice.getIpAddress() );
            AppLogger.trace(e,"Exception while gathering perf data for %s ",snmpDevice.getIpAddress() );
            // Rethrown so that collectData can mark the gather as failed.
            throw e;
        }
    }
    /**
     * The calculation runs on a single-thread pool that is polled every 5 s, which can add up to 5
     * s per sample. Each collector hands its calculator its own two-entry historyBuffer.
     */
    private void calculateDeltas(boolean isSkip, boolean isSwitched){
        HashMap<String, HashMap<String, String>> diffValues = null;

        // The calculator sees both raw maps and the shared historyBuffer. Its result is read as
        // metric name to key to diff string, and may be null.
        DeltaCalculator deltaCalculation = new DeltaCalculator(snmpDevice, currentSamples,pendingSamples);
        deltaCalculation.pendingQueue = historyBuffer;

        try{
           executor = Executors.newFixedThreadPool(1);
           Future future = executor.submit(deltaCalculation);

           try {
            while(!deltaCalculation.isFinished()){
                Thread.sleep(5000);
            }
            diffValues = (HashMap) future.get();
            iterationCount++;
            AppLogger.log("CalculateDeltaValues - returned from calulation thread. Number of iterations : %s ",iterationCount);
             // Merging pending into current leaves currentSamples holding the newest value for
             // each key for the next comparison. The condition holds whenever pendingSamples is
             // non-empty.
             if(diffValues != null || !currentSamples.isEmpty() || !pendingSamples.isEmpty() ){
                if(!pendingSamples.isEmpty()){
                    currentSamples.putAll(pendingSamples);
                    pendingSamples.clear();
                }
             }
        } catch (InterruptedException ex) {
            // A failed or interrupted calculation leaves diffValues null and iterationCount
            // unchanged. The sample still gets a column through the null branch below.
            Logger.getLogger(NetworkPerfCollector.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExecutionException ex) {
            Logger.getLogger(NetworkPerfCollector.class.getName()).log(Level.SEVERE, null, ex);
        }
        
          executor.shutdown();
          
        // With no diff result, deltaData is first seeded with NODATA cells if nothing is there
        // yet, then a column is appended. writeDeltas decides from firstDeltaRun and
        // iterationCount whether that column is empty or a reset.
        if(diffValues == null){
               if(firstDeltaRun || deltaData.isEmpty()){
                initFirstDeltas();
               }
            
              writeDeltas(diffValues);

          }else{
              // The first real result becomes deltaData as it is, so those cells start with the
              // plain diff value rather than the leading comma of the NODATA path. The return
              // leaves firstDeltaRun true.
              if(deltaData.isEmpty()){
                 deltaData.putAll(diffValues);
                 return;
              }
              writeDeltas(diffValues);
          }

          
          
        }catch(Exception e){
            // Any other failure also returns before firstDeltaRun is cleared.
            AppLogger.log("Exception while calling Delta values for %s ", snmpDevice.getIpAddress());
            AppLogger.trace(e,"Exception : Performance delta caluclation thread geave error. %s ", e.getCause());
            return;
        }
        firstDeltaRun = false;
    }
    /**
     * Seeds deltaData so later appends have a starting value. Every walk variable whose name does
     * not start with ifHC gets one NODATA entry per interface index. Every metric in
     * currentSamples gets one entry per key of its own samples, and every "none" variable one per
     * interface index.
     */
    private void initFirstDeltas(){
    // Walk variables are seeded first. An entry from currentSamples with the same metric name
    // later replaces this map with one keyed by sample keys instead of interface indexes.
    for( MibVariable mibVariable : snmpDataCollector.getVariablesByCollectionType("Performance", "walk") ){
        try{
         if(!mibVariable.getName().startsWith("ifHC")){
            String mibId = mibVariable.getName();
            Collection<SnmpInterface> intfcList = snmpDevice.getInterfaces();
            HashMap<String, String> walkMap = new HashMap<>();
            for(SnmpInterface i : intfcList){
              walkMap.put(i.getIfIndex(), "NODATA");
            }
            deltaData.put(mibId, walkMap);
          }
        }catch(Exception e){
            AppLogger.trace(e,"Exception while in delta calculation for first time for this collection interval for %s",snmpDevice.getIpAddress());
        }
    }

    List<MibVariable> noneVariables = snmpDataCollector.getVariablesByCollectionType("Performance", "none");
               AppLogger.log("Inside DeltaCalculator :: First time writing to perfDiffOutput");
               for(String mibid : currentSamples.keySet()){
                   HashMap<String, MibVariable> vars = currentSamples.get(mibid);
                   HashMap<String, String> temp = new HashMap<>();
                   for(String oid : vars.keySet()){
                   temp.put(oid, "NODATA");
                   // The put sits inside the key loop, so a metric whose sample map is empty gets
                   // no entry.
                   deltaData.put(mibid, temp);
                  }
            }

           // Variables of type none are added last and so replace any earlier entry with the same
           // name.
           for( MibVariable noneMv : noneVariables){
                  HashMap<String, String> temp = new HashMap<>();
                  for(SnmpInterface i : snmpDevice.getInterfaces()){
                    temp.put(i.getIfIndex(), "NODATA");
                  }
                  deltaData.put(noneMv.getName(), temp);
            }

    }
    /**
     * Each deltaData value is a comma-joined string with one column per sample slot, and every
     * call appends exactly one column. "NODATA" means no column yet. Example: "NODATA" with diff
     * "12" becomes ",12", then diff "7" gives ",12,7", then a diff of "NODATA" gives ",12,7,".
     * A metric or interface of deltaData that diffValues lacks counts as a missing sample.
     */
    private void writeDeltas(HashMap<String, HashMap<String, String>> diffValues){

        AppLogger.log("Inside DeltaCalculator :: BEfore writing to perfDiffOutput");

          // Only metrics and keys already in deltaData get a column. Diff entries that deltaData
          // lacks are dropped.
          for(String mibId : deltaData.keySet()){
            HashMap<String,String> values = deltaData.get(mibId); 
            HashMap<String,String> newValues = new HashMap<String, String>();
            for(String interfaceId : values.keySet()){
                String previousValue= values.get(interfaceId);                
                String deltaVal = "NODATA";
                HashMap<String,String> diffMetric = (diffValues == null) ? null : diffValues.get(mibId);
                String diffValue = (diffMetric == null || diffMetric.get(interfaceId) == null) ? "NODATA" : diffMetric.get(interfaceId);
                
                // An empty stored string resets the cell to NODATA instead of adding a column.
                if(previousValue.isEmpty()){
                    deltaVal = "NODATA";
                }else if(diffValues != null ){
                    if(previousValue.equalsIgnoreCase("NODATA")){
                        if(diffValue.equalsIgnoreCase("NODATA"))
                            deltaVal = ",";
                        else
                            deltaVal = "," + diffValue;
                    }else{
                       if(diffValue.equalsIgnoreCase("NODATA"))
                           deltaVal = previousValue + ",";
                        else
                           deltaVal = previousValue + "," + diffValue;
                    }

                }else if( diffValues == null && !firstDeltaRun && iterationCount > 1 ){ // no delta for a missed or failed sample
                    if(previousValue.equalsIgnoreCase("NODATA")){
                               deltaVal = ",";
                    }else{
                           deltaVal = previousValue + ",";                        
                    }

                }

                // deltaVal stays NODATA when there is no diff and either the first delta run is
                // still on or iterationCount is at most 1. In that case the cell is reset to
                // NODATA, whatever it held before.
                newValues.put(interfaceId,  deltaVal);
            }
            // A put on an existing key leaves the key set unchanged, so the iteration over
            // deltaData stays valid.
            deltaData.put(mibId, newValues);
          }

          
    }

     /**
      * Writes one metric's cells to dumpDir/metricName.txt, one line per key. Metrics whose names
      * start with ifHC are not written.
      */
     private void dumpMetricFile(String metricName, HashMap<String,String> metricMap, String dumpDir){
        if(metricName.startsWith("ifHC"))
            return;
        String ipAddress = snmpDevice.getIpAddress();
        String ipPrefix = ipAddress + "_" ;
        BufferedWriter metricWriter = null ;
        try {
            File metricDumpDir = new File(dumpDir);
            // create directory
            metricDumpDir.mkdirs();
            String	metaContent =  buildConfigHeader() ;
            File metricFile = new File(metricDumpDir.getAbsolutePath() + File.separator + metricName + ".txt");
            // FileWriter opens without append. A file that already exists is replaced and gets no
            // header, while a new file gets the header first.
            boolean wroteProbeHeader = metricFile.exists();
            metricWriter = new BufferedWriter( new FileWriter(metricFile));
            if (!wroteProbeHeader) {
                metricWriter.write(metaContent);
                metricWriter.write("\n");
            }
            Iterator<String> iter = metricMap.keySet().iterator();
            while(iter.hasNext()){
               StringBuilder  entity = new StringBuilder();
              entity.append("nwIfc#");
              String ipInterface = iter.next();
              // The key NODATA gives the bare prefix nwIfc#. Any other key gives nwIfc# plus the
              // device IP, a dash and the ifIndex of the matching interface, left empty when no
              // interface matches. A line for interface 3 holding ,12,7 reads nwIfc#IP-3,,12,7.
              if( !(ipInterface.equalsIgnoreCase("NODATA")) ){                  
                  entity.append(snmpDevice.getIpAddress()+ "-");
                  SnmpInterface temp = snmpDevice.getInterfaceFromInterfaceIndex(ipInterface);
                  if(temp != null){
                      entity.append(temp.getIfIndex());
                   }else{
                      AppLogger.log("Snmp interface object is null for metric and device %s", metricName , ipAddress);
                   }
              }
              metricWriter.write(entity.toString());
              metricWriter.write(",");
              String value =metricMap.get(ipInterface);
              metricWriter.write(value );
              metricWriter.write("\n");
            }
            metricWriter.flush();
            metricWriter.close();

        } catch (IOException eIO) {
            AppLogger.trace(eIO, "Exception : dumpPerfData for device %s , metric %s",snmpDevice.getIpAddress(),metricName);
        }finally{
             try {
                 if(metricWriter != null )
                    metricWriter.close();
            } catch (IOException ex) {
                AppLogger.trace(ex, "Exception : dumpPerfData  closing file for device %s , metric %s",snmpDevice.getIpAddress(),metricName);
            }
           }
    }
    /**
     * Builds a header block between two %meta lines. collection_interval is in seconds, so 5
     * minutes gives 300. number_of_samples is iterationCount at dump time, before dumpAndZipRollup
     * resets it.
     */
    private String buildConfigHeader(){
        AppLogger.log(LogCategory.PERF, LogLevel.INFO, "dumping probe config header");
        String probeConfigHeaderText = "";
        probeConfigHeaderText += "%meta";
        probeConfigHeaderText += "\nprobe_id:" + siteName + "_" + snmpDevice.getIpAddress();
        probeConfigHeaderText += "\nprobe_type: Network";
        probeConfigHeaderText += "\nprobe_site:" + siteName;
        probeConfigHeaderText += "\nprobe_server:" + snmpDevice.getIpAddress();
        probeConfigHeaderText += "\nprobe_version:" + version;
        probeConfigHeaderText += "\ncollection_interval:" + snmpDevice.getCollectionInterval() * 60L;
        probeConfigHeaderText += "\nnumber_of_samples:" + iterationCount;
        probeConfigHeaderText += "\n%meta";
        probeConfigHeaderText += "\n\n";
        return probeConfigHeaderText;
    }
      /**
       * Reads all settings once, at the start of run. It returns false only when InterfaceList is
       * empty, and a non-numeric interval value throws out to run.
       */
      private boolean loadConfig()throws Exception{

          rootDir = perfConfig.getPerfConfigVal("RootDrive",  "C:\\temp");
          siteName = perfConfig.getPerfConfigVal("SiteName",  "");
          perfFolderName =  perfConfig.getPerfConfigVal("PerfFolderName",  "Performance");
          encryptedOutput =  Boolean.parseBoolean(perfConfig.getPerfConfigVal(  "WriteEncryptedOutput", "false"));
          snmpDevice.setIpAddress(probeConfig.getProps().getProperty(ConfigKey.IPADDRESS.getValue()));
          
          // deviceDir is created here. Rollup directories are built under it, and zip housekeeping
          // works in rootDir.
          deviceDir = rootDir + "/" + siteName + "/" + snmpDevice.getIpAddress() + "/" + perfFolderName;
          new File(deviceDir).mkdirs();
          tempDir = deviceDir + "/" + "temp";
          variablesFile =  perfConfig.getPerfConfigVal("networkProbe.variables.file", "");
          // Set through a static call on SnmpUtil rather than on snmpDataCollector.
          SnmpUtil.setVariablesFile(variablesFile);
          snmpDevice.setPort(probeConfig.getProps().getProperty(ConfigKey.PORT.getValue(),"161"));

          // The interval is in minutes, default 5. run uses it as the boundary step and,
          // multiplied by 60000, as the schedule step in milliseconds.
          snmpDevice.setCollectionInterval( Integer.valueOf( probeConfig.getProps().getProperty( ConfigKey.COLLECTIONINTERVAL.getValue(), "5") ));
          rollupIntervalSecs = Integer.parseInt(perfConfig.getPerfConfigVal("networkProbe.perfRollOverInterval","900"));  //15 mins as default

          SecurityInfo securityInformation =  new SecurityInfo();
          securityInformation.setContextName( probeConfig.getProps().getProperty( ConfigKey.SNMP_READ_COMMUNITY_STRING.getValue(),"") );
          securityInformation.setSecurityLevel( probeConfig.getProps().getProperty( ConfigKey.SNMPv3SECURITY_LEVEL.getValue(), ""));
          securityInformation.setUserName( probeConfig.getProps().getProperty( ConfigKey.SNMPv3_USERNAME.getValue()) );
          securityInformation.setVersion( probeConfig.getProps().getProperty( ConfigKey.SNMP_VERSION.getValue(), "v1" ));
          securityInformation.setAuthProtocol( probeConfig.getProps().getProperty( ConfigKey.SNMPv3_AUTHMECHANISM.getValue(), ""));
          securityInformation.setPrivProtocol( probeConfig.getProps().getProperty( ConfigKey.SNMPv3_ENCTYPE.getValue(), ""));
          // Both passphrases are decrypted with CryptoUtil before they are stored in the security
          // info.
          securityInformation.setAuthPassword(CryptoUtil.decrypt( probeConfig.getProps().getProperty( ConfigKey.SNMPv3_AUTHPASSPHRASE.getValue() )));
          securityInformation.setPrivPassword(CryptoUtil.decrypt( probeConfig.getProps().getProperty( ConfigKey.SNMPv3_ENCPASSPRASE.getValue() )));
          securityInformation.setSecurityName( probeConfig.getProps().getProperty( ConfigKey.SNMPv3_SECURITY_NAME.getValue()));

          snmpDevice.setSecurityInfo(securityInformation);

          String interfaces = probeConfig.getProps().getProperty("InterfaceList", "" );
          snmpDevice.setInterfacesString(interfaces);
          if(interfaces.isEmpty()){
              AppLogger.error("NO interfaces provided for the device %s", snmpDevice.getIpAddress());
              return false;
          }

          // InterfaceList only sets how many interfaces there are. Interface i reads
          // Interface.name.i, Interface.ifIndex.i and the other Interface.*.i properties, so a
          // list a,b reads indexes 0 and 1 whatever the listed names are. A missing counterType32
          // parses as false.
          String[] interfaceList = interfaces.split(",");
          int i = 0;
          for(String interfaceName : interfaceList){
             SnmpInterface intf = new SnmpInterface();
             intf.setInterfaceName(probeConfig.getProps().getProperty("Interface.name."+i));
             intf.setIfIndex(probeConfig.getProps().getProperty( "Interface.ifIndex."+i ));
             intf.setIfSpeed(probeConfig.getProps().getProperty( "Interface.ifSpeed."+i ));
             intf.setCounterType32(Boolean.parseBoolean(probeConfig.getProps().getProperty( "Interface.counterType32."+i )));
             intf.setPhyAddress( probeConfig.getProps().getProperty( "Interface.phyAddress."+i ));
             snmpDevice.addToInterfaceCollection(intf);
             i++;
          }

                    
        return true;
    }

    /**
     * Later calls return at once. Interrupting the live thread cuts short any sleep in run, so the
     * stop flag is seen without waiting for the next deadline.
     */
    public synchronized void requestStop(){
        if(stopRequested){
            return;
        }
        stopRequested = true;
        if(this.isAlive()){
            this.interrupt();
        }
    }
    public boolean isStopRequested(){
        return this.stopRequested;
    }
    public void setRunning(boolean val){
        this.running = val;
    }
    public boolean isRunning(){
        return this.running;
    }
    public void logStart(){
        Calendar now = Calendar.getInstance();
        logProbeEvent(LogLevel.NOTICE,true,"*** Perf Service Started at "+ ProbeUtil.getTime(now.getTimeZone()) +" ***");
    }
    public void logShutdown(){
        Calendar now = Calendar.getInstance();
        logProbeEvent(LogLevel.NOTICE,true,"*** Shutting down Perf service at "+ ProbeUtil.getTime(now.getTimeZone()) +" ***");
    }
    /**
     * Prefixes each message with the site name and the device IP.
     */
    private void logProbeEvent(LogLevel severity,boolean console,String message){

        AppLogger.log(LogCategory.PERF, severity,"[%s] [%s] %s",siteName,snmpDevice.getIpAddress(),message);

    }
    /**
     * Zips dataDir into rootDir, then moves the result to rootDir/data and removes dataDir. When
     * import.decrypt.raw.data.files is true (the default), the site and IP part of the names is
     * encoded and the zip is encrypted to a .enc file. Otherwise the names carry them in plain
     * form. Returns true only when zipping and housekeeping both finish; a missing dataDir or any
     * exception returns false.
     */
    private boolean zipAndHousekeep(String filePath, String dataDir, String timeStamp)throws IOException{
        boolean okToCrypt = true;
        boolean success = false;
        boolean housekeepingDone = false;
        String resultFileName = "";


           if( AppProperties.getBoolean("import.decrypt.raw.data.files",true) ){
            okToCrypt = true;
           }else{
            okToCrypt = false;
            }
        
        if(okToCrypt){
            resultFileName = "Perf" + timeStamp + "_" + CryptoUtil.encodeName(siteName+"_"+snmpDevice.getIpAddress()) +"_Network.zip";
        }else{
            resultFileName = "Perf" + timeStamp + "_"+ siteName+"_"+ snmpDevice.getIpAddress()+"_Network.zip";
        }

      try{
      AppLogger.log(LogCategory.PERF, LogLevel.INFO, "Zipping folder "+dataDir +" to file " + resultFileName );
      if(!(new File(dataDir).exists() )){
        logProbeEvent(LogLevel.INFO,true,"Directory to be zipped not found");
        return false;
      }
      ProbeUtil.zipDirectory(rootDir+"/"+ resultFileName,dataDir,true);
      AppLogger.log(LogCategory.PERF, LogLevel.INFO, "Zip Done" );
      success = true;
      if(success){

            AppLogger.log(LogCategory.PERF, LogLevel.INFO,"Housekeeping after zip");
            String histFolder  = rootDir+ "/" +"data";
            new File(histFolder).mkdirs();
            if( AppProperties.getBoolean("import.decrypt.raw.data.files",true) ){
                String inputFile = rootDir+ "/" + resultFileName;
                String outputFile = rootDir + "/" + resultFileName + ".enc";
                CryptoUtil.encryptFile(inputFile,outputFile);
                new File( rootDir + "/" + resultFileName).delete();
                resultFileName = resultFileName + ".enc";
            }
            // Copying and then deleting leaves the archive only in rootDir/data. dataDir is
            // emptied and removed afterwards, so a failure before this point keeps the raw files.
            FileUtil.copyFile(rootDir+ "/" +resultFileName,histFolder + "/" + resultFileName);
            new File( rootDir+ "/" +resultFileName).delete();
            FileUtil.deleteContents(new File(dataDir));
            new File(dataDir).delete();
            // The list file naming the archive is written under a temporary name first, then
            // renamed to its final ListOfFiles name.
            String listOfFiles = histFolder + "/" +"_ListOfFiles"+timeStamp+"_"+ CryptoUtil.encodeName(siteName+"_"+snmpDevice.getIpAddress()) + ".txt";
            String listOfFileSav = "";
            if( AppProperties.getBoolean("import.decrypt.raw.data.files",true) ){
                listOfFileSav = histFolder + "/" +"ListOfFiles"+timeStamp+"_"+CryptoUtil.encodeName(siteName+"_"+snmpDevice.getIpAddress())+"_Network_Perf.txt";
            }else{
                listOfFileSav = histFolder + "/" +"ListOfFiles"+timeStamp+"_"+siteName+"_" + snmpDevice.getIpAddress() +"_Network_Perf.txt";
            }
            FileUtil.writeToFile(listOfFiles, resultFileName , true);
            new File(listOfFiles).renameTo(new File(listOfFileSav));
            AppLogger.log(LogCategory.PERF, LogLevel.INFO,"Housekeeping done");

            housekeepingDone = true;
      }
      }
    catch (Exception e) {
        AppLogger.log(LogCategory.PERF, LogLevel.ERROR,"Exception  %s in ZipUtil",e.toString());
        AppLogger.trace(e, LogCategory.PERF, "");
    }
    return (success && housekeepingDone);
    }
    /**
     * Writes each non-empty metric of deltaData into deviceDir/T/T/nwIfc, where T is the UTC
     * string of the window start. A metric that fails is logged and the rest are still written.
     */
    private boolean dumpAllPerfData(long startTime)throws Exception{

        String perfDir = deviceDir +"/"+ ProbeUtil.convertTimeToUTC(startTime)+"/"+ ProbeUtil.convertTimeToUTC(startTime);
        new File(perfDir).mkdirs();
        perfDir = perfDir+"/"+"nwIfc"+"/";
        new File(perfDir).mkdirs();
        String metricName = "";
       
        AppLogger.log(LogCategory.PERF, LogLevel.INFO,"Dumping perf data started ");
        Iterator<String> iter =deltaData.keySet().iterator();

        while (iter.hasNext())
        {
            try{
                metricName = iter.next();
                if(FileUtil.isEmpty(metricName))
                    continue;

                dumpMetricFile(metricName, deltaData.get(metricName),  perfDir);
                            
            }catch(Exception ex){
                AppLogger.trace(ex, "Exception in gathering/writing performance data for %s for %s", metricName , snmpDevice.getIpAddress());
            }
        }
         AppLogger.log(LogCategory.PERF, LogLevel.INFO,"Dumping perf data completed");
        return true;
    }
    private boolean zipPerfData(long endTime)throws IOException{
        boolean success = false;
        // Builds the same T/T/nwIfc path as dumpAllPerfData, where mkdirs changes nothing if it
        // already exists, then zips deviceDir/T, which holds that tree.
        String perfDir = deviceDir +"/"+ ProbeUtil.convertTimeToUTC(endTime)+"/"+ ProbeUtil.convertTimeToUTC(endTime);
        new File(perfDir).mkdirs();
        String nwIfcDir = perfDir+"/"+"nwIfc"+"/";
        new File(nwIfcDir).mkdirs();

        // zip the created files
        AppLogger.log(LogCategory.PERF, LogLevel.INFO,"zipping folder "+perfDir);

        String perfTempDir = deviceDir +"/"+ ProbeUtil.convertTimeToUTC(endTime);
        success =  zipAndHousekeep(tempDir,perfTempDir,ProbeUtil.convertTimeToUTC(endTime));

        // The file-created status is sent whatever the zip result.
        sendStatusEvent("PADUL_PERFORMANCE_FILE_HAS_BEEN_CREATED",false, probeConfig);
        
    return success;
    }
    /**
     * Polls until configTracker reports the first configuration, sending a waiting status on each
     * pass. A stop request returns early with a stopped status, and run then checks the flag
     * again.
     */
    private void waitForConfig(){
        while(true){

            if( configTracker.isConfigCollected() ){

                AppLogger.log(LogCategory.PERF, LogLevel.INFO,"First config data collected, starting perf  thread");
                break;
            }
            if(this.isStopRequested()){
               logShutdown();
               sendStatusEvent("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED",false, probeConfig);
               return;
            }
            sendStatusEvent("Waiting for configuration to finish",false, probeConfig);
            ProbeUtil.MeghaSleep(200);
        }

    }
    /**
     * A gather failure does not skip the delta step. calculateDeltas still runs and adds a column;
     * then the stored stack trace is thrown, so run clears the sample maps and reports the error.
     * A stop request between the two steps returns without running either.
     */
    private void collectData(long collectionTime)throws Exception,Throwable{
         boolean gatherFailed = false;
                String errorString = "";

                AppLogger.log("Starting gather at : %s",ProbeUtil.convertTimeToUTC(System.currentTimeMillis()));
                try{


                    gatherPerfData();
                    AppLogger.log("Completed gather at : %s",ProbeUtil.convertTimeToUTC(System.currentTimeMillis()));

                }catch(Exception e){
                    gatherFailed = true;
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    errorString = sw.toString();

                }

                collectedCount++;

                if(this.checkStopped()){
                    return;
                }

                AppLogger.log("Calculating delta values starttime: %s",ProbeUtil.convertTimeToUTC(System.currentTimeMillis()));

                calculateDeltas(flag,gatherFailed);

                if(gatherFailed){
                    throw(new Exception(errorString));
                }

    }
    /**
     * Returns the zip result. dumpAllPerfData always returns true, so the
     * counters and deltaData are reset after every dump whatever the zip result was. The one
     * exception is a stop request, which returns false before the reset.
     */
    private boolean dumpAndZipRollup(long startTimeRollup)throws Exception{
       
        boolean rollupCreated = false;

        AppLogger.log("Started dumping data at : %s ",ProbeUtil.convertTimeToUTC(System.currentTimeMillis()));

        rollupCreated = dumpAllPerfData(startTimeRollup);

        if(rollupCreated){
              
                rollupCreated = zipPerfData(startTimeRollup);
            
                if(isStopRequested()){
                    logShutdown();
                    sendStatusEvent("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED",false, probeConfig);
                    return false;
                }
            
                AppLogger.log("Donewith dumping data and zip creation at : %s ",ProbeUtil.convertTimeToUTC(System.currentTimeMillis()));
                // Clearing deltaData makes the next calculateDeltas seed it again, from
                // initFirstDeltas or from the first diff result.
                collectedCount = 0;
                iterationCount = 0;
                deltaData.clear();
            }
         
          return rollupCreated;

    }
    /**
     * Sends a shutdown log and a stopped status each time it sees the flag. Callers return right
     * after a true result.
     */
    private boolean checkStopped(){
          if(this.isStopRequested()){
                logShutdown();
                sendStatusEvent("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED",false, probeConfig);
                return true;
            }
          return false;
    }

    /**
     * A LinkedList that drops its oldest entries after add(E) pushes it past limit. With limit 2,
     * adding a, b, c leaves b, c. Only add(E) is overridden, so other insertion methods are not
     * bounded.
     */
    public static class BoundedList<E> extends LinkedList<E> {
    private int limit;

    public BoundedList(int limit) {
        this.limit = limit;
    }

    @Override
    public boolean add(E o) {
        boolean added = super.add(o);
        // With limit 0 every added entry is removed at once, yet add still returns true.
        while (added && size() > limit) {
            super.remove();
        }
        return added;
    }

}
}
