/*
 * Wraps a dotted IPv4 string as an SNMP4J Address. isValid checks the stored text with
 * parseAddress, which applies a digit-pattern match and then per-octet range limits; the
 * byte-array conversions are not supported and throw.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snmp4j.smi.Address;

public class IpV4Address implements Address {

    private String ipAddress;

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public IpV4Address(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public boolean isValid() {
        return parseAddress(this.ipAddress);
    }

    /**
     * Works on any string passed in, not only the stored address. Any exception, such as from a
     * null input, is reported as false.
     */
    public boolean parseAddress(String ipAddress) {

        try {
            String[] parts;

            Pattern pattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
            Matcher matcher = pattern.matcher(ipAddress);

            if (!matcher.matches()) {
                return false;
            }

            parts = ipAddress.split("\\.");//escape the period as a special character

            if (parts.length != 4) {
                return false;
            }

            for (int i = 0; i < 4; ++i) {
                int p = Integer.parseInt(parts[i]);

                if (i == 0) {
                    if ((p < 1) || (p > 255)) {
                        return false;
                    }
                } else if ((p < 0) || (p > 255)) {
                    return false;
                }
            }

            return true;
        } catch (Exception ex) {
            return false;
        }

    }

    @Override
    public void setValue(String addressString) {
        this.ipAddress = addressString;
    }

    @Override
    public void setValue(byte[] rawAddress) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] toByteArray() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
