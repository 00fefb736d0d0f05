package com.zensalin.callrecorder.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.zensalin.callrecorder.model.LabeledEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone-number and contact helpers over the Contacts provider. Without the contacts permission
 * every lookup finds nothing.
 */
public class ContactUtils {

    /**
     * Ends of the view ids that show the other party's number on in-call screens.
     */
    public static final String[] INCALL_UI_ID_NAMES = {"name", "phoneNumber", "contactNumber", "number", "callerName"};

    /**
     * Ends of the packages of in-call screens.
     */
    public static final String[] INCALL_UI_PACKAGES = {"incallui", "dialer", "phone", "telecom"};

    public static class ContactName {
        public String name;
    }

    public static class PhoneEntry {
        public String number;
    }

    /**
     * True for a dialable number: digits with an optional leading +, at least three digits, once
     * spaces, dashes, dots and brackets are left out.
     */
    public static boolean isValidPhoneNumber(String number) {
        return number != null && number.replaceAll("[\\s\\-.()]", "").matches("\\+?[0-9]{3,}");
    }

    public static String stripPhoneFormatting(String number) {
        return number == null ? null : PhoneNumberUtils.stripSeparators(number);
    }

    /**
     * Also turns keypad letters into their digits.
     */
    public static String normalizeNumber(String number) {
        return number == null ? null : PhoneNumberUtils.normalizeNumber(number);
    }

    /**
     * The contact that has this number. As in recorded_calls, its name is the number asked for and
     * its number the contact's display name, which stays the asked number when no contact has it;
     * with the contact's label, photo and last update time.
     */
    public static LabeledEntry lookupContact(Context context, String phoneNumber) {
        LabeledEntry entry = new LabeledEntry();
        entry.setName(phoneNumber);
        entry.setNumber(phoneNumber == null ? "" : phoneNumber);
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return entry;
        }
        boolean hasUpdateTime = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        String[] projection = hasUpdateTime
                ? new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.LABEL,
                ContactsContract.PhoneLookup.PHOTO_URI, ContactsContract.PhoneLookup.CONTACT_LAST_UPDATED_TIMESTAMP}
                : new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.LABEL,
                ContactsContract.PhoneLookup.PHOTO_URI};
        Cursor cursor = query(context, Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber)), projection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                entry.setNumber(cursor.getString(0));
                entry.setLabel(cursor.getString(1));
                entry.setPhotoUri(cursor.getString(2));
                if (hasUpdateTime) {
                    entry.setLastUpdated(cursor.getLong(3));
                }
            }
            cursor.close();
        }
        return entry;
    }

    /**
     * The display name of the contact that has this number, or null.
     */
    public static String getPhoneNumberByName(Context context, String number) {
        LabeledEntry entry = lookupContact(context, number);
        return entry.getNumber().equals(number) ? null : entry.getNumber();
    }

    /**
     * The display name of a contact by its id, or null.
     */
    public static String getContactName(Context context, String contactId) {
        String name = null;
        Cursor cursor = query(context, ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts._ID + "=?",
                new String[]{contactId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Null when no contact has this id.
     */
    public static ContactName getContactDetails(Context context, String contactId) {
        String name = getContactName(context, contactId);
        if (name == null) {
            return null;
        }
        ContactName contactName = new ContactName();
        contactName.name = name;
        return contactName;
    }

    public static List<PhoneEntry> getPhoneNumbers(Context context, String contactId) {
        List<PhoneEntry> phones = new ArrayList<>();
        Cursor cursor = query(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PhoneEntry phone = new PhoneEntry();
                phone.number = cursor.getString(0);
                phones.add(phone);
            }
            cursor.close();
        }
        return phones;
    }

    /**
     * Removes the contact event (a data row) that a reminder was copied to.
     */
    public static void deleteContactEvent(Context context, long eventDataId, long reminderId) {
        delete(context, ContactsContract.Data._ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{String.valueOf(eventDataId), ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE});
    }

    /**
     * Removes the contact note (a data row) that holds this text.
     */
    public static void deleteNote(Context context, String note, long noteDataId) {
        delete(context, ContactsContract.Data._ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=? AND "
                        + ContactsContract.CommonDataKinds.Note.NOTE + "=?",
                new String[]{String.valueOf(noteDataId), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, note});
    }

    private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] args) {
        try {
            return context.getContentResolver().query(uri, projection, selection, args, null);
        } catch (SecurityException e) {
            return null;
        }
    }

    private static void delete(Context context, String selection, String[] args) {
        try {
            context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, selection, args);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
