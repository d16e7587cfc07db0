/*
 * A plain value holder for a connection's failover state, its own URL and the arrays of local and
 * standby URLs. The arrays are kept as the references passed in and handed back as-is by the
 * getters.
 */
package progress.message.zclient;

public class ConnectionFailoverStatus implements FailoverStatus {

    /**
     * Stays 0 when the no-argument constructor is used and setState is never called.
     */
    private int       state     = 0;
    /**
     * No setter exists for this field, so only the four-argument constructor can set it.
     */
    private String    localURL  = null;
    private String[]  localURLs = null;
    private String[]  standbyURLs = null;

    public ConnectionFailoverStatus() {
    }

    public ConnectionFailoverStatus(int state, String localURL, String[] localURLs, String[] standbyURLs) {
        this.state = state;
        this.localURL = localURL;
        this.localURLs = localURLs;
        this.standbyURLs = standbyURLs;
    }

    public void setLocalURLs(String[] localURLs) {
        this.localURLs = localURLs;
    }

    public String[] getLocalURLs() {
        return this.localURLs;
    }

    public void setStandbyURLs(String[] standbyURLs) {
        this.standbyURLs = standbyURLs;
    }

    public String[] getStandbyURLs() {
        return this.standbyURLs;
    }

    public int getState() {
        return this.state;
    }
    
    public void setState(int state) {
        this.state = state;
    }
    
    /**
     * Returns the same field as getState.
     */
    public int getLocalState() {
        return this.state;
    }

    public String getLocalURL() {
        return this.localURL;
    }
    
}
