package platform.plotting;

import java.util.ArrayList;

import plotting.AbstractPlotModel;

/**
 * Plot model over a memory array. Each series is an address range [start, end] read every
 * stepSize addresses; x is the address and y the value stored there. A series whose start or
 * end is null is empty.
 */
public class ArrayPlotModel extends AbstractPlotModel
{
	private final int[] data;
	
	private final ArrayList<Integer> starts = new ArrayList<Integer>();
	private final ArrayList<Integer> ends = new ArrayList<Integer>();
	private final ArrayList<Integer> stepSizes = new ArrayList<Integer>();
	private final ArrayList<Integer> types = new ArrayList<Integer>();
	
	
	
	public ArrayPlotModel(final int[] data)
	{
		super();
		this.data = data;
	}
	
	
	
	/**
	 * A new series reads every address; start and end may be null until set.
	 */
	public void add(final Integer start, final Integer end)
	{
		starts.add(start);
		ends.add(end);
		stepSizes.add(1);
		// The Plotter's type box starts at "Signed 1 Byte".
		types.add(129);
		firePlotModelChanged();
	}
	
	public void removeLast()
	{
		// Throws IndexOutOfBoundsException when there are no series.
		final int last = starts.size()-1;
		starts.remove(last);
		ends.remove(last);
		stepSizes.remove(last);
		types.remove(last);
		firePlotModelChanged();
	}
	
	public void setStart(final int series, final int start)
	{
		starts.set(series,start);
		firePlotModelChanged();
	}
	
	public void setEnd(final int series, final int end)
	{
		ends.set(series,end);
		firePlotModelChanged();
	}
	
	public void setStepSize(final int series, final int stepSize)
	{
		stepSizes.set(series,stepSize);
		firePlotModelChanged();
	}
	
	// Types: 1 unsigned byte, 2 unsigned word, 129 signed byte, 130 signed word
	public void setDataType(final int series, final int type)
	{
		types.set(series,type);
		firePlotModelChanged();
	}
	
	
	@Override
	public int getDataCount()
	{
		return starts.size();
	}
	
	@Override
	public int getValueCount(final int series)
	{
		final Integer start = starts.get(series);
		final Integer end = ends.get(series);
		final int step = stepSizes.get(series);
		// Null ends, a step of zero or less or a negative start give an empty series instead of an
		// error.
		if(start==null || end==null || step<=0 || start<0)
		{
			return 0;
		}
		// The last value read must lie within the array, including the high byte of a word.
		final int last = Math.min(end,data.length-(types.get(series)&0x7F));
		if(last<start)
		{
			return 0;
		}
		// E.g. start 0, last 10, step 4: 10 / 4 + 1 = 3 values, at 0, 4 and 8.
		return (last-start)/step+1;
	}
	
	@Override
	public double getX(final int series, final int index)
	{
		// X is the address, not the index.
		return starts.get(series)+index*stepSizes.get(series);
	}
	
	@Override
	public double getY(final int series, final int index)
	{
		// Only valid for index below getValueCount, which keeps x and x + 1 inside data.
		final int x = starts.get(series)+index*stepSizes.get(series);
		final int type = types.get(series);
		// A word is little-endian: the byte at x + 1 is the high byte.
		final int value = (type&0x7F)==2 ? data[x]&255 | (data[x+1]&255)<<8 : data[x];
		// E.g. byte 0xF0 gives 240 as type 1 and -16 as type 129; bytes 0x34, 0x12 give word
		// 0x1234.
		switch(type)
		{
			case 1:
				return value&255;
			
			case 2:
				return value&65535;
			
			case 129:
				return (byte)value;
			
			case 130:
				return (short)value;
			
			default:
				// Any other type returns the value read, unconverted.
				return value;
		}
	}
}
