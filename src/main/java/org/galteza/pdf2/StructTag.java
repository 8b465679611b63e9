/*
 * Holds the structure tag types, each with a small bit-flag value and two profile features that
 * are reported when the tag is nested wrongly. Given a child tag and its parent tag, getFeature
 * runs one of two checks. One is a category rule built from the isGrouping, isBlock, isInline and
 * isStructuralBlock predicates. The other is a lookup in a nesting table read once from a CSV
 * resource during class initialization and kept in static fields as a flat character string. Table
 * codes that defer to the enclosing element are resolved by walking up ObjectHolder parents, and a
 * null feature means no problem was found.
 */
package org.galteza.pdf2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>An enum representing a logical structure tag from the PDF specification.</p>
 */

enum StructTag {
    /**
     * Arguments are the flags, the feature used by the category check, and the altFeature that
     * getFeature returns when the table gives '0'. Declaration order matters: the ordinal ranges
     * used below need H1 through H19 to be contiguous, with H6 before H7 and H directly after H19.
     */
    Document(7,OutputProfile.Feature.TagInvalidDocumentHierarchy,OutputProfile.Feature.TagInvalidDocumentHierarchy2),
    DocumentFragment(4,OutputProfile.Feature.TagInvalidGroupHierarchy,OutputProfile.Feature.TagInvalidGroupHierarchy2),
    Part(7,OutputProfile.Feature.TagInvalidGroupHierarchy,OutputProfile.Feature.TagInvalidGroupHierarchy2),
    Aside(4,OutputProfile.Feature.TagInvalidGroupHierarchy,OutputProfile.Feature.TagInvalidGroupHierarchy2),
    Title(4,OutputProfile.Feature.TagInvalidGroupHierarchy,OutputProfile.Feature.TagInvalidGroupHierarchy2),
    FENote(4,OutputProfile.Feature.TagInvalidGroupHierarchy,OutputProfile.Feature.TagInvalidGroupHierarchy2),
    Sub(4,OutputProfile.Feature.TagInvalidGroupHierarchy,OutputProfile.Feature.TagInvalidGroupHierarchy2),
    Art(3,OutputProfile.Feature.TagInvalidGroupHierarchy,OutputProfile.Feature.TagInvalidGroupHierarchy2),
    Sect(7,OutputProfile.Feature.TagInvalidGroupHierarchy,OutputProfile.Feature.TagInvalidGroupHierarchy2),
    Div(7,OutputProfile.Feature.TagInvalidGroupHierarchy,OutputProfile.Feature.TagInvalidGroupHierarchy2),
    BlockQuote(3,OutputProfile.Feature.TagInvalidGroupHierarchy,OutputProfile.Feature.TagInvalidGroupHierarchy2),
    Caption(7,OutputProfile.Feature.TagInvalidGroupHierarchy,OutputProfile.Feature.TagInvalidHierarchy),
    TOC(3,OutputProfile.Feature.TagInvalidTOCHierarchy,OutputProfile.Feature.TagInvalidTOCHierarchy),
    TOCI(3,OutputProfile.Feature.TagInvalidTOCHierarchy,OutputProfile.Feature.TagInvalidTOCHierarchy),
    Index(3,OutputProfile.Feature.TagInvalidGroupHierarchy,OutputProfile.Feature.TagInvalidGroupHierarchy2),
    NonStruct(7,OutputProfile.Feature.TagInvalidGroupHierarchy,OutputProfile.Feature.TagInvalidGroupHierarchy2),
    Private(3,OutputProfile.Feature.TagInvalidGroupHierarchy,OutputProfile.Feature.TagInvalidGroupHierarchy2),
    P(7,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H1(7,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H2(7,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H3(7,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H4(7,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H5(7,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H6(7,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H7(4,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H8(4,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H9(4,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H10(4,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H11(4,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H12(4,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H13(4,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H14(4,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H15(4,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H16(4,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H17(4,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H18(4,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H19(4,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    H(7,OutputProfile.Feature.TagInvalidBlockHierarchy,OutputProfile.Feature.TagInvalidBlockHierarchy2),
    L(7,OutputProfile.Feature.TagInvalidListHierarchy,OutputProfile.Feature.TagInvalidListHierarchy),
    LI(7,OutputProfile.Feature.TagInvalidListHierarchy,OutputProfile.Feature.TagInvalidListHierarchy),
    Lbl(7,OutputProfile.Feature.TagInvalidListHierarchy,OutputProfile.Feature.TagInvalidListHierarchy),
    LBody(7,OutputProfile.Feature.TagInvalidListHierarchy,OutputProfile.Feature.TagInvalidListHierarchy),
    Span(7,OutputProfile.Feature.TagInvalidInlineHierarchy,OutputProfile.Feature.TagInvalidInlineHierarchy2),
    Em(4,OutputProfile.Feature.TagInvalidInlineHierarchy,OutputProfile.Feature.TagInvalidInlineHierarchy2),
    Strong(4,OutputProfile.Feature.TagInvalidInlineHierarchy,OutputProfile.Feature.TagInvalidInlineHierarchy2),
    Quote(3,OutputProfile.Feature.TagInvalidInlineHierarchy,OutputProfile.Feature.TagInvalidInlineHierarchy2),
    Note(3,OutputProfile.Feature.TagInvalidInlineHierarchy,OutputProfile.Feature.TagInvalidInlineHierarchy2),
    Reference(3,OutputProfile.Feature.TagInvalidInlineHierarchy,OutputProfile.Feature.TagInvalidInlineHierarchy2),
    BibEntry(3,OutputProfile.Feature.TagInvalidInlineHierarchy,OutputProfile.Feature.TagInvalidInlineHierarchy2),
    Code(3,OutputProfile.Feature.TagInvalidInlineHierarchy,OutputProfile.Feature.TagInvalidInlineHierarchy2),
    Link(7,OutputProfile.Feature.TagInvalidAnnotationHierarchy,OutputProfile.Feature.TagInvalidAnnotationHierarchy),
    Annot(6,OutputProfile.Feature.TagInvalidAnnotationHierarchy,OutputProfile.Feature.TagInvalidAnnotationHierarchy),
    Form(7,OutputProfile.Feature.TagInvalidAnnotationHierarchy,OutputProfile.Feature.TagInvalidAnnotationHierarchy),
    Table(7,OutputProfile.Feature.TagInvalidTableHierarchy,OutputProfile.Feature.TagInvalidTableHierarchy),
    TR(7,OutputProfile.Feature.TagInvalidTableHierarchy,OutputProfile.Feature.TagInvalidTableHierarchy),
    TH(7,OutputProfile.Feature.TagInvalidTableHierarchy,OutputProfile.Feature.TagInvalidTableHierarchy),
    TD(7,OutputProfile.Feature.TagInvalidTableHierarchy,OutputProfile.Feature.TagInvalidTableHierarchy),
    THead(6,OutputProfile.Feature.TagInvalidTableHierarchy,OutputProfile.Feature.TagInvalidTableHierarchy),
    TBody(6,OutputProfile.Feature.TagInvalidTableHierarchy,OutputProfile.Feature.TagInvalidTableHierarchy),
    TFoot(6,OutputProfile.Feature.TagInvalidTableHierarchy,OutputProfile.Feature.TagInvalidTableHierarchy),
    Figure(7,OutputProfile.Feature.TagInvalidHierarchy,OutputProfile.Feature.TagInvalidHierarchy),
    Formula(7,OutputProfile.Feature.TagInvalidHierarchy,OutputProfile.Feature.TagInvalidHierarchy),
    Artifact(4,OutputProfile.Feature.TagInvalidHierarchy,OutputProfile.Feature.TagInvalidHierarchy),
    Ruby(6,OutputProfile.Feature.TagInvalidRubyHierarchy,OutputProfile.Feature.TagInvalidRubyHierarchy),
    Warichu(6,OutputProfile.Feature.TagInvalidWarichuHierarchy,OutputProfile.Feature.TagInvalidWarichuHierarchy),
    RB(6,OutputProfile.Feature.TagInvalidRubyHierarchy,OutputProfile.Feature.TagInvalidRubyHierarchy),
    RT(6,OutputProfile.Feature.TagInvalidRubyHierarchy,OutputProfile.Feature.TagInvalidRubyHierarchy),
    RP(6,OutputProfile.Feature.TagInvalidRubyHierarchy,OutputProfile.Feature.TagInvalidRubyHierarchy),
    WT(6,OutputProfile.Feature.TagInvalidWarichuHierarchy,OutputProfile.Feature.TagInvalidWarichuHierarchy),
    WP(6,OutputProfile.Feature.TagInvalidWarichuHierarchy,OutputProfile.Feature.TagInvalidWarichuHierarchy),
    ;
    
    /**
     * Read only through the bit masks below; the values used here are 3, 4, 6 and 7.
     */
    final int flags;
    /**
     * feature is used by resolveFeature, and also when the parent is a container such as TD.
     * altFeature is only returned on the table path.
     */
    final OutputProfile.Feature feature, altFeature;
    
    StructTag(int flags,OutputProfile.Feature feature,OutputProfile.Feature altFeature) {
        this.flags = flags;
        this.feature = feature;
        this.altFeature = altFeature;
    }

    /**
     * True for flag values 4, 6 and 7, and false for 3.
     */
    boolean isBit4() {
        return (flags & 0x04)!=0;
    }
    
    /**
     * True if either low bit is set: 3, 6 and 7 give true, and 4 gives false.
     */
    boolean isBits3() {
        return (flags & 0x03)!=0;
    }
    
    /**
     * True for 3, 6 and 7, and false for 4.
     */
    boolean isBit2() {
        return (flags & 0x02)!=0;
    }
    
    /**
     * Among the values used here, only 3 and 7 give true.
     */
    boolean isBit1() {
        return (flags & 0x01)!=0;
    }
    
    /**
     * Return the tag for the given name, or null if none found
     */
    static StructTag forName(String name) {
        // The comparison is case-sensitive against the constant name, since toString is not
        // overridden here. It scans the cached array instead of calling values(), which would copy
        // the array on every call.
        if (name!=null) {
            for (StructTag t : valuesCache) {
                if (name.equals(t.toString())) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Map tags that have no direct equivalent onto the nearest common tag
     */
    static StructTag normalize(StructTag t) {
        // A null tag passes through unchanged. Each branch maps a tag onto a more common one, for
        // example Title to H1 and Em to Span.
        if (t==null) {
            return t;
        } else if (t==DocumentFragment || t==Aside) {
            t = Part;
        } else if (t==Title) {
            t = H1;
        } else if (t==FENote) {
            t = Note;
        } else if (t==Sub || t==Em || t==Strong) {
            t = Span;
        } else if (t==Artifact) {
            t = NonStruct;
        } else {
            // Generate just H1 - H6
            if (t.ordinal()>H6.ordinal() && t.ordinal()<H.ordinal()) {
                // H7 through H19 all collapse to H6, so H12 becomes H6. The strict comparisons
                // leave H1 to H6 and H itself unchanged.
                t = H6;
            }
        }
        return t;
    }

    boolean isInline() {
        // Link, Annot, Figure and Formula are also in isBlock, so they pass either a block check
        // or an inline check when they act as a parent.
        switch (this) {
            case Span: case Quote: case Note: case Reference: case BibEntry: case Code: case Link: case Annot:
            case Ruby: case Warichu: case Figure: case Formula: return true;
        }
        return false;
    }
    
    boolean isBlock() {
        switch (this) {
            case Link: case Annot: case Figure: case Formula: case P: case H1: case H2: case H3: case H4: case H5: case H6: case H:
            case L: case Lbl: case Table: case Form: return true;
        }
        return false;
    }

    /**
     * Used by resolveFeature to decide which parents accept Document and the grouping tags.
     */
    boolean isGrouping() {
        switch (this) {
            case Document: case Part: case Art: case Sect: case Div: case BlockQuote: case Caption:
            case TOC: case Index: case NonStruct: case Private: return true;
        }
        return false;
    }
    
    /**
     * Unlike isBlock, this set includes H7 to H19, Artifact, Caption, FENote and Title, but not
     * Lbl.
     */
    boolean isStructuralBlock() {
        switch(this) {
            case P: case H1: case H2: case H3: case H4: case H5: case H6: case H7: case H8: case H9: case H10: case H11: case H12: case H13:
            case H14: case H15: case H16: case H17: case H18: case H19: case H: case L: case Figure: case Formula:
            case Artifact: case Link: case Annot: case Form: case Table: case Caption: case FENote: case Title: return true;
        }
        return false;
    }
    
    /**
     * Only getNestingCode uses this, to resolve a 'G' code: an enclosing element whose tag is in
     * this set turns 'G' into '0', and any other turns it into '*'.
     */
    boolean isSpanLike() {
        switch(this) {
            case Span: case Quote: case Note: case Reference: case BibEntry: case Code: case Link: case Annot: case RB: case RT: case RP:
            case Ruby: case Warichu: case Figure: case Formula: case L: case Lbl: case Form: case Em: case Strong: case FENote: case WT: case WP: case Artifact: return true;
        }
        return false;
    }
    
    // Nesting codes read from the table:
    //  1  exactly once
    //  ?  zero or one
    //  *  zero or more
    //  +  one or more
    //  0  not allowed
    //  G  decided by the tag of the enclosing element
    //  I  inherited from the enclosing element
    //  R  ruby-specific
    //  W  warichu-specific
    //
    static OutputProfile.Feature getFeature(ObjectHolder o,StructTag tag, StructTag parent, int tagged) {
        // Any value other than 2 uses the category rules. A value of 2 uses the table lookup with
        // the object, so 'I' and 'G' codes can be resolved.
        if (tagged!=2) {
            return resolveFeature(o,tag,parent);
        }
        final char nt = getNestingCode(o, tag, parent);
        // Any nesting of LI that the table does not forbid still reports the no-LBody feature
        // unless the parent is Lbl or LBody. A forbidden LI falls through to altFeature.
        if (nt!='0' && tag==LI && parent!=Lbl && parent!=LBody) {
            return OutputProfile.Feature.TagInvalidListHierarchyNoLBody;
        }
        // Only '0' counts as a violation. Codes '1', '?', '*', '+', 'R' and 'W', and any 'I' or
        // 'G' left unresolved, all return null.
        return nt=='0' ? tag.altFeature : null;
    }
    
    private static OutputProfile.Feature resolveFeature(ObjectHolder o,StructTag tag, StructTag parent) {
        OutputProfile.Feature tagError;
        switch(tag) {
            // With no parent this reports the Text variant. A grouping or block parent is
            // accepted, an inline parent gets the Inline variant, and any other parent gets the
            // plain Document feature. Block is tested before inline, so a parent such as Link is
            // accepted.
            case Document: tagError = parent==null?OutputProfile.Feature.TagInvalidDocumentHierarchyText:(parent.isGrouping())?null:parent.isBlock()?null:parent.isInline()?OutputProfile.Feature.TagInvalidDocumentHierarchyInline:OutputProfile.Feature.TagInvalidDocumentHierarchy; break;
            // Grouping tags need a grouping or block parent. With no parent they report their own
            // feature.
            case Part: case Art: case Sect: case Div: case BlockQuote: case Caption: case Index: case NonStruct: case Private: tagError = parent==null?tag.feature:(parent.isGrouping()||parent.isBlock())?null:tag.feature; break;
            // Paragraphs and headings with no parent are accepted. Otherwise the parent must be a
            // structural block or inline.
            case P: case H1: case H2: case H3: case H4: case H5: case H6: case H: case H7: case H8: case H9: case H10: case H11: case H12: case H13: case H14: case H15: case H16: case H17: case H18: case H19: tagError = parent==null?null:(parent.isStructuralBlock()||parent.isInline())?null:tag.feature; break;
            // Inline tags with no parent are accepted. Otherwise the parent must be inline or
            // block.
            case Em: case Strong: case Span: case Quote: case Note: case Reference: case BibEntry: case Code: tagError = parent==null?null:(parent.isInline()||parent.isBlock())?null:tag.feature; break;
            case Figure: case Formula: tagError = null; break;
            // The table is read here without an object, so an 'I' or 'G' code comes back
            // unresolved and counts as allowed. Only '0' reports the tag's feature.
            default: tagError = getNestingCode(null,tag,parent)=='0'?tag.feature:null; break;
        }
        // This return must come before the switch on parent, because switching on a null enum
        // throws NullPointerException.
        if (parent==null) {
            return tagError;
        }
        // Example: P inside TD fails the structural-block check and gets TagInvalidBlockHierarchy.
        // TD is in the list, so TD's own feature, TagInvalidTableHierarchy, is returned instead.
        if (tagError==OutputProfile.Feature.TagInvalidGroupHierarchy || tagError==OutputProfile.Feature.TagInvalidBlockHierarchy || tagError==OutputProfile.Feature.TagInvalidInlineHierarchy || tagError==OutputProfile.Feature.TagInvalidHierarchy) {
            // A generic hierarchy error against one of these is reported with that tag's own feature
            switch (parent) {
                case Ruby: case RT: case RP: case TOCI: case LI: case LBody: case TR: case TD: case THead: case TBody: case TFoot: return parent.feature;
            }
        }
        return tagError;
    }
    
    private static char getNestingCode(final ObjectHolder o, final StructTag tag, StructTag parent) {
        StructTag t = tag;
        // H1 through H19 share the H1 table entries, matching the "Hn" heading that loadTable maps
        // to H1. H is outside the range and keeps its own entries.
        if (t!=null && t.ordinal()>=H1.ordinal() && t.ordinal()<H.ordinal()) {
            t = H1;
        }
        if (parent!=null && parent.ordinal()>=H1.ordinal() && parent.ordinal()<H.ordinal()) {
            parent = H1;
        }
                    
        // TOC and TOCI have fixed rules; anything else within a TOC follows the rules for L
        char nestingCode = '\0';
        // TOC is allowed under TOCI, TOC or Caption and forbidden everywhere else, whatever the
        // table says.
        if (t==TOC) {
            nestingCode = (parent==TOCI||parent==TOC||parent==Caption)?'*':'0';
        } else if (t==TOCI) {
            nestingCode = (parent==Lbl||parent==Reference||parent==NonStruct||parent==P||parent==TOC)?'*':'0';
        } else if (parent==TOCI) {
            nestingCode = t==TOC?'*':'0';
        } else if (parent==TOC) {
            if (t==L) {
                nestingCode = '0';
            } else {
                parent = L;
            }
        }

        // The NUL character means no fixed TOC rule applied and the table must decide.
        if (nestingCode=='\0') {
            if (t==null) {
                nestingCode = '0';
            } else {
                // If the child's heading is at position i and the parent's line is at position j,
                // the code is charAt(j*columnCount + i). A null parent reads the line whose
                // heading starts with "content item". A tag with no heading has index -1 and
                // raises IllegalArgumentException.
                final int row = rowIndex[t.ordinal()];
                final int col = columnIndex[parent==null?valuesCache.length:parent.ordinal()];
                if (row<0) throw new IllegalArgumentException("Cannot lookup parent "+t);
                if (col<0) throw new IllegalArgumentException("Cannot lookup child "+parent);
                nestingCode = lookupTable.charAt((col*columnCount)+row);
            }
        }
        // With no object, as in resolveFeature's default branch, 'I' and 'G' are returned as they
        // are.
        if (o!=null) {
            if (nestingCode=='I') {
                // If it's inherit, scroll up the nesting until we know what the production is.
                ObjectHolder o2 = o.getParentNode() instanceof ObjectHolder?(ObjectHolder)o.getParentNode():null;
                // Each step takes the code for the ancestor's resolved tag under the same,
                // possibly remapped, parent, and the recursive call resolves any further 'I'
                // itself. The loop ends at the first code other than 'I', or when the next parent
                // node is not an ObjectHolder, in which case 'I' is returned.
                while (o2!=null && nestingCode=='I') {
                    nestingCode = getNestingCode(o2,o2.resolveTag(new StructTag[0]),parent);
                    o2 = o2.getParentNode() instanceof ObjectHolder?(ObjectHolder)o2.getParentNode():null;
                }
            }

            if (nestingCode=='G') {
                // Decided by the tag of the enclosing element
                final ObjectHolder oparent = o.getParentNode() instanceof ObjectHolder?(ObjectHolder)o.getParentNode():null;
                // If the enclosing node is not an ObjectHolder, the code stays 'G' and getFeature
                // treats it as allowed.
                if (oparent!=null) {
                    nestingCode=oparent.resolveTag(new StructTag[0]).isSpanLike()?'0':'*';
                }
            }
        }
        return nestingCode;
    }

    /**
     * This must be declared above the static block. Static initializers run in textual order, and
     * loadTable calls forName, which would find this field still null.
     */
    private static final StructTag[] valuesCache=values();
    /**
     * Holds one code character per table cell, line after line, with no separators.
     */
    private static String lookupTable;
    /**
     * This is the stride between lines in lookupTable, equal to the number of column headings.
     */
    private static int columnCount;
    /**
     * Indexed by the child's ordinal; gives the position of its column heading, or -1 if it has
     * none.
     */
    private static int[] rowIndex;
    /**
     * Indexed by the parent's ordinal, with one extra slot at values().length for the "content
     * item" line used when the parent is null; -1 if the tag has no line.
     */
    private static int[] columnIndex;
    
    static {
        // An exception or Error thrown here fails class initialization, so StructTag cannot be
        // used for the rest of the run.
        loadTable();
    }
    
    /**
     * Load the ISO32005.csv table that describes all the tag rules
     */
    private static void loadTable() {
        BufferedReader r = null;
        try {
            // The relative resource name is resolved against the package of PDF, not of StructTag.
            r = new BufferedReader(new InputStreamReader(PDF.class.getResourceAsStream("resources/ISO32005.csv"),"UTF-8"));
            List<String> firstLine = new ArrayList<String>();
            List<String> firstLine2 = new ArrayList<String>();
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line=r.readLine())!=null) {
                // No quoting is handled, so cells cannot contain commas. Each data line must
                // supply one cell per heading, otherwise the offsets of later lines in the flat
                // string shift.
                final String[] s=line.split(",");
                if (firstLine.isEmpty()) {
                    // The first line holds the column headings, after the first cell
                    firstLine.addAll(Arrays.asList(s));
                    // Dropping the corner cell makes heading i line up with cell i+1 on each data
                    // line, hence get(i-1) below.
                    firstLine.remove(0);
                } else {
                    // The first cell of each other line is the row heading
                    firstLine2.add(s[0]);
                    for (int i=1;i<s.length;i++) {
                        String cell = s[i].trim();
                        
                        // SUB2 is the child tag's column heading, and CODE is the parent's line
                        // heading.
                        final String SUB2 = firstLine.get(i-1);
                        final String CODE = s[0];
                                
                        // override
                        if ("Code".equals(SUB2)&&"Sub".equals(CODE)) {
                            cell = "0..n";
                        }

                        final String typ;
                        // Cells are trimmed first, so surrounding spaces are accepted. Any token
                        // not listed raises an Error and aborts class initialization.
                        if (cell.equals("\u2205")) typ="0"; // not allowed
                        else if (cell.equals("\u2205*")) typ="G";
                        else if (cell.equals("0..n")) typ="*"; // 0..n times
                        else if (cell.equals("1..n")) typ="+"; // 1..n times
                        else if (cell.equals("1")) typ="1"; // exactly once
                        else if (cell.equals("0..1")) typ="?"; // 0..1 times
                        else if (cell.equals("\u2021")) typ="I"; // inherited
                        else if (cell.equals("[a]")) typ="R";
                        else if (cell.equals("[b]")) typ="W";
                        else {
                            throw new Error("Invalid token \""+cell+"\"");
                        }
                        sb.append(typ);
                    }
                }
            }
            rowIndex = new int[valuesCache.length];
            columnIndex = new int[valuesCache.length+1];
            Arrays.fill(rowIndex,-1);
            Arrays.fill(columnIndex,-1);
            for (int i=0;i<firstLine.size();i++) {
                String pSub = firstLine.get(i);
                // The single "Hn" heading stands for every heading level, because lookups collapse
                // H1 to H19 onto H1.
                if (pSub.equals("Hn")) {
                    pSub="H1";
                }
                StructTag p = forName(pSub);
                if (p==null) {
                    // StructTreeRoot has no tag, so its cells stay in the string but are never
                    // addressed. Any other unknown heading aborts loading.
                    if (pSub.equals("StructTreeRoot")) continue;
                    throw new IllegalStateException("No tag match for "+pSub);
                }
                rowIndex[p.ordinal()]=i;
            }
            for (int i=0;i<firstLine2.size();i++) {
                String sub = firstLine2.get(i);
                if (sub.equals("Hn")) {
                    sub="H1";
                }
                // This line's cells are read whenever getNestingCode is given a null parent.
                if (sub.startsWith("content item")) {
                    columnIndex[valuesCache.length]=i;
                    continue;
                }
                StructTag s = forName(sub);
                if (s==null) {
                    throw new IllegalStateException("No tag match for "+sub);
                }
                columnIndex[s.ordinal()]=i;
            }
            lookupTable = sb.toString();
            // Set only after parsing, from the heading count rather than from any line length.
            columnCount = firstLine.size();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure, and any error from closing is ignored.
            if (r!=null) try {r.close();}catch(Exception e){}
        }
    }
}
