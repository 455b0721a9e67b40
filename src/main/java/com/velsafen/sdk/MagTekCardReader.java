/*
 * Pulls one swipe's data out of a MagTek SCRA device into public fields. readEncyrptedData sets
 * the name, masked number, expiry, KSN and cipher text on success, or swipeErrorMsg on failure. On
 * failure, the other fields keep their earlier values. hexToString separately turns a hex string
 * into characters.
 */
package com.velsafen.sdk;

import com.magtek.mobile.android.scra.MagTekSCRA;

public class MagTekCardReader {
    public String swipeErrorMsg = "";
    public String tokenCCName = "";
    public String tokenCCNum = "";
    public String tokenExpDateYYYY = "";
    public String tokenExpDateMM = "";

    public String ksn = "";
    public String cipherText = "";
    public int cipherTextSplitLength = 0;

    /**
     * Reads the text two chars at a time, so an odd final char is dropped; for example, "414"
     * gives "A". A pair that is not hex throws NumberFormatException.
     */
    public String hexToString(String str){
        StringBuilder output = new StringBuilder();

        for (int i = 0; i < str.length() - 1; i += 2) {
            //grab the hex in pairs
            String output3 = str.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output3, 16);
            //convert the decimal to character
            output.append((char)decimal);

        }

        return output.toString();
    }

    /**
     * Returns true only when track 1 is non-empty, the masked track splits into at least three
     * fields and the two-char prefix check passes. The token fields are assigned only after all of
     * these checks.
     */
    public boolean readEncyrptedData(MagTekSCRA mDevice){
        if (mDevice.getTrack1().length() > 0) {

            String track1 = mDevice.getTrack1();
            String track2 = mDevice.getTrack2();
            // Records where track 1 ends, so the joined cipherText can be split back into tracks 1
            // and 2.
            cipherTextSplitLength = track1.length();

            String encryptedHexData = track1 + track2;
            String ksn = mDevice.getKSN();


            String[] maskedTrack1Data = mDevice.getTrack1Masked().split(MagTekCardReader$StringDecoder.decryptString(""));
            if(maskedTrack1Data.length < 3){
                swipeErrorMsg = MagTekCardReader$StringDecoder.decryptString("");
                return false;
            }
            else{
                String trackFull = maskedTrack1Data[0];
                String name = maskedTrack1Data[1];

                // If the marker is absent, indexOf returns -1 and substring throws.
                String finalTrack = trackFull.substring(trackFull.indexOf(MagTekCardReader$StringDecoder.decryptString("")));
                if( !finalTrack.substring(0,2).equals(MagTekCardReader$StringDecoder.decryptString("")) ){
                    swipeErrorMsg = MagTekCardReader$StringDecoder.decryptString("");
                    return false;
                }

                finalTrack = finalTrack.substring(2); // remove 2 chars from the Track 1 data

                // mask for the hidden middle digits of the card number
                String mask = MagTekCardReader$StringDecoder.decryptString("");

                // Keeps the first six and last four digits and fills the middle from the mask; a
                // 16-digit number gives 6 + 6 + 4. The number must have at least 10 digits and the
                // mask must be long enough, or substring throws.
                String maskedNumber = finalTrack.substring(0,6) + mask.substring(0, finalTrack.length() - 10) + finalTrack.substring(finalTrack.length() - 4);

                tokenCCName = name;
                tokenCCNum = maskedNumber;
                tokenExpDateMM = MagTekCardReader$StringDecoder.decryptString("");
                tokenExpDateYYYY = MagTekCardReader$StringDecoder.decryptString("");
                this.ksn = ksn;
                this.cipherText = encryptedHexData;
                return true;
            }
        }
        else{
            swipeErrorMsg = MagTekCardReader$StringDecoder.decryptString("");
            return false;
        }
    }
}
