package com.sytevia.contact;

import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Type names of restored contact fields map to the address book's codes; unknown names fall back. */
@RunWith(RobolectricTestRunner.class)
public class EdoContactEnumConvertTest {

	@Test
	public void namesMapToContactCodesIgnoringCase() {
		assertEquals(Phone.TYPE_MOBILE, EdoContactEnumConvert.getPhoneType("mobile"));
		assertEquals(Phone.TYPE_WORK, EdoContactEnumConvert.getPhoneType(null));
		assertEquals(Email.TYPE_HOME, EdoContactEnumConvert.getEmailType("HOME"));
		assertEquals("Phone", EdoContactEnumConvert.getMineTypeName(Phone.CONTENT_ITEM_TYPE));
		assertEquals("Other", EdoContactEnumConvert.getMineTypeName("unknown/type"));
	}
}
