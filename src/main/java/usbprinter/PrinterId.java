/*
 * A printer found by a scan: its port name (such as USB:SN:ABC or TCP:192.0.2.5), its MAC address
 * and its model name.
 */
package usbprinter;

public final class PrinterId {
    public final String id;
    public final String macAddress;
    public final String modelName;

    public PrinterId(String id, String macAddress, String modelName) {
        this.id = id;
        this.macAddress = macAddress;
        this.modelName = modelName;
    }
}
