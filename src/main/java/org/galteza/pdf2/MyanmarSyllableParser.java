/*
 * Splits a list of text elements into syllables with a table-driven state machine keyed on each
 * element's character category. parse walks the list and runs entry actions for each element. It
 * then looks up the element's category in the per-state search tables to pick a transition and
 * runs that transition's emit actions. Each emit action calls emitCategory, which hands the
 * finished span to the ClusterHelper, and the count it returns shifts the cursor and bounds. At
 * end of input, endState can supply one more transition whose actions may emit the last syllable.
 */
package org.galteza.pdf2;

import java.util.List;

/**
 * Dissects a word into syllables.
 */
class MyanmarSyllableParser {

    /**
     * Receives each finished syllable span; its return value drives the index shifts in
     * emitCategory.
     */
    private final ClusterHelper scanner;
    private int state=0; // current state of the machine
    private int pos;
    private int end;
    private int limit;
    /**
     * Set to the current position by entry action 1 and cleared to -1 by leave action 0.
     */
    private int clusterStart=-1;
    /**
     * Position just past the last element of the most recent syllable, taken before emitCategory
     * shifts pos: pos+1 for actions 2 to 6, pos for actions 7 to 9.
     */
    private int markPos=-1;
    private int spare=0;

    /**
     * Action lists: at each start index, a length byte followed by that many action codes;
     * scanIndex, emitIndex and advanceIndex hold the start indices per state or transition.
     */
    private static final byte ops[] = {
    };

    private static final short firstIndex[] = {
    };

    /**
     * Sorted category ordinals per state, starting at firstIndex[state]: first the single values,
     * then low/high pairs. Because ClusterHelper.CharCategory ordinals are compared, reordering
     * that enum changes what these tables match.
     */
    private static final char categoryRanges[] = {
    };

    private static final byte binaryLen[] = {
    };

    private static final byte linearLen[] = {
2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 0
    };

    /**
     * Slot in nextState for each state's first single value; the singles, then one slot per range,
     * then one fallback slot follow in order.
     */
    private static final short baseStart[] = {
    };

    private static final byte nextState[] = {
    };

    private static final byte stateTable[] = {
    };

    private static final byte emitIndex[] = {
    };

