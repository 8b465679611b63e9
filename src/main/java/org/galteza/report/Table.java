package org.galteza.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * This is the container for &lt;thead&gt;, &lt;tfoot&gt; and &lt;tbody&gt; directly, as per HTML
 */
final class Table extends AbstractBlock {

	private float[] columnWidths,columnMinWidths, columnOptWidths, columnMaxWidths;
	private float cachedMaxWidth;
	private boolean mocwCalculated;

	// 0 = not decided, 1 = no, 2 = yes
	private int splitState;
	private CellMatrix cellMatrix;

	public Table(Map atts) throws SAXException {
		super(atts);
		// NaN never equals any float, so the first setWidth() call always lays the table out.
		cachedMaxWidth = Float.NaN;
	}

	// Only one kid with each tag is allowed
	public void addKid(Node n) throws SAXException {
		// Kids that are not a Tgroup are dropped with a warning. So are kids whose tag is already
		// present.
		if (! (n instanceof Tgroup)) {
			document.warning("<table> kid is <"+n.getTag()+"> not <thead>, <tbody> or <tfoot>: ignored");
		} else {
			boolean add = true;
			for (int i=0;i<kids.size();i++) {
				if (((Node)kids.get(i)).getTag().equals(n.getTag())) {
					document.warning("<table> may only contain one <"+n.getTag()+">: ignoring duplicate");
					add = false; 
				}
			}
			if (add) {
				super.addKid(n);
			}
		}
	}
	
	private Tbody getTbody() {
		for (int i=0;i<kids.size();i++) {
			if (kids.get(i) instanceof Tbody) {
				return (Tbody)kids.get(i);
			}
		}
		return null;
	}

	public AbstractBlock split(float size) throws SAXException {
		Thead thead = null;
		Tbody tbody = null;
		Tfoot tfoot = null;

		for (int i=0;i<kids.size();i++) {
			// Only the first kid of each kind is used.
			if (kids.get(i) instanceof Thead && thead == null) {
				thead = (Thead)kids.get(i);
			} else if (kids.get(i) instanceof Tbody && tbody == null) {
				tbody = (Tbody)kids.get(i);
			} else if (kids.get(i) instanceof Tfoot && tfoot == null) {
				tfoot = (Tfoot)kids.get(i);
			}
		}

		float headh = thead == null ? 0 : thead.h;
		float footh = tfoot == null ? 0 : tfoot.h;
		float edgeh = edgeh();
		// With no body, or no room even for head, foot and edges, the table is returned unchanged.
		if (tbody == null || headh + footh + edgeh > size) {
			return this;
		}
		if (debug) logDebug("in Table.SPLIT: must="+isMustSplit()+" size="+size+" head="+headh+" foot="+footh+" pad="+edgeh+" body="+tbody.kids.size()+" rows, bodyh="+tbody.h);

		float avail = size - (edgeh + footh + headh); // Available height for body

		float toth = 0;
		int i = 0;
		List toSplit = new ArrayList();
		Map clonemap = new HashMap();
		while (i < tbody.kids.size()) {
			int splitpos = 0;
			float rowh = 0f;
			// Rows that can't be split after are kept together with the following row
			do {
				Tr tr = (Tr)tbody.kids.get(i+splitpos);
				if (debug) logDebug("Comparing row "+i+"+"+splitpos+", h="+rowh+", toth="+toth+" to "+avail);
				rowh += tr.h;
				splitpos++;
				// A group ends at the first row whose canSplitAfter() is not 1, or at the end of
				// the body. Example: rows with values 1, 1, 0 form one group of three rows.
				if (tr.canSplitAfter() != 1) {
					break;
				}
			} while (i + splitpos < tbody.kids.size());
			// The whole group must fit, so i stays at the first row that moves on. If the first
			// group does not fit, i is 0 and the table is returned unsplit.
			if (toth + rowh > avail) {
				break;
			} else {
				toth += rowh;
				i += splitpos;
			}
		}
		if (i == tbody.kids.size()) {
			return this; // Doesn't need to be split after all
		}

		if (i > 0) {
			// Head and foot are deep-cloned through one shared clonemap. Body rows are moved
			// rather than copied.
			Table restoftable = (Table)clone();
			restoftable.kids = new ArrayList();
			if (thead != null) {
				restoftable.addKid(thead.deepclone(clonemap));
			}

			// Move the remaining rows into a copy of the body
			Tbody nt = (Tbody)tbody.clone();
			restoftable.addKid(nt);
			nt.kids = new ArrayList();
			for (int ii=i; ii<tbody.kids.size(); ii++) {
				Tr r = (Tr)tbody.kids.get(ii);
				nt.addKid(r);
				for (int j=0;j<r.kids.size();j++) {
					((Td)r.kids.get(j)).rowIndex -= i;
				}
			}
			// Example: body 300 high with 120 kept leaves 180 for the new body.
			nt.h = tbody.h - toth;
			restoftable.h = nt.h + edgeh + headh + footh;
			if (tfoot != null) {
				restoftable.addKid(tfoot.deepclone(clonemap));
			}
			if (debug) logDebug("splitting table: at "+i+"/"+tbody.kids.size()+": rowh="+toth+" new (h="+restoftable.h+" body.h="+nt.h+" body.kids="+nt.kids.size()+")");

			// Correct the current table
			tbody.kids = tbody.kids.subList(0,i);
			tbody.h = toth;
			// Only the moved body height is subtracted, because head, foot and edges stay in both
			// tables.
			this.h = this.h - nt.h;
			kids = new ArrayList();
			if (thead != null) {
				addKid(thead);
			}
			addKid(tbody);
			if (tfoot != null) {
				addKid(tfoot);
			}
			// The remainder is placed straight after this table, so it is laid out next.
			addNodeAfter(restoftable);
		}
		if (debug) logDebug("out Table.SPLIT - returning this (h="+h+" body.h="+tbody.h+" body.kids="+tbody.kids.size()+")");
		return this;
	}

