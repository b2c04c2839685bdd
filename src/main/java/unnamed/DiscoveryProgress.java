package unnamed;

import com.cs.probe.network.SnmpDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Progress counts for a discovery run. The strings start empty, the counts start at zero, and the
 * device list starts null.
 */
public class DiscoveryProgress
{
    private String status;
    
    private String statusMessage;
    private int totalCount; 
    private int completedCount;
    private List<SnmpDevice> devices;
    
    public DiscoveryProgress()
    {
        this.status = "";
        this.statusMessage = "";
        this.totalCount = 0;
        this.completedCount = 0;
    }
    
    /**
     * @return the status
     */
    public String getStatus()
    {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status)
    {
        this.status = status;
    }

    /**
     * @return the statusMessage
     */
    public String getStatusMessage()
    {
        return statusMessage;
    }

    /**
     * @param statusMessage the statusMessage to set
     */
    public void setStatusMessage(String statusMessage)
    {
        this.statusMessage = statusMessage;
    }

    /**
     * @param count the totalCount to set
     */
    public void setTotalCount(int count)
    {
        totalCount = count;
    }
    
    /**
     * @return the totalCount
     */
    public int getTotalCount()
    {
        return totalCount;
    }

    /**
     * @param completedCount the completedCount to set
     */
    public void setCompletedCount(int completedCount)
    {
        this.completedCount = completedCount;
    }    
    
    /**
     * @return the completedCount
     */
    public int getCompletedCount()
    {
        return completedCount;
    }
    
    /**
     * @return the remainingCount
     */
    public int getRemainingCount()
    {
        // Not clamped: 3 total and 5 completed gives -2.
        return totalCount - completedCount;
    }
    
    /**
     * @return the list of discovery devices, never null
     */
    public List<SnmpDevice> getDevices(){
        // A null list yields a new empty list on each call, so adding to it does not change this
        // object. A list that was set is returned as that same instance.
        if(devices==null){
            return new ArrayList<>();
        }
        return devices;
    }
    
    public void setDevices(List<SnmpDevice> devices){
        this.devices=devices;
    }
}
