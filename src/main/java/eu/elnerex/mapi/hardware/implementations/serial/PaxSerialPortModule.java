/*
 * Adapts the NeptuneLiteUser DAL serial (UART) support to the ISerialPortModule interface.
 * initialize must succeed before the other calls, because it obtains the comm manager that
 * getSerialPortList and openSerialPort both use. getSerialPortList converts the DAL's UART ports
 * to ESerialPort values. openSerialPort builds a UartParam from the requested line settings,
 * connects, and wraps the connected IComm in a PaxSerialPort.
 */
package eu.elnerex.mapi.hardware.implementations.serial;

import android.content.Context;

import com.pax.dal.IComm;
import com.pax.dal.IDalCommManager;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.UartParam;
import com.pax.dal.exceptions.CommException;
import com.pax.neptunelite.api.NeptuneLiteUser;

import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.hardware.implementations.module.ModuleAbstract;
import eu.elnerex.mapi.hardware.interfaces.serial.ESerialParity;
import eu.elnerex.mapi.hardware.interfaces.serial.ESerialPort;
import eu.elnerex.mapi.hardware.interfaces.serial.ISerialPort;
import eu.elnerex.mapi.hardware.interfaces.serial.ISerialPortModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PaxSerialPortModule extends ModuleAbstract implements ISerialPortModule {
    private Context context;
    private IDalCommManager dalCommManager;

    public PaxSerialPortModule(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void initialize() {
        NeptuneLiteUser neptune = NeptuneLiteUser.getInstance();
        try {
            // If getting the DAL or its comm manager throws, the error is only logged,
            // super.initialize is skipped and dalCommManager stays null.
            dalCommManager = neptune.getDal(context).getCommManager();
            super.initialize();
        } catch (Exception e) {
            MPALogging.log(name(), e);
        }
    }

    @Override
    public String name() {
        return "SerialPortModule";
    }

    @Override
    public List<ESerialPort> getSerialPortList() {
        List<EUartPort> uartPortList = dalCommManager.getUartPortList();
        List<ESerialPort> result = new ArrayList<>();

        // A port that PaxSerialPortUtil cannot translate is logged and left out, so the returned
        // list can be shorter than the DAL's list or empty.
        for (EUartPort uartPort : uartPortList) {
            try {
                ESerialPort translatedPort = PaxSerialPortUtil.translatePort(uartPort);
                result.add(translatedPort);
            } catch (IOException e) {
                MPALogging.log(name(), e);
            }
        }

        return result;
    }

    @Override
    public ISerialPort openSerialPort(ESerialPort port, int baudRate, int dataBits, ESerialParity parity, int stopBits) throws IOException {
        UartParam uartParam = new UartParam();
        EUartPort uartPort = PaxSerialPortUtil.translatePort(port);
        uartParam.setPort(uartPort);
        // The attribute string is the four settings joined by commas in the order baud, data bits,
        // parity, stop bits; for example 9600, 7 and 1 give "9600,7,<translated parity>,1".
        StringBuilder attributesBuilder = new StringBuilder();
        attributesBuilder.append(Integer.toString(baudRate)).append(",");
        attributesBuilder.append(Integer.toString(dataBits)).append(",");
        attributesBuilder.append(PaxSerialPortUtil.translateParity(parity)).append(",");
        attributesBuilder.append(Integer.toString(stopBits));

        uartParam.setAttr(attributesBuilder.toString());
        IComm paxUartPort = dalCommManager.getUartComm(uartParam);

        // The port is connected before it is wrapped, so callers only receive a PaxSerialPort that
        // is already open.
        try {
            paxUartPort.connect();
            return new PaxSerialPort(paxUartPort);
        } catch (CommException e) {
            // A CommException from connect is wrapped so that callers only have to handle
            // IOException, as the interface requires.
            throw new IOException(e);
        }

    }
}
