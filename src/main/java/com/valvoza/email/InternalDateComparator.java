/*
 * Orders messages by internal date, newest first, by comparing the right date against the left; it
 * throws IllegalArgumentException when either message or its date is null.
 */
package com.valvoza.email;

import com.valvoza.emailcommon.mail.Message;

import java.util.Comparator;

class InternalDateComparator implements Comparator<Message> {

        final MessagingController.CachedFolderMessageGetter getter;

        InternalDateComparator(MessagingController.CachedFolderMessageGetter getter) {
            this.getter = getter;
        }

        @Override
        public int compare(Message lhs, Message rhs) {
            // Throwing here makes any sort that meets an undated message fail as a whole.
            if (lhs == null || rhs == null || lhs.getInternalDate() == null
                    || rhs.getInternalDate() == null) {
                throw new IllegalArgumentException();
            }
            // Reverse!!
            return rhs.getInternalDate().compareTo(lhs.getInternalDate());
        }
    }
