/*
 * Sends a firmware image over one GATT characteristic. A file is chosen with searchOTAfile or
 * setOTAfile, then fileToByteArray loads it and counts packets. After that come a start command,
 * one sendNextPackage per packet while hasNextPackage holds, and an end command. No method waits
 * for a write to complete; each returns whether writeCharacteristic accepted it. Status is 0
 * initially, 1 after start, 2 after an accepted end, and -1 after a refused version, start or data
 * write.
 */
package it.sollania.bluetoothservice;

import static android.content.ContentValues.TAG;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class OTA {

    private BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter btAdapter;
    /**
     * Set by sendStartCommand before its write and cleared only once sendEndCommand's write is
     * accepted.
     */
    private boolean inProgress = false;
    private int otaStatus = 0;

    /**
     * Parsed with UUID.fromString on every command; all four send methods write to this same
     * service and characteristic.
     */
    private static String SERVICE = "";
    public static String CHAR = "";

    private static final int OTA_VERSION = 0xFF00;
    private static final int OTA_START = 0xFF01;
    private static final int OTA_END = 0xFF02;

    private boolean oldMethod = false;

    // Firmware file
    File OTAfile = null;

    // Files to array bytes
    byte[] OTAfileBytes = null;
    // Total number of packages
    int packageNumber = 0;
    // Current number of packages
    int currentPackage = 0;
    // Completion percentage
    int completionPercentage = 0;

    /**
     * Payload bytes per packet; each packet is this plus four bytes for index and CRC. Must be
     * positive, since fileToByteArray divides by it.
     */
    int packageLenght;

    int bytesCont = 0;


    public OTA(BluetoothAdapter btAdapter, BluetoothGatt mBluetoothGatt, int packageLenght) {
        this.btAdapter = btAdapter;
        this.mBluetoothGatt = mBluetoothGatt;
        this.otaStatus = 0;
        this.packageLenght = packageLenght;
    }

    /**
     * Stops at the first file whose name matches the fixed name below; OTAfile is left untouched
     * when none match.
     */
    public boolean searchOTAfile(File files[]) {
        boolean found = false;
        for (File file: files) {
            if (file.getName().equals("")) {
                this.OTAfile = file;
                found = true;
                Log.d(TAG, "BtBox will use " + this.OTAfile.getName() + " for OTA update");
                return found;
            }
        }
        return found;
    }

    public void setOTAfile(File file) {
        Log.d(TAG, "");
        OTAfile = file;
    }

    /**Reads data from {@link #OTAfile} and writes it into {@link #OTAfileBytes}
     * @throws UncheckedIOException if the file is missing or can't be read*/
    public void fileToByteArray() {

        Log.d("File to byte array", "Starting...");
        // Needs OTAfile set. The packet count computed below is the ceiling of length over
        // packageLenght: 1000 bytes with packageLenght 240 gives 4 full packets plus one of 40
        // bytes, so 5.
        OTAfileBytes = new byte[(int) OTAfile.length()];
        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(OTAfile));
            //read file into bytes[]
            bufferedInputStream.read(OTAfileBytes, 0, OTAfileBytes.length);
            // Close the stream
            bufferedInputStream.close();
        } catch (IOException e) {
            // A read failure surfaces unchecked and leaves packageNumber unchanged.
            throw new UncheckedIOException(e);
        }

        //controllo se dovrò mandare pacchetti da packageLenght oppure un ultimo frammentato
        if (OTAfileBytes.length % packageLenght == 0)
            packageNumber = OTAfileBytes.length / packageLenght;
        else {
            //+1 perchè un intero di sicuro uno sbustamento sarà
            packageNumber = OTAfileBytes.length / packageLenght + 1;
        }
    }

    /**
     * Reads the first 16 bytes as two big-endian longs, most significant half first; fewer than 16
     * bytes throws BufferUnderflowException.
     */
    public static String getGuidFromByteArray(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        UUID uuid = new UUID(high, low);
        return uuid.toString();
    }

    public boolean sendVersionCommand() {
        if (btAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(SERVICE));
        if (gattService == null) {
            Log.w(TAG, "Custom BLE Service not found");
            return false;
        }
        /*get the OTA characteristic from the service*/
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(CHAR));
        // Sends an empty value; true means the write was queued, not that the device answered.
        byte[] content = new byte[]{};
        gattCharacteristic.setValue(content);
        if(mBluetoothGatt.writeCharacteristic(gattCharacteristic) == false){
            Log.d(TAG, "Failed to write characteristic");
            otaStatus = -1;
            return false;
        }else{
            Log.d(TAG, "Characteristic written!");
        }
        return true;
    }

    public boolean sendStartCommand() {
        if (btAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(SERVICE));
        if (gattService == null) {
            Log.w(TAG, "Custom BLE Service not found");
            return false;
        }
        /*get the OTA characteristic from the service*/
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(CHAR));
        // Set before the write, so they remain set if the write is refused; status then becomes
        // -1.
        inProgress = true;
        otaStatus = 1;
        byte[] content = new byte[]{};
        gattCharacteristic.setValue(content);
        // Remembers a no-response write type seen at start; data and end writes later switch the
        // characteristic to WRITE_TYPE_DEFAULT.
        if(gattCharacteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            oldMethod = true;
        if(mBluetoothGatt.writeCharacteristic(gattCharacteristic) == false){
            Log.d(TAG, "OTA_START_Failed to write characteristic");
            otaStatus = -1;
            return false;
        } else{
            Log.d(TAG, "OTA_START_Characteristic written!");
        }
        return true;
    }

    public boolean sendEndCommand() {
        if (btAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(SERVICE));
        if (gattService == null) {
            Log.w(TAG, "Custom BLE Service not found");
            return false;
        }
        /*get the OTA characteristic from the service*/
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(CHAR));
        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        byte[] content = new byte[]{};
        gattCharacteristic.setValue(content);
        if(mBluetoothGatt.writeCharacteristic(gattCharacteristic) == false){
            Log.d(TAG, "OTA_END_Failed to write characteristic");
            return false;
        }else{
            Log.d(TAG, "OTA_END_Characteristic written!");
        }
        // Reached only for an accepted write; a refused end write leaves inProgress, status and
        // oldMethod unchanged.
        inProgress = false;
        otaStatus = 2;
        oldMethod = false;
        return true;
    }

    public boolean sendNextPackage() {
        if (btAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            otaStatus = -1;
            return false;
        }
        BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(SERVICE));
        if (gattService == null) {
            Log.w(TAG, "Custom BLE Service not found");
            otaStatus = -1;
            return false;
        }
        /*get the OTA characteristic from the service*/
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(CHAR));
        // Requires fileToByteArray to have run. currentPackage advances while building, before the
        // write is tried, so a false return does not rewind it.
        byte[] nextPackage = getNextPackage();
        Log.d("", "OTA_DATA PACKET DIMENSION: " + nextPackage.length);
        // Computed after the increment, so it counts the packet being sent: with 5 packets the
        // first write reports 20% and the last 100%.
        calcPercentage();
        gattCharacteristic.setValue(nextPackage);
        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if(mBluetoothGatt.writeCharacteristic(gattCharacteristic) == false){
            Log.d(TAG, "OTA_NEXT_Failed to write characteristic");
            otaStatus = -1;
            return false;
        }else{
            Log.d(TAG, "OTA_NEXT_Characteristic written, completion percentage: " + completionPercentage + "%");
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////
    // Utils
    //////////////////////////////////////////////////////////////////

    /**creates each package, managing its index too   -> packet structure: [index, index, byte, byte, ..packageSize.., crc, crc]
     * @return packet to be sent for updating
     */
    private byte[] getNextPackage() {
        // Layout is [index low, index high, payload, crc low, crc high]; packageLenght 240 gives
        // 244-byte packets.
        int size = packageLenght + 4;
        byte[] packet = new byte[size];

        // unused bytes are padded with 0xFF
        for (int i = 0; i < packet.length; i++) {
            packet[i] = (byte) 0xFF;
        }

        // Payload and index must be in place before the CRC, which covers both.
        arrayCopyCustom(packet);

        fillIndex(packet, currentPackage);

        int crc16 = crc16(packet);
        fillCrc(packet, crc16);

        Log.d(TAG, "OTA_PACKET ---> index : " + currentPackage + " total : " + packageNumber + "" + crc16 + " content : "+Arrays.toString(packet));

        currentPackage++;

        return packet;
    }

    /**Copies the data from {@link #OTAfileBytes} to packet
     * @param packet packet to be send as a DATA command to the sensor
     */
    private void arrayCopyCustom(byte packet[]) {

        for (int i = 0; i < packageLenght; i++) {
            // Positions past the file end keep the 0xFF padding: with 1000 bytes and packageLenght
            // 240, packet 4 starts at offset 960 and copies only 40 bytes.
            if(OTAfileBytes.length > (currentPackage*packageLenght + i)) {
                packet[i + 2] = OTAfileBytes[currentPackage * packageLenght + i];
            }
        }

    }

    /**calcolo crc16 sul pkt senza i crc
     * @param packet packet
     * @return crc16
     */
    int crc16(byte[] packet) {

        int truncated_content = packet.length - 2;
        // Reflected CRC-16 over all but the last two bytes, polynomial 0xA001, start 0xFFFF, no
        // final XOR, least significant bit first.
        int crc = 0xFFFF;


        // Indexed by the low bit of crc XOR data; (short) 0xA001 is negative, hence the & 0xFFFF
        // below to restore 0xA001.
        short[] CrcTable = { 0, (short) 0xA001};

        for (int i = 0; i < truncated_content; i++) {
            // The byte is sign-extended, but only its original eight bits are tested, one per
            // shift.
            int b = packet[i];

            for (int j = 0; j < 8; j++) {
                crc = (crc >> 1) ^ (CrcTable[(crc ^ b) & 0x01] & 0xFFFF);
                b = b >> 1;
            }
        }

        return crc;

    }

    /**
     * True when the packet about to be built is the final one: with 5 packets, when currentPackage
     * is 4.
     */
    public boolean isLast() {
        return (currentPackage + 1) == packageNumber;
    }

    /**Controls if there's another package to be sent
     * @return If there are packages to be sent
     */
    public boolean hasNextPackage() {
        Log.d(TAG, "OTA_hasNext" + packageNumber);
        // False until fileToByteArray sets packageNumber, and once every packet has been built.
        return packageNumber > 0 && currentPackage < packageNumber;
    }

    /**
     * Writes the CRC into the last two bytes, low byte first: 0x1234 becomes 0x34, 0x12.
     */
    private void fillCrc(byte[] pkt, int crc16) {

        int truncated_content = pkt.length - 2;

        pkt[truncated_content] = (byte) (crc16 & 0xFF);
        truncated_content += 1;
        pkt[truncated_content] = (byte) ((crc16 >> 8) & 0xFF);

    }

    /**
     * Index kept in 16 bits, low byte first: 300 becomes 0x2C, 0x01.
     */
    private void fillIndex(byte[] packet, int index) {
        packet[0] = (byte) (index & 0xFF);
        packet[1] = (byte) ((index >> 8) & 0xFF);
    }

    private void calcPercentage() {
        // Truncating integer percentage, e.g. 3 of 7 gives 42; needs packageNumber above zero.
        completionPercentage = currentPackage * 100 / packageNumber;
    }


    public boolean isInProgress() {
        Log.d(TAG, "OTA_inprogress" + inProgress);
        return inProgress;
    }

    public int getStatus() {return otaStatus;}

    public void setStatus(int status) {this.otaStatus = status;}

    public boolean isOldMethod() {return oldMethod;}

    public int getCompletionPercentage() {
        Log.d(TAG, "OTA_percentage" + completionPercentage);
        return completionPercentage;
    }

    public int getCurrentPackage() {
        return currentPackage;
    }

    public int getPackageNumber() {
        return packageNumber;
    }
}
