/*
 * Turns two polls of a device's SNMP values into per-interval rates and then into derived
 * percentage metrics. Both snapshots map a metric name to a table of instance keys and values.
 * computeDeltas walks the current snapshot, pairs each instance with its previous value, and
 * stores the rate as a string, or NODATA, in deltaValues. It then takes the performance variables
 * measured in %, checks that their source metrics are present, and lets calculateRate fill
 * percentageValues through calculateUtilization or calculateErrorRate before merging the result
 * back into deltaValues. call runs the whole computation as a Callable, and isFinished reports
 * whether computeDeltas has returned.
 */
package unnamed;

import com.cs.probe.network.SnmpDevice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;

public class DeltaCalculator implements Callable {

    /**
     * The outer key is the metric name and the inner key is the instance; the percentage step
     * matches instance keys against interface indexes.
     */
    public HashMap<String, HashMap<String, MibVariable>> previousValues;
    public HashMap<String, HashMap<String, MibVariable>> currentValues;
    /**
     * Filled by computeDeltas: metric name to instance to a rate string, or "NODATA" when no rate
     * could be formed; percentage results are merged in later under their own metric names.
     */
    public HashMap<String, HashMap<String, String>> deltaValues = new HashMap<String, HashMap<String, String>>();
    /**
     * Written only by calculateUtilization and calculateErrorRate, keyed by metric name, and
     * copied wholesale into deltaValues after each percentage metric is processed.
     */
    public HashMap<String, HashMap<String, String>> percentageValues = new HashMap<String, HashMap<String, String>>();
    SnmpDevice device;
    Queue pendingQueue = new LinkedList();
    SnmpUtil metricStore = new SnmpUtil();
    /**
     * computeDeltas sets this on each of its return paths, including the empty-input and exception
     * paths.
     */
    boolean finished = false;
    /**
     * Read once from the device at construction; delta divides each raw difference by this value
     * times 60.
     */
    long collectionInterval;
    int pollCount = 0;


    /**
     * The two snapshot maps are kept by reference, and computeDeltas reads them without modifying
     * them.
     */
    public DeltaCalculator(SnmpDevice device, HashMap<String, HashMap<String, MibVariable>> previousValues, HashMap<String, HashMap<String, MibVariable>> currentValues) {
        this.device = device;
        this.collectionInterval = this.device.getCollectionInterval();
        this.previousValues = previousValues;
        this.currentValues = currentValues;
        finished = false;
    }

