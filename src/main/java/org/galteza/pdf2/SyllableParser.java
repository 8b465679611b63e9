/*
 * Scans a list of text elements with a table-driven state machine and asks the ClusterHelper to
 * insert syllable breaks where the machine's actions direct. For each element, parse looks up the
 * element's category among the current state's single categories and category ranges to pick a
 * transition, runs that transition's actions, enters the next state and advances. Actions record a
 * lookahead position and a pending break kind. Break actions move pos back before calling
 * applyBreak, which shifts the scan position and its bounds by the length the helper reports. When
 * input ends, a per-state final transition runs if the state has one.
 */
package org.galteza.pdf2;

import java.util.List;

/**
 * A state machine that determines Khmer syllable-cluster boundaries.
 */
class SyllableParser {

    private final ClusterHelper source;
    /**
     * Current machine state; every per-state table below is indexed by it.
     */
    private int state = 20;
    /**
     * Index of the element being matched; break actions move it back and applyBreak moves it
     * forward.
     */
    private int pos;
    /**
     * end bounds the scan and limit is where a final transition may fire; both start at the list
     * size and grow by each inserted break length.
     */
    private int end;
    private int limit;
    /**
     * Set to pos by start action 1 and reset to -1 by pre-shift action 0.
     */
    private int start = -1;
    /**
     * Index that later breaks and rollbacks refer to: actions 2 and 5 set it past the current
     * element, and actions 6 to 8 set it to the current element.
     */
    private int lookahead = -1;
    /**
     * Pending break kind chosen by actions 3 and 4 and acted on by action 11.
     */
    private int breakType = 0;

    SyllableParser(ClusterHelper source) {
        this.source = source;
    }

    /**
     * Shared pool of action lists, each a count followed by that many action codes; the start,
     * pre-shift and post tables hold offsets into it.
     */
    private final static byte[] actionCodes
            = emptyByteTable();
    /**
     * Per state, the first slot in categoryTable that belongs to that state.
     */
    private final static short[] shiftTable
            = emptyShortTable();
    /**
     * Category ordinals: for each state, first its sorted single values, then its sorted low/high
     * pairs for ranges.
     */
    private final static char[] categoryTable
            = emptyCharTable();
    /**
     * Per state, how many single categories are listed.
     */
    private final static byte[] lengthTable
            = emptyLengthTable();
    /**
     * Per state, how many low/high range pairs follow the single categories.
     */
    private final static byte[] widthTable
            = markWidthTable();
    /**
     * Per state, the first slot in nextStateTable: single slots come first, then range slots, then
     * one default slot used when nothing matches.
     */
    private final static short[] indexTable
            = emptyIndexTable();
    /**
     * Transition number for each slot.
     */
    private final static byte[] nextStateTable
            = emptyNextTable();
    /**
     * State entered after each transition.
     */
    private final static byte[] stateAfterTable
            = emptyStateTable();
    /**
     * Per transition, offset of its post actions in actionCodes, where 0 means none.
     */
    private final static byte[] postActionTable
            = emptyPostTable();
    /**
     * Per state, offset of the actions run just before each advance.
     */
    private final static byte[] preActionTable
            = buildPreActionTable();
    /**
     * Per state, offset of the actions run before matching.
     */
    private final static byte[] startStateTable
            = buildStartTable();
    /**
     * Per state, the transition taken when input ends, stored plus one so that 0 means there is
     * none.
     */
    private final static short[] finalStateTable
            = buildIndexTable();

    private static byte[] emptyByteTable() {
        return new byte[]{};
    }

    private static short[] emptyShortTable() {
        return new short[]{};
    }

    /**
     * @return Table of category indexes
     */
    private static char[] emptyCharTable() {
        return new char[]{};
    }

    private static byte[] emptyLengthTable() {
        return new byte[]{};
    }

