/*
 * Decodes the fixed part of an MPEG-2 PES packet header at the start of a byte array, all inside
 * the constructor, into package-private fields that callers read afterwards. The constructor
 * checks the 00 00 01 start code, reads the stream id and packet length, and stops early for
 * stream ids that have no optional header. Otherwise it reads the two flag bytes and the header
 * data length, works out rawDatLen, and takes a 33-bit PTS, or a PTS and a DTS, from the bytes
 * right after the length. Any field not reached before an early return keeps its initial value.
 */
package com.peldenex.wifi.api;

public class WiFiSDManager$TsPES {
    /**
     * Set only after the start code matches, the stream id passes the switch and bit 7 of the
     * first flag byte is 1; every earlier return leaves it false, and with it the flag and
     * timestamp fields at their defaults.
     */
    boolean isPesStart = false;
    //0x000001, 1 Byte for stream id, 2 Byte for pes packet length
    int[] packetStartCode = new int[3];     //out
    int streamId;                           //out
    int pesPacketLength;                    //out

    /**
     * Bits 5–4 of the first flag byte, so 0 to 3.
     */
    int pesScramblingControl;//2b
    boolean pesPriority = false;
    boolean dataAlignmentIndicator = false;
    boolean copyRight = false;
    boolean originalOrCopy = false;
    int ptsDtsFlag = 0x00;//0=No PTS or DTS; 01=forbidden; 10=PTS only; 11=PTS and DTS   //0x2b
    boolean escrFlag = false;
    boolean esRateFlag = false;
    boolean dsmTrickModeFlag = false;
    boolean additionalCopyInfoFlag = false;
    boolean pesCrcFlag = false;
    boolean pesExtensionFlag = false;
    int pesHeaderDataLength;//0x00//out

    /**
     * A 33-bit value built from five bytes; stays 0 unless ptsDtsFlag is 2 or 3.
     */
    long pts = 0;//0x2b//5

    /**
     * Filled only when ptsDtsFlag is 3, from the five bytes that follow the PTS.
     */
    long dts = 0;//0x2b//5
    //escr_base - 33 bits
    // reserved - 2 bits
    //escr_extension - 9 bits
    //marker bit - 1 bit
    long escrBase = 0;
    int escrExtension;
    //marker bit - 1 bit
    //es_rate - 22 bits
    //marker bit - 1 bit
    int esRate = 0;
    /**
     * Payload bytes the packet holds beyond the end of dat, by the formula in the constructor;
     * negative when dat runs past the packet's end.
     */
    int rawDatLen;

