// Stand-in for the device's advertising-id service, which these machines lack: the device gives no
// such id, so every id is "".
package sdk.ad.core.device;

public class IdProvider {
    public static String getId(String type) {
        return "";
    }
}