    private static byte[] markWidthTable() {
        return new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 0,
            1, 1, 1, 1, 1, 1,
            1, 1, 0, 1, 1, 1,
            1, 1, 1
        };
    }

    private static short[] emptyIndexTable() {
        return new short[]{};
    }

    /**
     * @return An empty table
     */
    private static byte[] emptyNextTable() {
        return new byte[]{};
    }

    /**
     * @return An empty table
     */
    private static byte[] emptyStateTable() {
        return new byte[]{};
    }

    /**
     * @return An empty table
     */
    private static byte[] emptyPostTable() {
        return new byte[]{};
    }

    private static byte[] buildPreActionTable() {
        return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0
        };
    }

    private static byte[] buildStartTable() {
        return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    private static short[] buildIndexTable() {
        return new short[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 14, 17, 17, 17, 17, 17, 17, 17, 17, 17, 0, 32, 32, 32, 32, 32, 32, 32, 32, 32, 39, 40, 40, 40, 40, 40, 40, 40, 40, 40};
    }

    /**
     * The switch relies on fall-through: prephase falls into matching unless input is exhausted,
     * matching falls into the transition step, that falls into advancing, and completion falls
     * into the return when no final transition applies. Each element is cast to
     * ClusterHelper.Categorized, so any other element type throws ClassCastException.
     */
    public void parse(List<TextModel.TextElement> txt) {
        end = limit = txt.size();
        int next = 0;
        int phase = 0;
        for (;;) {
            switch (phase) {
                case 0: /* PREPHASE */ {
                    // Empty input goes straight to completion without matching any element.
                    if (pos == end) {
                        /* INPUT ENDED: FINISH */
                        phase = 4;
                        break;
                    }
                }
                case 1: /* MATCH */ {
                    /* PHASE 1: Look for a rule that match the current context */
                    /* Perform start actions */
                    int ix = startStateTable[state];
                    int num = actionCodes[ix++];
                    while (num-- > 0) {
                        switch (actionCodes[ix++]) {
                            case 1:
                                start = pos;
                                break;
                        }
                    }
                    // x walks categoryTable and idx walks nextStateTable in step, so a hit k slots
                    // past x selects the slot k past the state's base.
                    int x = shiftTable[state];
                    int idx = indexTable[state];
                    /* do all the binary searching */
                    int low;
                    int hi;
                    /* inline: do binary search to identify the code block or class */
                    search: {
                        // Binary search over the sorted single categories; on a miss, x and idx
                        // skip past them so the range search starts at the first pair.
                        if (0 < (num = lengthTable[state])) {
                            low = x;
                            hi = x + num - 1;
                            while (hi >= low) {
                                int y = low + ((hi - low) >> 1);
                                if (((ClusterHelper.Categorized) txt.get(pos)).getCat().ordinal() < categoryTable[y]) {
                                    hi = y - 1;
                                } else if (((ClusterHelper.Categorized) txt.get(pos)).getCat().ordinal() > categoryTable[y]) {
                                    low = y + 1;
                                } else {
                                    idx += y - x;
                                    break search;
                                }
                            }
                            x += num;
                            idx += num;
                        }
                        /* range search: pairs of (low, high) categories */
                        if (0 < (num = widthTable[state])) {
                            low = x;
                            hi = x + 2 * num - 2;
                            while (hi >= low) {
                                // The midpoint is rounded down to an even offset so y always names
                                // the low value of a pair. Example: with two pairs at x = 10, hi
                                // is 12 and the first y is 10; if the ordinal exceeds
                                // categoryTable[11], low becomes 12, y becomes 12, and a hit adds
                                // (12 - 10) >> 1 = 1 to idx.
                                int y = low + ((hi - low) >> 1 & -2);
                                if (((ClusterHelper.Categorized) txt.get(pos)).getCat().ordinal() < categoryTable[y]) {
                                    hi = y - 2;
                                } else if (((ClusterHelper.Categorized) txt.get(pos)).getCat().ordinal() > categoryTable[y + 1]) {
                                    low = y + 2;
                                } else {
                                    idx += (y - x) >> 1;
                                    break search;
                                }
                            }
                            // No range matched either, so idx lands on the default slot after all
                            // single and range slots.
                            idx += num;
                        }
                    }
                    // Reached by a hit through break search or by the default, then falls through
                    // to apply the transition.
                    next = nextStateTable[idx];
                }
                // Entered by fall-through from matching, or directly from completion when a final
                // transition applies.
                case 3: /* CASE */ {
                    state = stateAfterTable[next];
                    if (postActionTable[next] != 0) {
                        int ix = postActionTable[next];
                        int num = actionCodes[ix++];
                        while (num-- > 0) {
                            switch (actionCodes[ix++]) {
                                case 2:
                                    // Remembers the element after the current one for a later
                                    // rollback.
                                    lookahead = pos + 1;
                                    break;
                                case 3:
                                    // Only records which kind a later action 11 applies.
                                    breakType = 2;
                                    break;
                                case 4:
                                    breakType = 3;
                                    break;
                                case 5:
                                    // Breaks right after the current element.
                                    lookahead = pos + 1;
                                    applyBreak(ClusterHelper.BreakKind.NonKhmer);
                                    break;
                                case 6:
                                    // Stepping pos back one makes applyBreak's pos + 1 equal the
                                    // current index, so the break goes before the current element;
                                    // the following advance lands on that index plus the inserted
                                    // length.
                                    lookahead = pos;
                                    pos--;
                                    applyBreak(ClusterHelper.BreakKind.Consonant);
                                    break;
                                case 7:
                                    lookahead = pos;
                                    pos--;
                                    applyBreak(ClusterHelper.BreakKind.Broken);
                                    break;
                                case 8:
                                    lookahead = pos;
                                    pos--;
                                    applyBreak(ClusterHelper.BreakKind.NonKhmer);
                                    break;
                                case 9:
                                    // Rolls back to just before the remembered lookahead and
                                    // breaks there; the following advance resumes at lookahead
                                    // plus the inserted length.
                                    pos = lookahead - 1;
                                    applyBreak(ClusterHelper.BreakKind.Consonant);
                                    break;
                                case 10:
                                    pos = lookahead - 1;
                                    applyBreak(ClusterHelper.BreakKind.Broken);
                                    break;
                                case 11:
                                    // A breakType other than 2 or 3 applies no break.
                                    switch (breakType) {
                                        case 2:
                                            pos = lookahead - 1;
                                            applyBreak(ClusterHelper.BreakKind.Broken);
                                            break;
                                        case 3:
                                            pos = lookahead - 1;
                                            applyBreak(ClusterHelper.BreakKind.NonKhmer);
                                            break;
                                    }
                                    break;
                            }
                        }
                    }
                }
                case 2: /* ADVANCE */ {
                    /* Do pre-shift actions */
                    int ix = preActionTable[state];
                    int num = actionCodes[ix++];
                    while (num-- > 0) {
                        switch (actionCodes[ix++]) {
                            case 0:
                                start = -1;
                                break;
                        }
                    }
                    pos++;
                    // Reaching end sends control to completion; otherwise matching resumes at the
                    // new pos.
                    if (pos == end) {
                        /* INPUT ENDED */
                        phase = 4;
                        break;
                    }
                    phase = 1;
                    break;
                }
                case 4: /* COMPLETE */ {
                    /* PHASE 3: Input ended, so apply a final state if one is available */
                    if (pos == limit && finalStateTable[state] > 0) {
                        next = finalStateTable[state] - 1;
                        phase = 3;
                        break;
                    }
                }
                default:
                    // Reached when completion finds no final transition or pos differs from limit.
                    return;
            }
        }
    }

    /**
     * Records a syllable break, shuffling state in the process.
     */
    private void applyBreak(ClusterHelper.BreakKind breakKind) {
        // insertBreak gets the kind, the index after the previous break and the index after pos.
        // The count it returns moves pos, end and limit forward together, and lastBreak becomes
        // the index after the new pos, so the next break starts from there.
        int len = source.insertBreak(breakKind, lastBreak, pos + 1);
        pos += len;
        end += len;
        limit += len;
        lastBreak = pos + 1;
    }
    /**
     * Index just past the most recent break, 0 until the first break is applied.
     */
    private int lastBreak;
}
