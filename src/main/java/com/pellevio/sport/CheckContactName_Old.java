/*
 * Performs the same name lookup as CheckContactName, but through the older Contacts.Phones table.
 * It reads every phone row and compares each one locally, stopping at the first match. Errors are
 * swallowed, and the cursor is closed in finally.
 */
package com.pellevio.sport;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;

public class CheckContactName_Old {
	
	
    public void setContactName(Context context, SmsData data){
    	Cursor cursor = null;
    	
    	try{
	        ContentResolver cr = context.getContentResolver();
	        // There is no selection, so every phone row is returned, and the loop's cost grows
	        // with the contact list.
	        cursor = cr.query(Contacts.Phones.CONTENT_URI, null, null, null, null);
	        if (cursor.moveToFirst()){
	            do{
	        		String name = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.Phones.DISPLAY_NAME ));
	        		String phone = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.Phones.NUMBER));
	        		phone = Utility.replaceChars_PN(phone);
	        		
	        		// A row matches on exact equality or on PhoneNumberUtils.compare.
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
    		if(cursor!=null){
    			cursor.close();
    		}
    	}
    }
	
	
}
