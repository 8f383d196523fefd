/*
 * Decodes a modem configuration reply frame into display strings. The constructor fills the
 * wake-up length (0 to 10100 ms) and channel (0 to 86) tables. decodingTable maps a parameter id
 * byte to the table that turns its value into text. setArrayValues walks the frame's id, length
 * and value records, then splits the frame's last byte into two LoRa options for the final two
 * entries. It must run before getArrayValues returns anything; until then arrayValues is null and
 * rxParam holds zeros.
 */
package com.brilevo.InsTools.BluereadConfigurationActivityPackage;

import android.util.Log;
import android.util.Pair;

import com.google.common.collect.ImmutableMap;
import com.brilevo.InsTools.Tools.FrameManager;

import java.util.HashMap;
import java.util.Map;

public class ModemConfiguration {
    String[] arrayValues;
    Pair<String, String> scanLora;

    /**
     * Filled only by frames with 12 parameters, from frame[7] then frame[6], so the bytes are
     * stored in the reverse of their frame order.
     */
    byte[] rxParam = new byte[2];

    //region Tables initialisation
    private Map<Integer, String> wupLenght = new HashMap<>();
    private Map<Integer, String> channel = new HashMap<>();
    /**
     * Radio mode index to label; keys outside 0 to 12 give null.
     */
    private Map<Integer, String> modeOption = ImmutableMap.<Integer, String>builder()
            .put(0, "FSK 10kbps 868MHz")
            .put(1, "FSK 50kbps 868MHz")
            .put(2, "FSK 10kbps 866MHz")
            .put(3, "FSK 50kbps 866MHz")
            .put(4, "FSK 10kbps 433MHz")
            .put(5, "FSK 50kbps 433MHz")
            .put(6, "FSK 19.2kbps 915MHz US")
            .put(7, "FSK 19.2kbps 915MHz AUS")
            .put(8, "FHSS 19.2kbps 915MHz US")
            .put(9, "FHSS 19.2kbps 915MHz AUS")
            .put(10, "LoRa 868MHz")
            .put(11, "LoRa 433MHz")
            .put(12, "LoRa 915MHz")
            .build();
    /**
     * Keys 1 to 6 only, so a nibble of 0 or above 6 decodes to null.
     */
    private Map<Integer, String> loraOptions = ImmutableMap.<Integer, String>builder()
            .put(1, "SF7")
            .put(2, "SF8")
            .put(3, "SF9")
            .put(4, "SF10")
            .put(5, "SF11")
            .put(6, "SF12")
            .build();
    //endregion

    //region Read decoding table
    private Map<Byte, Map> decodingTable = ImmutableMap.<Byte, Map>builder()
            .put((byte) 0x0D, channel)
            .put((byte) 0x29, modeOption)
            .put((byte) 0x2A, loraOptions)
            .put((byte) 0x06, wupLenght)
            .put((byte) 0x14, channel)
            .put((byte) 0x13, modeOption)
            .put((byte) 0x11, wupLenght)
            .put((byte) 0x17, channel)
            .put((byte) 0x16, modeOption)
            .put((byte) 0x1A, wupLenght)
            .put((byte) 0x23, loraOptions)
            .build();
    //endregion

    //region Constructor
    public ModemConfiguration() {
        // decodingTable already holds references to these same two map objects, so filling them
        // here is what gives the lookups for those ids their entries.
        initWupLenght();
        initChannel();
    }
    //endregion

    //region Tables initialisation
    public void initWupLenght() {
        // One entry per millisecond value, 10101 in all; for example key 250 maps to "250 ms".
        for (Integer i = 0; i <= 10100; i++) {
            wupLenght.put(i, i.toString() + " ms");
        }
    }

    public void initChannel() {
        for (Byte i = 0; i <= 86; i++) {
            // Keys are whatever FrameManager.byteToInteger returns for each value, and the text is
            // that key printed.
            Integer channelValue = FrameManager.getInstance().byteToInteger(i);
            channel.put(channelValue, channelValue.toString());
        }
    }

    public void initScanLora(byte toAnalyse) {
        // The low nibble becomes the first option and the high nibble the second: for 0x31, bfirst
        // is 0x01 and bsecond is 0x03, each then looked up in loraOptions.
        byte bfirst = (byte) (toAnalyse & 0x0F);
        Integer first = FrameManager.getInstance().byteToInteger(bfirst);
        byte bsecond = (byte) ((toAnalyse & 0xF0) >> 4);
        Integer second = FrameManager.getInstance().byteToInteger(bsecond);
        scanLora = new Pair<>(loraOptions.get(first), loraOptions.get(second));
    }
    //endregion

    public void setArrayValues(byte[] frame) {
        // Byte 3 holds the parameter count, so at least four bytes are needed before it is read.
        if (frame == null || frame.length < 4) {
            Log.i("#ModemConfiguration#", "Frame too short");
            return;
        }
        //Check Number of parameters
        int nb_parameters = FrameManager.getInstance().byteToInteger(frame[3]);
        // A count of 12 carries the rx bytes at positions 6 and 7, so such a frame needs at least
        // eight bytes.
        if (nb_parameters < 1 || (nb_parameters == 0x0C && frame.length < 8)) {
            Log.i("#ModemConfiguration#", "Invalid number of parameters : " + nb_parameters);
            return;
        }
        // A count of 5 gives 6 slots: the loop fills slots 0 to 3 and the LoRa pair fills 4 and 5.
        // A count of 12 gives 12 slots, becomes 11 below, the loop fills 0 to 9 and the pair fills
        // 10 and 11.
        arrayValues = new String[(nb_parameters == 0x0C) ? nb_parameters : nb_parameters + 1];
        int index = 3;
        //With 12 parameters the rx parameters are present
        if (nb_parameters == 0x0C) {
            rxParam[0] = frame[7];
            rxParam[1] = frame[6];
            index = 7;
            nb_parameters = nb_parameters - 1;
        }
        //Analyse the value of the modem options
        for (int i = 0; i < (nb_parameters - 1); i++) {
            // Each record needs an id, a length and at least one value byte after the current
            // index.
            if (index + 3 >= frame.length) {
                Log.i("#ModemConfiguration#", "Frame truncated at parameter " + i);
                break;
            }
            // An id not present in decodingTable gives a null table; the lookup below then throws,
            // is caught, and that slot stays null.
            Map tool = decodingTable.get(frame[++index]);
            byte[] element = new byte[2];
            //Next index is the length: 1,2
            if (frame[++index] == 0x01) {
                element[0] = frame[++index];
            } else if (frame[index] == 0x02) {
                if (index + 2 >= frame.length) {
                    Log.i("#ModemConfiguration#", "Frame truncated at parameter " + i);
                    break;
                }
                // The first value byte goes into element[1] and the second into element[0].
                element[1] = frame[++index];
                element[0] = frame[++index];
            }
            Integer key = FrameManager.getInstance().bytesToInteger(element);
            try {
                arrayValues[i] = tool.get(key).toString();
            } catch (Exception ex) {
                Log.i("#ModemConfiguration#", "EXCEPTION 1 : " + ex.getMessage());
            }
        }
        // Always read from the frame's last byte, even when the loop stopped early on a truncated
        // frame.
        initScanLora(frame[frame.length-1]);
        arrayValues[nb_parameters - 1] = scanLora.first;
        arrayValues[nb_parameters] = scanLora.second;
    }

    public String[] getArrayValues() {
        return arrayValues;
    }

    public byte[] getRxParam() {
        return rxParam;
    }
}