    /**
     * Returns deltaValues on success, or null when either snapshot is null or empty or when any
     * exception reaches the outer catch, so a single bad value discards the whole result.
     */
    public HashMap<String, HashMap<String, String>> computeDeltas() throws Exception {

        try {
            if (((previousValues == null) || (previousValues.isEmpty()))) {
                finished = true;
                return null;
            }

            if (((currentValues == null) || (currentValues.isEmpty()))) {
                finished = true;
                return null;
            }

            // Only metrics in the current snapshot are processed. A metric whose current table is
            // empty never gets an entry in deltaValues.
            for (String itemKey : currentValues.keySet()) {
                //current and previous data sets for the metric
                HashMap<String, MibVariable> currentTable = currentValues.get(itemKey);
                HashMap<String, MibVariable> previousTable = previousValues.get(itemKey);
                HashMap<String, String> tempDeltaSet = new HashMap<String, String>();//set of delta values for an item

                // Each instance gets its own entry in tempDeltaSet, keyed the same way as in the
                // snapshots.
                for (String key : currentTable.keySet()) {//instance of the metric
                    String syntax = "";
                    MibVariable currentValue = currentTable.get(key);
                    // An error value in either poll is logged and skipped, so that instance is
                    // left out of the delta table rather than marked NODATA.
                    if (currentValue.isException()) {
                        syntax = currentValue.getSyntaxString();
                        AppLogger.error("Device %s return %s for %s ", device.getIpAddress(), syntax, key);
                        continue;
                    }
                    MibVariable previousValue = previousTable.get(key);

                    if (((previousValue.isException()))) {

                        syntax = previousValue.getSyntaxString();
                        AppLogger.error("Device %s return %s for %s ", device.getIpAddress(), syntax, key);
                        continue;
                    }
                    syntax = currentValue.getSyntaxString();
                    // Long.MIN_VALUE acts as the no-data sentinel; it survives whenever delta
                    // rejects a drop or the type matches no case.
                    long delta = Long.MIN_VALUE;//default delta value
                    // A syntax name outside SnmpValueType makes valueOf throw, which ends the
                    // computation with null. The Null constant matches no case and yields NODATA.
                    SnmpValueType valType = SnmpValueType.valueOf(syntax);//data type
                    Long prev, curr;//previous and current values

                    // Every numeric type, counters, gauges and integers alike, is treated the same
                    // way: both values are parsed as longs and passed to delta.
                    switch (valType) {
                        case Counter32:
                            prev = Long.parseLong(previousValue.getVariable().toString());
                            curr = Long.parseLong(currentValue.getVariable().toString());

                            delta = delta(prev, curr);
                            break;

                        case Counter64:
                            prev = Long.parseLong(previousValue.getVariable().toString());
                            curr = Long.parseLong(currentValue.getVariable().toString());
                            delta = delta(prev, curr);
                            break;

                        case Counter:
                            prev = Long.parseLong(previousValue.getVariable().toString());
                            curr = Long.parseLong(currentValue.getVariable().toString());
                            delta = delta(prev, curr);
                            break;
                        case Gauge32:
                            prev = Long.parseLong(previousValue.getVariable().toString());
                            curr = Long.parseLong(currentValue.getVariable().toString());
                            delta = delta(prev, curr);
                            break;
                        case Gauge:
                            prev = Long.parseLong(previousValue.getVariable().toString());
                            curr = Long.parseLong(currentValue.getVariable().toString());
                            delta = delta(prev, curr);
                            break;
                        case Integer32:
                            prev = Long.parseLong(previousValue.getVariable().toString());
                            curr = Long.parseLong(currentValue.getVariable().toString());
                            delta = delta(prev, curr);
                            break;
                        case Integer:
                            prev = Long.parseLong(previousValue.getVariable().toString());
                            curr = Long.parseLong(currentValue.getVariable().toString());
                            delta = delta(prev, curr);
                            break;
                    }

                    // The metric's definition is looked up by name to read its units; a metric
                    // without a definition keeps its raw rate.
                    MibVariable var = metricStore.getVariableByName(itemKey);

                    if ((var != null) && (delta != Long.MIN_VALUE)) {
                        // Scales by 8/1000 with integer division, so a rate of 25000 becomes
                        // 25000*8/1000 = 200, and 124 becomes 992/1000 = 0.
                        if ((var.getUnits().equalsIgnoreCase("Kbps"))) {
                            delta = ((delta * 8) / 1000);
                        }
                    }
                    String s_delta = String.valueOf(delta);
                    // The sentinel is checked after the scaling step, which is skipped for it, so
                    // it still maps to NODATA.
                    if (delta == Long.MIN_VALUE) {
                        s_delta = "NODATA";
                    }
                    tempDeltaSet.put(key, s_delta);
                    // The same tempDeltaSet object is stored again on each instance, so the entry
                    // simply keeps pointing at the growing table.
                    deltaValues.put(itemKey, tempDeltaSet);

                }
            }
            // start other computations i.e percentages etc

            List<MibVariable> mibVariables = metricStore.getVariablesByCollectionType("Performance", CollectionType.none.toString());

            // The percentage step runs only after all deltas exist, because its inputs are looked
            // up by name in deltaValues.
            for (MibVariable var : mibVariables) {
                if (var.getUnits().equals("%")) {
                    // For % metrics the low and high threshold fields hold comma-separated metric
                    // names: the numerator list and the denominator list.
                    String numeratorStr = var.getLowThreshold();
                    String denominatorStr = var.getHighThreshold();

                    String[] numerator = numeratorStr.split(",");

                    String[] denominator = denominatorStr.split(",");
                    boolean calculatePercentage = true;
                    int count = 0;
                    if ((numerator.length < 1) || (denominator.length < 1)) {
                        calculatePercentage = false;
                    }
                    for (String val : numerator) {
                        // Names are trimmed before lookup, so "ifInErrorsPs, ifInUcastPktsPs"
                        // still matches both entries.
                        if (!deltaValues.keySet().contains(val.trim())) {
                            calculatePercentage = false;
                            break;
                        }
                    }
                    for (String val : denominator) {
                        // ifSpeed is exempt from the presence check because it is not a polled
                        // delta and is matched case-insensitively.
                        if (!deltaValues.keySet().contains(val.trim()) && !val.equalsIgnoreCase("ifSpeed")) {
                            calculatePercentage = false;
                            break;
                        }
                    }
                    if (calculatePercentage) {
                        // calculateRate writes into percentageValues rather than returning the
                        // map. The putAll that follows makes earlier percentage metrics visible by
                        // name to later ones in this loop.
                        this.calculateRate(var.getName(), numerator, denominator);

                        deltaValues.putAll(percentageValues);
                    }
                }
            }
            finished = true;
        } catch (Exception ex) {
            AppLogger.log("Exception calulating delta values for device %s" + device.getIpAddress());

            finished = true;
            return null;
        }

        return deltaValues;
    }

