/*
 * Copies the body, address and person columns of the first row the SMS inbox query returns into a
 * new SmsData. If reading fails, fields already set keep their values and the rest stay at
 * SmsData's defaults.
 */
package com.pellevio.sport;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class ReadLastSMS {
    
    public SmsData readLastSMS(Context context) {
        SmsData smsData = new SmsData();
        Uri uriSms = Uri.parse("content://sms/inbox");
        // No projection, selection or sort order is given, so "first" means first in the
        // provider's default order.
        Cursor c = context.getContentResolver().query(uriSms, null,null,null,null);
        // Read the first sms of the inbox
        try {
            if(c.moveToFirst()) {
                smsData.text = c.getString(c.getColumnIndexOrThrow("body")).toString();
                smsData.phoneNumber = c.getString(c.getColumnIndexOrThrow("address")).toString();
                smsData.displayName = c.getString(c.getColumnIndexOrThrow("person")).toString();
            }
        } catch(Exception e) {
        } finally {
            // This runs whether or not reading threw.
            if(c != null) {
                c.close();
            }
        }
        return smsData;
    }
    
}