    /**
     * dat must begin at the start code, and no length is checked, so a short array throws
     * ArrayIndexOutOfBoundsException; a 5-byte array, for example, fails at the length field.
     */
    public WiFiSDManager$TsPES(byte[] dat) {
        // Masking with 0xFF turns each signed byte into 0–255, so the comparisons and shifts work
        // on unsigned values.
        packetStartCode[0] = dat[0] & 0xFF;
        packetStartCode[1] = dat[1] & 0xFF;
        packetStartCode[2] = dat[2] & 0xFF;
        // A mismatch returns before anything else is set, leaving isPesStart false and streamId
        // and pesPacketLength at 0.
        if ((packetStartCode[0] != 0x00) || (packetStartCode[1] != 0x00) || (packetStartCode[2] != 0x01)) {
            return;
        }

        streamId = dat[3] & 0xFF;
        pesPacketLength = (dat[4] & 0xFF) << 8;
        // XOR acts as OR here because the shifted high byte leaves the low 8 bits clear; bytes
        // 0x01 0x2C give 0x012C = 300.
        pesPacketLength ^= (dat[5] & 0xFF);
        // Index of the first flag byte, right after the start code, stream id and length.
        int p = 6;
        // streams without the optional PES header
        switch (streamId) {
            case 0xbc: //program stream map
                return;
            case 0xbe: //padding_stream
            case 0xbf: //private_stream_2
                return;
            // These ids also return with only streamId and pesPacketLength set.
            case 0xf0:
            case 0xf1:
            case 0xf2:
            case 0xf8:
            case 0xff:
                return;
            default:
        }

        {
            // Needs at least 7 bytes in dat.
            int b = dat[p++] & 0xFF;
            // Only bit 7 is tested; when it is 0 the header is taken as absent and nothing more is
            // read.
            if ((b & 0x80) != 0x80) {
                return;
            }
            isPesStart = true;
            // Example: b = 0x85 gives scrambling 0, dataAlignmentIndicator true and originalOrCopy
            // true.
            pesScramblingControl = (b >> 4) & 0x03;
            if ((b & 0x08) == 0x08) {
                pesPriority = true;
            }
            if ((b & 0x04) == 0x04) {
                dataAlignmentIndicator = true;
            }
            if ((b & 0x02) == 0x02) {
                copyRight = true;
            }
            if ((b & 0x01) == 0x01) {
                originalOrCopy = true;
            }
        }

        {
            int b = dat[p++] & 0xFF;
            // Top two bits: 0x80 gives 2 and 0xC0 gives 3, the only values the blocks below act
            // on; 0 and 1 read no timestamp.
            ptsDtsFlag = (b >> 6) & 0x03;
            if ((b & 0x20) == 0x20) {
                escrFlag = true;
            }
            if ((b & 0x10) == 0x10) {
                esRateFlag = true;
            }
            if ((b & 0x08) == 0x08) {
                dsmTrickModeFlag = true;
            }
            if ((b & 0x04) == 0x04) {
                additionalCopyInfoFlag = true;
            }
            if ((b & 0x02) == 0x02) {
                pesCrcFlag = true;
            }
            if ((b & 0x01) == 0x01) {
                pesExtensionFlag = true;
            }
        }

        // After this read p is 9, where the optional fields, PTS first, begin.
        pesHeaderDataLength = dat[p++] & 0xFF;
        // Bytes of dat past the end of the header data, counted as payload already present.
        int remainLen = dat.length - (p + pesHeaderDataLength);
        if (pesPacketLength > 0) {
            // pesPacketLength counts the three flag and length bytes and the header data too.
            // Example: dat.length 100, p 9 and pesHeaderDataLength 5 give remainLen 86, so
            // pesPacketLength 1000 gives rawDatLen 1000 - 8 - 86 = 906. A zero pesPacketLength
            // leaves rawDatLen at 0.
            rawDatLen = pesPacketLength - (3 + pesHeaderDataLength) - remainLen;
        } else {
            rawDatLen = 0;
        }
        // The 33 bits come from 3 bits of the first byte (bits 32–30) and 15 bits from each of the
        // next two byte pairs, dropping the marker bit at the end of each unit. Example: bytes
        // 0x21 0x00 0x05 0x00 0x03 give 0 << 30, then 2 << 15 = 65536, then 1, so pts = 65537.
        if ((ptsDtsFlag & 0x03) == 0x02) {
            {
                int b = dat[p++] & 0xFF;
                // The cast to long comes before the shift by 30, so bit 32 is not lost in int
                // arithmetic.
                pts = ((long) ((b & 0x0E) >> 1)) << 30;
            }

            {
                int b = dat[p++] & 0xFF;
                b = (b << 8) ^ (dat[p++] & 0xFF);
                // The 15-bit value shifted by 15 is at most 0x3FFF8000, which still fits an int
                // before the cast.
                pts ^= (long) (((b & 0xFFFE) >> 1) << 15);
            }

            {
                int b = dat[p++] & 0xFF;
                b = (b << 8) ^ (dat[p++] & 0xFF);
                pts ^= (long) (((b & 0xFFFE) >> 1));
            }
        }

        // Same layout twice, PTS then DTS, ten bytes in all read from p = 9 onward.
        if ((ptsDtsFlag & 0x03) == 0x03) {
            {
                int b = dat[p++] & 0xFF;
                pts = ((long) ((b & 0x0E) >> 1)) << 30;
            }

            {
                int b = dat[p++] & 0xFF;
                b = (b << 8) ^ (dat[p++] & 0xFF);
                pts ^= (long) (((b & 0xFFFE) >> 1) << 15);
            }

            {
                int b = dat[p++] & 0xFF;
                b = (b << 8) ^ (dat[p++] & 0xFF);
                pts ^= (long) (((b & 0xFFFE) >> 1));
            }

            {
                int b = dat[p++] & 0xFF;
                dts = ((long) ((b & 0x0E) >> 1)) << 30;
            }

            {
                int b = dat[p++] & 0xFF;
                b = (b << 8) ^ (dat[p++] & 0xFF);
                dts ^= (long) (((b & 0xFFFE) >> 1) << 15);
            }

            {
                int b = dat[p++] & 0xFF;
                b = (b << 8) ^ (dat[p++] & 0xFF);
                dts ^= (long) (((b & 0xFFFE) >> 1));
            }
        }

        if (escrFlag) {
            int b = dat[p++] & 0xFF;
        }
    }

}
