package Tools;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Turns the service UUIDs of a Bluetooth LE advertisement into full 128-bit UUIDs.
 */
public class BluetoothUuid {

    /**
     * 00000000-0000-1000-8000-00805F9B34FB: a 16 or 32-bit UUID takes the place of its first
     * 32 bits.
     */
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

    private static final int UUID_BYTES_16_BIT = 2;
    private static final int UUID_BYTES_32_BIT = 4;
    private static final int UUID_BYTES_128_BIT = 16;

    /**
     * The bytes are little-endian, as they come in an advertisement: AA BB gives
     * 0000BBAA-0000-1000-8000-00805F9B34FB. Any length other than 2, 4 or 16 throws
     * IllegalArgumentException.
     */
    public static ParcelUuid parseUuidFrom(byte[] uuidBytes) {
        int length = uuidBytes.length;
        if (length == UUID_BYTES_128_BIT) {
            ByteBuffer buffer = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            long lsb = buffer.getLong(0);
            long msb = buffer.getLong(8);
            return new ParcelUuid(new UUID(msb, lsb));
        }
        if (length != UUID_BYTES_16_BIT && length != UUID_BYTES_32_BIT) {
            throw new IllegalArgumentException("uuidBytes length invalid - " + length);
        }

        long shortUuid = 0;
        for (int i = length - 1; i >= 0; i--) {
            shortUuid = (shortUuid << 8) | (uuidBytes[i] & 0xFF);
        }
        long msb = BASE_UUID.getMostSignificantBits() + (shortUuid << 32);
        long lsb = BASE_UUID.getLeastSignificantBits();
        return new ParcelUuid(new UUID(msb, lsb));
    }
}
