package com.pellevio.sport;

import android.telephony.SmsMessage;
import android.util.Log;

public class ReadSMS_PDU {

    /**
     * Each element of pdusObj must be a byte[] PDU. An empty array yields empty text and leaves
     * phoneNumber unset; a part that does not parse or has no text adds nothing.
     */
    public SmsData readMessage(Object[] pdusObj) {
        SmsData smsData = new SmsData();
        
        String smsReceived = "";

        SmsMessage[] msgs = new SmsMessage[pdusObj.length];

        // Bodies are appended in array order, so a message split over several PDUs is joined back
        // into one string.
        for (int i = 0; i < msgs.length; i++) {
            msgs[i] = SmsMessage.createFromPdu((byte[])pdusObj[i]);

            if (msgs[i] != null && msgs[i].getMessageBody() != null) {
                smsReceived += msgs[i].getMessageBody();
            }
        }
        
        Log.d("SMS received - message: ", "= " + smsReceived);
        
        smsData.text = smsReceived;
        
        // the sender of the first part is taken as the sender of the whole message
        if (msgs.length > 0) {
            if (msgs[0] != null) {
                smsData.phoneNumber = msgs[0].getOriginatingAddress();
                
                //replace phone number escape characters with proper symbol
                if (smsData.phoneNumber != null) {
                    smsData.phoneNumber = Utility.replaceChars_PN(smsData.phoneNumber);
                }
                    
            }
        }
        
        return smsData;
    }
    
}