	/**
	 * Sum of the widths of the columns before col, as set by setWidth(). Example: widths 50, 80,
	 * 30 give 130 for column 2.
	 */
	public float getCellX(int col) {
		float x=0;
		for (int i=0;i<col;i++) {
			x+=columnWidths[i];
		}
		return x;
	}
	/**
	 * Example: widths 50, 80, 30 give 110 for column 1 with span 2.
	 */
	public float getCellWidth(int col, int span) {
		float w=0;
		for (int c=col;c<col+span;c++) {
			w+=columnWidths[c];
		}
		return w;
	}
	
	CellMatrix getCellMatrix() {
		return cellMatrix;
	}

	private void buildCellMatrix() throws SAXException {
		cellMatrix = new CellMatrix();
		for (int i=0,l=kids.size();i<l;i++) {
			cellMatrix.append(((Tgroup)kids.get(i)).createCells());
		}
		columnWidths = new float[cellMatrix.getWidth()];
		columnOptWidths = new float[cellMatrix.getWidth()];
		columnMinWidths = new float[cellMatrix.getWidth()];
		columnMaxWidths = new float[cellMatrix.getWidth()];
	}

	/**
	 * Returns the minimum content width of the table, calculating it if needed.
	 */
	public float getMCW(float maxwidth) throws SAXException {
		if (debug) logDebug("in Table.getMCW: maxwidth="+maxwidth);
		if (Float.isNaN(mcw)) {
			calculateMOCW(maxwidth);
		}
		if (debug) logDebug("out Table.getMCW: mcw="+mcw);
		return mcw;
	}

	/**
	 * Returns the optimum content width of the table, calculating it if needed.
	 */
	public float getOCW(float maxwidth) throws SAXException {
		if (debug) logDebug("in Table.getOCW: maxwidth="+maxwidth);
		if (Float.isNaN(ocw)) {
			calculateMOCW(maxwidth);
		}
		if (debug) logDebug("out Table.getOCW: ocw="+ocw);
		return ocw;
	}	
		
