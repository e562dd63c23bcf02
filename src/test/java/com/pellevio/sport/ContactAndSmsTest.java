/*
 * Robolectric tests for two SMS helpers. CheckContactName fills SmsData.displayName from a
 * contacts lookup, and ReadSMS_PDU turns raw PDU byte arrays into an SmsData. A test
 * ContentProvider registered under the contacts authority answers the lookups, and HEAD with pdu
 * builds the byte arrays the reader gets.
 */
package com.pellevio.sport;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactAndSmsTest
{
	/** Contacts holding one entry whose number is stored with separators. */
	public static class Contacts extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }
		/**
		 * Uri and selection are ignored and the same row comes back for every query, so telling
		 * numbers apart is left to CheckContactName itself.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o)
		{
			MatrixCursor c = new MatrixCursor(new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER });
			// The number is stored with spaces and a hyphen, so matching it to "+385911234567"
			// needs those separators ignored.
			c.addRow(new Object[] { "Ana", "+385 91 123-4567" });
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	// Guards naming the sender of a location SMS from the contacts.
	@Test
	public void contactNameFoundDespiteSeparators()
	{
		// Registering under ContactsContract.AUTHORITY routes contacts queries made through the
		// content resolver to this provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		SmsData known = new SmsData();
		known.phoneNumber = "+385911234567";
		new CheckContactName().setContactName(RuntimeEnvironment.getApplication(), known);
		assertEquals("Ana", known.displayName);

		SmsData other = new SmsData();
		other.phoneNumber = "+385987654321";
		// The provider still returns Ana's row, so keeping "unknown" shows a non-matching number
		// leaves the name as it was.
		other.displayName = "unknown";
		new CheckContactName().setContactName(RuntimeEnvironment.getApplication(), other);
		assertEquals("unknown", other.displayName);
	}

	// SMS-DELIVER from +38591234567 via SMSC +38598000000, GSM 7-bit text
	private static final String HEAD = "07918395080000F0" + "04" + "0B918395214365F7" + "00" + "00"
			+ "42102030405000";

	/**
	 * Turns each pair of hex digits into one byte, for example "0B91" into 0x0B and 0x91; the
	 * string must have an even length.
	 */
	private static byte[] pdu(String hex)
	{
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	// Guards reading the sender and text of a received SMS, joined over its parts.
	@Test
	public void readsSenderAndJoinedText()
	{
		SmsData one = new ReadSMS_PDU().readMessage(new Object[] { pdu(HEAD + "05E8329BFD06") });
		assertEquals("+38591234567", one.phoneNumber);
		assertEquals("hello", one.text);

		SmsData two = new ReadSMS_PDU().readMessage(
				new Object[] { pdu(HEAD + "05E8329BFD06"), pdu(HEAD + "06A0FB5BCE2603") });
		assertEquals("+38591234567", two.phoneNumber);
		assertEquals("hello world", two.text);

		// a part that does not parse adds nothing
		SmsData bad = new ReadSMS_PDU().readMessage(new Object[] { new byte[] { 0 }, pdu(HEAD + "05E8329BFD06") });
		assertEquals("hello", bad.text);
	}
}
