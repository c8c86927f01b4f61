/*
 * Parses one MPEG-2 program map table section held in a byte array, with the table id at index 0,
 * and keeps the elementary PID of the last H.264 stream it lists. The constructor reads the fixed
 * header fields in order, skips the program descriptors, then walks the stream entries up to the
 * 4-byte CRC, skipping each entry's descriptors.
 */
package com.peldenex.wifi.api;

public class WiFiSDManager$TsPMT {

    final int STREAM_TYPE_H264 = 0x1b;
    int tableId;
    //////////////////////////////////
    boolean sectionSyntaxIndicator = false;
    boolean zero = false;
    int sectionLength;
    int programNum;
    //////////////////////////////////
    int versionNum;
    boolean currentNextIndicator = false;
    int sectionNum;
    int lastSectionNum;
    ////////////////////////////////
    int PCR_PID;
    int programInfoLength;
    int streamType;
    int elementaryPid;
    int esInfoLength;

    /**
     * Stays 0x2000 when no entry has type 0x1b; every PID the loop builds is at most 0x1FFF, so
     * the two cases cannot collide.
     */
    int videoPid = 0x2000;


    public WiFiSDManager$TsPMT(byte[] dat) {
        int p = 0;
        tableId = dat[p++] & 0xFF;
        //fff
        {
            // Read without advancing p, because this byte also carries the top 4 bits of
            // sectionLength, read next.
            int b = dat[p] & 0xFF;
            if ((b & 0x80) == 0x80) {
                sectionSyntaxIndicator = true;
            }
            if ((b & 0x40) == 0x40) {
                zero = true;
            }
        }
        //ff
        sectionLength = (dat[p++] & 0x0F) << 8;
        // Example: bytes 0xB0 0x17 give sectionLength 0x017 = 23.
        sectionLength ^= dat[p++] & 0xFF;

        programNum = (dat[p++] & 0xFF) << 8;
        programNum ^= dat[p++] & 0xFF;

        {
            int b = dat[p++] & 0xFF;
            versionNum = (b >> 1) & 0x1F;
            if ((b & 0x01) == 0x01) {
                currentNextIndicator = true;
            }
        }

        sectionNum = dat[p++] & 0xFF;
        lastSectionNum = dat[p++] & 0xFF;

        //ff
        PCR_PID = (dat[p++] & 0xFF & 0x1F) << 8;
        PCR_PID ^= (dat[p++] & 0xFF);
        //ff
        programInfoLength = (dat[p++] & 0xFF & 0x0F) << 8;
        programInfoLength ^= (dat[p++] & 0xFF);
        if (programInfoLength > 0) {
            p += programInfoLength;
        }
        // sectionLength counts bytes from index 3, so the CRC starts at index sectionLength - 1;
        // with sectionLength 23 and no program descriptors the bound is 21, entries start at 12
        // and 17, and the loop stops at p 22.
        while (p <= sectionLength + 3 - 4 - 1) {
            // Not masked, so types 0x80 and up come out negative; 0x1b reads the same either way.
            streamType = dat[p++];
            //ff
            elementaryPid = (dat[p++] & 0xFF & 0x1F) << 8;
            elementaryPid ^= dat[p++] & 0xFF;
            //ff
            esInfoLength = (dat[p++] & 0xFF & 0x0F) << 8;
            esInfoLength ^= dat[p++] & 0xFF;
            if (esInfoLength > 0) {
                p += esInfoLength;
            }

            // A later H.264 entry overwrites an earlier one.
            if (streamType == STREAM_TYPE_H264) {
                videoPid = elementaryPid;
            }
        }
    }

}
