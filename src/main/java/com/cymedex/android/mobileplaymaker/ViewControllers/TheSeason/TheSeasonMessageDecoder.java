/*
 * Splits a stream of game display messages at 0xF4 chars, routes each message to a handler, and
 * reports recognised team-selection pages to a delegate. Text messages (type 11) are keyed by
 * their screen row and column, and each is cached in lcdStringCache before dispatch. Page handlers
 * fire on a row 7 message and rebuild the team list from the cached rows 3 to 6, so those rows
 * must arrive first. Anything not recognised goes to the delegate's onUnhandledMsg, and a
 * clear-rows message empties the cache.
 */
package com.cymedex.android.mobileplaymaker.ViewControllers.TheSeason;

import com.cymedex.android.mobileplaymaker.CharArrayWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class TheSeasonMessageDecoder {

    static final String TAG = "TheSeasonMessageDecoder";

    /**
     * Content signatures used as map keys, matched against a CharArrayWrapper built from
     * contentFromData of an incoming message.
     */
    static final CharArrayWrapper kNextOnlySignature = new CharArrayWrapper(new char[] {});
    static final CharArrayWrapper kBackOnlySignature = new CharArrayWrapper(new char[] {});
    static final CharArrayWrapper kBackAndNextSignature = new CharArrayWrapper(new char[] {});
    static final CharArrayWrapper kNoBackOrNext = new CharArrayWrapper(new char[] {0x0B,56,49,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20});
    static final CharArrayWrapper kClearRowsSignature = new CharArrayWrapper(new char[] {});
    static final CharArrayWrapper kYesOrNo = new CharArrayWrapper(new char[] {});

    final int kTeamPairColumn = 3;
    final int kTeamPairFirstRow = 3;
    final int kTeamSelectPageTitleRow = 1;
    final int kTeamSelectPageTitleCol = 1;

    /**
     * Latest raw message for each zero-based (row, column), overwritten by each new message at
     * that position and kept until clearCache.
     */
    HashMap<TheSeasonHash, Object> lcdStringCache = new HashMap<TheSeasonHash, Object>();
    /**
     * Values are either a MessageHandler for the position or a HashMap from content signature to
     * MessageHandler, when the position's handler depends on the text.
     */
    HashMap<TheSeasonHash, Object> textHandlerDict = new HashMap<TheSeasonHash, Object>();
    /**
     * Handlers for messages whose type char is not 11, keyed by message content.
     */
    HashMap<Object, Object> otherHandlerDict = new HashMap<Object, Object>();

    // Delegate.
    ITheSeasonMessageDecoderDelegate delegate;

    public TheSeasonMessageDecoder(ITheSeasonMessageDecoderDelegate delegate) {

        this.delegate = delegate;

        // Registering the title and team-row positions means their messages get cached without
        // falling through to the unhandled handler, except for team rows that fail isTeamRow.
        textHandlerDict.put(new TheSeasonHash(kTeamSelectPageTitleRow, kTeamSelectPageTitleCol), onTeamSelectionPageTitleHandler);
        textHandlerDict.put(new TheSeasonHash(kTeamPairFirstRow, kTeamPairColumn), onTeamSelectionTeamRowHandler);
        textHandlerDict.put(new TheSeasonHash(kTeamPairFirstRow+1, kTeamPairColumn), onTeamSelectionTeamRowHandler);
        textHandlerDict.put(new TheSeasonHash(kTeamPairFirstRow+2, kTeamPairColumn), onTeamSelectionTeamRowHandler);
        textHandlerDict.put(new TheSeasonHash(kTeamPairFirstRow+3, kTeamPairColumn), onTeamSelectionTeamRowHandler);

        // Row 7, column 0 holds the page footer, whose exact content picks which page handler
        // fires.
        HashMap<Object, MessageHandler> row7col0Map = new HashMap<Object, MessageHandler>();
        row7col0Map.put(kBackOnlySignature, onLastTeamSelectionPageHandler);
        row7col0Map.put(kBackAndNextSignature, onIntermediateTeamSelectionPageHandler);
        row7col0Map.put(kNoBackOrNext, onSingleTeamSelectionPageHandler);
        textHandlerDict.put(new TheSeasonHash(7, 0), row7col0Map);

        textHandlerDict.put(new TheSeasonHash(7, 7), onSelectNewTeamPromptHandler);

        HashMap<Object, MessageHandler> row7col15Map = new HashMap<Object, MessageHandler>();
        row7col15Map.put(kNextOnlySignature, onFirstTeamSelectionPageHandler);
        textHandlerDict.put(new TheSeasonHash(7, 15), row7col15Map);

        otherHandlerDict.put(kClearRowsSignature, onClearRowsHandler);
    }

    void clearCache() {
        lcdStringCache.clear();
    }

    /**
     * Each slice runs up to and including an 0xF4, e.g. F2 a b F4 F2 c F4 gives slices of 4 and 3
     * chars. A message that fills the whole array is passed as that array rather than a copy.
     * Chars after the last 0xF4 are not dispatched.
     */
    void decodeMessage(Object data) {

        char[] dataFromGame = (char[]) data;

        int start = 0;
        int end = dataFromGame.length;

        int ptr;
        for (ptr=0; ptr != end; ptr++) {
            if (dataFromGame[ptr] == 0xF4) {
                int len = ptr+1 - start;
                char [] gameMsg;

                if (len < dataFromGame.length) {
                    gameMsg = new char[len];
                    System.arraycopy(dataFromGame, start, gameMsg, 0, len);
                    processGameMessageBytes(gameMsg);
                }
                else {
                    processGameMessageBytes(dataFromGame);
                }

                // The next slice starts just past the terminator.
                start = ptr + 1;
            }
        }
    }

    /**
     * Drops the first two chars and the final one, so a 7 char message yields the 4 chars at
     * indexes 2 to 5: the type, row, column and text without the terminator. Inputs shorter than 4
     * chars give null.
     */
    char[] contentFromData(char[] data) {
        char [] content = null;

        if (data != null && data.length >= 4) {
            int len = data.length - 3; // Skip the two leading chars and the trailing one.
            content = new char[len];
            System.arraycopy(data, 2, content, 0, len);
        }
        return content;
    }

    /**
     * Fallback used whenever no specific handler matches; it forwards the raw message to the
     * delegate.
     */
    MessageHandler unhandledMsgWithDataHandler = new MessageHandler()
    {
        @Override
        void onMessage(Object msg) {
            delegate.onUnhandledMsg(msg);
        }
    };


    /**
     * Messages must start with 0xF2 and hold at least 3 chars; bytes[2] then selects text dispatch
     * (11) or content lookup in otherHandlerDict.
     */
    void processGameMessageBytes(char [] bytes) {


        if (bytes.length < 3 || bytes[0] != 0xF2) { //special message
            unhandledMsgWithDataHandler.onMessage(bytes);
        }
        else {
            switch (bytes[2]) {
                case 11:
                    // Type 11 needs bytes[3] and bytes[4] for the position, so shorter messages
                    // cannot be keyed.
                    if (bytes.length < 5) {
                        unhandledMsgWithDataHandler.onMessage(bytes);
                        break;
                    }
                    // Get row and column to use as key for cache.
                    int row = bytes[3] - 49; // subtract 49 ('1') to make row and column zero based.
                    int col = bytes[4] - 49;
                    TheSeasonHash hash = new TheSeasonHash(row, col);

                    // Store data for lookup in cache.
                    lcdStringCache.put(hash, bytes);

                    // initialize handler to pass any message to if we can't find specific handler.
                    MessageHandler messageHandler = null;

                    // See if there is known Textual Message Handler...
                    Object obj = textHandlerDict.get(hash);

                    // Content lookup is safe from null here because length is at least 5.
                    if (obj instanceof HashMap) {
                        @SuppressWarnings("unchecked") HashMap<Object, MessageHandler> handlerDict = (HashMap<Object, MessageHandler>)obj;
                        messageHandler = handlerDict.get(new CharArrayWrapper(contentFromData(bytes)));
                    }
                    else if (obj instanceof MessageHandler) {
                        messageHandler = (MessageHandler)obj;
                    }

                    // If no known Textual Message Handler, then pass it to a last resort handler.
                    if (messageHandler == null) {
                        messageHandler = unhandledMsgWithDataHandler;
                    }

                    // Caching happens before this call, so handlers can read the message they were
                    // given from lcdStringCache.
                    messageHandler.onMessage(bytes);
                    break;

                // Any type other than 11 is matched on its whole content rather than on a
                // position.
                default:
                    // Some other message... See if we can find a known handler for it.
                    messageHandler = (MessageHandler)otherHandlerDict.get(new CharArrayWrapper(contentFromData(bytes)));

                    // If we could not find know handler, then pass it to last resort.
                    if (messageHandler == null) {
                        messageHandler = unhandledMsgWithDataHandler;
                    }

                    // Pass message to found/unknown handler.
                    messageHandler.onMessage(bytes);
                    break;
            }
        }
    }

    /**
     * Empty on purpose so the title only stays cached; onFirstTeamSelectionPageHandler reads it
     * later.
     */
    MessageHandler onTeamSelectionPageTitleHandler = new MessageHandler()
    {
        @Override
        void onMessage(Object data) {
            // We will handle this message in a more specific handler below.
        }
    };


    /**
     * Each of the four page handlers collects up to eight entries, two per cached row 3 to 6; rows
     * not cached or too short add nothing.
     */
    MessageHandler onLastTeamSelectionPageHandler = new MessageHandler()
    {
        @Override
        void onMessage(Object data) {
            List<TheSeasonTeamEntry> teamList = new ArrayList<TheSeasonTeamEntry>();
            teamList.addAll(getTeamsFromRow(kTeamPairFirstRow));
            teamList.addAll(getTeamsFromRow(kTeamPairFirstRow+1));
            teamList.addAll(getTeamsFromRow(kTeamPairFirstRow+2));
            teamList.addAll(getTeamsFromRow(kTeamPairFirstRow+3));
            delegate.onLastTeamSelectionPageTeamList(teamList);
        }
    };

    MessageHandler onFirstTeamSelectionPageHandler = new MessageHandler()
    {
        @Override
        void onMessage(Object data) {
            // Title text runs from kNameDataOffset to just before the terminator, e.g. a 12 char
            // message gives the 6 chars at indexes 5 to 10; the title is empty if nothing is
            // cached.
            TheSeasonHash hash = new TheSeasonHash(kTeamSelectPageTitleRow, kTeamSelectPageTitleCol);
            char [] titleData = (char[])lcdStringCache.get(hash);
            String title = "";
            if (titleData != null && titleData.length >= kNameDataOffset+1) {
                title = new String(titleData, kNameDataOffset, titleData.length-(kNameDataOffset+1));
            }

            List<TheSeasonTeamEntry> teamList = new ArrayList<TheSeasonTeamEntry>();
            teamList.addAll(getTeamsFromRow(kTeamPairFirstRow));
            teamList.addAll(getTeamsFromRow(kTeamPairFirstRow+1));
            teamList.addAll(getTeamsFromRow(kTeamPairFirstRow+2));
            teamList.addAll(getTeamsFromRow(kTeamPairFirstRow+3));
            delegate.onFirstTeamSelectionPageTitled(title, teamList);
        }
    };

    MessageHandler onIntermediateTeamSelectionPageHandler = new MessageHandler()
    {
        @Override
        void onMessage(Object data) {
            List<TheSeasonTeamEntry> teamList = new ArrayList<TheSeasonTeamEntry>();
            teamList.addAll(getTeamsFromRow(kTeamPairFirstRow));
            teamList.addAll(getTeamsFromRow(kTeamPairFirstRow+1));
            teamList.addAll(getTeamsFromRow(kTeamPairFirstRow+2));
            teamList.addAll(getTeamsFromRow(kTeamPairFirstRow+3));
            delegate.onIntermediateTeamSelectionPageTeamList(teamList);
        }
    };

    MessageHandler onSingleTeamSelectionPageHandler = new MessageHandler()
    {
        @Override
        void onMessage(Object data) {
            List<TheSeasonTeamEntry> teamList = new ArrayList<TheSeasonTeamEntry>();
            teamList.addAll(getTeamsFromRow(kTeamPairFirstRow));
            teamList.addAll(getTeamsFromRow(kTeamPairFirstRow+1));
            teamList.addAll(getTeamsFromRow(kTeamPairFirstRow+2));
            teamList.addAll(getTeamsFromRow(kTeamPairFirstRow+3));
            delegate.onSingleTeamSelectionPageTeamList(teamList);
        }
    };

    /**
     * Well-formed team rows are left in the cache for the page handlers; rows failing isTeamRow
     * also stay cached but are reported to the delegate as unhandled.
     */
    MessageHandler onTeamSelectionTeamRowHandler = new MessageHandler()
    {
        @Override
        void onMessage(Object data) {

            if (!isTeamRow(data)) {
                unhandledMsgWithDataHandler.onMessage(data);
            }
        }
    };


    MessageHandler onSelectNewTeamPromptHandler = new MessageHandler()
    {
        @Override
        void onMessage(Object data) {
            // Reads the cached message at row 3, column 9. For length 8 the name is the 2 chars at
            // indexes 5 and 6; for length 9 or more it is the 3 chars at 5 to 7.
            TheSeasonHash hash = new TheSeasonHash(3, 9);
            char [] teamData = (char[])lcdStringCache.get(hash);
            String team = "";

            if (teamData != null && teamData.length >= kNameDataOffset+2) {
                int teamLength = 3;
                if (teamData.length <= kNameDataOffset+3) {
                    teamLength = 2; // Short row holds a two letter team name.
                }
                team = new String(teamData, kNameDataOffset, teamLength);
            }

            delegate.onSelectNewTeamPrompt(data, team.trim());
        }
    };

    MessageHandler onClearRowsHandler = new MessageHandler()
    {
        @Override
        void onMessage(Object data) {
            // Clearing first stops stale rows from feeding later page lists; the message still
            // reaches the delegate.
            clearCache();
            delegate.onUnhandledMsg(data);
        }
    };


    // Callback for a decoded game message.
    private class MessageHandler {
        /**
         * Default does nothing; each handler above overrides it.
         */
        void onMessage(Object data) {}
    }

    /**
     * Index of the first text char in a type-11 message, after the header at indexes 0 to 4 (0xF2,
     * one char, type, row and column).
     */
    static final int kNameDataOffset = 5;

    /**
     * Parses two entries from the cached row message: a key digit at index 5 with a name at 8 to
     * 10, and a key digit at 14 with a name at 17. Subtracting 48 turns a digit char into its
     * value. A length of 20 gives a two letter second name at 17 and 18, and 21 gives three
     * letters at 17 to 19. Names are trimmed, so a padded first name such as "NY " becomes "NY".
     */
    List<TheSeasonTeamEntry> getTeamsFromRow(int row) {
        List<TheSeasonTeamEntry> list = new ArrayList<TheSeasonTeamEntry>();
        TheSeasonHash hash = new TheSeasonHash(row, kTeamPairColumn);
        char [] bytes = (char[])lcdStringCache.get(hash);

        if (bytes != null && bytes.length >= kNameDataOffset+14) {
            String team0 = new String(bytes, kNameDataOffset+3, 3);
            int team0KeyIndex = bytes[kNameDataOffset] - 48;

            int team1Length = 3;
            if (bytes.length <= kNameDataOffset+15) {
                team1Length=2;
            }
            String team1 = new String(bytes, kNameDataOffset+12, team1Length);
            int team1KeyIndex = bytes[kNameDataOffset+9] - 48;

            TheSeasonTeamEntry entry0 = new TheSeasonTeamEntry(team0.trim(), team0KeyIndex);
            TheSeasonTeamEntry entry1 = new TheSeasonTeamEntry(team1.trim(), team1KeyIndex);
            list.add(entry0);
            list.add(entry1);
        }

        return list;
    }

    /**
     * Accepts only lengths 20 or 21, with index 20 required to be a letter when present; no other
     * chars are checked.
     */
    boolean isTeamRow(Object data) {
        char [] bytes = (char [])data;
        int len = bytes.length;

        // A team row holds two entries, each a key digit, a dot and a two or three letter team name.
        return
            (
                len >= kNameDataOffset+15 &&
                len <= kNameDataOffset+16 &&
                Character.isDigit(bytes[kNameDataOffset]) &&
                bytes[kNameDataOffset+1] == 0x2E &&
                Character.isDigit(bytes[kNameDataOffset+9]) &&
                bytes[kNameDataOffset+10] == 0x2E &&
                Character.isLetter(bytes[kNameDataOffset+3]) &&
                Character.isLetter(bytes[kNameDataOffset+4]) &&
                (Character.isLetter(bytes[kNameDataOffset+5]) || Character.isSpace(bytes[kNameDataOffset+5])) &&
                Character.isLetter(bytes[kNameDataOffset+12]) &&
                Character.isLetter(bytes[kNameDataOffset+13]) &&
                (
                        len == kNameDataOffset+15 ||
                        len == kNameDataOffset+16 && Character.isLetter(bytes[kNameDataOffset+14])
                )
            );
    }

    // Whether the char can be displayed.
    public boolean isPrintableChar( char c ) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of( c );
        return (!Character.isISOControl(c)) &&
                block != null &&
                block != Character.UnicodeBlock.SPECIALS;
    }
}
