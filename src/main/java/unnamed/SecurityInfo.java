/*
 * Holds the SNMP security settings of one device, with every string field starting as "". Both
 * passwords are stored encrypted through CryptoUtil: the setters encrypt and the getters decrypt,
 * so callers pass and receive plain text. An empty input, a failed encryption or a failed
 * decryption all come out as "", and the errors are logged. The security level is parsed from a
 * string, where an empty string means 1.
 */
package unnamed;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityInfo
{
    private String version = "";
    private String contextName = "";
    private String contextEngineId = "";
    private String userName = "";
    private String securityName = "";
    private String authProtocol = "";
    private String authPassword = "";
    private String privProtocol = "";
    private String privPassword = "";
	/**
	 * Stays 0 until setSecurityLevel is called.
	 */
	private int securityLevel;
	
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getContextName() {
		if(contextName.isEmpty())
			contextName="";
		return contextName;
	}
	public void setContextName(String contextName) {
		this.contextName = contextName;
	}
	public String getContextEngineId() {
		if(contextEngineId.isEmpty())
			contextEngineId="";
		return contextEngineId;
	}
	public void setContextEngineId(String contextEngineId) {
		this.contextEngineId = contextEngineId;
	}
	public String getUserName() {
		if(userName.isEmpty())
			return "";
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getSecurityName() {
		return securityName;
	}
	public void setSecurityName(String securityName) {
		this.securityName = securityName;
	}
	public String getAuthProtocol() {
		return authProtocol;
	}
	public void setAuthProtocol(String authProtocol) {
		this.authProtocol = authProtocol;
	}
	/**
	 * Returns "" when nothing is stored or decryption throws IOException; the error is traced
	 * rather than rethrown.
	 */
	public String getAuthPassword() {
		String pass = "";
                try
                {
                    if(!StringUtils.isEmpty(authPassword))
                    {
                            pass =CryptoUtil.decrypt(authPassword);
                    }
                }
                catch (IOException ex)
                {
                    AppLogger.trace(ex, "Error in decrypting auth password");
                }
		return pass;
	}
	public void setAuthPassword(String authPassword)
        {
            try
            {
                // Cleared first, so a failed encryption leaves "" behind instead of the previous
                // password.
                this.authPassword = "";
                if(!StringUtils.isEmpty(authPassword))
                {
                    this.authPassword = CryptoUtil.encrypt(authPassword);
                }
            }
            catch (Exception ex)
            {
                Logger.getLogger(SecurityInfo.class.getName()).log(Level.SEVERE, null, ex);
            }
	}
	public String getPrivProtocol() {
		return privProtocol;
	}
	public void setPrivProtocol(String privProtocol) {
		this.privProtocol = privProtocol;
	}
	/**
	 * Returns "" when nothing is stored or decryption throws IOException, logging the error.
	 */
	public String getPrivPassword() {
		String pass = "";
        try
        {
            if(!StringUtils.isEmpty(privPassword))
            {
                pass =CryptoUtil.decrypt(privPassword);
            }
        }
        catch (IOException ex)
        {
            Logger.getLogger(SecurityInfo.class.getName()).log(Level.SEVERE, null, ex);
        }
		return pass;
	}
	public void setPrivPassword(String privPassword)
        {
            try
            {
                // Cleared first, so a failed encryption leaves "" behind instead of the previous
                // password.
                this.privPassword = "";
                if(!StringUtils.isEmpty(privPassword))
                {
                    this.privPassword = CryptoUtil.encrypt(privPassword);
                }
            }
            catch (IOException ex)
            {
                Logger.getLogger(SecurityInfo.class.getName()).log(Level.SEVERE, null, ex);
            }
	}
	
	public int getSecurityLevel()
	{	
		return securityLevel;	
	}
	
	/**
	 * An empty string gives 1, and "3" parses to 3. Non-numeric text throws NumberFormatException.
	 */
	public void setSecurityLevel(String securityLevel)
	{
		if(securityLevel.isEmpty())
			this.securityLevel = 1;
		else
			this.securityLevel = Integer.parseInt(securityLevel);
	}
}
