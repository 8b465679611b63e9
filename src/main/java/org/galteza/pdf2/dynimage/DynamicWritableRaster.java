/*
 * A writable raster that keeps one byte bank per named ink, so inks can be appended after
 * construction while the normal Raster operations keep working. Each band is described by a
 * DynamicBandedSampleModel and stored in a DynamicByteDataBuffer, and addInk grows both together.
 * Children reuse the parent's bank data, either all of it or the banks picked by a band list.
 * setRect copies whole banks directly or row by row when the layouts line up, and otherwise hands
 * the work to the superclass.
 */
package org.galteza.pdf2.dynimage;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.RasterFormatException;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/*
 * A WritableRaster backed by a DynamicByteDataBuffer and a
 * DynamicBandedSampleModel, so that named ink bands can be
 * added to it while keeping the java.awt capabilities of Raster.
 */
class DynamicWritableRaster extends WritableRaster {

	/**
	 * Both the sample model and the buffer get the same ink list, so band i and bank i name the
	 * same ink. The buffer size is width*height, for example 5000 for 100x50, and the origin is
	 * 0,0.
	 */
	DynamicWritableRaster(int width, int height, List<String> inkchannels, boolean fillDefaults) {
		super(	new DynamicBandedSampleModel(width,height,inkchannels,fillDefaults),
				new DynamicByteDataBuffer(width*height, inkchannels, fillDefaults),
				new Point(0,0));
	}

	DynamicWritableRaster(SampleModel sampleModel, DynamicByteDataBuffer db) {
		this(sampleModel, db, null);
	}

	DynamicWritableRaster(SampleModel sampleModel, DynamicByteDataBuffer db, WritableRaster parent) {
		this(sampleModel, db,
				new java.awt.Rectangle(0, 0, sampleModel.getWidth(), sampleModel.getHeight()),
				new Point(0, 0),
				parent);
	}

	DynamicWritableRaster(SampleModel sampleModel,
			DynamicByteDataBuffer db,
			Rectangle bounds, Point origin, WritableRaster parent) {
		super(sampleModel,db,bounds,origin,parent);
	}

	/**
	 * The buffer and the sample model are both extended before numBands changes, so the new band
	 * index numBands-1 already has a bank behind it. numBands goes up by exactly one per call.
	 */
	void addInk(List<String> names, byte[] defaultFill) {
		((DynamicByteDataBuffer)getDataBuffer()).addBank(names,defaultFill);
		((DynamicBandedSampleModel)getSampleModel()).addBand(names);
		this.numBands++;
	}

	/**
	 * Band i is set to defaults[i] cast to a byte, so 255 is stored as -1 and 256 as 0. The whole
	 * bank is filled, and bands past defaults.length are left as they are.
	 */
	void fillBands(int... defaults) {
		for (int i=0;i<defaults.length;i++) {
			byte b = (byte)defaults[i];
			byte[] data = ((DynamicByteDataBuffer)getDataBuffer()).getData(i);
			Arrays.fill(data,b);
		}
	}

	/**
	 * The read-only flag for the named ink lives in the buffer, which decides what the flag does.
	 */
	void addSeparation(String name, boolean isSeparation) {
		((DynamicByteDataBuffer)getDataBuffer()).setReadOnly(name,isSeparation);
	}

	@Override
	public WritableRaster createCompatibleWritableRaster(int w, int h) {
		// The copied sample model is sized w by h and creates its own buffer, so the new raster
		// shares no samples with this one.
		DynamicBandedSampleModel dbsm = (DynamicBandedSampleModel)getSampleModel().createCompatibleSampleModel(w,h);
		DynamicByteDataBuffer db = (DynamicByteDataBuffer)dbsm.createDataBuffer();
		return new DynamicWritableRaster(dbsm, db);
	}

	@Override
	public WritableRaster createCompatibleWritableRaster() {
		return createCompatibleWritableRaster(getWidth(), getHeight());
	}

	@Override
	public WritableRaster createChild(int parentX, int parentY, int w, int h, int childMinX, int childMinY, int[] bandList) {
		// Every child is made through the writable path, so it is always a DynamicWritableRaster.
		return createWritableChild(parentX, parentY, w, h, childMinX, childMinY, bandList);
	}

