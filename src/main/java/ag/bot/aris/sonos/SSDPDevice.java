package ag.bot.aris.sonos;

/**
 * A device that answered an SSDP M-SEARCH: its address (the answer's source), the answer's
 * LOCATION URL and ST service type.
 */
public class SSDPDevice {

    private final String ip;
    private final String location;
    private final String serviceType;

    public SSDPDevice(String ip, String location, String serviceType) {
        this.ip = ip;
        this.location = location;
        this.serviceType = serviceType;
    }

    public String getIPAddress() {
        return ip;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return ip + " " + serviceType + " " + location;
    }
}
