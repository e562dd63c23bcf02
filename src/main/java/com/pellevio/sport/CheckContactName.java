/*
 * Fills in the display name of an SmsData from the device contacts. It looks up the message's
 * phone number through the PhoneLookup filter URI and copies the name of the first row whose
 * number matches. If nothing matches or any step throws, displayName is left unchanged.
 */
package com.pellevio.sport;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

public class CheckContactName {

	
    public void setContactName(Context context, SmsData data){
    	
    	Cursor cursor = null;
    	
    	try{
            // Encoding the number keeps characters such as + or # from breaking the URI path.
            Uri uri =  Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(data.phoneNumber));
            ContentResolver clientResolver = context.getContentResolver();
            cursor = clientResolver.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME , ContactsContract.PhoneLookup.NUMBER}, null, null, null);
    	        
            // An empty result makes moveToFirst return false, so no name is set.
            if (cursor.moveToFirst()){
                do{
            		String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME ));
            		String phone = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.NUMBER));
            		// The stored number is normalized with Utility.replaceChars_PN before both
            		// comparisons.
            		phone = Utility.replaceChars_PN(phone);
            		
            		// The exact match is tried first, then the looser PhoneNumberUtils comparison.
            		// Break keeps the first matching row's name.
            		if(phone.equals(data.phoneNumber) || PhoneNumberUtils.compare(phone, data.phoneNumber)){
            			data.displayName = name;
            			break;
            		}
                }
                while (cursor.moveToNext());
            }
            
    	} catch (Exception e) {  	
    	}
    	finally{
    		// The cursor is still null if the lookup failed before query returned.
    		if(cursor!=null){
    			cursor.close();
    		}
    	}
    }
	
	
}