    /**
     * Dispatches on the metric name: send or receive usage goes to calculateUtilization with the
     * matching per-second octet metric, and send or receive error goes to calculateErrorRate with
     * discards, errors and unicast packets. Any other name produces nothing. An exception is
     * traced and swallowed, so one failing metric does not stop the others.
     */
    private HashMap<String, String> calculateRate(String metricName, String[] numeratorMetrics, String[] denominatorMetrics) {
        HashMap<String, String> rate = new HashMap<String, String>();

        try {
            if (metricName.equalsIgnoreCase("ifSendUsage")) {
                //get all ifIndex from device and fetch result from current DataSet for divisor
                //also get the corresponding speed for the ifIndex
                calculateUtilization(metricName, "ifOutOctetsPs");
            } else if (metricName.equalsIgnoreCase("ifReceiveUsage")) {
                calculateUtilization(metricName, "ifInOctetsPs");
            }

            if (metricName.equalsIgnoreCase("ifSendError")) {
                calculateErrorRate(metricName, "ifOutDiscardsPs", "ifOutErrorsPs", "ifOutUcastPktsPs");
            } else if (metricName.equalsIgnoreCase("ifReceiveError")) {
                calculateErrorRate(metricName, "ifInDiscardsPs", "ifInErrorsPs", "ifInUcastPktsPs");

            }

        } catch (Exception ex) {
            AppLogger.trace(ex, "Exception while calculating rate %s for %s ", metricName, device.getIpAddress());
        }

        return rate;
    }

    private HashMap<String, String> calculatePercentages(String[] numerator_str, String[] denominator_str) {
        HashMap<String, String> percentages = new HashMap<String, String>();
        List<HashMap<String, String[]>> numerator = new ArrayList<HashMap<String, String[]>>();

        List<HashMap<String, String[]>> denominator = new ArrayList<HashMap<String, String[]>>();

        //initiate an array of longs to hold the cumulative sum of values
        Long[] sum = null;
        Long[] tempDenominator = null;
        try {

            for (String numerator_key : numerator_str) {

                HashMap<String, String> table = deltaValues.get(numerator_key);
                for (String instance : table.keySet()) {
                    String val = table.get(instance);
                    String valsList[] = val.split(",");
                    if (valsList.length == 0) {
                        valsList[0] = val;
                    }

                    if (sum == null) {
                        sum = new Long[valsList.length];
                    }
                    if (tempDenominator == null) {
                        tempDenominator = new Long[valsList.length];
                    }

                    HashMap<String, String[]> tempMap = new HashMap<String, String[]>();
                    tempMap.put(instance, valsList);
                    numerator.add(tempMap);

                }

            }

            for (String denominator_key : denominator_str) {

                if (deltaValues.containsKey(denominator_key)) {
                    HashMap<String, String> table = deltaValues.get(denominator_key);
                    for (String instance : table.keySet()) {
                        String val = table.get(instance);
                        String valsList[] = val.split(",");

                        HashMap<String, String[]> tempMap = new HashMap<String, String[]>();

                        tempMap.put(instance, valsList);
                        denominator.add(tempMap);

                    }
                } else if (denominator_key.equalsIgnoreCase("ifSpeed")) {
                    List<String> ifIndexes = new ArrayList<String>();
                    if (numerator != null && numerator.size() > 0) {
                        for (int i = 0; i < numerator.size(); i++) {
                            for (String interfaceIndex : numerator.get(i).keySet()) {
                                if (!ifIndexes.contains(interfaceIndex)) {
                                    ifIndexes.add(interfaceIndex);
                                }
                            }
                        }
                    }
                    for (String ifIndex : ifIndexes) {

                        String ifSpeed = device.getInterfaceFromInterfaceIndex(ifIndex).getIfSpeed();

                        String[] ifSpeeds = {ifSpeed};
                        HashMap<String, String[]> tempMap = new HashMap<String, String[]>();
                        tempMap.put(ifIndex, ifSpeeds);
                        denominator.add(tempMap);
                    }
                }

            }
            if (numerator != null && numerator.size() > 0) {

                if (denominator != null) {
                    List<String> instances = new ArrayList<String>();
                    for (int i = 0; i < numerator.size(); i++) {
                        for (String instance : numerator.get(i).keySet()) {
                            if (!instances.contains(instance)) {
                                instances.add(instance);
                            }
                        }
                    }

                    for (String instance : instances) {
                        int max = 0;
                        for (int i = 0; i < numerator_str.length; i++) {

                            if (numerator.get(i).containsKey(instance)) {
                                String[] instanceVals = numerator.get(i).get(instance);
                                max = instanceVals.length;

                                for (int k = 0; k < instanceVals.length; k++) {
                                    sum[k] = 0l;
                                    if (Integer.parseInt(instanceVals[k]) >= 0) {
                                        try {
                                            sum[k] += Long.parseLong(instanceVals[k]);
                                        } catch (Exception ex) {
                                            sum[k] = null;
                                        }
                                    }
                                }
                            }

                        }
                        for (int i = 0; i < denominator_str.length; i++) {

                            if (denominator.get(i).containsKey(instance)) {
                                String[] temp_vals = denominator.get(i).get(instance);

                                for (int k = 0; k < temp_vals.length; k++) {
                                    tempDenominator[k] = 0l;
                                    try {
                                        tempDenominator[k] = Long.parseLong(temp_vals[k]);
                                    } catch (Exception ex) {
                                        tempDenominator[k] = null;
                                    }

                                }

                            }

                        }

                        String finalSum = "";
                        for (int i = 0; i < max; i++) {
                            long temp = 1;
                            try {
                                if (tempDenominator.length >= i && sum.length >= i && sum[i] != null) {
                                    if (tempDenominator[i] == null || tempDenominator[i] == 0) {
                                        tempDenominator[i] = 1l;
                                    } else {
                                        temp = tempDenominator[i];
                                    }
                                    temp = (sum[i] * 100 / tempDenominator[i]);
                                    finalSum += String.valueOf(temp);
                                    if (i != (max - 1)) {
                                        finalSum += ",";
                                    }
                                } else {
                                    finalSum += ",";
                                }
                            } catch (Exception ex) {
                                finalSum += ",";
                                AppLogger.trace(ex, "Exception while calculating delta for %s ", device.getIpAddress());
                            }

                        }
                        if (max == 0) {
                            finalSum += ",";
                        }

                        percentages.put(instance, finalSum);
                    }

                }
            }
        } catch (Exception ex) {
            AppLogger.log("Exception ", ex.getMessage());
            AppLogger.trace(ex, "Exception while calculating delta for %s ", device.getIpAddress());
        }
        return percentages;
    }