    private static final byte advanceIndex[] = {
1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private static final byte scanIndex[] = {
3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * One plus the transition to take at end of input for each state; zero means none.
     */
    private static final short endState[] = {
   0,  22,  22,  22,  22,  22,  22,  22,  22,  22,  22,  22,  22,  22,  22,  22,  22,  22,  22,  22,  22,  22,  22,
  22,  46,  46,  46,  46,  46,  46,  46,  46,  46,  46,  46,  46,  46,  46,  46,  46,  46,  46,  46,  46,  46,  46,  46,  22,  22,
  46,  58,  58
    };

    /**
     * Index of the first element of the syllable being built, moved only by emitCategory.
     */
    private int segmentStart;

    MyanmarSyllableParser(ClusterHelper scanner) {
        this.scanner=scanner;
    }

    /**
     * Only end and limit are set here; pos, state and segmentStart keep their field values. Every
     * element read must be a ClusterHelper.CharEntry, since each is cast when its category is
     * looked up. The cases fall through in the order 0, 1, 3, 2, 4, and next picks where a loop
     * pass enters.
     */
    public void parse(List<TextModel.TextElement> text) {
        end=limit=text.size();
        int trans=0;
        int next=0;
        while (true) {
            switch (next) {
                case 0:
                    // An empty list goes straight to the end-of-input check.
                    if (pos == end) {
                        next=4;
                        continue;
                    }
                case 1: {
                    // actions run on entering the current state
                    int index=scanIndex[state];
                    int len=ops[index++];
                    while (len-- > 0) {
                        switch (ops[index++]) {
                            case 1 : {
                                clusterStart=pos;
                            } break;
                            default:
                                break;
                        }
                    }
                    int rangeStart=firstIndex[state];
                    int target=baseStart[state];
                    byte singles=binaryLen[state];
                    low:
                    {
                        // Binary search over single category values
                        if (singles > 0) {
                            int lo=rangeStart;
                            int hi=rangeStart + singles - 1;
                            while (true) {
                                if (hi < lo) {
                                    // No single value matched, so skip past the singles in
                                    // categoryRanges and their slots in nextState.
                                    rangeStart+=singles;
                                    target+=singles;
                                    break;
                                }
                                // With rangeStart 5 and singles 3, lo 5 and hi 7 give mid 6; a
                                // match there adds 1 to target.
                                int mid=lo + (hi - lo >> 1);
                                if (((ClusterHelper.CharEntry) text.get(pos)).getCat().ordinal() < categoryRanges[mid]) {
                                    hi=mid - 1;
                                    continue;
                                }
                                if (((ClusterHelper.CharEntry) text.get(pos)).getCat().ordinal() > categoryRanges[mid]) {
                                    lo=mid + 1;
                                    continue;
                                }
                                target+=mid - rangeStart;
                                break low;
                            }
                        }

                        // Now try searching the category ranges
                        byte ranges=linearLen[state];
                        if (ranges > 0) {
                            int lo=rangeStart;
                            // hi starts at the last low/high pair, two entries before the end of
                            // the range block.
                            int hi=rangeStart + (ranges << 1) - 2;
                            while (true) {
                                if (hi < lo) {
                                    // No range matched, so the slot after the last range is the
                                    // fallback transition.
                                    target+=ranges;
                                    break;
                                }
                                // Halving and clearing the low bit keeps mid on a pair start: for
                                // lo 10 and hi 16, mid is 12, and a match there adds (12-10)>>1 =
                                // 1 to target.
                                int mid=lo + (hi - lo >> 1 & ~1);
                                if (((ClusterHelper.CharEntry) text.get(pos)).getCat().ordinal() < categoryRanges[mid]) {
                                    hi=mid - 2;
                                    continue;
                                }
                                if (((ClusterHelper.CharEntry) text.get(pos)).getCat().ordinal() <= categoryRanges[mid + 1]) {
                                    target+=mid - rangeStart >> 1;
                                    break;
                                }
                                lo=mid + 2;
                            }
                        }
                    }
                    trans=nextState[target];
                }
                case 3:
                    // The new state is set before the emit actions, so the leave actions in case 2
                    // are those of the new state.
                    state=stateTable[trans];
                    // A zero emit index means the transition has no actions.
                    if (emitIndex[trans] != 0) {
                        int index=emitIndex[trans];
                        int len=ops[index++];
                        while (len-- > 0) {
                            switch (ops[index++]) {
                                case 2 : {
                                    // Actions 2 to 6 close the syllable after the current element,
                                    // so the next one starts past it.
                                    markPos=pos+1;
                                    emitCategory(ClusterHelper.CharCategory.Consonant);
                                } break;
                                case 3 : {
                                    markPos=pos+1;
                                    emitCategory(ClusterHelper.CharCategory.NonMyanmar);
                                } break;
                                case 4 : {
                                    markPos=pos+1;
                                    emitCategory(ClusterHelper.CharCategory.Punctuation);
                                } break;
                                case 5 : {
                                    markPos=pos+1;
                                    emitCategory(ClusterHelper.CharCategory.Broken);
                                } break;
                                case 6 : {
                                    markPos=pos+1;
                                    emitCategory(ClusterHelper.CharCategory.NonMyanmar);
                                } break;
                                case 7 : {
                                    // Actions 7 to 9 close the syllable before the current element
                                    // and step pos back, so the increment in case 2 returns to it.
                                    // After emitCategory, segmentStart also points at it, so it
                                    // opens the next syllable.
                                    markPos=pos;
                                    pos--;
                                    emitCategory(ClusterHelper.CharCategory.Consonant);
                                } break;
                                case 8 : {
                                    markPos=pos;
                                    pos--;
                                    emitCategory(ClusterHelper.CharCategory.Broken);
                                } break;
                                case 9 : {
                                    markPos=pos;
                                    pos--;
                                    emitCategory(ClusterHelper.CharCategory.NonMyanmar);
                                } break;
                                default:
                                    break;
                            }
                        }
                    }
                case 2: {
                    // actions run on leaving the state
                    int index=advanceIndex[state];
                    int len=ops[index++];
                    while (len-- > 0) {
                        switch (ops[index++]) {
                            case 0 : {
                                clusterStart=-1;
                            } break;
                            default:
                                break;
                        }
                    }
                    // Advance to the next element; on reaching end, fall through to the
                    // end-of-input check.
                    if (++pos != end) {
                        next=1;
                        continue;
                    }
                }
                case 4:
                    // Only once every element is consumed does a positive endState entry trigger
                    // one more transition through case 3.
                    if (pos == limit && endState[state] > 0) {
                        trans=endState[state] - 1;
                        next=3;
                        continue;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Passes the span from segmentStart through the current element, as an end of pos+1, to the
     * helper. It then shifts pos, end and limit by the returned count so they keep addressing the
     * same elements, and starts the next span just after pos. For example, pos 4 and a return of 2
     * give pos 6 and segmentStart 7.
     */
    private void emitCategory(ClusterHelper.CharCategory category) {
        int emitted= scanner.processSyllable(category, segmentStart,pos+1);
        pos+=emitted;
        end+=emitted;
        limit+=emitted;
        segmentStart=pos+1;
    }
}
