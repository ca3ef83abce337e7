package com.valvoza.exchange.adapter;

import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.exchange.EasSyncService;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Turns the e-mail items of an Exchange account into messages. Its EasEmailSyncParser reads the
 * data of one item (the properties of a search result, of a fetched item or of a synced one) into
 * a message.
 */
public class EmailSyncAdapter {
    private static final String BODY_TYPE_HTML = "2";

    private final EasSyncService mService;

    public EmailSyncAdapter(EasSyncService service) {
        mService = service;
    }

    /**
     * Reads through the parser it is built over, from where that parser stands.
     */
    public class EasEmailSyncParser {
        private final Parser mParser;
        private final EmailSyncAdapter mAdapter;

        public EasEmailSyncParser(Parser parser, EmailSyncAdapter adapter) {
            mParser = parser;
            mAdapter = adapter;
        }

        public void pushTag(int tag) {
            mParser.pushTag(tag);
        }

        /**
         * Reads the item's data up to the end of endingTag into msg, setting only the fields it
         * holds; a flag is a favourite when its FlagStatus is 2. An HTML body goes to mHtml,
         * a plain one to mText, and a MIME body (as ItemOperations fetches it) to mText as the
         * whole MIME source.
         */
        public void addData(EmailContent.Message msg, int endingTag) throws IOException {
            while (mParser.nextTag(endingTag) != Parser.END) {
                switch (mParser.tag) {
                    case Tags.EMAIL_FROM:
                        Address[] from = Address.parse(mParser.getValue());
                        msg.mFrom = Address.pack(from);
                        if (from.length > 0) {
                            msg.mDisplayName = from[0].toFriendly();
                        }
                        break;
                    case Tags.EMAIL_TO:
                        msg.mTo = Address.pack(Address.parse(mParser.getValue()));
                        break;
                    case Tags.EMAIL_CC:
                        msg.mCc = Address.pack(Address.parse(mParser.getValue()));
                        break;
                    case Tags.EMAIL_REPLY_TO:
                        msg.mReplyTo = Address.pack(Address.parse(mParser.getValue()));
                        break;
                    case Tags.EMAIL_DATE_RECEIVED:
                        msg.mTimeStamp = parseDate(mParser.getValue());
                        break;
                    case Tags.EMAIL_SUBJECT:
                        msg.mSubject = mParser.getValue();
                        break;
                    case Tags.EMAIL_READ:
                        msg.mFlagRead = mParser.getValueInt() == 1;
                        break;
                    case Tags.EMAIL_FLAG:
                        msg.mFlagFavorite = false;
                        while (mParser.nextTag(Tags.EMAIL_FLAG) != Parser.END) {
                            if (mParser.tag == Tags.EMAIL_FLAG_STATUS) {
                                msg.mFlagFavorite = mParser.getValueInt() == 2;
                            } else {
                                mParser.skipTag();
                            }
                        }
                        break;
                    case Tags.BASE_BODY:
                        parseBody(msg);
                        break;
                    case Tags.BASE_ATTACHMENTS:
                    case Tags.EMAIL_ATTACHMENTS:
                        msg.mFlagAttachment = true;
                        mParser.skipTag();
                        break;
                    default:
                        mParser.skipTag();
                        break;
                }
            }
        }

        private void parseBody(EmailContent.Message msg) throws IOException {
            String type = null;
            String data = null;
            while (mParser.nextTag(Tags.BASE_BODY) != Parser.END) {
                if (mParser.tag == Tags.BASE_TYPE) {
                    type = mParser.getValue();
                } else if (mParser.tag == Tags.BASE_DATA) {
                    data = mParser.getValue();
                } else {
                    mParser.skipTag();
                }
            }
            if (BODY_TYPE_HTML.equals(type)) {
                msg.mHtml = data;
            } else {
                msg.mText = data;
            }
        }

        /**
         * DateReceived, e.g. 2013-02-20T08:30:00.000Z; 0 when unreadable.
         */
        private long parseDate(String value) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(value).getTime();
            } catch (ParseException e) {
                mAdapter.mService.userLog("Unreadable date " + value);
                return 0;
            }
        }
    }
}