	private void calculateMOCW(float maxwidth) throws SAXException {
		if (debug) logDebug("in Table.calcMOCW: maxwidth="+maxwidth);
		maxwidth = setEdges(maxwidth);
		// Columns are measured against 0 unless attribute 16 is set.
		float fixedwidth = hasAttribute(16) ? maxwidth - edgew() : 0;
		if (cellMatrix == null) {
			buildCellMatrix();
		}
		// Column figures are computed once per table, and later widths reuse them.
		if (!mocwCalculated) {
			calcColumnMOCW(fixedwidth);
		}
		
		// Add up minimum and optimum widths to produce MCW and OCW
		ocw = mcw = 0;
		for (int i=0;i<columnWidths.length;i++) {
			mcw += columnMinWidths[i];
			ocw += columnOptWidths[i];
		}
		mcw += edgew();
		ocw += edgew();

		// If the parent is a Paragraph, treat the specified width like a minimum
		if (getParent() instanceof Paragraph) {
			// Attribute 16 raises both widths but never lowers them.
			float w = getNumAttribute(16, maxwidth);
			if (mcw < w) {
				mcw = w;
			}
			if (ocw < w) {
				ocw = w;
			}
		}
		if (debug) logDebug("out Table.calcMOCW - mcw="+mcw+" ocw="+ocw);
	}

	public float setWidth(float size) throws SAXException {
		// A repeat call with the same size returns the previous width without another layout.
		if (size == cachedMaxWidth) {
			return w;
		}
		cachedMaxWidth = size;

		if (debug) logDebug("in Table.setWidth(): maxwidth="+size);
		size = setEdges(size);
		float fixedwidth = size - edgew();
		// Without attribute 16 the layout is forced to "auto", so fixed layout needs an explicit
		// width.
		float tablewidth = hasAttribute(16) ? fixedwidth : 0;
		if (tablewidth == 0) {
			setAttribute(180,"auto");
		}

		if (cellMatrix == null) {
			buildCellMatrix();
		}

		if ("fixed".equals(getStringAttribute(180)) && tablewidth != 0) {
			doFixedLayout(cellMatrix, tablewidth);
		} else {
			if (!mocwCalculated) {
				calcColumnMOCW(tablewidth);
			}
			doAutoLayout(cellMatrix,fixedwidth, tablewidth);
		}
		w = 0;
		for (int i=0;i<columnWidths.length;i++) {
			w += columnWidths[i];
			if (debug) logDebug("WIDTHS["+i+"]: "+columnWidths[i]);
		}

		// Propagate the widths to the groups, rows, cells and their contents
		for (int i=0;i<kids.size();i++) {
			Tgroup tgroup = ((Tgroup)kids.get(i));
			tgroup.setEdges(w);
			tgroup.w = w;
			for (int ii=0;ii<tgroup.kids.size();ii++) {
				Tr tr = ((Tr)tgroup.kids.get(ii));
				tr.setEdges(w);
				tr.w = w;
				for (int iii=0;iii<tr.kids.size();iii++) {
					Td td = ((Td)tr.kids.get(iii));
					td.setEdges(w);
					// Contents are laid out at the spanned width less the cell edges. The edges
					// are then added back, so td.w is the outer width.
					td.w = getCellWidth(td.columnIndex,td.colSpan) - td.edgew();
					for (int iiii=0;iiii<td.kids.size();iiii++) {
						((AbstractBlock)td.kids.get(iiii)).setWidth(td.w);
					}
					td.w += td.edgew();
				}
			}
		}

		// Edges are added only after propagation, so groups and rows received the inner width.
		w += edgew();
		if (debug) logDebug("out Table.setWidth "+thisrect()+" w="+w);
		return w;
	}