    /**
     * Gives (curr - prev) / (collectionInterval * 60) with integer division. For example, prev
     * 1000, curr 7100 and interval 5 give 6100 / 300 = 20. A current value below the previous one,
     * as after a counter reset or wrap, yields the Long.MIN_VALUE sentinel instead.
     */
    private Long delta(long prev, long curr) {
        Long result = Long.MIN_VALUE;
        if ((curr < prev)) {
            result = Long.MIN_VALUE;
        } else {
            result = (Math.round((curr - prev))) / (collectionInterval * 60);
        }

        return result;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Produces a percentage per interface: the last comma-separated part of the divisor metric's
     * value, times 100, divided by the interface speed. The result is stored under metricName in
     * percentageValues, keyed by ifIndex.
     */
    private void calculateUtilization(String metricName, String divisorMetricName) {

        HashMap<String, String> divisor = deltaValues.get(divisorMetricName);

        Collection<SnmpInterface> interfaces = device.getInterfaces();

        HashMap<String, String> bandwidth = new HashMap<String, String>();
        for (SnmpInterface inf : interfaces) {
            String ifIndex = inf.getIfIndex();

            String ifSpeed = inf.getIfSpeed();

            // An empty or zero speed is replaced by 1 so the division cannot fail; the percentage
            // then equals value*100.
            if (ifSpeed.isEmpty() || ifSpeed.equalsIgnoreCase("0")) {
                ifSpeed = "1";
            }
            bandwidth.put(ifIndex, ifSpeed);
        }
        HashMap<String, String> percent = new HashMap<String, String>();

        for (String temp : bandwidth.keySet()) {
            String val = "";

            // Interfaces with no reading in the divisor metric are only logged and get no entry.
            // An empty reading is skipped silently.
            if (divisor != null && !divisor.isEmpty() && divisor.containsKey(temp)) {
                val = divisor.get(temp);
                if (StringUtils.isEmpty(val)) {
                    continue;
                }
                String f = "NODATA";
                String a[] = val.split(",");
                // Only the last comma-separated part is used, so "10,20,30" uses 30; split never
                // returns an empty array for these values, and the clamp keeps the index at least
                // 0.
                int i = a.length - 1;
                if (i < 0) {
                    i = 0;
                }
                if (a[i].equalsIgnoreCase("") || a[i].equalsIgnoreCase("NODATA")) {
                    f = "NODATA";
                } else {
                    // The quotient keeps the dividend's scale, so integer inputs give whole
                    // percents. For example, 250*100/1000 gives 25 and 3*100/7 gives 43.
                    f = new BigDecimal(a[i]).multiply(new BigDecimal(100)).divide(new BigDecimal(bandwidth.get(temp)), RoundingMode.HALF_UP).toString();
                }
                percent.put(temp, f);
            } else {
                AppLogger.log("DeltaCalculator : No valid data found for ifInOctets for device %s", device.getIpAddress());
            }
        }

        percentageValues.put(metricName, percent);
    }

    /**
     * Computes (numerator1 + numerator2) * 100 / denominator per instance and stores it under
     * metricName. For example, 2 discards plus 3 errors over 1000 packets gives 500/1000 = 0.5,
     * which HALF_UP at scale 0 rounds to 1, shown as "1.000". Nothing is stored for metricName
     * unless all three source tables exist and are non-empty.
     */
    private void calculateErrorRate(String metricName, String numerator1Metric, String numerator2Metric, String denominatorMetric) {

        HashMap<String, String> numerator1 = deltaValues.get(numerator1Metric);
        HashMap<String, String> numerator2 = deltaValues.get(numerator2Metric);
        HashMap<String, String> denominator = deltaValues.get(denominatorMetric);


        String val1s = "";
        String val2s = "";
        String val3s = "";
        HashMap<String, String> errorRate = new HashMap<String, String>();
        if ((numerator1 != null) && (!numerator1.isEmpty()) && (numerator2 != null) && (!numerator2.isEmpty()) && (denominator != null) && (!denominator.isEmpty())) {
            // Instances are taken from the first numerator only; an empty value in any of the
            // three tables gives NODATA for that instance.
            for (String instance : numerator1.keySet()) {
                val1s = numerator1.get(instance);
                if (StringUtils.isEmpty(val1s)) {
                    errorRate.put(instance, "NODATA");
                    continue;
                }
                String a[] = val1s.split(",");
                val2s = numerator2.get(instance);
                if (StringUtils.isEmpty(val2s)) {
                    errorRate.put(instance, "NODATA");
                    continue;
                }
                String b[] = val2s.split(",");
                val3s = denominator.get(instance);
                if (StringUtils.isEmpty(val3s)) {
                    errorRate.put(instance, "NODATA");
                    continue;
                }
                String c[] = val3s.split(",");
                // The index comes from the first numerator's last part and is reused on the other
                // two arrays, so they need at least as many parts.
                int i = a.length - 1;
                if (i < 0) {
                    i = 0;
                }
                String f = "";
                // A zero, empty or NODATA denominator gives NODATA before any division is tried.
                if (c[i].equalsIgnoreCase("") || c[i].equalsIgnoreCase("0") || c[i].equalsIgnoreCase("NODATA")) {
                    f = "NODATA";
                } else if ((a[i].equalsIgnoreCase("") || a[i].equalsIgnoreCase("NODATA")) && (b[i].equalsIgnoreCase("") || b[i].equalsIgnoreCase("NODATA"))) {
                    f = "NODATA";
                } else if (a[i].equalsIgnoreCase("") || a[i].equalsIgnoreCase("NODATA")) {
                    // The division rounds to the dividend's scale, and setScale(3) then only pads
                    // zeros, so integer inputs always show three zero decimals.
                    f = new BigDecimal(b[i]).multiply(new BigDecimal(100)).divide(new BigDecimal(c[i]), RoundingMode.HALF_UP).setScale(3).toString();
                } else if (b[i].equalsIgnoreCase("") || b[i].equalsIgnoreCase("NODATA")) {
                    f = new BigDecimal(a[i]).multiply(new BigDecimal(100)).divide(new BigDecimal(c[i]), RoundingMode.HALF_UP).setScale(3).toString();
                } else {
                    BigDecimal newVal1 = new BigDecimal(a[i]);
                    BigDecimal newVal2 = new BigDecimal(b[i]);

                    f = newVal1.add(newVal2).multiply(new BigDecimal(100)).divide(new BigDecimal(c[i]), RoundingMode.HALF_UP).setScale(3).toString();

                }
                errorRate.put(instance, f);
            }
            percentageValues.put(metricName, errorRate);
        }
    }

    @Override
    public Object call() throws Exception {
        return computeDeltas();
    }
}
