/*
 * Reports basic facts about a PAX terminal: its model name, whether a COM1 serial port exists, and
 * which hardware features it supports. initialize() must run first, because it fetches the system,
 * communication and device-info handles that every query method dereferences. getDeviceInfo()
 * starts from the map the base class returns. It then marks as true each feature that the DAL
 * reports as supported and that has an entry in the id-to-type table built in the constructor.
 */
package eu.elnerex.mapi.hardware.implementations.hardware;

import android.content.Context;

import com.pax.dal.IDAL;
import com.pax.dal.IDalCommManager;
import com.pax.dal.IDeviceInfo;
import com.pax.dal.ISys;
import com.pax.dal.entity.ETermInfoKey;
import com.pax.dal.entity.EUartPort;
import com.pax.neptunelite.api.NeptuneLiteUser;

import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.hardware.interfaces.hardware.Hardware;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaxHardwareModule extends HardwareAbstract implements Hardware {

    private ISys paxSystem;
    private IDalCommManager paxCommManager;
    private IDeviceInfo paxDeviceInfo;
    private Context context;
    /**
     * Built by the constructor; updateDeviceInfo ignores any PAX module id without an entry here.
     */
    private Map<Integer, HardwareModuleType> mappingHardwareModuleType;


    public PaxHardwareModule(Context context) {
        this.context = context;
        mapHardwareModuleType();
    }


    @Override
    public String name() {
        return "Hardware Module";
    }

    // Maps PAX module ids to hardware module types
    private void mapHardwareModuleType() {
        // Ids 6 and 5 match the printer and keyboard ids that PaxFactory probes.
        mappingHardwareModuleType = new HashMap<>();
        mappingHardwareModuleType.put(7, HardwareModuleType.BLUETOOTH);
        mappingHardwareModuleType.put(8, HardwareModuleType.CASH_BOX);
        mappingHardwareModuleType.put(9, HardwareModuleType.CUSTOMER_DISPLAY);
        mappingHardwareModuleType.put(5, HardwareModuleType.KEYBOARD);
        mappingHardwareModuleType.put(1, HardwareModuleType.MAGSTRIPE);
        mappingHardwareModuleType.put(6, HardwareModuleType.PRINTER);
        mappingHardwareModuleType.put(10, HardwareModuleType.ETHERNET);
    }


    @Override
    public void initialize() {
        NeptuneLiteUser neptuneLiteUser = NeptuneLiteUser.getInstance();
        try {
            // If fetching any handle throws, the exception is logged and initialized() is not
            // called, so the handle fields stay null.
            IDAL idal = neptuneLiteUser.getDal(context);
            paxSystem = idal.getSys();
            paxCommManager = idal.getCommManager();
            paxDeviceInfo = idal.getDeviceInfo();
            initialized();
        } catch (Exception e) {
            MPALogging.log(name(), e);
        }
    }

    @Override
    public String getDeviceName() {
        // Reads the MODEL entry from the terminal info map.
        return paxSystem.getTermInfo().get(ETermInfoKey.MODEL);
    }

    @Override
    public Boolean commPortSupported() {
        // True only when the UART port list contains COM1; other ports do not count.
        List<EUartPort> uartPortList = paxCommManager.getUartPortList();
        return uartPortList.contains(EUartPort.COM1);
    }

    @Override
    public Map<HardwareModuleType, Boolean> getDeviceInfo() {
        // This method only writes true values and never writes false, so the base class map
        // decides the value for features that are not supported.
        Map<HardwareModuleType, Boolean> deviceInfo = super.getDeviceInfo();

        paxDeviceInfo.getModuleSupported().keySet().stream()
                .forEach( (whichModule) -> {
                    updateDeviceInfo(deviceInfo, whichModule);
                } );

        return deviceInfo;
    }

    /**
     * Example: if the DAL reports id 7 as YES, BLUETOOTH is set to true; if id 7 reports anything
     * else, or the id has no mapping (such as 17), the map is left unchanged.
     */
    private void updateDeviceInfo(Map<HardwareModuleType, Boolean> deviceInfo, Integer whichModule) {
        IDeviceInfo.ESupported supported = paxDeviceInfo.getModuleSupported().get(whichModule);
        if (supported == IDeviceInfo.ESupported.YES && mappingHardwareModuleType.containsKey(whichModule)) {
            deviceInfo.put(mappingHardwareModuleType.get(whichModule), true);
        }
    }

}
