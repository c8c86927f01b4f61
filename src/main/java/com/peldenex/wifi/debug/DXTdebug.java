/*
 * Static debugging helpers holding only a few log settings as state. Each debug_* method renders
 * its arguments with Arrays.deepToString and sends them to Android Log under its own tag only when
 * showEnable and its category switch are both true, and to fileLog only when log2File is true;
 * with the values set here neither happens. The fileLog_* wrappers add CRLF around the message
 * argument before calling fileLog, and the hex helpers format bytes for printByteBufferData, which
 * logs a chosen window of a ByteBuffer and then restores its position and limit.
 */
package com.peldenex.wifi.debug;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class DXTdebug {
    // switches for the debug_* outputs
    private static final boolean showEnable = false;
    private static final boolean showTrace = false;
    private static final boolean showRead = false;
    private static final boolean showWrite = false;
    private static final boolean showException = false;
    private static final boolean showBrian = false;
    private static final boolean showBrian1 = false;
    private static final boolean showHttp = false;
    private static final boolean showRaw = false;
    private static final boolean showFat = false;
    private static final boolean showFatLfn = false;
    private static final boolean showNewIn = false;
    private static final boolean showAutoConnect = false;
    private static final boolean showGetDir = false;
    private static final boolean showLogo = false;
    private static final boolean showMediaPlayer = false;
    private static final boolean showFormat = true;
    private static final boolean showAbmedia = true;
    public static final boolean EnShowNewFile = true;
    public static final boolean EnAutoConnectWiFi = true;

    /**
     * Gates the fileLog call in every debug_* method, independent of showEnable.
     */
    public static final boolean log2File = false;
    /**
     * Gates fileLog_exFatWr; when false that method returns before touching its arguments.
     */
    public static final boolean logFile_exFat_Write = false;
    public static final boolean logFile_readSpace = false;

    // modes for printByteBufferData()
    public static final int SHOW_MODE_ALL = 0;
    public static final int SHOW_MODE_LAST_512BYTE = 1;
    public static final int SHOW_MODE_FIRST_512BYTE = 2;
    public static final int SHOW_MODE_FIRST_128BYTE = 3;
    public static final int SHOW_MODE_FIRST_8BYTE = 4;


    private static String logfileName = "";
    private static int fileIdx = 0;
    private static final int maxSingleFileLen = 100 * 1024 * 1024;

    /**
     * Sets the current and the original log file name to the same value and restarts fileIdx at 1.
     */
    public static void setlogFileName(String fname) {
        logfileName = fname;
        orgLogFileName = fname;
        fileIdx = 1;
    }


    private static String orgLogFileName = "";

    /**
     * With one argument objs[0] is wrapped in CRLF, otherwise objs[1], so ("tag", "msg") becomes
     * ("tag", "\r\nmsg\r\n"). When the caller passes an explicit array, varargs hands over that
     * same array, so it is changed in place.
     */
    public static void fileLog_exFatWr(Object... objs) {
        if (!logFile_exFat_Write) {
            return;
        }

        if (objs.length == 1) {
            objs[0] = "\r\n" + objs[0] + "\r\n";
        } else {
            try {
                objs[1] = "\r\n" + objs[1] + "\r\n";
            } catch (ArrayIndexOutOfBoundsException exc) {
                // With no arguments objs[1] throws; the trace is printed and fileLog still gets
                // the empty array.
                exc.printStackTrace();
            }
        }
        fileLog(objs);
    }

    /**
     * A runtime switch on top of logFile_readSpace: true mutes fileLog_readSpace even when that
     * constant is true.
     */
    private static boolean stopReadSpace = false;

    public static void setStopReadSpace(boolean value) {
        stopReadSpace = value;
    }

    /**
     * Same wrapping as fileLog_exFatWr, but also muted by stopReadSpace.
     */
    public static void fileLog_readSpace(Object... objs) {
        if (!logFile_readSpace || stopReadSpace) {
            return;
        }

        if (objs.length == 1) {
            objs[0] = "\r\n" + objs[0] + "\r\n";
        } else {
            try {
                objs[1] = "\r\n" + objs[1] + "\r\n";
            } catch (ArrayIndexOutOfBoundsException exc) {
                exc.printStackTrace();
            }
        }
        fileLog(objs);

    }

    public static void fileLog(Object... objs) {
    }

    /**
     * Arrays.deepToString prints nested arrays by content, so ("len", new int[]{1, 2}) logs "[len,
     * [1, 2]]"; the same pattern, with a different tag, runs through every debug_* method below.
     */
    public static void debug_trace(Object... objs) {
        if (showEnable && showTrace) {
            Log.v("_DXT_Trace", Arrays.deepToString(objs));
        }
        if (log2File) {
            fileLog("_DXT_Trace", Arrays.deepToString(objs));
        }
    }

    /**
     * Has no Log branch; output goes only to fileLog, and only when log2File is true.
     */
    public static void debug_read(Object... objs) {
        if (log2File) {
            fileLog("_DXT_Read", Arrays.deepToString(objs));
        }
    }

    /**
     * Like debug_read, file output only.
     */
    public static void debug_write(Object... objs) {
        if (log2File) {
            fileLog("_DXT_Write", Arrays.deepToString(objs));
        }
    }

    /**
     * Logs at error level, unlike the verbose level of most other categories.
     */
    public static void debug_exception(Object... objs) {
        if (showEnable && showException) {
            Log.e("_DXT_Exception", Arrays.deepToString(objs));
        }
        if (log2File) {
            fileLog("_DXT_Exception", Arrays.deepToString(objs));
        }
    }

    /**
     * @see DXTdebug#debug_exception(Object...)
     */
    public static void debug_brian(Object... objs) {
        // Info level, as in debug_brian1.
        if (showEnable && showBrian) {
            Log.i("_DXT_Dev", Arrays.deepToString(objs));
        }
        if (log2File) {
            fileLog("_DXT_Dev", Arrays.deepToString(objs));
        }
    }

    /**
     * @see DXTdebug#debug_exception(Object...)
     */
    public static void debug_brian1(Object... objs) {
        if (showEnable && showBrian1) {
            Log.i("_DXT_Dev1", Arrays.deepToString(objs));
        }
        if (log2File) {
            fileLog("_DXT_Dev1", Arrays.deepToString(objs));
        }
    }

    public static void debug_http(Object... objs) {
        if (showEnable && showHttp) {
            Log.v("_DXT_WiFi_Http", Arrays.deepToString(objs));
        }
        if (log2File) {
            fileLog("_DXT_WiFi_Http", Arrays.deepToString(objs));
        }
    }

    public static void debug_raw(Object... objs) {
        if (showEnable && showRaw) {
            Log.v("_DXT_Raw", Arrays.deepToString(objs));
        }
        if (log2File) {
            fileLog("_DXT_Raw", Arrays.deepToString(objs));
        }
    }

    public static void debug_fat(Object... objs) {
        if (showEnable && showFat) {
            Log.v("_DXT_Fat", Arrays.deepToString(objs));
        }
        if (log2File) {
            fileLog("_DXT_Fat", Arrays.deepToString(objs));
        }
    }

    public static void debug_fat_lfn(Object... objs) {
        if (showEnable && showFatLfn) {
            Log.v("_DXT_Fat_lfn", Arrays.deepToString(objs));
        }
        if (log2File) {
            fileLog("_DXT_Fat_lfn", Arrays.deepToString(objs));
        }
    }

    public static void debug_newdataIn(Object... objs) {
        if (showEnable && showNewIn) {
            Log.v("_DXT_NewDataIn", Arrays.deepToString(objs));
        }
        if (log2File) {
            fileLog("_DXT_NewDataIn", Arrays.deepToString(objs));
        }
    }

    public static void debug_autoConnect(Object... objs) {
        if (showEnable && showAutoConnect) {
            Log.v("_DXT_AutoConnect", Arrays.deepToString(objs));
        }
        if (log2File) {
            fileLog("_DXT_AutoConnect", Arrays.deepToString(objs));
        }
    }

    public static void debug_GetDir(Object... objs) {
        if (showEnable && showGetDir) {
            Log.v("_DXT_GetDir", Arrays.deepToString(objs));
        }
        if (log2File) {
            fileLog("_DXT_GetDir", Arrays.deepToString(objs));
        }
    }

    public static void debug_logodisplay(Object... objs) {
        if (showEnable && showLogo) {
            Log.v("_DXT_Logo", Arrays.deepToString(objs));
        }
        if (log2File) {
            fileLog("_DXT_Logo", Arrays.deepToString(objs));
        }
    }

    public static void debug_MediaPlayer(Object... objs) {
        if (showEnable && showMediaPlayer) {
            Log.v("_DXT_MediaPlayer", Arrays.deepToString(objs));
        }
        if (log2File) {
            fileLog("_DXT_MediaPlayer", Arrays.deepToString(objs));
        }
    }

    public static void debug_Format(Object... objs) {
        // showFormat is already true, so this category and debug_abMedia print as soon as
        // showEnable becomes true.
        if (showEnable && showFormat) {
            Log.v("_DXT_Format", Arrays.deepToString(objs));
        }
        if (log2File) {
            fileLog("_DXT_Format", Arrays.deepToString(objs));
        }
    }

    public static void debug_abMedia(Object... objs) {
        if (showEnable && showAbmedia) {

            Log.v("_DXT_AbMedia", Arrays.deepToString(objs));

        }
        if (log2File) {
            fileLog("_DXT_AbMedia", Arrays.deepToString(objs));
        }

    }

    /**
     * Produces the same text as byteToHexString: a header row of column indices 00 to 0F, a rule,
     * then each byte as two uppercase hex digits and a space, with a newline after every 16th
     * byte. Example: 17 bytes give one full row ending in a newline and a second row with one
     * byte; an empty array returns only the two header lines.
     */
    public static String byteToHexStringToFile(byte[] byteBb) {
        StringBuilder str = new StringBuilder();
        int idx = 0;
        str.append("\nBYTE to HEX String Data: ");
        str.append("\n00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F\n");
        str.append("== == == == == == == == == == == == == == == ==\n");

        for (byte dat : byteBb) {
            // Masking with 0x00FF gives an int from 0 to 255, so byte -1 prints as FF.
            str.append(String.format("%02X ", dat & 0x00FF));
            ++idx;
            if ((idx % 16) == 0) {
                str.append("\n");
            }
        }
        return str.toString();
    }

    public static String byteToHexString(byte[] byteBb) {
        StringBuilder str = new StringBuilder();
        int idx = 0;
        str.append("\nBYTE to HEX String Data: ");
        str.append("\n00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F\n");
        str.append("== == == == == == == == == == == == == == == ==\n");

        for (byte dat : byteBb) {
            str.append(String.format("%02X ", dat & 0x00FF));
            ++idx;
            if ((idx % 16) == 0) {
                str.append("\n");
            }
        }
        return str.toString();
    }

    /**
     * Same byte rows as byteToHexString, without the header and rule lines.
     */
    public static String byteToHexStringWOIndicate(byte[] byteBb) {
        StringBuilder str = new StringBuilder();
        int idx = 0;

        for (byte dat : byteBb) {
            str.append(String.format("%02X ", dat & 0x00FF));
            ++idx;
            if ((idx % 16) == 0) {
                str.append("\n");
            }
        }
        return str.toString();
    }

    /**
     * {@link DXTdebug#byteToHexString(byte[])}
     * {@link DXTdebug#debug_read(Object...)}
     *
     * @param au   不移動poistion顯示法,顯示多少個byte au或者方式auto
     * @param bb   含有Position Limit資訊的ByteBuffer
     * @param objs 要附加在落印Byte 前面的顯示文字
     */
    public static void printByteBufferData(int au, ByteBuffer bb, Object... objs) {
        // Saved so the caller's position and limit can be put back after the dump.
        int currPosition = bb.position();
        int currLimit = bb.limit();
        int currCapacity = bb.capacity();

        int lenShow = 0;

        // The dump always counts from index 0 up to the capacity, whatever the caller's position
        // and limit.
        bb.limit(currCapacity);
        bb.position(0);

        // Only 1, 2 and 4 have cases; 0, 3 and any other value dump the whole capacity. Mode 1
        // with capacity 2048 reads indices 1536 to 2047; below 512 it reads everything, as
        // remaining() is the full capacity after the reset above.
        switch (au) {
            case 1:
                if (bb.capacity() < 512) {
                    lenShow = (bb.remaining());
                } else {
                    bb.position(currCapacity - 512);
                    lenShow = 512;
                }

                break;
            case 2:
                if (bb.capacity() < 512) {
                    lenShow = bb.capacity();
                } else {
                    // Cutting the limit to 512 caps the read; with a capacity under 512 the whole
                    // buffer is read.
                    bb.limit(512);
                    lenShow = 512;
                }

                break;
            case 4:
                // Mode 4 reads the 8 bytes at indices 24 to 31.
                bb.position(24);
                lenShow = (4 + 4);
                break;
            default:
                lenShow = bb.capacity();
                break;
        }

        byte[] tmp = new byte[lenShow];

        // get needs lenShow bytes before the limit; mode 4 needs a capacity of at least 32, else
        // BufferUnderflowException is thrown and position and limit stay changed.
        bb.get(tmp);

        // The limit is restored before the position, because position(currPosition) throws if it
        // exceeds a limit still cut to 512.
        bb.limit(currLimit);
        bb.position(currPosition);

        // Logs at verbose level with no show switch, so it prints whenever called; objs ("rx")
        // with mode 4, for example, gives "[rx]ByteBuffer Data[8]" followed by the hex dump.
        Log.v("_DXT_ByteBuffer Data", Arrays.deepToString(objs) + "ByteBuffer Data[" + lenShow + "]" + DXTdebug.byteToHexString(tmp));
    }

}