	@Override
	public WritableRaster createWritableChild(int parentX, int parentY, int w, int h, int childMinX, int childMinY, int[] bandList)  {
		if (parentX < this.minX)
			throw new RasterFormatException("parentX lies outside raster");
		if (parentY < this.minY)
			throw new RasterFormatException("parentY lies outside raster");
		// The parentX+w < parentX test catches int overflow; for example, parentX=10 with
		// w=Integer.MAX_VALUE wraps to a negative number.
		if ((parentX+w < parentX) || (parentX+w > this.width+this.minX))
			throw new RasterFormatException("(parentX + width) is outside raster" );
		if ((parentY+h < parentY) || (parentY+h > this.height+this.minY))
			throw new RasterFormatException("(parentY + height) is outside raster");

		WritableRaster subRaster;

		DynamicByteDataBuffer db = (DynamicByteDataBuffer)getDataBuffer();
		// With a parent translation of 0, parentX=20 and childMinX=0 give deltaX=-20. Child pixel
		// 0 then reads sample column 20 of the parent's banks.
		int deltaX = childMinX - parentX;
		int deltaY = childMinY - parentY;

		// The band list picks and reorders banks: {2,0} makes child band 0 the parent's bank 2,
		// with its name and data. A null list keeps every bank.
		if (bandList != null) {
			List<String> inames = new ArrayList<String>();
			byte[][] data = new byte[bandList.length][];
			for (int i=0;i<bandList.length;i++) {
				int bandSource = bandList[i];
				List<String> allnames = db.getBankNames();
				inames.add(allnames.get(bandSource));
				data[i] = db.getData(bandSource);
			}
			inames = Collections.unmodifiableList(inames);
			db = new DynamicByteDataBuffer(data, inames, db.getFillDefaults());
		}

		// The sample model uses this raster's full width and height, not w by h, because the child
		// reaches the parent-sized banks through its translation.
		DynamicBandedSampleModel dbsm = new DynamicBandedSampleModel(this.getWidth(), this.getHeight(), db.getBankNames(), db.getFillDefaults());
		subRaster = new DynamicWritableRaster(dbsm,db,new Rectangle(childMinX,childMinY,w,h),
			new Point(sampleModelTranslateX+deltaX, sampleModelTranslateY+deltaY),
			this);

		return subRaster;
	}

	@Override
	public void setRect(Raster raster) {
		// The fast paths apply only to byte rasters that match this one in width, height and band
		// count.
		if (raster.getTransferType() == DataBuffer.TYPE_BYTE &&
				raster.getWidth() == this.getWidth() &&
				raster.getHeight() == this.getHeight() &&
				raster.getNumBands() == this.getNumBands()) {
			// Each source bank is copied whole, with the length taken from the source array.
			if (raster.getDataBuffer() instanceof DynamicByteDataBuffer &&
					isWholeBank(this) && isWholeBank(raster)) {
				DynamicByteDataBuffer db1 = (DynamicByteDataBuffer)this.getDataBuffer();
				DynamicByteDataBuffer db2 = (DynamicByteDataBuffer)raster.getDataBuffer();
				for (int i=0;i<this.getNumBands();i++) {
					byte[] data = db2.getData(i);
					System.arraycopy(data,0,db1.getData(i),0,data.length);
				}
				return;
			}
			if (raster.getDataBuffer() instanceof DataBufferByte &&
					raster.getSampleModel() instanceof ComponentSampleModel &&
					((ComponentSampleModel)raster.getSampleModel()).getPixelStride() == 1 &&
					isWholeBank(this) && raster.getMinX() == 0 && raster.getMinY() == 0) {
				// allow for a standard ComponentSampleModel with a pixel stride of 1
				ComponentSampleModel csm = (ComponentSampleModel)raster.getSampleModel();
				DynamicByteDataBuffer db1 = (DynamicByteDataBuffer)this.getDataBuffer();
				DataBufferByte db2 = (DataBufferByte)raster.getDataBuffer();
				int tx = raster.getSampleModelTranslateX();
				int ty = raster.getSampleModelTranslateY();
				int w = this.getWidth();
				for (int i=0;i<this.getNumBands();i++) {
					int bank = csm.getBankIndices()[i];
					byte[] data = db2.getData(bank);
					byte[] dest = db1.getData(i);
					for (int y=0;y<this.getHeight();y++) {
						// The translation is removed to get sample-model coordinates, then the
						// bank's own offset is added. For example, with a scanline stride of 100,
						// band offset 0 and no translation, row 3 starts at 300 and its w bytes
						// land at 3*w.
						int from = db2.getOffsets()[bank] + csm.getOffset(-tx, y-ty, i);
						System.arraycopy(data,from,dest,y*w,w);
					}
				}
				return;
			}
			if (raster.getDataBuffer() instanceof DataBufferByte &&
					raster.getSampleModel() instanceof SinglePixelPackedSampleModel &&
					Arrays.equals(new int[] {0xFF}, ((SinglePixelPackedSampleModel)raster.getSampleModel()).getBitMasks())) {
				// single band byte rasters are still copied by super.setRect below
				DataBufferByte db2 = (DataBufferByte)raster.getDataBuffer();
			}
		}
		// Every other case, such as children, translated rasters or other formats, is copied by
		// the superclass through the sample model.
		super.setRect(raster);
	}

	/**
	 * True only for a root raster at the origin with no translation, so pixel (x,y) sits at index
	 * y*width+x of each bank.
	 */
	private static boolean isWholeBank(Raster r) {
		return r.getParent() == null && r.getMinX() == 0 && r.getMinY() == 0 &&
				r.getSampleModelTranslateX() == 0 && r.getSampleModelTranslateY() == 0;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("DynamicWritableRaster@"+Integer.toHexString(hashCode())+"{");
		buf.append("size="+this.getWidth()+"x"+this.getHeight()+"x"+this.getNumBands());
		buf.append(" inks=");
		String buffer = getDataBuffer().toString();

		// Only the buffer's text from its first '[' onward is kept.
		buf.append(buffer.substring(buffer.indexOf("[")));
		if (this.minX != 0 || this.minY != 0)
			buf.append(" minxy="+minX+","+minY);
		// Printing the parent calls its toString, so nested children print the whole chain.
		if (this.parent != null)
			buf.append(" parent="+getParent());
		buf.append("}");
		return buf.toString();
	}
}