	/**
	 * Perform a fixed table layout. This is used when the "table-layout" attribute
	 * is "fixed" and the table has a width specified. Cells in the first row that
	 * specify a width set the widths of the columns they span, and the remaining
	 * space is split evenly over the other columns.
	 *
	 * @param outerwidth the total table width available.
	 */
	private void doFixedLayout(CellMatrix cellinfo, float outerwidth) throws SAXException {
		if (debug) logDebug("in Table.doFixedLayout (maxw="+outerwidth+")");
		
		// Collect all columns with hard-coded widths in the first row
		int needscalc=0;
		float totalw = outerwidth;
		int col=0;
		while (col<cellinfo.getWidth()) {
			Td cell = cellinfo.getCell(col,0);
			if (cell == null) {
				col++;
				continue;
			}
			cell.setEdges(outerwidth);
			if (!cell.hasAttribute(16)) {
				col++;
				continue;
			}
			while (col<cell.columnIndex+cell.colSpan) {
				columnWidths[col++] = cell.getNumAttribute(16, outerwidth) / cell.colSpan;
			}
			totalw -= cell.getNumAttribute(16,outerwidth);
			needscalc += cell.colSpan;
			cell.setAttribute(16,null);
		}
		// Width left after the cells with attribute 16 is shared by the rest. Example: 400 wide, 4
		// columns, one single-column cell of 100 gives the other three 100 each.
		totalw = totalw / (cellinfo.getWidth() - needscalc);

		// Do an equal split of the remaining space for all the cells that still
		// need a width
		for (col=0;col<cellinfo.getWidth();col++) {
			if (columnWidths[col] == 0) {
				columnWidths[col] = totalw;
			}
		}
		float allw=0;
		for (int i=0;i<cellinfo.getWidth();i++) {
			allw += columnWidths[i];
		}
		// Spreads any difference evenly so the columns add up to exactly outerwidth. The value is
		// negative when the set widths overrun it.
		float extra = (outerwidth - allw) / cellinfo.getWidth();
		
		// Spread what is left evenly, so that we fill the entire space
		for (col=0;col<cellinfo.getWidth();col++) {
			columnWidths[col] += extra;
		}
		if (debug) logDebug("out Table.doFixedLayout");
	}

	/**
	 * Calculate the minimum, optimum and maximum widths of each column.
	 *
	 * <ul>
	 * <li>Cells that span a single column set the minimum and optimum widths of
	 *     that column, and a width attribute on such a cell limits its maximum width.
	 * <li>Cells that span several columns then spread any extra minimum or optimum
	 *     width they need evenly over the columns they span.
	 * </ul>
	 */
	private void calcColumnMOCW(float outerwidth) throws SAXException {
		if (debug) logDebug("in Table.calcColumnMOCW (width="+outerwidth+")");
		mocwCalculated = true;
	
		// First use the cells that span a single column
		Set colspans = new HashSet();
		for (int i=0;i<cellMatrix.getWidth();i++) {
			// Integer.MAX_VALUE marks a column with no maximum.
			columnMaxWidths[i] = Integer.MAX_VALUE;
			for (int j=0;j<cellMatrix.getHeight();j++) {
				Td cell = cellMatrix.getCell(i, j);
				if (cell != null && cell.colSpan == 1) {
					float minw = cell.getMCW(outerwidth);
					if (minw > columnMinWidths[i]) {
						columnMinWidths[i] = minw;
					}
					float optw = cell.getOCW(outerwidth);
					if (optw > columnOptWidths[i]) {
						columnOptWidths[i] = optw;
					}
					if (cell.hasAttribute(16)) {
						// The smallest attribute 16 width, plus cell edges, among the column's
						// single-span cells is its maximum.
						optw = cell.getNumAttribute(16,outerwidth)+ cell.edgew();
						if (optw < columnMaxWidths[i]) {
							columnMaxWidths[i] = optw;
						}
					}
				} else if (cell != null) {
					colspans.add(cell);
				}
			}
		}
		if (debug) for (int i=0;i<columnWidths.length;i++) {
			logDebug("--> PASS1 col "+i+"/"+columnWidths.length+": mcw="+columnMinWidths[i]+" ocw="+columnOptWidths[i]+" max="+columnMaxWidths[i]);
		}

		// Do course corrections - loop through each cell with colspan>1, get the combined
		// minimum and optimum widths of the columns it spans, and add any increase
		// back to the columns evenly
		for (Iterator it = colspans.iterator();it.hasNext();) {
			Td cell = (Td)it.next();
			float minw = cell.getMCW(outerwidth);
			float optw = cell.getOCW(outerwidth);
			float totminw=0,totoptw=0;
			for (int i=cell.columnIndex; i<cell.columnIndex+cell.colSpan; i++) {
				totminw += columnMinWidths[i];
				totoptw += columnOptWidths[i];
			}
			// A short spanning cell is spread evenly over its columns, and a surplus adds nothing.
			// Example: a span-2 cell needing 200 over columns totalling 150 adds 25 to each.
			float mindiff = Math.max(0, (minw - totminw) / cell.colSpan);
			float optdiff = Math.max(0, (optw - totoptw) / cell.colSpan);
			for (int i=cell.columnIndex; i<cell.columnIndex+cell.colSpan; i++) {
				columnMinWidths[i] += mindiff;
				columnOptWidths[i] += optdiff;
			}
		}

		// Finally, drop the maximum width of any column whose minimum or optimum width exceeds it
		for (int i=0;i<cellMatrix.getWidth();i++) {
			// A maximum below the minimum or optimum width is dropped again.
			if (columnMinWidths[i] > columnMaxWidths[i] || columnOptWidths[i] > columnMaxWidths[i]) {
				columnMaxWidths[i] = Integer.MAX_VALUE;
			}
		}
		if (debug) for (int i=0;i<columnWidths.length;i++) {
			logDebug("--> FINISH col "+i+"/"+columnWidths.length+": mcw="+columnMinWidths[i]+" ocw="+columnOptWidths[i]+" max="+columnMaxWidths[i]);
		}
		if (debug) logDebug("out Table.calcColumnMOCW");
	}

