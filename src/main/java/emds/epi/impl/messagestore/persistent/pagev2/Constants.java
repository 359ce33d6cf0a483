/*
 * Holds the codes for node kinds, page types and value widths, plus helpers that pick, write and
 * read a value in the smallest of 1, 2, 4 or 8 bytes. encodeDataSize chooses a width code for a
 * value, writeSizedFixed writes the value at that width, and readSized reads it back given the
 * same code. The code therefore has to be stored or known separately from the value.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import java.io.IOException;

public class Constants {

    public static final int MAX_CHAIN_SIZE = 1024 * 4;
    public static final byte NODE_ELEMENT = 0;
    public static final byte NODE_TEXT = 1;
    public static final byte NODE_ATTRIBUTE = 2;
    public static final byte NODE_STRUCTURE = 3;
    public static final byte DATA_SIZE_LONG = 0;
    public static final byte DATA_SIZE_BYTE = 1;
    public static final byte DATA_SIZE_SHORT = 2;
    public static final byte DATA_SIZE_INT = 3;
    public static final int BYTE_MASK = 255;
    public static final int SHORT_MASK = 65535;
    public static final int INT_MASK = -1;
    public static final long LONG_MASK = 0xFFFFFFFFFFFFFFFFL;
    public static final int SIZE_OF_NODE = 7;
    public static final byte DATA_PAGE = 0;
    public static final byte DICT_PAGE = 1;
    public static final byte NAME_PAGE = 2;
    public static final byte IDX_PAGE = 3;
    public static final byte COUNT_PAGE_TYP = 4;
    /**
     * Lists the four page types in code order; COUNT_PAGE_TYP equals their number.
     */
    public static final byte[] PAGE_TYPES = { DATA_PAGE,
                                              DICT_PAGE,
                                              NAME_PAGE,
                                              IDX_PAGE};

    /**
     * Example: 200 needs 1 byte and 300 needs 2 bytes. Values that fit a signed int, negative ones
     * too, take 4, as writeSized writes them and readSized reads them back; larger ones take 8.
     */
    public static int getSizeInByte(long v) {
        int sz;
        if ((v & 0xFFl) == v) {
            sz = 1;
        } else {
            if ((v & 0xFFFFl) == v) {
                sz = 2;
            } else {
                if ((int) v == v) {
                    sz = 4;
                } else {
                    sz = 8;
                }
            }
        }
        return sz;
    }

    /**
     * Uses the same thresholds as getSizeInByte but returns the width code, e.g. 300 gives
     * DATA_SIZE_SHORT and 5000000000 gives DATA_SIZE_LONG.
     */
    public static int encodeDataSize(long v) {
        int sz;
        if ((v & 0xFFl) == v) {
            sz = DATA_SIZE_BYTE;
        } else {
            if ((v & 0xFFFFl) == v) {
                sz = DATA_SIZE_SHORT;
            } else {
                if ((int) v == v) {
                    sz = DATA_SIZE_INT;
                } else {
                    sz = DATA_SIZE_LONG;
                }
            }
        }
        return sz;
    }

    /**
     * Writes no width marker: 0..255 take one byte, 256..65535 take two, and every other int,
     * negative ones included, takes four, so the reader must know the width from elsewhere.
     */
    static public void writeSized(PagedOutputStream dOut, int value) throws IOException {
        if ((value & 0xFF) == value) {
            dOut.writeByte(value);
        } else {
            if ((value & 0xFFFF) == value) {
                dOut.writeShort(value);
            } else {
                if ((value & 0xFFFFFFFF) == value) {
                    dOut.writeInt(value);
                } else {
                    dOut.writeLong(value);
                }
            }
        }
    }

    /**
     * Any code other than byte, short or int, including DATA_SIZE_LONG, writes eight bytes.
     */
    static public void writeSizedFixed(PagedOutputStream dOut, long value, int type) throws IOException {
        if (type == Constants.DATA_SIZE_BYTE) {
            dOut.writeByte(value);
        } else {
            if (type == Constants.DATA_SIZE_SHORT) {
                dOut.writeShort(value);
            } else {
                if (type == Constants.DATA_SIZE_INT) {
                    dOut.writeInt(value);
                } else {
                    dOut.writeLong(value);
                }
            }
        }
    }

    /**
     * Byte and short widths are read unsigned, so 40000 written as a short comes back as 40000
     * instead of -25536; int and long widths keep their sign, which lets negative ints round-trip.
     */
    static public long readSized(PagedInputStream dIn, int type) throws IOException {
        if (type == Constants.DATA_SIZE_BYTE) {
            return dIn.readByte() & 0xFF;
        } else {
            if (type == Constants.DATA_SIZE_SHORT) {
                return dIn.readShort() & 0xFFFF;
            } else {
                if (type == Constants.DATA_SIZE_INT) {
                    return dIn.readInt();
                } else {
                    return dIn.readLong();
                }

            }
        }
    }

    /**
     * Maps a width code to its byte count; unknown codes count as 8, which matches writeSizedFixed
     * and readSized.
     */
    static public int getByteSizeOfType(int type) {
        if (type == Constants.DATA_SIZE_BYTE) {
            return 1;
        } else {
            if (type == Constants.DATA_SIZE_SHORT) {
                return 2;
            } else {
                if (type == Constants.DATA_SIZE_INT) {
                    return 4;
                } else {
                    return 8;
                }
            }
        }
    }
}