	/**
	 * calcColumnMOCW has already been called to fill in the columnXXXWidths[]
	 * array - now, we're going to set the widths
	 */
	private void doAutoLayout(CellMatrix cellmatrix, float outerwidth, float tablewidth) throws SAXException {
		if (debug) logDebug("in Table.doAutoLayout (maxwidth="+outerwidth+" specwidth="+tablewidth+")");
		float[] columnMinWidths = (float[])this.columnMinWidths.clone();
		float mocwmin = 0, mocwopt = 0;
		for (int i=0;i<columnMinWidths.length;i++) {
			mocwmin += columnMinWidths[i];
			mocwopt += columnOptWidths[i];
		}
		// If the optimum widths exceed the available width, the table is forced to that width so
		// the stretch/shrink path squeezes it.
		boolean largerthanwidth = mocwopt > outerwidth;
		if (largerthanwidth) { // Table wider than maxwidth - over-ride table width
			tablewidth = outerwidth;
		}

		// Stretch/Shrink
		if (tablewidth != 0) {
			// Fraction of the gap from minimum to optimum width that fits, capped at 1. The
			// divisor is at least 1, so equal minimum and optimum sums cannot divide by zero.
			// Example: min 200, opt 400, table 300 gives 0.5, so each column moves halfway to its
			// optimum. A table narrower than the minimum gives a negative value, and the minimums
			// stay unchanged.
			float diff = Math.min(1, (tablewidth - mocwmin) / Math.max(1, mocwopt-mocwmin));
			if (debug) logDebug("Stretching/Shrinking: tot mcw="+mocwmin+" ocw="+mocwopt+" diff="+diff);
			if (diff > 0) { // Increase MOCWs to get closer to OCW
				mocwmin = 0;
				for (int i=0;i<columnWidths.length;i++) {
					columnMinWidths[i] += (columnOptWidths[i] - columnMinWidths[i]) * diff;
					if (debug) logDebug("--> INCREASING MCWS TOWARDS OCW col "+i+"/"+columnWidths.length+": mcw now="+columnMinWidths[i]);
					mocwmin += columnMinWidths[i];
				}
			}
			// Now, increase the columnWidth's towards the maximum
			mocwopt = 0;
			int inc = 0;
			for (int i=0;i<columnWidths.length;i++) {
				// Each column gets its minimum plus an equal share of the leftover width, but
				// never more than its maximum.
				columnWidths[i] = Math.min(columnMaxWidths[i], columnMinWidths[i] + (tablewidth - mocwmin) / columnWidths.length);
				if (debug) logDebug("--> INCREASING W TOWARDS MAX col "+i+"/"+columnWidths.length+": w now="+columnWidths[i]);
				if (columnWidths[i] != columnMaxWidths[i]) {
					inc++;
				}
				mocwopt += columnWidths[i];
			}
			// Columns capped at their maximum take no more, so the remaining shortfall goes evenly
			// to the inc columns below it.
			if (mocwopt < tablewidth) {
				for (int i=0;i<columnWidths.length;i++) {
					if (columnWidths[i] != columnMaxWidths[i]) {
						columnWidths[i] += (tablewidth-mocwopt) / inc;
					}
				}
			}
		} else if (mocwopt < outerwidth) {
			for (int i=0;i<columnWidths.length;i++) {
				columnWidths[i] = columnOptWidths[i];
			}
		} else {
			for (int i=0;i<columnWidths.length;i++) {
				columnWidths[i] = columnMinWidths[i] + (outerwidth - mocwmin) / columnWidths.length;
			}
		}
		if (debug) logDebug("out Table.doAutoLayout");
	}

	boolean isMustSplit() throws SAXException {
		// The result is cached: true once any body row's canSplitAfter() is above 1. A body kid
		// must exist.
		if (splitState == 0) {
			Tbody tbody = getTbody();
			splitState = 1;
			for (int i=0;i<tbody.kids.size();i++) {
				if (((Tr)tbody.kids.get(i)).canSplitAfter() > 1) {
					splitState = 2;
					break;
				}
			}
		}
		return splitState == 2;
	}

	/**
	 * If the table is taller than its contents, the extra height is spread over
	 * the body rows that have no height attribute.
	 */
	public float setHeight() throws SAXException {
		if (debug) logDebug("IN Table.setHeight()");
		float outerheight = super.setHeight();

		Thead thead = null;
		Tbody tbody = null;
		Tfoot tfoot = null;
		for (int i=0, l=kids.size(); i<l; i++) {
			if (kids.get(i) instanceof Thead && thead == null) {
				thead = (Thead)kids.get(i);
			} else if (kids.get(i) instanceof Tbody && tbody == null) {
				tbody = (Tbody)kids.get(i);
			} else if (kids.get(i) instanceof Tfoot && tfoot == null) {
				tfoot = (Tfoot)kids.get(i);
			}
		}
		float headh = thead == null ? 0 : thead.h;
		float bodyh = tbody == null ? 0 : tbody.h;
		float footh = tfoot == null ? 0 : tfoot.h;
		// The 0.1 tolerance keeps tiny float differences from being spread over the rows.
		if (headh + bodyh + footh + edgeh() < h - 0.1 && tbody != null) {
			int nonheight = 0;
			// Body space is the table height less edges, head and foot, less every row with
			// attribute 17. Example: h 500, edges 20, head 30, foot 50 and one row fixed at 100
			// leave 300, so three other rows get 100 each.
			float diff = h - edgeh() - footh - headh;
			for (int i=0; i<tbody.kids.size(); i++) {
				Tr tr = (Tr)tbody.kids.get(i);
				if (!tr.hasAttribute(17)) {
					nonheight++;
				} else {
					diff -= tr.getNumAttribute(17, p.getHeight() - tr.edgeh());
				}
			}
			if (debug) logDebug("headh=" + headh+" bodyh="+bodyh+" footh="+footh+" edgeh()="+edgeh()+" but h="+h+" - spreading "+diff+" over "+nonheight+" rows");
			for (int i=0; i<tbody.kids.size(); i++) {
				Tr tr = (Tr)tbody.kids.get(i);
				if (!tr.hasAttribute(17)) {
					// Writing attribute 17 onto these rows makes later calls count them as
					// fixed-height rows.
					tr.setAttribute(17,diff / nonheight);
				}
			}
			// The body recomputes its height from the new row heights.
			tbody.setHeight();
		}
		if (debug) logDebug("OUT Table.setHeight() - ret="+outerheight);
		return outerheight;
	}
}
